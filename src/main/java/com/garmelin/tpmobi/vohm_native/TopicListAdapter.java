/*
 * Binds topics, either series or plain topics, into RecyclerView rows with a title, a count, a
 * series icon, a pin button and an optional "New" label. Pin state lives in a bookmarks
 * SharedPreferences file keyed by topic id, is mirrored into OfflinePinStore and is also tracked
 * by adapter position in selectedStates. Each topic's series flag decides which host gets the
 * pin-switch and reload calls: TopicsFragment for series, TopicsFragment2 otherwise. The
 * constructor parses a "new_series" JSON entry once to mark one topic as New. Tapping a row clears
 * that entry and opens TopicAudiosActivity.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.GsonBuilder;
import com.garmelin.tpmobi.vohm_native.models.TopicApiModel;

import java.util.ArrayList;
import java.util.List;

public class TopicListAdapter extends RecyclerView.Adapter {
    private final Placeholder helper;
    /**
     * Only its nullness is read: a null array means unpinning never removes rows.
     */
    final SparseBooleanArray checkedStates;
    final Fragment fragment;
    /**
     * Raw JSON of the topic to mark as New, or null when the preference is absent.
     */
    private final String newSeries;
    private final TopicApiModel newTopic;
    /**
     * Keyed by adapter position: set on pin and deleted on unpin.
     */
    private SparseBooleanArray selectedStates;
    private final List<TopicApiModel> topics;
    final RecyclerView recyclerView;

    public class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Button editButton;
        public TextView newLabel;
        public TextView count;
        public View container;
        public ImageView icon;
        public TextView title;

        public TopicViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.imgIcon);
            this.title = (TextView) view.findViewById(R.id.tvTitle);
            this.count = (TextView) view.findViewById(R.id.tv_Count);
            this.editButton = (Button) view.findViewById(R.id.btnEdit);
            this.newLabel = (TextView) view.findViewById(R.id.tv_TodaysDev2);
            this.container = view;
        }

        @Override
        public void onClick(View v) {
        }
    }

    public TopicListAdapter(List<TopicApiModel> topics, RecyclerView recyclerView, SparseBooleanArray checkedStates, Fragment fragment) {
        this.helper = new Placeholder();
        this.selectedStates = new SparseBooleanArray();
        this.topics = topics;
        this.recyclerView = recyclerView;
        this.checkedStates = checkedStates;
        this.fragment = fragment;
        // Read once here, so clearing "new_series" later leaves the label in place until a new
        // adapter is built.
        this.newSeries = recyclerView.getContext().getApplicationContext().getSharedPreferences(recyclerView.getContext().getString(R.string.app_preference), Context.MODE_PRIVATE).getString("new_series", null);
        // Gson returns null for a null string, so no preference means no New topic.
        this.newTopic = new GsonBuilder().create().fromJson(this.newSeries, TopicApiModel.class);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return this.topics == null ? 0 : this.topics.size();
    }

    /**
     * Fills the row and attaches fresh pin, touch and row-click listeners on every bind; the
     * listeners capture this holder and this topic.
     */
    public void bindHolder(final TopicViewHolder holder, int position) {
        final TopicApiModel topic = this.topics.get(position);
        holder.title.setText(this.topics.get(position).getTitle());
        holder.count.setText(String.valueOf(23));
        holder.container.setClickable(true);
        holder.editButton.setTag(this.topics.get(position).getTopicId().toString());
        this.topics.get(position).getIconMap();
        // Captured so the listeners can choose the series or the topic fragment and preference
        // view.
        final boolean isSeries = this.topics.get(position).isSeries();
        SharedPreferences topicPref = holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.bookmarks_model), Context.MODE_PRIVATE);
        try {
            // Every row loads the same gray series drawable through Glide, and load errors are
            // ignored.
            Glide.with(holder.itemView.getContext()).load(Integer.valueOf(R.drawable.ic_series_128_gray)).into(holder.icon)
                    .onLoadStarted(holder.itemView.getResources().getDrawable(R.drawable.ic_series_128_gray));
        } catch (Exception e) {
        }
        // The view id depends on the bind-time position, e.g. position 2 gets 225032.
        holder.container.setId(225030 + position);
        holder.container.setTag(this.topics.get(position).getTopicId());
        // The tag's string form, the topic id, is the bookmark key.
        boolean isBookmarked = topicPref.getBoolean(holder.container.getTag().toString(), false);
        if (isBookmarked) {
            holder.editButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ic_unpin_128_39));
        } else {
            holder.editButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ic_pin_128_39));
        }
        // When no new-series entry exists, the label's visibility is left untouched, so a recycled
        // row keeps whatever state the layout or an earlier bind set.
        if (this.newSeries != null) {
            // Only the topic whose id matches the parsed entry shows "New".
            if (this.newTopic != null && this.newTopic.getTopicId().equals(topic.getTopicId())) {
                holder.newLabel.setText("New");
                holder.newLabel.setVisibility(View.VISIBLE);
            } else {
                holder.newLabel.setVisibility(View.GONE);
            }
        }
        final Animation finalAnimationPin = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(), R.anim.grow_fade_in);
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because earlier removals can shift this row.
                final int pos = holder.getAdapterPosition();
                v.setEnabled(false);
                SharedPreferences topicPref = holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.bookmarks_model), Context.MODE_PRIVATE);
                boolean isBookmarked = false;
                try {
                    // If the lookup throws, the topic is treated as not pinned.
                    isBookmarked = topicPref.getBoolean(holder.container.getTag().toString(), false);
                } catch (Exception e) {
                }
                if (!isBookmarked) {
                    v.setAnimation(finalAnimationPin);
                    v.startAnimation(finalAnimationPin);
                    // On "small" screens the button gets the unpin icon with white text (-1 is
                    // opaque white); other sizes get a bordered background.
                    if (holder.itemView.getContext().getString(R.string.screen_size).equals("small")) {
                        v.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_unpin_128_39));
                        ((Button) v).setTextColor(-1);
                    } else {
                        v.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.border_n_backonly));
                    }
                    SharedPreferences.Editor editor = topicPref.edit();
                    editor.putBoolean(holder.container.getTag().toString(), true);
                    editor.apply();
                    // Records the row's current adapter position, not its bind-time position.
                    TopicListAdapter.this.selectedStates.put(holder.getAdapterPosition(), true);
                    OfflinePinStore.getInstance(holder.itemView.getContext()).pinTopic(topic);
                    // After re-enabling the button, the pin switch of the series or topic fragment
                    // is enabled.
                    v.setEnabled(true);
                    (isSeries ? ((TopicsFragment) TopicListAdapter.this.fragment).pinSwitch : ((TopicsFragment2) TopicListAdapter.this.fragment).pinSwitch).setEnabled(true);
                } else {
                    v.setAnimation(finalAnimationPin);
                    v.startAnimation(finalAnimationPin);
                    v.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_pin_128_39));
                    ((Button) v).setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimary));
                    SharedPreferences.Editor editor = topicPref.edit();
                    // Removing the key, not storing false, makes the contains check below stop
                    // counting this topic.
                    editor.remove(holder.container.getTag().toString());
                    editor.apply();
                    TopicListAdapter.this.selectedStates.delete(holder.getAdapterPosition());
                    OfflinePinStore.getInstance(holder.itemView.getContext()).unpinTopic(topic);
                    // The row is removed only when a checked-state array was supplied and
                    // offline mode is on or the matching pin view shows (series pins or topic
                    // pins).
                    if (TopicListAdapter.this.checkedStates != null && (OfflinePinStore.isOfflineMode(holder.itemView.getContext()) || (isSeries ? OfflinePinStore.isShowingSeriesPins(holder.itemView.getContext()) : OfflinePinStore.isShowingTopicPins(holder.itemView.getContext())))) {
                        try {
                            TopicListAdapter.this.topics.remove(pos);
                            // The offline count is for the series or the topic section, whichever
                            // matches this row.
                            if (OfflinePinStore.getOfflineSectionCount(holder.itemView.getContext(), isSeries) <= 0) {
                                TopicListAdapter.this.recyclerView.invalidate();
                            }
                            // Announces the removal after the list shrinks, so the item count
                            // stays consistent.
                            TopicListAdapter.this.notifyItemRemoved(pos);
                        } catch (Exception ex) {
                            Log.e("On Unpin Topic", ex.getMessage());
                        }
                        if (OfflinePinStore.getOfflineSectionCount(holder.itemView.getContext(), isSeries) <= 0) {
                            // With that section empty offline, the matching fragment shows
                            // progress, reloads, taps its pin switch in code and disables it.
                            if (isSeries) {
                                ((TopicsFragment) TopicListAdapter.this.fragment).progressBar.setVisibility(View.VISIBLE);
                                ((TopicsFragment) TopicListAdapter.this.fragment).loadSeriesTopics(Boolean.valueOf(true));
                                ((TopicsFragment) TopicListAdapter.this.fragment).pinSwitch.performClick();
                                ((TopicsFragment) TopicListAdapter.this.fragment).pinSwitch.setEnabled(false);
                            } else {
                                ((TopicsFragment2) TopicListAdapter.this.fragment).progressBar.setVisibility(View.VISIBLE);
                                ((TopicsFragment2) TopicListAdapter.this.fragment).loadTopics(Boolean.valueOf(true));
                                ((TopicsFragment2) TopicListAdapter.this.fragment).pinSwitch.performClick();
                                ((TopicsFragment2) TopicListAdapter.this.fragment).pinSwitch.setEnabled(false);
                            }
                        }
                    }
                    v.setEnabled(true);
                }
                // Runs after both pin and unpin. After a pin the count is at least 1, since apply
                // has already updated memory, so the switch stays enabled.
                int count = 0;
                for (TopicApiModel topic : TopicListAdapter.this.topics) {
                    if (topicPref.contains(topic.getTopicId().toString())) {
                        count++;
                    }
                }
                if (count <= 0) {
                    (isSeries ? ((TopicsFragment) TopicListAdapter.this.fragment).pinSwitch : ((TopicsFragment2) TopicListAdapter.this.fragment).pinSwitch).setEnabled(false);
                }
            }
        });
        // Touch events are never consumed
        holder.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                }
                // Returning false lets the click listener still receive the tap.
                return false;
            }
        });
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final TextView titleView = (TextView) view.findViewById(R.id.tvTitle);
                final CharSequence id = view.getTag().toString();
                view.setPressed(true);
                OfflinePinStore.getInstance(holder.itemView.getContext()).setCurrentTopic(topic);
                // Clears the new-series marker, so an adapter built later labels no topic as New.
                holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.app_preference), Context.MODE_PRIVATE).edit().remove("new_series").apply();
                AudioPlayerManager.getInstance(view.getContext().getApplicationContext()).onPlayClicked();
                AudioPlayerManager.getInstance(view.getContext().getApplicationContext()).release();
                Intent intent = new Intent(view.getContext(), TopicAudiosActivity.class);
                // The extra is read by index: title, a fixed section label, topic id.
                ArrayList<CharSequence> topicNames = new ArrayList<CharSequence>() {
                    {
                        add(titleView.getText());
                        add("Audio | Topics");
                        add(id);
                    }
                };
                intent.putCharSequenceArrayListExtra("TopicName", topicNames);
                // Tells the next screen whether this is a series.
                intent.putExtra("Category", isSeries);
                view.getContext().startActivity(intent);
                view.setPressed(false);
            }
        });
    }

    public TopicViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because the RecyclerView attaches the row itself.
        return new TopicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.topics_list_item, parent, false));
    }

    @Override
    public long getItemId(int position) {
        // The base adapter returns NO_ID, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TopicViewHolder) holder, position);
    }
}
