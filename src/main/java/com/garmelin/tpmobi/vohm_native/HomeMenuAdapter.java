/*
 * Shows home menu items as rows in a RecyclerView and opens a screen when a row is tapped. Each
 * row takes its title and description from string resources and loads its icon with Glide. Rows
 * tagged main_radio, aux_notify or aux_record set their indicator or badge when bound, then store
 * that view in a HomeActivity field so the activity can update it later. The last row bound for
 * each tag is the one the activity holds. A tap is routed by comparing the row's shown title with
 * string resources and starting the matching activity.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garmelin.tpmobi.vohm_native.models.HomeMenuApiModel;

import java.util.List;

public class HomeMenuAdapter extends RecyclerView.Adapter<HomeMenuAdapter.MenuViewHolder> {
    /**
     * Held as given, not copied, and read by position in every bind. Null is allowed and counts as
     * zero rows.
     */
    private final List<HomeMenuApiModel> items;
    private final Placeholder state = new Placeholder();
    private SparseBooleanArray checkedItems = new SparseBooleanArray();
    /**
     * Kept alongside the activity but not read in any method shown here.
     */
    final RecyclerView recyclerView;
    /**
     * bindItem writes the badge and indicator fields of this activity, and the click handler uses
     * it to set transition animations.
     */
    final HomeActivity activity;

    /**
     * Looks up each child view once per inflated row, so bindItem does no view lookups. rowView is
     * the row's root view, the same one as itemView.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public View rowView;
        public TextView descriptionView;
        public ImageView caretView;
        public TextView notifyBadge, onIndicator;
        public ConstraintLayout innerLayout;

        public MenuViewHolder(View v) {
            super(v);
            iconView = (ImageView)itemView.findViewById(R.id.Img_Icon);
            caretView = (ImageView)itemView.findViewById(R.id.imgCaret);
            titleView = (TextView)itemView.findViewById(R.id.tvTitle);
            descriptionView = (TextView)itemView.findViewById(R.id.tv_Description);
            notifyBadge = (TextView)itemView.findViewById(R.id.tvNotify);
            onIndicator = (TextView)itemView.findViewById(R.id.tvON);
            innerLayout = (ConstraintLayout)itemView.findViewById(R.id.cl_Inner);
            rowView = v;
        }
    }
    public HomeMenuAdapter(List<HomeMenuApiModel> data, RecyclerView recyclerView, HomeActivity parentActivity) {
        this.items = data;
        this.recyclerView = recyclerView;
        this.activity = parentActivity;
    }
    @Override
    public int getItemCount() {
        // With a null list this returns zero, so bindItem is never called and never indexes into
        // it.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public HomeMenuAdapter.MenuViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
    public MenuViewHolder createHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_menu_item, parent, false);
        MenuViewHolder holder = new MenuViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(HomeMenuAdapter.MenuViewHolder holder, final int position) {
        bindItem(holder, position);
    }
    public void bindItem(final MenuViewHolder holder, final int position) {
        // getTitle and getDescription return string resource ids, which are resolved here through
        // the row's context.
        String title = holder.itemView.getContext().getString(items.get(position).getTitle());
        String description = holder.itemView.getContext().getString(items.get(position).getDescription());
        holder.titleView.setText(title);
        Log.d("Description", description);
        holder.descriptionView.setText(description);
        holder.rowView.setClickable(true);
        final HomeMenuApiModel item = items.get(position);
        // The preferences file name is itself read from the app_preference string resource.
        SharedPreferences preferences = holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getApplicationContext().getString(R.string.app_preference), Context.MODE_PRIVATE);

        try {
            // Any Glide failure is swallowed, so binding continues and the row's icon is not
            // updated.
            Glide.with(holder.itemView.getContext()).load(items.get(position).getIconMap()).into(holder.iconView);
        } catch(Exception e) {
        }
        // The row id is a fixed base plus the position, so position 3 gives 225033. It changes
        // whenever the holder is bound at another position.
        holder.rowView.setId(225030 + position);
        // The click handler calls toString on this tag, so the menu id must not be null.
        holder.rowView.setTag(items.get(position).getMenuId());
        // getTag must not be null. Tags that start with main but are not main_radio get no extra
        // handling.
        if (item.getTag().startsWith("main")) {
            if (item.getTag().equals("main_radio")) {
                try {
                    // The indicator reflects whether the shared player is playing at bind time
                    // only. Later changes go through activity.playingIndicator.
                    if (PlaybackManager.getInstance(activity.getApplicationContext()).getMediaPlayer() != null
                            && PlaybackManager.getInstance(activity.getApplicationContext()).getMediaPlayer().isPlaying()) {
                        holder.onIndicator.setVisibility(View.VISIBLE);
                    } else {
                        holder.onIndicator.setVisibility(View.INVISIBLE);
                    }
                    // Only the last radio row bound is kept, and the activity toggles this view
                    // when playback changes.
                    activity.playingIndicator = holder.onIndicator;
                } catch(Exception e) {
                }
            }
        } else if (item.getTag().equals("aux_notify")) {
            // Reads notifyCount from preferences and defaults to 0 when it is absent. For example,
            // a stored 4 shows the badge with the text 4.
            int notifyCount = preferences.getInt("notifyCount", 0);
            if (notifyCount > 0) {
                holder.notifyBadge.setText(String.valueOf(notifyCount));
                // Brings the badge to full opacity and scale over 500 ms.
                holder.notifyBadge.animate().alpha(1).scaleY(1).scaleX(1).setDuration(500).start();
                holder.notifyBadge.setVisibility(View.VISIBLE);
            } else {
                // The text is reset and the badge hidden so that a recycled holder shows no count
                // left from an earlier bind.
                holder.notifyBadge.setText(String.valueOf(0));
                holder.notifyBadge.setVisibility(View.GONE);
            }
            activity.notifyBadge = holder.notifyBadge;
        } else if (item.getTag().equals("aux_record")) {
            // getNewRecordsCount is called twice, once for the test and once for the text.
            if (activity.getNewRecordsCount() > 0) {
                holder.notifyBadge.setText(String.valueOf(activity.getNewRecordsCount()));
                holder.notifyBadge.animate().alpha(1).scaleY(1).scaleX(1).setDuration(500).start();
                holder.notifyBadge.setVisibility(View.VISIBLE);
            } else {
                holder.notifyBadge.setText(String.valueOf(0));
                holder.notifyBadge.setVisibility(View.GONE);
            }
            activity.newRecordsBadge = holder.notifyBadge;
        }

        // Always returns false, so the touch event is not consumed and the click listener still
        // fires. The switch has no effect.
        holder.rowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_SCROLL:
                    default:
                        break;
                }
                return false;
            }
        });
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // view is the tapped rowView, so this finds that row's title. Routing goes by
                // shown text, not by the menu id tag.
                TextView tv = (TextView) view.findViewById(R.id.tvTitle);
                String tag = view.getTag().toString();
                // Pressed is set and cleared within the same handler, since startActivity returns
                // without waiting for the new screen.
                holder.innerLayout.setPressed(true);
                String menuName = tv.getText().toString();
                if (menuName.equals(view.getContext().getString(R.string.Radio))) {
                    Intent i = new Intent(view.getContext(), RadioFActivity.class);
                    // The extra is the string resource id, an int, not the resolved text.
                    i.putExtra("radioName", R.string.Radio);
                    view.getContext().startActivity(i);
                } else if (menuName.equals(view.getContext().getString(R.string.Audios))) {
                    Intent i = new Intent(view.getContext(), AudioParentActivity.class);
                    i.putExtra("audioMenuName", R.string.Audios);
                    view.getContext().startActivity(i);
                } else if (menuName.equals(view.getContext().getString(R.string.notifications))) {
                    Intent i = new Intent(view.getContext(), NotificationsActivity.class);
                    view.getContext().startActivity(i);
                } else if (menuName.equals(view.getContext().getString(R.string.recorded_audios))) {
                    Intent i = new Intent(view.getContext(), RecordListActivity.class);
                    view.getContext().startActivity(i);
                    // Only the recorded-audio and video screens get this slide transition.
                    activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                } else if (menuName.equals(view.getContext().getString(R.string.Videos))) {
                    Intent i = new Intent(view.getContext(), VideosActivity.class);
                    i.putExtra("videoName", R.string.Videos);
                    view.getContext().startActivity(i);
                    activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
                holder.innerLayout.setPressed(false);
            }
        });
    }
}
