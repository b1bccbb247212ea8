/*
 * Fetches a videos JSON object from url with Volley and puts its videos into the VideosActivity's
 * RecyclerView, message view, progress bar and swipe spinner. On a normal answer the activity gets
 * a new VideoListAdapter and item list. When OfflinePinStore reports downloading as the answer
 * arrives, the new videos are appended to the activity's current items instead. Empty answers and
 * network errors keep the activity's earlier items and pick a no-data or connection message. The
 * refresh menu item is disabled for the length of the request.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.garmelin.tpmobi.vohm_native.models.VideosInfoModel;
import com.garmelin.tpmobi.vohm_native.models.videossubs.VideoItemCondensed;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoLoader
{
    /**
     * Set to a new empty list at the start of each load and replaced by the parsed videos on a
     * normal answer; the callbacks use its size to decide whether the activity keeps its current
     * items.
     */
    List<VideoItemCondensed> videos;
    Context context;
    String url;
    private String tag;

    public VideoLoader(String tag, Context context, String url)
    {
        this.tag = tag;
        this.context = context;
        this.url = url;
    }
    private Context getContext()
    {
        return this.context;
    }

    /**
     * Returns once the request is queued; the activity's fields change later in the Volley
     * callbacks.
     */
    public void loadVideos(final boolean isOffline, final VideosActivity activity)
    {
    	try {
    		RequestQueue requestQ = Volley.newRequestQueue(getContext());
    		// A one-element array so the anonymous listeners can write the flag; true means the
    		// answer or error stands for "no videos".
    		final Boolean[] empty = {true};
		    videos = new ArrayList<>();
		    if(!activity.isDestroyed())
			    if(activity.menu != null)
			        activity.menu.findItem(R.id.action_refresh).setEnabled(false);
		    StringRequest stringRequest = new StringRequest(
				    com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {

			    @Override
			    public void onResponse(String response) {
				    Gson gson = new GsonBuilder().create();
				    // A body that is not the videos JSON (such as an error page) leaves the list as
				    // it was, and the message below tells of it when the list is empty.
				    try {
				    // An empty body, "[]", or "[]" sent as a quoted string counts as no videos;
				    // anything else is parsed as a VideosInfoModel.
				    if(response.isEmpty() || response.equals("[]") || response.equals("\"[]\""))
				    	empty[0] = true;
				    else
					{
						empty[0] = false;
					    // While the flag is set, the response is appended to the current items
					    // instead of replacing the adapter. The flag is then cleared, so the next
					    // response replaces the list. With 10 videos shown and 5 new ones, the adapter
					    // call is notifyItemRangeInserted(10, 5).
					    if(OfflinePinStore.getInstance(getContext()).isDownloading())
					    {
						    // Append the loaded items to the current list
						    activity.videosInfo = gson.fromJson(response, VideosInfoModel.class);
						    List<VideoItemCondensed> newItems =new ArrayList<>(Arrays.asList(activity.videosInfo.getVideos()));
						    activity.videoItems.addAll(newItems);
						    activity.adapter.notifyItemRangeInserted(activity.adapter.getItemCount() - newItems.size(), newItems.size());
						    activity.progressBar.setVisibility(View.INVISIBLE);
						    activity.swipeRefreshLayout.setRefreshing(false);
						    activity.messageView.setVisibility(View.GONE);
						    OfflinePinStore.getInstance(getContext()).setDownloading(false);
						    return;
					    }
					    // Normal path: the item list and adapter are replaced and the layout
					    // animation plays again.
					    activity.videosInfo = gson.fromJson(response, VideosInfoModel.class);
					    videos = new ArrayList<>(Arrays.asList(activity.videosInfo.getVideos()));
					    // A JSON object whose video array is empty sets the flag back to true, so
					    // the no-data text can show.
					    empty[0] = videos.isEmpty();
                        // Set here, and cleared again further down in this same callback once the
                        // activity is found not destroyed.
                        OfflinePinStore.getInstance(getContext()).setDownloading(true);

                        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recycler_layout_animation);
                        activity.recyclerView.setLayoutAnimation(animationController);
                        activity.adapter = new VideoListAdapter(videos, activity.getSupportActionBar(), activity.recyclerView, activity);
                        activity.recyclerView.setAdapter(activity.adapter);
                        activity.videoItems = videos;
                        if(activity.adapter.getItemCount() >= 1)
                            activity.messageView.setVisibility(View.GONE);
				    }
				    } catch (JsonSyntaxException e) {}
				    // Runs for every path except the append path, which returns early, and also
				    // after a JsonSyntaxException.
				    activity.progressBar.setVisibility(View.INVISIBLE);
                    activity.swipeRefreshLayout.setRefreshing(false);
				    try {
					    if(!activity.isDestroyed()) {
						    // An empty answer ("[]") keeps the activity's previous items and adapter.
						    activity.videoItems = videos.size() > 0 ? videos : activity.videoItems;
                            OfflinePinStore.getInstance(getContext()).setDownloading(false);
						    if (activity.videoItems.size() <= 0 && empty[0]) {
							    activity.messageView.setText(R.string.videos_NoData);
							    activity.messageView.setVisibility(View.VISIBLE);
						    }
						    else if (activity.videoItems.size() <= 0) {
							    activity.messageView.setText(R.string.conn_Error);
							    activity.messageView.setVisibility(View.VISIBLE);
						    }
						    else {
							    activity.messageView.setVisibility(View.GONE);
						    }
                        }
					    if(!activity.isDestroyed())
					        if(activity.menu != null)
					            activity.menu.findItem(R.id.action_refresh).setEnabled(true);
				    } catch (Exception e) {}
				    // The message view becomes clickable only once a response has been handled.
				    activity.messageView.setClickable(true);
			    }
		    }, new com.android.volley.Response.ErrorListener() {

			    @Override
			    public void onErrorResponse(VolleyError error) {
		    	    Log.e("String Request Videos", error.getMessage() + "; "  + error.getStackTrace()[0].toString());
				    // Only a 204 or 404 answer means there are no videos; any other error is a failed load.
				    empty[0] = error.networkResponse != null && (error.networkResponse.statusCode == 204 || error.networkResponse.statusCode == 404);
				    // A timeout or missing connection gives the connection error text, and a 204
				    // or 404 gives the no-data text with a tap hint. No response at all gives a
				    // retry hint. Any other status leaves the text unchanged.
				    if (error instanceof TimeoutError|| error instanceof NoConnectionError)
				    	activity.messageView.setText(R.string.conn_Error);
				    else {
					    if(error != null && error.networkResponse != null) {
						    if(empty[0])
						    	activity.messageView.setText(activity.getString(R.string.videos_NoData) + "\nTap to refresh");
					    }
					    else
					    	activity.messageView.setText("Could not get content at this time. \nTap to retry.");
				    }
				    // The message is shown here only when an adapter exists and holds no items.
				    if(activity.adapter != null && activity.adapter.getItemCount() <= 0)
				        activity.messageView.setVisibility(View.VISIBLE);
                    activity.progressBar.setVisibility(View.INVISIBLE);
				    activity.swipeRefreshLayout.setRefreshing(false);
				    try {
                        if(!activity.isDestroyed()) {
                            // videos was reset to an empty list when this load began, so unless a
                            // response has filled it since, the activity keeps its items; the
                            // message and snackbar are then chosen from their count.
                            activity.videoItems = videos.size() > 0 ? videos : activity.videoItems;
                            if (activity.videoItems.size() <= 0 && empty[0]) {
                                activity.messageView.setText(R.string.videos_NoData);
                                activity.messageView.setVisibility(View.VISIBLE);
                                MessageNotifier.getInstance(activity.getApplicationContext())
                                        .showSnackbar(activity.getString(R.string.videos_NoData), activity.recyclerView);
                            }
                            else if (activity.videoItems.size() <= 0) {
                                activity.messageView.setText(R.string.conn_Error);
                                activity.messageView.setVisibility(View.VISIBLE);
                                MessageNotifier.getInstance(activity.getApplicationContext())
                                        .showSnackbar(activity.getString(R.string.conn_Error), activity.recyclerView);
                            }
                            else {
                                activity.messageView.setVisibility(View.GONE);
                            }
                        }
                        if(!activity.isDestroyed())
                            activity.menu.findItem(R.id.action_refresh).setEnabled(true);
				    } catch (Exception e) {}
				    activity.messageView.setClickable(true);
			    }
		    });
		    // One attempt with a 96000 ms timeout, no retries and backoff multiplier 1.
		    stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(96000,
                    0,
                    1f));
		    // The request is handed to RequestRegistry and then queued on the new queue.
		    RequestRegistry.getInstance(getContext()).add(stringRequest);
		    requestQ.add(stringRequest);
	    }
		catch (Exception e)
	    {
		    // Reached when setting up the request throws; the text joins the exception messages
		    // with the class and method of the top stack frame.
		    String errMessage = e.getMessage() + e.getLocalizedMessage() + e.getStackTrace()[0].getClassName() + e.getStackTrace()[0].getMethodName();
		    activity.messageView.setText(errMessage);
		    activity.messageView.setVisibility(View.VISIBLE);
		    MessageNotifier.getInstance(context).showSnackbar("An error occured while getting content. Try again later.", activity.swipeRefreshLayout);
	    }
    }
}
