/*
 * Static helpers with no state of their own: fading a WaveView in and out, registering the app's
 * notification channels and mapping a type key to a channel id, opening Android share choosers for
 * an audio file or a link, and holding status labels. Every string these helpers read comes from
 * resources through the passed Context, so that Context must resolve those resources.
 * createNotificationChannels registers the ids that getChannelId returns, and on API 26 and up a
 * notification needs its channel registered first.
 */
package com.garmelin.tpmobi.vohm_native;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.narayanacharya.waveview.WaveView;

import java.io.File;

public class AppUtils {

    /**
     * The two methods set the same three wave properties, but to opposite ends. stopWave after
     * startWave leaves the view flat, transparent and paused.
     */
    public static class WaveAnimations {

        /**
         * Reads the screen_size resource: "large" gives amplitude 16.25 and any other value gives
         * 15.25. It then fades the view to full opacity over 800 ms and starts the wave.
         */
        public static void startWave(WaveView waveView, Context context) {
            // Only sets the duration on the view's animator. The alpha call below is what queues
            // the fade.
            waveView.animate().setDuration(800L);
            waveView.setAmplitude(context.getString(R.string.screen_size).equals("large") ? 16.25f : 15.25f);
            waveView.setWaveXAxisPositionMultiplier(0.4f);
            waveView.animate().alpha(1f).setDuration(800L);
            waveView.play();
        }

        /**
         * Amplitude 0 flattens the wave. The x-axis multiplier is 0.698 on "large" screens and
         * 0.535 on others. The view then fades to alpha 0 over 800 ms and pauses.
         */
        public static void stopWave(WaveView waveView, Context context) {
            waveView.animate().setDuration(800L);
            waveView.setAmplitude(0f);
            waveView.setWaveXAxisPositionMultiplier(context.getString(R.string
                    .screen_size).equals("large") ? 0.698f : 0.535f);
            waveView.animate().alpha(0f).setDuration(800L);
            waveView.pause();
        }
    }

    public static class NotificationChannels {
        /**
         * Below API 26 the method does nothing, because NotificationChannel does not exist there.
         * On 26 and up it registers eight channels, and every id, name and description comes from
         * string resources. Registering an id that already exists does not add a second channel,
         * so repeated calls do not pile up channels.
         */
        public static void createNotificationChannels(Context context) {
            // Check if device >= Oreo
            if (Build.VERSION.SDK_INT >= 26) {

                // These ids come from the same resources that getChannelId reads, so the ids it
                // returns match the channels registered here.
                String regularChannelId = context.getString(R.string.channel_regular_id);
                String devotionChannelId = context.getString(R.string.channel_devotions_id);
                String programsChannelId = context.getString(R.string.channel_programs_id);
                String newAudiosChannelId = context.getString(R.string.channel_newaudios_id);
                String newSeriesChannelId = context.getString(R.string.channel_newseries_id);

                CharSequence regularChannelName = context.getString(R.string.channel_name_regular);
                CharSequence devotionChannelName = context.getString(R.string.channel_name_devotions);
                CharSequence programsChannelName = context.getString(R.string.channel_name_programs);
                CharSequence newAudiosChannelName = context.getString(R.string.channel_name_newaudios);
                CharSequence newSeriesChannelName = context.getString(R.string.channel_name_newseries);

                String regularChannelDescription = context.getString(R.string.channel_description_regular);
                String devotionChannelDescription = context.getString(R.string.channel_description_devotions);
                String programsChannelDescription = context.getString(R.string.channel_description_programs);
                String newAudiosChannelDescription = context.getString(R.string.channel_description_newaudios);
                String newSeriesChannelDescription = context.getString(R.string.channel_description_newseries);

                // App regular notification channel
                NotificationChannel regularChannel = new NotificationChannel(regularChannelId,
                        regularChannelName, NotificationManager.IMPORTANCE_DEFAULT);

                // App devotion audio notification channel
                NotificationChannel devotionsChannel = new NotificationChannel(devotionChannelId,
                        devotionChannelName, NotificationManager.IMPORTANCE_HIGH);

                // App program audio notification channel
                NotificationChannel programsChannel = new NotificationChannel(programsChannelId,
                        programsChannelName, NotificationManager.IMPORTANCE_HIGH);

                // App new audio notification channel
                NotificationChannel newAudiosChannel = new NotificationChannel(newAudiosChannelId,
                        newAudiosChannelName, NotificationManager.IMPORTANCE_HIGH);

                // App new series notification channel
                NotificationChannel newSeriesChannel = new NotificationChannel(newSeriesChannelId,
                        newSeriesChannelName, NotificationManager.IMPORTANCE_HIGH);

                // Associate channels with channel descriptions
                regularChannel.setDescription(regularChannelDescription);
                // Only the regular channel uses default importance; the others use high
                // importance.
                devotionsChannel.setDescription(devotionChannelDescription);
                programsChannel.setDescription(programsChannelDescription);
                newAudiosChannel.setDescription(newAudiosChannelDescription);
                newSeriesChannel.setDescription(newSeriesChannelDescription);

                // Get instance of notification service
                NotificationManager notificationManager =
                        context.getSystemService(NotificationManager.class);

                // Create channels
                notificationManager.createNotificationChannel(regularChannel);
                // All of the remaining channels are created with high importance.
                notificationManager.createNotificationChannel(devotionsChannel);
                notificationManager.createNotificationChannel(programsChannel);
                notificationManager.createNotificationChannel(newAudiosChannel);
                notificationManager.createNotificationChannel(newSeriesChannel);
                // Event highlights are pushed on their own channels: new, changed, removed.
                notificationManager.createNotificationChannel(new NotificationChannel(context.getString(R.string.channel_highlights_id), context.getString(R.string.channel_name_highlights), NotificationManager.IMPORTANCE_HIGH));
                notificationManager.createNotificationChannel(new NotificationChannel(context.getString(R.string.channel_highlights_modified_id), context.getString(R.string.channel_name_highlights_modified), NotificationManager.IMPORTANCE_HIGH));
                notificationManager.createNotificationChannel(new NotificationChannel(context.getString(R.string.channel_highlights_removed_id), context.getString(R.string.channel_name_highlights_removed), NotificationManager.IMPORTANCE_HIGH));

            }
        }

        /**
         * Maps a type key to a channel id from resources. Any unknown key, such as "alerts", falls
         * to default and returns the regular channel id. A null key throws NullPointerException,
         * as a switch on a null String does.
         */
        public static String getChannelId(Context context, String channelType) {
            switch (channelType) {
                case "regular":
                    return context.getString(R.string.channel_regular_id);
                case "devotions":
                    return context.getString(R.string.channel_devotions_id);
                case "programs":
                    return context.getString(R.string.channel_programs_id);
                case "newaudios":
                    return context.getString(R.string.channel_newaudios_id);
                case "newseries":
                    return context.getString(R.string.channel_newseries_id);
                case "highlights":
                    return context.getString(R.string.channel_highlights_id);
                case "highlights_modified":
                    return context.getString(R.string.channel_highlights_modified_id);
                case "highlights_removed":
                    return context.getString(R.string.channel_highlights_removed_id);
                default:
                    return context.getString(R.string.channel_regular_id);
            }
        }
    }

    public static class ShareHelper {
        /**
         * Shares the file as a content URI from FileProvider under the authority packageName +
         * ".fileprovider". That authority must match a provider in the manifest, and the file must
         * lie in a path the provider exposes, or getUriForFile throws IllegalArgumentException.
         * The message becomes the subject, and the text is a fixed line followed by the store
         * link.
         */
        public static void shareAudioFile(android.support.v7.app.AppCompatActivity activity, File destinationFile, String message) {
            Intent audioIntent = new Intent(Intent.ACTION_SEND);
            Uri uri1 = FileProvider.getUriForFile(activity.getApplicationContext(),
                    activity.getPackageName() + ".fileprovider", destinationFile);

            // The link is built from the running package name, so it follows the application id.
            String app_link = "\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName();


            audioIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            audioIntent.putExtra(Intent.EXTRA_STREAM, uri1); // pass uri here
            audioIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, message);
            audioIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    "Shared from the Brightwave Radio App. Download from Play Store" + app_link);
            audioIntent.setType("audio/*");
            activity.startActivity(Intent.createChooser(audioIntent, "Share audio sermon to"));
        }

        /**
         * Text-only share. The body is the audio name with a fixed byline, then linkName on its
         * own line, then a blank line and the store link.
         */
        public static void shareLink(android.support.v7.app.AppCompatActivity activity, String audioname, String linkName) {

            String app_link = " \n\nDownload the app:\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/*");
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    audioname + " - by Brightwave Radio\n" + linkName + app_link);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Brightwave Radio");
            activity.startActivity(Intent.createChooser(shareIntent, "Share link to"));
        }
    }

    /**
     * The fields are non-final statics, so a reassignment is seen by every reader.
     */
    public static class StatusStrings {
        public static String okStatus = "OK";
        public static String failedStatus = "FAILED";
        public static String errorStatus = "ERROR";
        public static String anErrorStatus = "AN ERROR";
    }
}
