/*
 * Static helpers turn ids, page numbers and file names into server addresses and external-storage
 * paths, so that screens, download tasks and tests all build them the same way. Every server
 * address starts from base(), which reads AppConfig.serverUrl on each call, so a change to that
 * field shows in the next address built. Local paths are likewise rebuilt from the external
 * storage root on every call. Each search builder appends "&q=" to the matching list address, and
 * its overload without a page fixes the page at 0. Push credentials are looked up by name in
 * ConfigList.items, and the player id and user agent describe this process's media player.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Builds every server URL and local folder the app uses. The base URL is AppConfig.serverUrl.
 * Search queries are passed in already URL-encoded by the callers (except videosSearchUrl, whose
 * caller passes the raw text); spaces in names, categories and file names become "%20".
 */
public class VohApi {

    /** The offline audios folder on external storage. */
    public static final String OFFLINE_AUDIOS = "VOHMedia/Offline_Audios";
    /** The offline images (audio icons and presenter images) folder on external storage. */
    public static final String OFFLINE_IMAGES = "VOHMedia/Offline_Images";

    /**
     * Created once, when the class loads. Every call in one process therefore returns the same id,
     * and a new process gets a new one.
     */
    private static final String PLAYER_ID = UUID.randomUUID().toString();

    private static String base() {
        // A slash is appended only when missing, so "host:8080" and "host:8080/" both give
        // "host:8080/" and the paths joined after it keep exactly one separator.
        String server = AppConfig.serverUrl;
        return server.endsWith("/") ? server : server + "/";
    }

    private static String part(String value) {
        // Null becomes an empty value rather than the text "null". Only spaces are replaced, so
        // "My File.mp3" gives "My%20File.mp3", and a name that already holds "%20" passes through
        // as it is.
        return value == null ? "" : value.replace(" ", "%20");
    }

    private static String config(String name) {
        // Linear scan in list order: the first item whose name matches wins, so a later item with
        // the same name is never read. An unknown name gives "", not null.
        for (ConfigList.Item item : ConfigList.items) {
            if (item.name.equals(name)) {
                return item.value;
            }
        }
        return "";
    }

    // Audios: api/audios?category=&page=&q=, ?presenterId=&page=&q=, ?topicId=&page=&q=

    public static String audiosUrl(String category, int page) {
        // Page numbers go in as plain decimal text. Category "Bible Studies" with page 2 gives
        // base + "api/audios?category=Bible%20Studies&page=2".
        return base() + "api/audios?category=" + part(category) + "&page=" + page;
    }

    public static String audiosSearchUrl(String query, String category) {
        return audiosSearchUrl(query, category, 0);
    }

    public static String audiosSearchUrl(String query, String category, int page) {
        // The query is appended after the page, so a search address is the list address plus
        // "&q=". Query "ruth" on page 0 ends in "...&page=0&q=ruth".
        return audiosUrl(category, page) + "&q=" + part(query);
    }

    public static String presenterAudiosUrl(String presenterId, int page) {
        // Same endpoint as audiosUrl, but filtered by presenterId instead of category. The search
        // overloads below append "&q=" in the same way.
        return base() + "api/audios?presenterId=" + part(presenterId) + "&page=" + page;
    }

    public static String presenterAudiosSearchUrl(String query, String presenterId) {
        return presenterAudiosSearchUrl(query, presenterId, 0);
    }

    public static String presenterAudiosSearchUrl(String query, String presenterId, int page) {
        return presenterAudiosUrl(presenterId, page) + "&q=" + part(query);
    }

    public static String topicAudiosUrl(String topicId, int page) {
        // A topic's audios use the same endpoint again, filtered by topicId.
        return base() + "api/audios?topicId=" + part(topicId) + "&page=" + page;
    }

    public static String topicAudiosSearchUrl(String query, String topicId) {
        return topicAudiosSearchUrl(query, topicId, 0);
    }

    public static String topicAudiosSearchUrl(String query, String topicId, int page) {
        return topicAudiosUrl(topicId, page) + "&q=" + part(query);
    }

    // Topics and series: api/topics?series=&page=&q=, api/topics/{id}

    public static String seriesUrl() {
        return seriesUrl(0);
    }

    public static String seriesUrl(int page) {
        // series=true asks for series. topicsUrl asks the same endpoint with series=false, so a
        // single flag separates the two lists.
        return base() + "api/topics?series=true&page=" + page;
    }

    public static String seriesSearchUrl(String query) {
        return seriesSearchUrl(query, 0);
    }

    public static String seriesSearchUrl(String query, int page) {
        return seriesUrl(page) + "&q=" + part(query);
    }

    public static String topicsUrl() {
        return topicsUrl(0);
    }

    public static String topicsUrl(int page) {
        return base() + "api/topics?series=false&page=" + page;
    }

    public static String topicsSearchUrl(String query) {
        return topicsSearchUrl(query, 0);
    }

    public static String topicsSearchUrl(String query, int page) {
        return topicsUrl(page) + "&q=" + part(query);
    }

    public static String topicUrl(String topicId) {
        // The id goes into the path rather than into a query parameter.
        return base() + "api/topics/" + part(topicId);
    }

    // Presenters: api/presenters?page=&q=, api/presenters/{id}

    public static String presentersUrl(int page) {
        return base() + "api/presenters?page=" + page;
    }

    public static String presentersSearchUrl(String query) {
        return presentersSearchUrl(query, 0);
    }

    public static String presentersSearchUrl(String query, int page) {
        return presentersUrl(page) + "&q=" + part(query);
    }

    public static String presenterUrl(String presenterId) {
        return base() + "api/presenters/" + part(presenterId);
    }

    // Events, videos, ping and the push gateway

    public static String eventsUrl() {
        return base() + "api/events";
    }

    public static String videosUrl(int size, int page) {
        // size is the page length requested from the server. Both numbers are passed exactly as
        // given.
        return base() + "api/videos?size=" + size + "&page=" + page;
    }

    public static String videosSearchUrl(String query, int size, int page) {
        String encoded = query;
        try {
            // This is the only builder that form-encodes its query, as UTF-8, so "a b&c" becomes
            // "a+b%26c". Every Java platform must support UTF-8, so the fallback to the raw text
            // in the catch does not run in practice.
            encoded = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return videosUrl(size, page) + "&q=" + encoded;
    }

    public static String pingUrl() {
        return base() + "api/ping";
    }

    /** The push gateway's POST URL with five %s: user, token, title, message and expiry. */
    public static String notifyUrlFormat() {
        // The placeholders follow String.format order. Nothing here encodes the values that are
        // put into them.
        return base() + "api/notify?user=%s&token=%s&title=%s&message=%s&expiry=%s";
    }

    public static String notifyUser() {
        // Both credentials are read from ConfigList on every call, so a change to the list shows
        // on the next call. A missing item yields "".
        return config("notify_user");
    }

    public static String notifyToken() {
        return config("notify_token");
    }

    // Files on the server: files/audios/{FileName}, files/images/{IconMap}, files/presenters/{Name}

    public static String audioFileUrl(String fileName) {
        // part() leaves "%20" as it is, so a caller that escapes spaces first gets the same
        // address as one that passes the raw name.
        return base() + "files/audios/" + part(fileName);
    }

    public static String imageFileUrl(String iconMap) {
        return base() + "files/images/" + part(iconMap);
    }

    public static String presenterFileUrl(String name) {
        // The picture is read from the server's presenters folder, but presenterFile stores it in
        // the local images folder. A presenter picture and an audio icon with the same name
        // therefore share one local file.
        return base() + "files/presenters/" + part(name);
    }

    // Local folders and files on external storage

    public static String getOfflineFolder() {
        // Returns the relative folder, not an absolute path. Joined to the external storage root,
        // it is the parent of every audioFile.
        return OFFLINE_AUDIOS;
    }

    public static File audiosDir(Context context) {
        // Recomputed from the external storage root on each call. The folder is not created here,
        // so writers must call mkdirs first, as the download test's setup does.
        return new File(Environment.getExternalStorageDirectory(), OFFLINE_AUDIOS);
    }

    public static File imagesDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), OFFLINE_IMAGES);
    }

    public static File audioFile(String fileName, Context context) {
        // The local name keeps its spaces, unlike audioFileUrl, which escapes them.
        return new File(audiosDir(context), fileName);
    }

    public static File imageFile(String iconMap, Context context) {
        return new File(imagesDir(context), iconMap);
    }

    /** A presenter's image, kept beside the audio icons in the images folder. */
    public static File presenterFile(String name, Context context) {
        return new File(imagesDir(context), name);
    }

    /** A radio recording by its name without extension, in AppConfig.getRecordingsDir(). */
    public static File recordingFile(String name) {
        // ".mp3" is always appended, so "news" gives "news.mp3".
        return new File(AppConfig.getRecordingsDir(), name + ".mp3");
    }

    // Player identity sent with media requests

    public static String getUserAgent() {
        // The device's Android release is read on each call. The rest of the string is fixed text.
        return "VOHMedia/1.0 (Linux; Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.14.2";
    }

    /** A random id for this process's player. */
    public static String getPlayerId() {
        return PLAYER_ID;
    }
}
