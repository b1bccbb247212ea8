/*
 * Holds app-wide state for an audio app in one lazily created singleton: flags for playback,
 * downloads, network and screens, in-memory caches of pinned row ids with their JSON, list indexes
 * and positions, registered download tasks and sessions, and the rows selected in an action mode.
 * Pins for topics, series and presenters are kept as Gson JSON arrays in the
 * "_OFFLINE_SECTION_PINS" preferences file. Each pin method reads the whole array, changes it and
 * writes it back with apply(). Other settings go to the app preference file or the default
 * preferences, and each save also sets the matching field so getters need not reread storage. The
 * audio, series and study key setters must run before the save and load methods that use those
 * keys, since the keys start empty.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;
import com.garmelin.tpmobi.vohm_native.models.PresenterApiModel;
import com.garmelin.tpmobi.vohm_native.models.TopicApiModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OfflinePinStore {

    /**
     * Static and replaced by each openPreferences or getPreferences call, so these always refer to
     * the file named in the latest such call.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    /**
     * Start empty; saveAudioPreference, loadActiveTopic, saveSeriesPreference and
     * loadActivePresenter use them as preference keys, so they must be set first.
     */
    private static String audioPrefKey = "", seriesPrefKey = "";
    private static String studyPrefKey = "";
    private static OfflinePinStore instance;
    /**
     * Static; the constructor sets it once from the first getInstance call, and every preference,
     * file and dialog method here uses it.
     */
    private static Context appContext;
    /**
     * In-memory copies of values stored under the audio, study and series keys; the save and load
     * methods refresh them.
     */
    private String activeTopic, activeSeries, activePresenter;
    private static String currentAudioId = "";
    private String lastStudyAudio, lastDevotionAudio;
    private String recordedAudios;
    /**
     * Filled by showRemoveAudioDialog from the downloads preferences and read only inside its
     * cleanup scan.
     */
    List<AudioApiModel> audios;
    /**
     * Replaced by showRemoveAudioDialog on each call and read again by its click handlers when a
     * button is pressed.
     */
    List<TopicApiModel> topics;
    List<PresenterApiModel> presenters;
    /**
     * Loop counters of the two remove dialogs, kept as fields so the dialogs' click handlers can
     * read where each scan stopped.
     */
    private int seriesIndex, presenterIndex;
    /**
     * Matches the default that readDeleteAction returns when nothing is stored.
     */
    private String deleteAction = "once";
    private boolean topicsRequestOngoing;
    private boolean autoPlay;
    private boolean presentersRequestOngoing;
    private boolean repeating;
    private boolean refreshing = false;
    private boolean loopEnabled;
    private static boolean networkReady;
    private static int counter;
    private boolean downloading;
    private static boolean presenterScreenOpen;
    private static boolean chimePlayed;
    private TopicApiModel currentTopic;
    private PresenterApiModel currentPresenter;
    private boolean downloadActive;
    private List<AudioDownloadTask> listenerList = new ArrayList<>();
    private static boolean autoSync;
    private List<DownloadRequest> sessions = new ArrayList<>();
    private boolean offlineMode;
    private static boolean searchMode;
    private boolean offlineSynced;
    private boolean audioLoaded;
    /**
     * Static map from download id to its task; registerHandler keeps the first task for an id
     * until removeHandler drops it.
     */
    private static ConcurrentHashMap<String, AudioDownloadTask> downloadTasks = new ConcurrentHashMap<>();
    /**
     * Static per-id counters; incrementCount seeds an id with 0 and adds
     * FilterOptions.getIncrement() on each call.
     */
    private static ConcurrentHashMap<String, Integer> counts = new ConcurrentHashMap<>();
    private TextView titleView;
    /**
     * Maps a pinned id to the JSON string given when it was pinned; first value wins.
     */
    private ConcurrentHashMap<String, String> stringCache = new ConcurrentHashMap<>();
    /**
     * Maps a pinned id to its list index; getCachedPosition reads this map.
     */
    private ConcurrentHashMap<String, Integer> indexCache = new ConcurrentHashMap<>();
    /**
     * Maps a position key to a position; getCachedIndex and the position methods use this map.
     */
    private ConcurrentHashMap<String, Integer> positionCache = new ConcurrentHashMap<>();
    /**
     * Order matters: indexOfPinnedId reports an id's position in this list, and an id added twice
     * appears twice.
     */
    private List<String> pinnedIds = new ArrayList<>();
    /**
     * Views tracked as selected, matched by their tag's string form, so every view added must
     * carry a non-null tag.
     */
    private List<View> selectedViews = new ArrayList<>();
    private android.support.v7.view.ActionMode actionMode;


    /**
     * Stores into a static field, so the context given here serves the whole class from then on.
     */
    private OfflinePinStore(Context context) {
        this.appContext = context;
    }

    private void setLastStudyAudio(String lastStudyAudio) {
        this.lastStudyAudio = lastStudyAudio;
    }

    private void setLastDevotionAudio(String lastDevotionAudio) {
        this.lastDevotionAudio = lastDevotionAudio;
    }

    /**
     * Synchronized so concurrent first calls still build one instance; the context argument of any
     * later call is ignored.
     */
    public static synchronized OfflinePinStore getInstance(Context context) {
        if (instance == null) {
            instance = new OfflinePinStore(context);
        }
        return instance;
    }

    /**
     * Static read of the static id set by setCurrentAudioId; it is the empty string until that
     * runs.
     */
    public static String getCurrentAudioId() {
        return currentAudioId;
    }

    /**
     * Writes the flag to the app preference file; apply() updates the in-memory preferences at
     * once and saves to disk in the background.
     */
    public static void setShowingFavourites(Context context, boolean status){
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(
                context.getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_showing_favourites", status);
        editor.apply();
    }

    /**
     * Same pattern as setShowingFavourites, under the series-pins key that isShowingSeriesPins
     * reads.
     */
    public static void setShowingSeriesPins(Context context, boolean status) {
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(
                context.getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_showing_series_pins", status);
        editor.apply();
    }

    /**
     * Reads the preference named by the network status string resource, not the offlineMode field;
     * it is false when never written.
     */
    public static boolean isOfflineMode(Context context) {
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(
                context.getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        return  settings.getBoolean(context.getString(R.string.network_status_preference), false);
    }

    /**
     * Same pattern as setShowingFavourites, under the topic-pins key that isShowingTopicPins
     * reads.
     */
    public static void setShowingTopicPins(Context context, boolean status){
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(
                context.getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_showing_topic_pins", status);
        editor.apply();
    }

    /**
     * Defaults to false until setShowingFavourites has stored a value.
     */
    public static boolean isShowingFavourites(Context context){
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(
                context.getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        return  settings.getBoolean("is_showing_favourites", false);
    }

    /**
     * Counts the pins in one of two JSON arrays: "_OFFLINE_SERIES" when isSeriesPinned is true,
     * else "_OFFLINE_TOPICS". A stored two-element array gives 2; a missing key reads as "" and
     * gives 0 without parsing.
     */
    public static int getOfflineSectionCount(Context context, boolean isSeriesPinned) {
        String pinsJson;
        SharedPreferences settings;
        if(isSeriesPinned){
            settings = context.getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
            pinsJson = settings.getString("_OFFLINE_SERIES", "");
        }else{
            settings = context.getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
            pinsJson = settings.getString("_OFFLINE_TOPICS", "");
        }
        Gson gson = new GsonBuilder().create();

        if (!pinsJson.isEmpty()) {
            List<TopicApiModel> array = new ArrayList<>(Arrays.asList(gson.fromJson(pinsJson, TopicApiModel[].class)));
            return array.size();
        } else {
            return 0;
        }
    }

    /**
     * Defaults to false until setShowingSeriesPins has stored a value.
     */
    public static boolean isShowingSeriesPins(Context context) {
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(
                context.getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        return  settings.getBoolean("is_showing_series_pins", false);
    }

    /**
     * Defaults to false until setShowingTopicPins has stored a value.
     */
    public static boolean isShowingTopicPins(Context context){
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(
                context.getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);
        return  settings.getBoolean("is_showing_topic_pins", false);
    }

    /**
     * Appends the topic to the "_OFFLINE_SERIES" array unless the model's equals finds it already
     * there. It has no catch, so a parse failure propagates to pinTopic, which returns false.
     */
    private boolean pinSeriesTopic(TopicApiModel topic) {
        SharedPreferences settings = appContext.getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
        String pinsJson = settings.getString("_OFFLINE_SERIES", "");
        List<TopicApiModel> array = new ArrayList<>();
        Gson gson = new GsonBuilder().create();
        SharedPreferences.Editor editor = settings.edit();

        if (!pinsJson.isEmpty()) {
            array = new ArrayList<>(Arrays.asList(gson.fromJson(pinsJson, TopicApiModel[].class)));
            if (!array.contains(topic)) {
                array.add(topic);
                editor.putString("_OFFLINE_SERIES", gson.toJson(array) );
            }
        } else {
            // With no stored array, one object's JSON in brackets forms a one-element array, e.g.
            // "[{...}]", which later parses as TopicApiModel[] of length 1.
            editor.putString("_OFFLINE_SERIES", String.format("[%s]", gson.toJson(topic)));
        }
        editor.apply();
        Log.e("Pinning Series Topic :", "Pinned; success= " + true + " ID; " + topic.getTitle());

        // Returns true whenever no exception was thrown, including when the topic was already
        // pinned and nothing changed.
        return true;
    }

    /**
     * Same counting as getOfflineSectionCount, for the "_OFFLINE_PRESENTERS" array.
     */
    public static int getOfflinePresenterCount(Context context){
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
        String pinsJson = settings.getString("_OFFLINE_PRESENTERS", "");
        Gson gson = new GsonBuilder().create();

        if (!pinsJson.isEmpty()) {
            List<PresenterApiModel> array = new ArrayList<>(Arrays.asList(gson.fromJson(pinsJson, PresenterApiModel[].class)));
            return array.size();
        } else {
            return 0;
        }
    }

    /**
     * Counts downloaded audios from the downloads preference file, but only those whose file still
     * exists under external storage. Entries equal by the model's equals count once. Example:
     * three stored entries whose files are missing for one give 2.
     */
    public static int getOfflineAudioCount(Context context) {
        List<AudioApiModel> audios = new ArrayList<>();

        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(
                context.getApplicationContext().getString(R.string.audio_downloads_model), Context.MODE_PRIVATE);
        String audiosJson = settings.getString(context.getApplicationContext()
                .getString(R.string.offline_audios), "");
        Gson gson = new GsonBuilder().create();

        if (!audiosJson.isEmpty()) {
            List<AudioApiModel> array = new ArrayList<>(Arrays.asList(gson.fromJson(audiosJson, AudioApiModel[].class)));
            for(AudioApiModel a : array){
                // The path joins the fixed offline folder with each audio's file name.
                File file = new File(Environment.getExternalStorageDirectory(),
                        String.format("VOHMedia/Offline_Audios/%s", a.getFileName()));
                try {
                    if(file.exists()){
                        if (!audios.contains(a)) {
                            audios.add(a);
                        }
                    }
                } catch (Exception e) {
                    // A failed check is logged and that audio is skipped, so the count continues
                    // with the rest.
                    Log.e("All Audios: ", e.getMessage() != null ? e.getMessage() : "offline audios not found for ");
                }
            }
            return audios.size();
        } else {
            return 0;
        }
    }

    public String getStudyPrefKey() {
        return studyPrefKey;
    }

    /**
     * A key that isn't tracked leaves the position cache unchanged.
     */
    public void removeTrackedPosition(String indexKey) {
        if(positionCache.containsKey(indexKey)){
            positionCache.remove(indexKey);
        }
    }

    /**
     * Reads the value saved by saveStudyPreference under the study key into activeSeries; it is ""
     * if nothing is stored.
     */
    public void loadActiveSeries(){
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
        String val = settings.getString(getStudyPrefKey(), "");
        setActiveSeries(val);
    }

    /**
     * Writes the action, then reads it back into the deleteAction field. apply() updates the
     * in-memory preferences before returning, so the read sees the new value.
     */
    public void saveDeleteAction(String action){
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("delete_action", action);
        editor.apply();
        setDeleteAction(readDeleteAction());// re-hydrate cache
    }

    /**
     * Loads the value saved by saveRecordedAudios, or "" when none is stored.
     */
    public void loadRecordedAudios(){
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
        String val = settings.getString("RECORDED_AUDIOS", "");
        setRecordedAudios(val);
    }

    /**
     * Uses the default shared preferences, not the app preference file; readStopAction reads the
     * same key from there.
     */
    public void saveStopAction(String action){
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                .putString("stop_action", action).apply();
    }

    public String getRecordedAudios() {
        return recordedAudios;
    }

    public void setDeleteAction(String deleteAction) {
        this.deleteAction = deleteAction;
    }

    /**
     * Returns the live list, so changes made by a caller also change the pins held here.
     */
    public List<String> getPinnedIds() {
        if(pinnedIds == null){
            return new ArrayList<>();
        }
        return pinnedIds;
    }

    /**
     * Also empties any list handed out earlier by getPinnedIds, since clear() runs before the
     * field is replaced. The cached JSON and indexes are dropped too, so none outlives its pin.
     */
    public void clearPinnedIds() {
        if(pinnedIds != null){
            pinnedIds.clear();
            pinnedIds = new ArrayList<>();
            resetCaches();
            resetIndexCache();
        }
    }

    public ConcurrentHashMap<String, String> getStringCache() {
        return stringCache;
    }

    /**
     * Clears and then swaps in new maps, so a map obtained earlier through getStringCache or
     * getIndexCache stays empty. positionCache is untouched.
     */
    public void resetCaches() {
        stringCache.clear();
        indexCache.clear();

        stringCache = new ConcurrentHashMap<>();
        indexCache = new ConcurrentHashMap<>();
    }

    /**
     * Returns the live map, which resetCaches and resetIndexCache replace.
     */
    public ConcurrentHashMap<String, Integer> getIndexCache() {
        return indexCache;
    }

    public void resetIndexCache() {
        indexCache.clear();
        indexCache = new ConcurrentHashMap<>();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public android.support.v7.view.ActionMode getActionMode() {
        return actionMode;
    }

    public boolean isDownloadActive(){
        return downloadActive;
    }

    public TopicApiModel getCurrentTopic() {
        return currentTopic;
    }

    /**
     * Returns "once" when no delete action has been saved.
     */
    public String readDeleteAction(){
        SharedPreferences settings = appContext.getSharedPreferences(
                appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
        return settings.getString("delete_action", "once");
    }

    /**
     * Reads the default shared preferences that saveStopAction writes; it is "once" when unset.
     */
    public String readStopAction(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getString("stop_action", "once");
    }

    /**
     * Reads the default shared preferences and is false when the key is unset.
     */
    public boolean isPlayerExpanded(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("show_player_expanded", false);
    }

    /**
     * Reads the default shared preferences and is false when the key is unset.
     */
    public boolean isShowingRecentMedia(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("show_recent_media", false);
    }

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Returns true until setFirstTimeAudioPlay stores a value.
     */
    public boolean isFirstTimeAudioPlay(){
        SharedPreferences settings = appContext.getSharedPreferences(
                appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
        return settings.getBoolean("is_first_time_audio_play", true);
    }

    /**
     * Points the static prefs and prefsEditor at the named file. The caller must apply or commit
     * the returned editor for any change to be saved.
     */
    public SharedPreferences.Editor openPreferences(String name, int mode) {
        prefs = appContext.getSharedPreferences(name, mode);
        prefsEditor = prefs.edit();
        return prefsEditor;
    }

    /**
     * Scans every session and returns the last one whose id equals the given UUID, or null if none
     * matches.
     */
    public DownloadRequest findSession(UUID id) {
        DownloadRequest request = null;

        for (int x = 0; x < sessions.size(); x++) {
            if (sessions.get(x).getId().equals(id)) {
                request = sessions.get(x);
            }
        }

        return request;
    }

    /**
     * Resets pressed, selected and background on every tracked view, then empties the tracking
     * list, so the next selection starts with none.
     */
    public void clearSelectedViews(int backgroundResource) {
        if (selectedViews != null) {
            for (View view : selectedViews) {
                view.setPressed(false);
                view.setSelected(false);
                view.setBackgroundResource(backgroundResource);
            }
            selectedViews.clear();
            selectedViews = new ArrayList<>();
        }
    }

    /**
     * Runs the same reset and emptying steps as clearSelectedViews on every tracked view.
     */
    public void clearSelectedViewsKeepFlag(int backgroundResource, boolean remove) {
        if (selectedViews != null) {
            for (View view : selectedViews) {
                view.setPressed(false);
                view.setSelected(false);
                view.setBackgroundResource(backgroundResource);
            }
            selectedViews.clear();
            selectedViews = new ArrayList<>();
        }
    }

    /**
     * Stores the action mode for later callers of getActionMode; it stays null until set.
     */
    public void setActionMode(android.support.v7.view.ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    /**
     * For a row being bound: a pinned id shows the selection colour and the row is tracked, so that
     * clearSelectedViews resets it when the action mode ends; any other id gets the theme's
     * selectableItemBackground back, as a recycled row may still show the colour.
     */
    public void bindSelection(View row, String id) {
        if (indexOfPinnedId(id) > -1) {
            row.setBackground(android.support.v4.content.ContextCompat.getDrawable(row.getContext(), R.color.colorLightSelection));
            addSelectedView(row);
        } else {
            android.util.TypedValue rowBackground = new android.util.TypedValue();
            // With resolveRefs true, resourceId holds the drawable resource that the theme
            // attribute names.
            row.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, rowBackground, true);
            row.setBackgroundResource(rowBackground.resourceId);
        }
    }

    /**
     * Dedupes by tag string, not by object. A recycled view whose tag equals that of a tracked
     * view is not added. Example: with a view tagged "row-3" tracked, adding another view tagged
     * "row-3" leaves the list as it was.
     */
    public void addSelectedView(View view) {
        int count = 0;
        for (View v : selectedViews) {
            if (v.getTag().toString().equals(view.getTag().toString()))
                count += 1;
        }
        if (count <= 0) {
            selectedViews.add(view);
        }
    }

    /**
     * Looks up by tag string, but List.remove drops only this exact view object. A different view
     * with the same tag stays tracked, while the view passed in is still reset.
     */
    public void removeSelectedView(View view, int backgroundResource) {
        int count = 0;
        for (View v : selectedViews) {
            if (v.getTag().toString().equals(view.getTag().toString()))
                count += 1;
        }
        if (count > 0) {
            view.setPressed(false);
            view.setSelected(false);
            view.setBackgroundResource(backgroundResource);
            selectedViews.remove(view);
        }
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    /**
     * Skips a request already present by its equals, so a request is not tracked twice.
     */
    public void addSession(DownloadRequest request){
        if(!sessions.contains(request)){
            sessions.add(request);
        }
    }

    /**
     * Writes the static field, so getCurrentAudioId sees the new id with or without an instance.
     */
    public void setCurrentAudioId(String id){
        currentAudioId = id;
    }

    /**
     * First registration for an id wins; a later task for the same id is ignored until
     * removeHandler runs.
     */
    public void registerHandler(String id, AudioDownloadTask task){
        if(!downloadTasks.containsKey(id)){
            downloadTasks.putIfAbsent(id, task);
        }
    }

    /**
     * Keeps the first JSON stored for an id; a later call with the same id changes nothing.
     */
    public void cacheString(String id, String jsonString){
        if(!stringCache.containsKey(id)){
            stringCache.put(id, jsonString);
        }
    }

    /**
     * Appends the id even if it is already present, while the caches keep the first JSON and
     * index. A second pin of the same id therefore adds a list entry but no new cache values.
     */
    public void addPinnedId(String id, String jsonString, int index){
        if(pinnedIds != null){
            pinnedIds.add(id);
        }
        cacheString(id, jsonString);
        cacheIndex(id, index);
    }

    /**
     * The click handlers read the topics and seriesIndex fields when clicked, not when built, so
     * they see whatever the cleanup below left in those fields: after the scan seriesIndex is past
     * the end (the scan itself removed the unused pin), and topics is null when no pin was stored,
     * so they remove an entry only while the index still names one.
     */
    public void showRemoveAudioDialog(final String audioId, final boolean isTopicPin, final UUID presenterId){

        // Builds on the singleton's stored context.
        android.support.v7.app.AlertDialog.Builder removeAlert = new android.support.v7.app.AlertDialog.Builder(appContext);
        removeAlert.setTitle(R.string.remove_unmapped_title);
        removeAlert.setMessage(R.string.remove_corres_resources);
        removeAlert.setPositiveButton(appContext.getString(R.string.btn_remove_always_res_uppercase), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (topics != null && seriesIndex < topics.size())
                    topics.remove(seriesIndex);
                saveDeleteAction("always");
            }
        })
                .setPositiveButton(R.string.btn_remove_once_res_uppercase, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (topics != null && seriesIndex < topics.size())
                            topics.remove(seriesIndex);
                        saveDeleteAction("once");
                    }
                })
                .setNegativeButton(R.string.btn_noremove_uppercase, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveDeleteAction("never");
                        dialog.dismiss();
                    }
                });

        removeAlert.create();

        int audioCount = 0;

        // Series pins come from "_OFFLINE_AUDIOS_SERIES" in the pin file; downloaded audios come
        // from the downloads preference file.
        SharedPreferences pinSettings = appContext.getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
        SharedPreferences settings = appContext.getSharedPreferences(
                appContext.getString(R.string.audio_downloads_model), Context.MODE_PRIVATE);
        String audiosJson = settings.getString(appContext
                .getString(R.string.offline_audios), "");
        String pinsJson;

        SharedPreferences.Editor editor;

            editor = pinSettings.edit();
            pinsJson = pinSettings.getString("_OFFLINE_AUDIOS_SERIES", "");

        Gson gson = new GsonBuilder().create();

        // A missing key, an empty string and the literal "[null]" are handled alike: the key is
        // removed and no scan runs.
        if (pinsJson == null || pinsJson.equals("[null]") || pinsJson.isEmpty()) {
            editor.remove("_OFFLINE_AUDIOS_SERIES");

        } else {
            // Replaces the topics field, which the dialog's handlers read later.
            topics = new ArrayList<>(Arrays.asList(gson.fromJson(pinsJson, TopicApiModel[].class)));

            if (!audiosJson.isEmpty()) {
                // The audios field is refreshed only when download JSON exists; the scan reads it
                // only in that same case, so it never sees a stale list.
                audios = new ArrayList<>(Arrays.asList(gson.fromJson(audiosJson, AudioApiModel[].class)));
            }

            if (topics != null) {
                // A matching series pin is kept only while a downloaded audio still refers to it
                for(seriesIndex = 0; seriesIndex < topics.size(); seriesIndex++){
                    // audioId is compared with pin titles and audio topics, so it carries a topic
                    // title here. Example: with pins for "Faith" and "Hope" and no download whose
                    // topic is "Faith", the "Faith" pin is removed.
                    if (topics.get(seriesIndex).getTitle().equals(audioId)) {
                        if (!audiosJson.isEmpty()) {
                            for(AudioApiModel a : audios){
                                if(a.getTopic().equals(audioId)){
                                    // The break stops at the first matching audio, and audioCount
                                    // is not reset between matches. Once one pin has a download,
                                    // later matches in the same scan are kept too.
                                    audioCount++;
                                    break;
                                }
                            }
                            if(audioCount <= 0){
                                topics.remove(seriesIndex);
                            }
                        } else {
                            topics.remove(seriesIndex);
                        }
                    }
                }
                // The list is written back even when nothing was removed.
                editor.putString("_OFFLINE_AUDIOS_SERIES", gson.toJson(topics));
            }

            // The presenter pin cleanup runs only on this path, that is, when series pins were
            // stored.
            showRemovePresenterDialog(presenterId);
        }

        // One apply covers either the key removal or the rewritten array.
        editor.apply();
    }

    /**
     * Writes a static field through the instance, so the flag is shared class-wide.
     */
    public void setChimePlayed(boolean chimePlayed) {
        this.chimePlayed = chimePlayed;
    }

    /**
     * Same read-modify-write as pinSeriesTopic, on "_OFFLINE_PRESENTERS". A presenter already
     * present returns true with no write, and only an exception makes the result false.
     */
    public boolean pinPresenter(PresenterApiModel presenter){
        boolean success = false;

        try{
            SharedPreferences settings = appContext.getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
            String pinsJson = settings.getString("_OFFLINE_PRESENTERS", "");
            SharedPreferences.Editor editor = settings.edit();
            List<PresenterApiModel> array;
            Gson gson = new GsonBuilder().create();

            if (!pinsJson.isEmpty()) {
                array = new ArrayList<>(Arrays.asList(gson.fromJson(pinsJson, PresenterApiModel[].class)));

                if (!array.contains(presenter)) {
                    array.add(presenter);
                    editor.putString("_OFFLINE_PRESENTERS", gson.toJson(array));
                }
            } else {
                editor.putString("_OFFLINE_PRESENTERS", String.format("[%s]", gson.toJson(presenter)));
            }
            editor.apply();
            success = true;
        }catch (Exception e){
            Log.e("Pinning Presenter :", "pin failed");
        }
        return success;
    }

    /**
     * Series topics go to "_OFFLINE_SERIES" through pinSeriesTopic; other topics go to
     * "_OFFLINE_TOPICS". Any exception, such as unparsable stored JSON or a null topic, yields
     * false.
     */
    public boolean pinTopic(TopicApiModel topic) {
        boolean success = false;
        try {
            // Get reference to offline segments
            if(!topic.isSeries()){
                SharedPreferences settings = appContext.getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
                String pinsJson = settings.getString("_OFFLINE_TOPICS", "");
                SharedPreferences.Editor editor = settings.edit();
                List<TopicApiModel> array;
                Gson gson = new GsonBuilder().create();

                if (!pinsJson.isEmpty()) {
                    array = new ArrayList<>(Arrays.asList(gson.fromJson(pinsJson, TopicApiModel[].class)));

                    if (!array.contains(topic)) {
                        array.add(topic);
                        editor.putString("_OFFLINE_TOPICS", gson.toJson(array));
                    }
                } else {
                    editor.putString("_OFFLINE_TOPICS", String.format("[%s]", gson.toJson(topic)));
                }
                editor.apply();
                success = true;
            } else {
                success = pinSeriesTopic(topic);
            }
        } catch(Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Like openPreferences, this replaces the static prefs field, but it returns the preferences
     * rather than an editor.
     */
    public SharedPreferences getPreferences(String name, int mode) {
        prefs = appContext.getSharedPreferences(name, mode);
        return prefs;
    }

    /**
     * Returns null when no task is registered for the id.
     */
    public AudioDownloadTask getHandler(String id) {
        AudioDownloadTask handler = null;

        if(downloadTasks.containsKey(id)){
            handler = downloadTasks.get(id);
        }

        return handler;
    }

    /**
     * Matches stored presenters by presenterId equals. When the array ends up empty the key is
     * removed, so getOfflinePresenterCount reads "" and returns 0.
     */
    public void unpinPresenter(PresenterApiModel presenter){
        try{
            SharedPreferences settings = appContext.getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
            String pinsJson = settings.getString("_OFFLINE_PRESENTERS", "");
            SharedPreferences.Editor editor = settings.edit();
            List<PresenterApiModel> array;
            Gson gson = new GsonBuilder().create();

            if (!pinsJson.isEmpty()) {
                array = new ArrayList<>(Arrays.asList(gson.fromJson(pinsJson, PresenterApiModel[].class)));

                for (int k=0; k < array.size(); k++) {
                    if (array.get(k).getPresenterId().equals(presenter.getPresenterId())) {
                        array.remove(k);
                    }
                }
                if (array.size() > 0) {
                    editor.putString("_OFFLINE_PRESENTERS", gson.toJson(array));
                } else {
                    editor.remove("_OFFLINE_PRESENTERS");
                }
            }

            editor.apply();
        }catch (Exception e){

            // Failures are only logged; the stored array stays as it was before the call.
            Log.e("Pinning Presenter :", "pin failed");
        }
    }

    /**
     * Removes entries by index while scanning forward by id; sessions not matching the id stay.
     */
    public void removeSession(UUID id) {
        for (int x = 0; x < sessions.size(); x++) {
            if (sessions.get(x).getId().equals(id)) {
                sessions.remove(x);
            }
        }
    }

    /**
     * Writes a static field, so every caller of isAutoSync sees it.
     */
    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    public boolean isChimePlayed() {
        return chimePlayed;
    }

    /**
     * Non-series topics are matched by id in "_OFFLINE_TOPICS"; series topics go to
     * unpinSeriesTopic. An empty result removes the key, and any exception returns false.
     */
    public boolean unpinTopic(TopicApiModel topic){
        boolean success = false;
        // Get reference to offline segments
        try {
            if(!topic.isSeries()){
                SharedPreferences settings = appContext.getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
                String pinsJson = settings.getString("_OFFLINE_TOPICS", "");
                SharedPreferences.Editor editor = settings.edit();
                List<TopicApiModel> array;
                Gson gson = new GsonBuilder().create();

                if (!pinsJson.isEmpty()) {
                    array = new ArrayList<>(Arrays.asList(gson.fromJson(pinsJson, TopicApiModel[].class)));

                    for (int i=0; i < array.size(); i++) {
                        // The == test covers two null ids, or the same id object; equals then
                        // covers equal non-null ids.
                        if (array.get(i).getTopicId() == topic.getTopicId()
                                || (array.get(i).getTopicId() != null && array.get(i).getTopicId().equals(topic.getTopicId()))) {
                            array.remove(i);
                        }
                    }
                    if (array.size() > 0) {
                        editor.putString("_OFFLINE_TOPICS", gson.toJson(array));
                    } else {
                        editor.remove("_OFFLINE_TOPICS");
                    }
                }
                editor.apply();
                success = true;
            } else {
                success = unpinSeriesTopic(topic);
            }
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    public int getCounter() {
        return counter;
    }

    public void setCurrentPresenter(PresenterApiModel presenter) {
        this.currentPresenter = presenter;
    }

    /**
     * A missing id leaves the task map unchanged.
     */
    public void removeHandler(String id){
        if(downloadTasks.containsKey(id)){
            downloadTasks.remove(id);
        }
    }

    /**
     * Like addPinnedId but caches no JSON, so getStringCache holds nothing for this id.
     */
    public void trackPinned(String id, int index){
        if(pinnedIds != null){
            pinnedIds.add(id);
        }
        cacheIndex(id, index);
    }

    /**
     * Removes series pins from "_OFFLINE_SERIES" by topic id and removes the key once the array is
     * empty. A stored pin with a null id throws at equals; that is caught, nothing is written and
     * false is returned.
     */
    public boolean unpinSeriesTopic(TopicApiModel topic){
        boolean success = false;
        // Get reference to offline segments
        try {
            SharedPreferences settings = appContext.getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
            String pinsJson = settings.getString("_OFFLINE_SERIES", "");
            SharedPreferences.Editor editor = settings.edit();
            List<TopicApiModel> array;
            Gson gson = new GsonBuilder().create();

            if (!pinsJson.isEmpty()) {
                Log.e("UnPin Series Topic :", "topics available");
                array = new ArrayList<>(Arrays.asList(gson.fromJson(pinsJson, TopicApiModel[].class)));

                for (int i = 0; i < array.size(); i++) {
                    Log.e("UnPin Series Topic :" , " topics.get(i).getTopicId() => " + array.get(i).getTopicId() + ",  topic.getTopicId() => " + topic.getTopicId());
                    if (array.get(i).getTopicId().equals(topic.getTopicId())) {
                        array.remove(i);
                        Log.e("UnPin Series Topic :", "Unpinned; success= true ID; " + topic.getTitle());
                    }
                }
                if (array.size() > 0) {
                    editor.putString("_OFFLINE_SERIES", gson.toJson(array));
                } else {
                    editor.remove("_OFFLINE_SERIES");
                }
            }
            editor.apply();
            Log.e("UnPin Series Topic :", "Pinned final");
            success = true;
        } catch (Exception e) {
            Log.e("Pinning Series Topic :", "Pinned; success= false ID; " + topic.getTitle());
            success = false;
        }

        return success;
    }

    /**
     * Same structure as showRemoveAudioDialog, but for presenter pins under
     * "_OFFLINE_AUDIOS_PRESENTERS". The handlers read presenters and presenterIndex when clicked,
     * and remove an entry only while the index still names one.
     */
    public void showRemovePresenterDialog(final UUID presenterId){
        // Built on the stored context, the same way as the audio dialog.
        android.support.v7.app.AlertDialog.Builder removeAlert = new android.support.v7.app.AlertDialog.Builder(appContext);
        removeAlert.setTitle(R.string.remove_unmapped_title);
        removeAlert.setMessage(R.string.remove_corres_resources);
        removeAlert.setPositiveButton(appContext.getString(R.string.btn_remove_always_res_uppercase), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (presenters != null && presenterIndex < presenters.size())
                    presenters.remove(presenterIndex);
                saveDeleteAction("always");
            }
        })
                .setPositiveButton(R.string.btn_remove_once_res_uppercase, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (presenters != null && presenterIndex < presenters.size())
                            presenters.remove(presenterIndex);
                        saveDeleteAction("once");
                    }
                })
                .setNegativeButton(R.string.btn_noremove_uppercase, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveDeleteAction("never");
                        dialog.dismiss();
                    }
                });

        removeAlert.create();

        int audiocount = 0;

        SharedPreferences settings = appContext.getApplicationContext().getSharedPreferences("_OFFLINE_SECTION_PINS", Context.MODE_PRIVATE);
        SharedPreferences audioPrefs = appContext.getSharedPreferences(
                appContext.getString(R.string.audio_downloads_model), Context.MODE_PRIVATE);
        String audiosJson = audioPrefs.getString(appContext
                .getString(R.string.offline_audios), "");
        String pinsJson;

        SharedPreferences.Editor editor;
        editor = settings.edit();
        // Presenter pins come from "_OFFLINE_AUDIOS_PRESENTERS", with the same missing, empty or
        // "[null]" handling as the series pins.
        pinsJson = settings.getString("_OFFLINE_AUDIOS_PRESENTERS", "");

        Gson gson = new GsonBuilder().create();

        if(pinsJson == null || pinsJson.equals("[null]") || pinsJson.isEmpty()){
            editor.remove("_OFFLINE_AUDIOS_PRESENTERS");

        } else {
            // Replaces the presenters field, which the dialog's handlers read later.
            presenters = new ArrayList<>(Arrays.asList(gson.fromJson(pinsJson, PresenterApiModel[].class)));
            // Starts empty, so the scan works on an empty list when no download JSON is stored.
            List<AudioApiModel> audioList = new ArrayList<>();

            if (!audiosJson.isEmpty()) {
                audioList = new ArrayList<>(Arrays.asList(gson.fromJson(audiosJson, AudioApiModel[].class)));
            }


            for(presenterIndex = 0; presenterIndex < presenters.size(); presenterIndex++){
                // Compares the UUIDs by their string form; the download check below uses UUID
                // equals instead.
                if(presenters.get(presenterIndex).getPresenterId().toString().equals(presenterId.toString()) ){
                    if (!audiosJson.isEmpty()) {
                        for(AudioApiModel a : audioList){
                            if(a.getPresenterId().equals(presenterId)){
                                // As in the audio dialog, audiocount is set at most once and never
                                // reset, so after one match every later match is kept.
                                audiocount++;
                                break;
                            }
                        }
                        if(audiocount <= 0){
                            presenters.remove(presenterIndex);
                        }
                    } else {
                        presenters.remove(presenterIndex);
                    }
                }
            }

            // The list is written back even when unchanged.
            editor.putString("_OFFLINE_AUDIOS_PRESENTERS", gson.toJson(presenters));
        }

        editor.apply();
    }

    /**
     * Writes a static field, shared class-wide.
     */
    public void setNetworkReady(boolean networkReady) {
        this.networkReady = networkReady;
    }

    /**
     * Returns 0 for an id that incrementCount has never seen.
     */
    public int getCountFor(String id) {
        int count = 0;
        if(counts.containsKey(id)){
            count = counts.get(id);
        }
        return count;
    }

    /**
     * Static counter shared class-wide; resetCounter sets it back to 0.
     */
    public void incrementCounter() {
        counter++;
    }

    public void setCurrentTopic(TopicApiModel currentTopic) {
        this.currentTopic = currentTopic;
    }

    /**
     * Keeps the first index cached for an id; call removeCachedIndex before caching a new one.
     */
    public void cacheIndex(String id, int index){
        if(!indexCache.containsKey(id)){
            indexCache.put(id, index);
        }
    }

    /**
     * Writes a static field, shared class-wide.
     */
    public void setPresenterScreenOpen(boolean presenterScreenOpen) {
        this.presenterScreenOpen = presenterScreenOpen;
    }

    /**
     * Seeds the id with 0, then stores the current count plus FilterOptions.getIncrement() and
     * returns the new value. If that increment is 1, three calls return 1, 2 and 3.
     */
    public int incrementCount(String id){
        counts.putIfAbsent(id, 0);
        counts.replace(id, getCountFor(id) + FilterOptions.getIncrement());

        return getCountFor(id);
    }

    public void resetCounter() {
        counter = 0;
    }

    /**
     * First position wins; updateDownloadPosition overwrites instead.
     */
    public void cachePosition(String positionKey, int index){
        if(!positionCache.containsKey(positionKey)){
            positionCache.put(positionKey, index);
        }
    }

    /**
     * Like cachePosition, but replaces a position already tracked for the download.
     */
    public void updateDownloadPosition(String positionKey, int index){
        positionCache.put(positionKey, index);
    }

    public void setAudioLoaded(boolean audioLoaded) {
        this.audioLoaded = audioLoaded;
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    /**
     * Keeps the key and sets its count to 0; unknown ids are left out, and getCountFor still
     * reports 0 for them.
     */
    public void resetCount(String id) {
        if(counts.containsKey(id)){
            counts.replace(id, 0);
        }
    }

    /**
     * Stores a position only when the key is missing, so an existing position is never replaced.
     */
    public void addPositionIfAbsent(String indexKey, int position) {
        if(!positionCache.containsKey(indexKey)){
            positionCache.remove(indexKey);
            positionCache.put(indexKey, position);
        }
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    public boolean isNetworkReady() {
        return networkReady;
    }

    /**
     * Saves under "LAST_PLAYED_BIBLE_STUDIES_AUDIO", the key loadLastStudyAudio reads, and updates
     * the lastStudyAudio field.
     */
    public void saveLastStudyAudio(String audioId){
        if(!audioId.equals(" ") || !audioId.equals("")) {
            SharedPreferences settings = appContext.getSharedPreferences(appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("LAST_PLAYED_BIBLE_STUDIES_AUDIO", audioId);
            editor.apply();
            setLastStudyAudio(audioId);// re-hydrate cache
        }
    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
    }

    public boolean isPresenterScreenOpen() {
        return presenterScreenOpen;
    }

    /**
     * Saves under "LAST_DEVOTIONS_PLAYED_AUDIO", the key loadLastDevotionAudio reads, and updates
     * the lastDevotionAudio field.
     */
    public void saveLastDevotionAudio(String audioId){
        if(!audioId.equals(" ") || !audioId.equals("")) {
            SharedPreferences settings = appContext.getSharedPreferences(appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("LAST_DEVOTIONS_PLAYED_AUDIO", audioId);
            editor.apply();
            setLastDevotionAudio(audioId);// re-hydrate cache
        }
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * Returns the live session list, so callers see later additions and removals.
     */
    public List<DownloadRequest> getSessions() {
        return sessions;
    }

    /**
     * Writes a static field, so the key is shared class-wide.
     */
    public void setAudioPrefKey(String audioPrefKey) {
        this.audioPrefKey = audioPrefKey;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    /**
     * Counts every entry in the offline folder, subfolders included. listFiles returns null when
     * the path is not a readable folder, which gives 0.
     */
    public int countOfflineFiles(){
        File dir = new File(Environment.getExternalStorageDirectory(), VohApi.getOfflineFolder());
        File[] files = dir.listFiles();
        int count = 0;
        if(files != null){
            count = files.length;
        }
        return count;
    }

    /**
     * Saves under the audio key and updates activeTopic, the value that loadActiveTopic reads back
     * from the same key.
     */
    public void saveAudioPreference(String audioTitle){
        if(!audioTitle.equals(" ") || !audioTitle.equals("")) {
            SharedPreferences settings = appContext.getSharedPreferences(appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(getAudioPrefKey(), audioTitle);
            editor.apply();
            setActiveTopic(audioTitle);// re-hydrate cache
        }
    }

    public void setOfflineSynced(boolean offlineSynced) {
        this.offlineSynced = offlineSynced;
    }

    public void setActiveTopic(String activeTopic) {
        this.activeTopic = activeTopic;
    }

    public void setTopicsRequestOngoing(boolean topicsRequestOngoing) {
        this.topicsRequestOngoing = topicsRequestOngoing;
    }

    public boolean isAudioLoaded() {
        return audioLoaded;
    }

    /**
     * Writes a static field, so the key is shared class-wide.
     */
    public void setSeriesPrefKey(String seriesPrefKey) {
        this.seriesPrefKey = seriesPrefKey;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isRepeating() {
        return repeating;
    }

    /**
     * Saves under the series key but updates activePresenter; loadActivePresenter reads the same
     * key into that same field.
     */
    public void saveSeriesPreference(String seriesName){
        if(!seriesName.equals(" ") || !seriesName.equals("")) {
            SharedPreferences settings = appContext.getSharedPreferences(appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(getSeriesPrefKey(), seriesName);
            editor.apply();
            setActivePresenter(seriesName);// re-hydrate cache
        }
    }

    public void setPresentersRequestOngoing(boolean presentersRequestOngoing) {
        this.presentersRequestOngoing = presentersRequestOngoing;
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }

    public void setActivePresenter(String activePresenter) {
        this.activePresenter = activePresenter;
    }

    /**
     * Writes a static field, shared class-wide.
     */
    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Writes a static field; getStudyPrefKey, saveStudyPreference and loadActiveSeries use it.
     */
    public void setStudyPrefKey(String studyPrefKey) {
        this.studyPrefKey = studyPrefKey;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isOfflineSynced() {
        return offlineSynced;
    }

    /**
     * Saves under the study key and updates activeSeries, the field that loadActiveSeries fills
     * from the same key.
     */
    public void saveStudyPreference(String studyName){
        if(!studyName.equals(" ") || !studyName.equals("")) {
            SharedPreferences settings = appContext.getSharedPreferences(appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(getStudyPrefKey(), studyName);
            editor.apply();
            setActiveSeries(studyName);// re-hydrate cache
        }
    }

    public void setDownloadActive(boolean downloadActive) {
        this.downloadActive = downloadActive;
    }

    public boolean isTopicsRequestOngoing() {
        return topicsRequestOngoing;
    }

    public void setActiveSeries(String activeSeries) {
        this.activeSeries = activeSeries;
    }

    /**
     * Stores the flag that isFirstTimeAudioPlay reads, in the app preference file.
     */
    public void setFirstTimeAudioPlay(boolean playing){
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_first_time_audio_play", playing);
        editor.apply();
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * Saves under "RECORDED_AUDIOS", the key loadRecordedAudios reads, and updates the
     * recordedAudios field.
     */
    public void saveRecordedAudios(String recordedAudios){
        if(!recordedAudios.equals(" ") || !recordedAudios.equals("")) {
            SharedPreferences settings = appContext.getSharedPreferences(appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("RECORDED_AUDIOS", recordedAudios);
            editor.apply();
            setRecordedAudios(recordedAudios);// re-hydrate cache
        }
    }

    public boolean isPresentersRequestOngoing() {
        return presentersRequestOngoing;
    }

    public void setRecordedAudios(String recordedAudios) {
        this.recordedAudios = recordedAudios;
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    /**
     * Returns the first position of the id, or -1 when it is absent or the list is null. Example:
     * in ["a","b","a"], "a" gives 0.
     */
    public int indexOfPinnedId(String id) {
        int index = -1;
        if(pinnedIds != null){
            if(pinnedIds.contains(id)){
                index = pinnedIds.indexOf(id);
            }
        }
        return index;
    }

    public void loadLastStudyAudio(){
        SharedPreferences settings = appContext.getSharedPreferences(
                appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
        String val = settings.getString("LAST_PLAYED_BIBLE_STUDIES_AUDIO", "");
        setLastStudyAudio(val);
    }

    public void loadLastDevotionAudio(){
        SharedPreferences settings = appContext.getSharedPreferences(
                appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
        String val = settings.getString("LAST_DEVOTIONS_PLAYED_AUDIO", "");
        setLastDevotionAudio(val);
    }

    /**
     * List.remove(Object) drops only the first occurrence, so an id pinned twice stays pinned
     * once. Its cached JSON and index go anyway.
     */
    public void removePinned(String trackId){
        if(pinnedIds != null){
            if(pinnedIds.contains(trackId)){
                pinnedIds.remove(trackId);
                removeCachedString(trackId);
                removeCachedIndex(trackId);
            }
        }
    }

    /**
     * Matches with contains, not equals, and returns the first tracked view found. Example: the
     * suffix "42" also matches a tag "142". Returns null when nothing matches.
     */
    public View findViewByTag(String tagSuffix) {
        for (View view : selectedViews) {
            if(view.getTag().toString().contains(tagSuffix)){
                return view;
            }
        }
        return null;
    }

    public String getAudioPrefKey() {
        return audioPrefKey;
    }

    /**
     * Reads the value saved by saveAudioPreference under the audio key into activeTopic, or ""
     * when none is stored.
     */
    public void loadActiveTopic(){
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
        String val = settings.getString(getAudioPrefKey(), "");
        setActiveTopic(val);
    }

    /**
     * Also drops the id's index, but only when a JSON string was cached for it; an id cached
     * through trackPinned keeps its index.
     */
    public void removeCachedString(String trackId) {
        if(stringCache.containsKey(trackId)){
            stringCache.remove(trackId);
            indexCache.remove(trackId);
        }
    }

    /**
     * Reads the index cache, not the position cache, and returns -1 when the key is absent.
     */
    public int getCachedPosition(String indexKey) {
        int position = -1;
        if(indexCache.containsKey(indexKey)){
            position = indexCache.get(indexKey);
        }
        return position;
    }

    public String getActiveTopic() {
        return activeTopic;
    }

    public String getSeriesPrefKey() {
        return seriesPrefKey;
    }

    /**
     * A missing id leaves the index cache unchanged.
     */
    public void removeCachedIndex(String trackId) {
        if(indexCache.containsKey(trackId)){
            indexCache.remove(trackId);
        }
    }

    /**
     * Reads the position cache, which cachePosition and updateDownloadPosition fill, and returns
     * -1 when the key is absent.
     */
    public int getCachedIndex(String indexKey) {
        int index = -1;
        if(positionCache.containsKey(indexKey)){
            index = positionCache.get(indexKey);
        }
        return index;
    }

    /**
     * Reads the value saved by saveSeriesPreference under the series key into activePresenter, or
     * "" when none is stored.
     */
    public void loadActivePresenter(){
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
        String val = settings.getString(getSeriesPrefKey(), "");
        setActivePresenter(val);
    }
}
