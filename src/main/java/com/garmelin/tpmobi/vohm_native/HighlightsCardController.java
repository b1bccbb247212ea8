/*
 * Shows one upcoming event on a card of views handed in by the caller, taking the event either
 * from JSON cached in the "application_preference" file under "EVENT_HIGHLIGHTS" or from a Volley
 * GET to url. loadHighlights is the entry point: a non-empty cache goes to
 * loadHighlightsFromCache, an empty one to loadHighlightsFromNetwork. A successful network
 * response is parsed as a single HighlightsApiModel and re-saved as a one-element JSON array,
 * which is the shape both cache readers expect. Either path fills the title, date, time, venue and
 * image, starts a one-second CountDownTimer toward the event, and switches the progress bar,
 * status text, card and fallback layout between visible and gone.
 */
package com.garmelin.tpmobi.vohm_native;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garmelin.tpmobi.vohm_native.models.HighlightsApiModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Owns no layout; every view it changes is supplied through the constructor, so the caller decides
 * where the card lives.
 */
public class HighlightsCardController {
    private String logTag;
    private  HighlightsApiModel highlights;
    ProgressBar progressBar;
    TextView statusText;
    Context context;
    /**
     * Static, so every instance shares and overwrites the same preferences handle and editor on
     * each cache write.
     */
    private static SharedPreferences appPreferences;
    private static SharedPreferences.Editor prefsEditor;

    TextView titleText;
    String url;
    private TextView venueText;
    private TextView timeText;
    private TextView countdownText;
    TextView dateText;
    /**
     * Indexed by Date.getMonth(), which counts from 0, so index 0 is January.
     */
    public  String[] monthNames = new String[]{
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
    };
    CardView highlightsCard;
    /**
     * Replaced by a new timer on every successful display; the field lets a caller reach the
     * running timer.
     */
    public CountDownTimer countDownTimer;
    private ConstraintLayout fallbackLayout;
    private TextView headerText;
    private  ImageButton reloadButton;
    private  Button followButton;
    private TextView bodyText;

    private ImageView highlightImage;
    View rootView;

    /**
     * eventsCard is stored as highlightsCard; highlights stays null until a load parses an event.
     */
    public HighlightsCardController(
            String logTag,
            ProgressBar progressBar,
            TextView statusText,
            Context context,
            String url,
            TextView titleText,
            TextView venueText,
            TextView dateText,
            TextView timeText,
            CardView eventsCard,
            TextView countdownText,
            ConstraintLayout fallbackLayout,
            ImageButton reloadButton,
            TextView headerText,
            ImageView highlightImage,
            CoordinatorLayout rootView,
            Button followButton,
            TextView bodyText
    ) {
        this.logTag = logTag;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.highlights = null;
        this.context = context;
        this.url = url;
        this.titleText = titleText;
        this.dateText = dateText;
        this.venueText = venueText;
        this.timeText = timeText;
        this.countdownText =  countdownText;
        this.highlightsCard = eventsCard;
        this.fallbackLayout = fallbackLayout;
        this.headerText = headerText;
        this.reloadButton = reloadButton;
        this.followButton = followButton;
        this.highlightImage = highlightImage;
        this.bodyText = bodyText;
        this.rootView = rootView;
    }

    private Context getContext() {
        return this.context;
    }
    @SuppressLint("RestrictedApi")
    private void loadHighlightsFromNetwork() {
        try {
            //Create the request queue
            com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
            Log.e(logTag, "URL: " + url);
            // A one-element array lets the anonymous listener change the flag, because captured
            // locals must be effectively final.
            final Boolean[] empty = {true};
            Log.e("Getting Highlights","Inside higlights download method");
            com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(
                    com.android.volley.Request.Method.GET,
                    url,
                    new com.android.volley.Response.Listener<String>() {
                        @SuppressLint("RestrictedApi")
                        @Override
                        public void onResponse(final String response) {
                            Log.e(logTag, "Response " + response);
                            final com.google.gson.Gson gson = new  com.google.gson.GsonBuilder().create();
                            Log.e("Highlights Got response", response);
                            // An empty body, an empty JSON array (plain or quoted), or text
                            // containing Constants.ErrorKeywords.ERROR_TEXT in any case counts as
                            // no fresh data, so the cached copy is tried instead.
                            if (response.isEmpty() || response.equals("[]") || response.equals("\"[]\"") || response.toLowerCase().contains(Constants.ErrorKeywords.ERROR_TEXT)) {
                                Log.e("Highlights in empty", response);
                                //load from local cache
                                SharedPreferences hlStore =getContext().getSharedPreferences("application_preference",Context.MODE_PRIVATE);
                                String oldStore =hlStore.getString("EVENT_HIGHLIGHTS","");
                                if (!oldStore.isEmpty()){
                                    empty[0] = false;
                                    // The cache holds an array, so only its first element is used.
                                    highlights = gson.fromJson(oldStore,HighlightsApiModel[].class)[0];

                                }else {
                                    empty[0] = true;
                                }
                                Log.e("Highlights empty out", response);
                            } else {
                                //Update the local cache on successful
                                empty[0] = false;
                                try {
                                    // A fresh response is read as one object, not an array; a body
                                    // that is not valid JSON takes the catch below and returns
                                    // early, skipping the visibility updates at the end of this
                                    // method.
                                    highlights = gson.fromJson(response, HighlightsApiModel.class);
                                } catch (com.google.gson.JsonSyntaxException ex) {
                                    //not an event, such as an HTML page: shown as a failed request
                                    statusText.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    highlightsCard.setVisibility(View.GONE);
                                    fallbackLayout.setVisibility(View.VISIBLE);
                                    return;
                                }

                                //save this data to shared pref  here
                                appPreferences = context.getApplicationContext().getSharedPreferences("application_preference", Context.MODE_PRIVATE);
                                prefsEditor = appPreferences.edit();
                                String  jsonHl = gson.toJson(new HighlightsApiModel[]{highlights});
                                prefsEditor.putString("EVENT_HIGHLIGHTS",jsonHl);
                                prefsEditor.apply();
                                Log.e("Highlights not empty", response);
                            }
                            if (!empty[0]){
                                try {
                                    //we have something!!!
                                    final HighlightsApiModel highlite = highlights;
                                    Log.e("EXC LINE", "228");
                                    final FormatUtils formatter = new FormatUtils();
                                    Log.e("EXC LINE", "231");
                                    // getDate() and getTime() are joined with a space and must
                                    // together match "MM-dd-yyyy HH:mm:ss"; otherwise parse throws
                                    // and the catch below hides the card.
                                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.ENGLISH);
                                    Log.e("EXC LINE", "238");
                                    Log.e("EXC LINE", "243");
                                    String eveTime = (String.format(Locale.ENGLISH, "%s %s", highlite.getDate(),highlite.getTime()));
                                    Log.e("EXC LINE", "255, "+eveTime);
                                    Date date = simpleDateFormat.parse(eveTime);
                                    Date now = new Date();
                                    Calendar calendar = Calendar.getInstance();
                                    Log.e("Highlights Got response", response);
                                    titleText.setText(highlite.getTitle());
                                    // getYear() counts years from 1900, so 1900 is added back to
                                    // get the calendar year.
                                    dateText.setText(String.format(Locale.ENGLISH, "%s %d, %d", monthNames[date.getMonth()], date.getDate(), date.getYear() + 1900));
                                    // Keeps the first five characters of the time, the HH:mm part,
                                    // and labels it UTC.
                                    timeText.setText(String.format(Locale.ENGLISH, "%s (UTC)", highlite.getTime().substring(0, 5)));
                                    venueText.setText(highlite.getVenue());
                                    Log.e("EXC LINE", "262");
                                    Log.e("EXC LINE", "268");
                                    // Spaces in the icon path become %20 before the full URL is
                                    // built and parsed.
                                    String iUrl = VohApi.imageFileUrl(highlite.getIconMap().replace(" ","%20"));
                                    Log.e("EXC LINE", "271");
                                    Glide.with(getContext()).load(Uri.parse(iUrl)).apply(com.bumptech.glide.request.RequestOptions.overrideOf(320,320).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy.AT_MOST)).into(highlightImage);
                                    Log.e("EXC LINE", "278");
                                    // The event string is parsed in the device time zone, but its
                                    // time is labelled UTC; getTimezoneOffset() gives minutes to
                                    // add to local time to reach UTC. On a device at UTC+2 the
                                    // offset is -120, so 120 × 60000 = 7,200,000 ms is added,
                                    // moving the parsed instant to the real UTC moment before now
                                    // is subtracted.
                                    long countDifference = date.getTime() - now.getTime() - (now.getTimezoneOffset() * 60000);
                                    // Ticks every 1000 ms and counts down the remaining
                                    // milliseconds; a difference that is already zero or negative
                                    // makes CountDownTimer call onFinish at once.
                                    countDownTimer = new CountDownTimer(countDifference,1000) {
                                        @Override
                                        public void onTick(long l) {
                                            String time = formatter.formatDuration(l);
                                            countdownText.setText(String.format("Coming up in \t %s", time));

                                        }

                                        @Override
                                        public void onFinish() {
                                            countdownText.setText("It's happening now!");
                                            bodyText.setText("The launch is on! You may follow this event as it happens live on Facebook");
                                            // The "ON" tag marks the button as switched to
                                            // following the live event.
                                            followButton.setTag("ON");
                                            followButton.setText("FOLLOW IT HERE");
                                        }
                                    };
                                    countDownTimer.start();
                                    highlightsCard.setVisibility(View.VISIBLE);
                                    followButton.setVisibility(View.VISIBLE);

                                }catch (Exception ex){
                                    ex.printStackTrace();
                                    highlightsCard.setVisibility(View.GONE);
                                    Log.e("In highlite res",ex.getMessage());
                                }

                            }else {
                                //not errors just empty
                                highlightsCard.setVisibility(View.GONE);
                            }
                            // Reached by both the cached and fresh branches, but not after the
                            // JsonSyntaxException return above.
                            statusText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            fallbackLayout.setVisibility(View.GONE);

                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @SuppressLint("RestrictedApi")
                        @Override
                        public void onErrorResponse(com.android.volley.VolleyError error) {
                            // Any Volley failure, including a timeout, shows the fallback layout
                            // and does not look at the cache.
                            statusText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            highlightsCard.setVisibility(View.GONE);
                            fallbackLayout.setVisibility(View.VISIBLE);
                        }
                    }

            );
            // A 96,000 ms timeout with 0 retries and a backoff multiplier of 1.0, so a slow
            // request fails once without repeating.
            stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(96000, 0, 1.0f));
            queue.add(stringRequest);

        }catch (Exception ex){
            // The error text is written to statusText, but the next line hides that view.
            String errorMessage  = ex.getMessage()+ex.getLocalizedMessage()+ex.getStackTrace()[0].getClassName()+""+ex.getStackTrace()[0].getMethodName();
            statusText.setText(errorMessage);
            statusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            highlightsCard.setVisibility(View.GONE);
            fallbackLayout.setVisibility(View.VISIBLE);
        }
    }
    @SuppressLint("RestrictedApi")
    private  void loadHighlightsFromCache(){
        try {
            Log.e("Highlights","App is offline");
            //load local cache here
            SharedPreferences hlStore =getContext().getSharedPreferences("application_preference",Context.MODE_PRIVATE);
            String oldStore =hlStore.getString("EVENT_HIGHLIGHTS","");
            final com.google.gson.Gson gson =  new  com.google.gson.GsonBuilder().create();
            // A stored value of "ended" counts as no event, just like an empty cache.
            if (!oldStore.isEmpty() && !oldStore.equals("ended")){
                //process local cache here
                Log.e("Highlights", "Shared values available");
                // Reads the same one-element array shape that the network path writes.
                highlights = gson.fromJson(oldStore,HighlightsApiModel[].class)[0];
                final HighlightsApiModel highlite = highlights;
                final FormatUtils formatter = new FormatUtils();
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.ENGLISH);
                Date date = simpleDateFormat.parse((String.format(Locale.ENGLISH, "%s %s", highlite.getDate(),highlite.getTime())));
                Date now = new Date();
                titleText.setText(highlite.getTitle());
                dateText.setText(String.format(Locale.ENGLISH, "%s %d, %s", monthNames[date.getMonth()], date.getDate(), date.getYear() + 1900));
                timeText.setText(String.format(Locale.ENGLISH, "%s (UTC)", highlite.getTime().substring(0, 5)));
                venueText.setText(highlite.getVenue());
                String iUrl = VohApi.imageFileUrl(highlite.getIconMap().replace(" ", "%20"));
                // Unlike the network path, no downsample strategy is set, and the placeholder
                // drawable is applied through onLoadStarted on the target that into() returns.
                Glide.with(context)
                        .load(Uri.parse(iUrl))
                        .apply(com.bumptech.glide.request.RequestOptions.overrideOf(320, 320).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                        .into(highlightImage)
                        .onLoadStarted(ContextCompat.getDrawable(context,R.drawable.ph_event_highlight));

                Log.e("Highlights", "Image should be loaded");
                // Same UTC correction as on the network path: the device's offset in minutes times
                // 60000 ms is subtracted from the difference.
                long countDifference = date.getTime() - now.getTime() - (now.getTimezoneOffset() * 60000);
                countDownTimer = new CountDownTimer(countDifference, 1000) {
                    @Override
                    public void onTick(long l) {
                        String time = formatter.formatDuration(l);
                        countdownText.setText(String.format("Coming up in \t %s", time));

                    }

                    // As on the network path, the body text switches and followButton is tagged
                    // "ON" when the countdown ends.
                    @Override
                    public void onFinish() {
                        countdownText.setText("It's happening now!");
                        bodyText.setText("The launch is on! You may follow this event as it happens live on Facebook");
                        followButton.setTag("ON");
                        followButton.setText("FOLLOW IT HERE");
                    }
                };
                countDownTimer.start();
                highlightsCard.setVisibility(View.VISIBLE);
                followButton.setVisibility(View.VISIBLE);
                fallbackLayout.setVisibility(View.GONE);

            }else {
                highlightsCard.setVisibility(View.GONE);
                // The fallback is shown for an empty cache but stays hidden for the "ended"
                // marker.
                if (!oldStore.equals("ended")){
                    fallbackLayout.setVisibility(View.VISIBLE);
                }else {
                    fallbackLayout.setVisibility(View.GONE);
                }

            }
            statusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

        }catch (Exception ex){
            // Any failure, such as unparseable JSON or a date in the wrong format, deletes the
            // cached entry, so the next loadHighlights call goes to the network.
            final com.google.gson.Gson gson =  new com.google.gson.GsonBuilder().create();
            appPreferences = context.getApplicationContext().getSharedPreferences("application_preference", Context.MODE_PRIVATE);
            prefsEditor = appPreferences.edit();
            prefsEditor.remove("EVENT_HIGHLIGHTS");
            prefsEditor.apply();
            highlightsCard.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            fallbackLayout.setVisibility(View.VISIBLE);
            Log.e("Highlights Exception", ex.getMessage());
        }

    }
    /**
     * The network is used only when the cache is empty; any stored value, including "ended", goes
     * through loadHighlightsFromCache and is never refreshed here.
     */
    public  void loadHighlights() {
        SharedPreferences hlStore =getContext().getSharedPreferences("application_preference",Context.MODE_PRIVATE);
        String oldStore =hlStore.getString("EVENT_HIGHLIGHTS","");
        if (!oldStore.isEmpty()){
            Log.e("Highlight", "IS NOT EMPTY");
            loadHighlightsFromCache();
        }else {
            Log.e("Highlight", "IS EMPTY");
            loadHighlightsFromNetwork();
        }

    }

}
