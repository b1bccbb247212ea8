/*
 * Turns each VideoItemCondensed into a row of title, description and, when it has one, a thumbnail
 * that Glide loads into the row's image. Tapping a row fires an ACTION_VIEW intent for the video's
 * YouTube watch page through the activity, so the system picks the app or browser that opens it.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garmelin.tpmobi.vohm_native.models.videossubs.VideoItemCondensed;

import java.util.List;

/**
 * Binds the videos VideoLoader fetched: thumbnail, title and description. A tap opens the video.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {
    private final List<VideoItemCondensed> videos;
    final ActionBar actionBar;
    final RecyclerView recyclerView;
    final VideosActivity activity;

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnailView;
        public TextView titleView;
        public TextView descriptionView;

        public VideoViewHolder(View v) {
            super(v);
            thumbnailView = v.findViewById(R.id.imgVideoThumbnail);
            titleView = v.findViewById(R.id.txtVideoTitle);
            descriptionView = v.findViewById(R.id.txtVideoDescription);
        }
    }

    public VideoListAdapter(List<VideoItemCondensed> videos, ActionBar actionBar, RecyclerView recyclerView, VideosActivity activity) {
        this.videos = videos;
        this.actionBar = actionBar;
        this.recyclerView = recyclerView;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list shows as no rows.
        return videos == null ? 0 : videos.size();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item, parent, false);
        return new VideoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        // final so the click listener below can capture this row's video.
        final VideoItemCondensed video = videos.get(position);
        holder.titleView.setText(video.getTitle());
        holder.descriptionView.setText(video.getDescription());
        if (video.getThumbnail() != null && !video.getThumbnail().isEmpty()) {
            // A thumbnail given relative to the server is resolved against its base URL.
            String thumbnail = java.net.URI.create(AppConfig.serverUrl).resolve(video.getThumbnail()).toString();
            Glide.with(holder.itemView.getContext()).load(thumbnail).into(holder.thumbnailView);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built when the row is tapped, from the video id bound to this row.
                Intent watch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + video.getVideoId()));
                activity.startActivity(watch);
            }
        });
    }
}
