/*
 * Shows stored notifications in a RecyclerView and lets the user select rows and delete them, both
 * from the list on screen and from the JSON copy kept in SharedPreferences under "notifications".
 * Each bind fills a row and then runs an ItemActionRunnable at once, which puts the click,
 * long-click and button listeners on that holder. Selection state is shared through the
 * OfflinePinStore singleton: a long click starts a contextual ActionMode and sets the store's
 * refreshing flag, and while that flag is on, plain clicks add or remove row ids from the store's
 * pinned ids. The clear_all action and the row button remove notifications, write the shorter JSON
 * back and update the adapter.
 */
package com.garmelin.tpmobi.vohm_native;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Every row uses the same layout and the same holder type, so the adapter is not generic over view
 * types.
 */
public class NotificationAdapter extends RecyclerView.Adapter {

    /**
     * The list is kept as the caller passed it, so removals made here change the caller's list as
     * well.
     */
    private final List<NotificationsApiModel> notifications;
    final RecyclerView recyclerView;

    final Activity activity;
    boolean actionModeActive;
    SharedPreferences preferences;

    private final Placeholder selectionState = new Placeholder();
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    public NotificationAdapter(List<NotificationsApiModel> notifications, RecyclerView recyclerView, NotificationsActivity activity) {
        this.notifications = notifications;
        this.recyclerView = recyclerView;
        this.activity = activity;
        // A new adapter starts outside selection mode, since the click handlers read this flag to
        // decide whether a tap toggles selection.
        OfflinePinStore.getInstance(activity.getApplicationContext()).setRefreshing(false);
    }

    @Override
    public int getItemCount() {
        if(notifications.isEmpty()){
            //if no notifications return 0
            return 0;
        }
        else{
            return notifications.size();
        }

    }

    public NotificationViewHolder createNotificationViewHolder(ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((NotificationViewHolder) viewHolder, position);
    }

    /**
     * Fills the row's text, stores the notification id as the row's tag, reapplies the selection
     * colour from the store and installs fresh listeners. A holder may be recycled for another
     * position, so every value and listener is set again here.
     */
    public void bindViewHolder(final NotificationViewHolder viewHolder, final int position) {

                viewHolder.title.setText(notifications.get(position).getTitle());
                viewHolder.title.setTextColor(Color.GRAY);

                viewHolder.rowView.setClickable(true);
                viewHolder.rowView.setLongClickable(true);

                //set notification message received date
                viewHolder.received.setText(String.format("%s", notifications.get(position).getReceived()));
                viewHolder.date.setText(String.format("%s", notifications.get(position).getDate()));//date
                viewHolder.since.setText("--");//sent since
                viewHolder.rowView.setClickable(true);

                final NotificationsApiModel notification = notifications.get(position);
                // The view id is derived from the position, so a holder rebound at another
                // position gets another id.
                viewHolder.rowView.setId(225030 + position);
                //Set tag with notification id to be used in identifying the current item
                viewHolder.rowView.setTag(notifications.get(position).getId());
                // A recycled holder shows the selection colour only for a selected item.
                OfflinePinStore.getInstance(viewHolder.itemView.getContext()).bindSelection(viewHolder.rowView, notifications.get(position).getId().toString());
                final Animation hideAnimation = AnimationUtils.loadAnimation(viewHolder.itemView.getContext().getApplicationContext(), android.R.anim.slide_in_left);
                final Animation showAnimation = AnimationUtils.loadAnimation(viewHolder.itemView.getContext().getApplicationContext(), android.R.anim.slide_out_right);

            // The field is overwritten on each bind and read later by the listeners that
            // ItemActionRunnable installs, so those listeners always use the preference file that
            // the latest bind opened.
            preferences = viewHolder.itemView.getContext().getApplicationContext().getSharedPreferences(viewHolder.itemView.getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);

            // The runnable is run at once on this thread, not posted, so it just installs
            // listeners. Each setOn...Listener call replaces the holder's previous listener, so a
            // recycled holder only reacts for its current notification.
            Runnable runnable = new ItemActionRunnable(viewHolder, position, viewHolder.rowView.isInTouchMode(), hideAnimation, showAnimation, notification);
            runnable.run();
    }

    /**
     * Keeps one bound row's holder, position and notification for its listeners. The ActionMode
     * callback below belongs to the runnable of the row that was long-pressed, so it resets that
     * holder when the mode ends.
     */
    private class ItemActionRunnable implements Runnable{

        private final NotificationViewHolder holder;
        private final int position;
        private final boolean inTouchMode;
        private final Animation hideAnimation;
        private final Animation showAnimation;
        NotificationsApiModel notification;

        /**
         * Drives the contextual action bar. Creating it turns on the store's selection flag, and
         * destroying it turns the flag off and clears the selection state.
         */
        private ActionMode.Callback actionCallback = new ActionMode.Callback() {
            @Override
            public void onDestroyActionMode(ActionMode mode){
                TypedValue outValue = new TypedValue();
                activity.getApplicationContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
                // Gives the long-pressed row back the theme's default selectable background in
                // place of the selection colour.
                holder.rowView.setBackgroundResource(outValue.resourceId);

                OfflinePinStore.getInstance(holder.itemView.getContext()).setActionMode(null);

                OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(false);
                OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();
                OfflinePinStore.getInstance(holder.itemView.getContext()).clearSelectedViewsKeepFlag(outValue.resourceId, true);
                OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();

                // Rebinding the row lets bindSelection apply the colour that fits the now empty
                // selection.
                NotificationAdapter.this.notifyItemChanged(holder.getAdapterPosition());
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu){
                MenuInflater inflater = activity.getMenuInflater();
                inflater.inflate(R.menu.context_menu, menu);
                // The mode is stored in the shared store so that click handlers in other rows can
                // update its title or finish it.
                OfflinePinStore.getInstance(holder.itemView.getContext()).setActionMode(mode);
                OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(true);
                // Returning true lets the action mode be created.
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Only clear_all has an action, and the method returns true for every item, so any
                // menu item click counts as handled.
                switch (item.getItemId()) {
                    case R.id.clear_all:
                        //Call the method to clear all items in selection
                        deleteSelectedItems();
                        break;
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                if(menu.findItem(R.id.share)!=null){
                    // The share entry of context_menu is hidden whenever the menu has one, so it
                    // never shows in this mode.
                    menu.findItem(R.id.share).setVisible(false);
                }
                return false;
            }
        };

        private ItemActionRunnable(NotificationViewHolder holder, int position, boolean inTouchMode, Animation hideA, Animation showA, NotificationsApiModel notification) {
            this.holder = holder;
            this.position = position;
            this.inTouchMode = inTouchMode;
            this.hideAnimation = hideA;
            this.showAnimation = showA;
            this.notification = notification;
        }

        /**
         * Deletes every pinned id from the stored JSON and from the adapter list, writes the
         * shorter JSON back, then resets the row background and closes the action mode. The id
         * list is copied before clearPinnedIds empties the store, so the loop walks a snapshot.
         */
        private void deleteSelectedItems(){
            List<String> selectedItemsList = new ArrayList<>(OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds());
            OfflinePinStore.getInstance(holder.itemView.getContext()).clearPinnedIds();


            String notifications = preferences.getString("notifications", null);
            Gson gson = new GsonBuilder().create();

            // With nothing stored, an empty array keeps Arrays.asList from getting null. The
            // ArrayList copy is needed because the list from Arrays.asList is fixed-size and its
            // remove would throw UnsupportedOperationException.
            List<NotificationsApiModel> notificationsList = new ArrayList<NotificationsApiModel>(Arrays.asList(notifications == null ? new NotificationsApiModel[0] : gson.fromJson(notifications, NotificationsApiModel[].class)));

            // With nothing stored, no row is removed and only the background reset and the closing
            // of the action mode below run.
            if(notifications != null) {

                // Only the first stored entry that matches each id is removed, because of the
                // break.
                for(String notificationID : selectedItemsList){
                    for ( int i = 0; i < notificationsList.size(); i++){
                        if ( notificationsList.get(i).getId().toString().equals(notificationID) ){
                            Log.e("Bef remove notification", gson.toJson(notificationsList));
                            notificationsList.remove(i);
                            Log.e("On remove notification", gson.toJson(notificationsList));
                            break;
                        }
                    }

                    // The row's position now, as each removal shifts the rows after it. Any exception
                    // from this block is dropped, so the loop still moves on to the next selected id,
                    // and the store calls below run for every id.
                    int current = -1;
                    // The scan keeps the last match and leaves -1 when the id is not in the list.
                    // For example, with rows A, B, C and ids A then C selected, removing A at 0
                    // moves C from 2 to 1, so this scan finds 1 for C.
                    for ( int i = 0; i < NotificationAdapter.this.notifications.size(); i++)
                        if ( NotificationAdapter.this.notifications.get(i).getId().toString().equals(notificationID) ) current = i;
                    try {
                        // remove the current notification from the notifications array
                        NotificationAdapter.this.notifications.remove(current);
                        // remove the  view at the current position
                        recyclerView.removeView(recyclerView.findViewWithTag(UUID.fromString(notificationID)));
                        recyclerView.getAdapter().notifyItemRemoved(current);
                        recyclerView.getAdapter().notifyItemRangeChanged(current, recyclerView.getAdapter().getItemCount());
                    }catch (Exception e){ }

                    NotificationAdapter.this.notifyItemChanged(current);

                    //Clear from the Selection list
                    OfflinePinStore.getInstance(holder.itemView.getContext()).removePinned(notificationID);
                }

                // This logs the JSON as it was read, before the removals.
                Log.e("On remove notification", notifications);

                SharedPreferences.Editor editor = preferences.edit();

                if(NotificationAdapter.this.notifications.size() <= 0){
                    ((NotificationsActivity)activity).reloadNotifications();
                }

                // When no notifications are left the key is removed, so the next read returns null
                // and takes the empty-array path.
                if(notificationsList.size() > 0) {
                    editor.putString("notifications", gson.toJson(notificationsList));
                }
                else{
                    editor.remove("notifications");
                }
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so the reload below already reads the new value.
                editor.apply();
                // The rows are shown again from what is stored now.
                ((NotificationsActivity)activity).reloadNotifications();
            }

            //Clear Selected Items from the view
            TypedValue outValue = new TypedValue();
            holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
            holder.rowView.setBackgroundResource(outValue.resourceId);

            // Close the Action Mode
            OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().finish();
            OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(false);
            OfflinePinStore.getInstance(holder.itemView.getContext()).setActionMode(null);
            OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();

            OfflinePinStore.getInstance(holder.itemView.getContext()).clearSelectedViewsKeepFlag(outValue.resourceId, true);

            OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();

            // Rebinds the holder that started the deletion so its selection colour is applied
            // again from the cleared store.
            NotificationAdapter.this.notifyItemChanged(holder.getAdapterPosition());
        }

        /**
         * Installs the listeners for this row. Toggling selection and starting the action mode
         * both depend on the store's refreshing flag.
         */
        @Override
        public void run() {
            final Animation growFadeIn = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(), R.anim.grow_fade_in_center);
            final Animation fadeIn = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(), android.R.anim.fade_in);

            // The listener always returns false, so touches still reach the click and long-click
            // listeners below.
            holder.rowView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_SCROLL:
                            break;
                    }
                    return false;
                }
            });

            final Handler handler=new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if(actionModeActive){

                        holder.title.startAnimation(fadeIn);
                        holder.resendButton.startAnimation(growFadeIn);
                        holder.resendButton.setVisibility(View.VISIBLE);
                        Drawable background = ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.round_button_red);
                        holder.title.setBackground(background);

                    }
                }
            };

            // Taps only change anything while the store's refreshing flag is on. Then a tap on a
            // pinned row unpins it and a tap on any other row pins it, and the action mode title
            // shows the new count. For example, with two rows selected, tapping one of them sets
            // the title to "1", and tapping the last one finishes the mode.
            holder.rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String message = "Not In Action MODE";
                    if( OfflinePinStore.getInstance(holder.itemView.getContext()).isRefreshing()){
                        if(OfflinePinStore.getInstance(holder.itemView.getContext()).indexOfPinnedId(holder.rowView.getTag().toString()) > -1){
                            OfflinePinStore.getInstance(holder.itemView.getContext()).removePinned(holder.rowView.getTag().toString());
                            message = "In Action MODE, Already Selected; deselect now";
                            TypedValue outValue = new TypedValue();
                            holder.itemView.getContext().getTheme().resolveAttribute(R.color.transparent, outValue, true);
                            OfflinePinStore.getInstance(holder.itemView.getContext()).removeSelectedView(view, outValue.resourceId);
                            holder.rowView.setBackgroundResource(outValue.resourceId);

                            if(OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size() > 0){
                                int current = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size();
                                if( current > 0) {
                                    OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(current));
                                }
                            }
                            else {
                                // When the last selected row is deselected, the mode finishes and
                                // onDestroyActionMode clears the rest of the selection state.
                                OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().finish();
                            }
                        }
                        else {
                            // The id is pinned with the row's current adapter position, and the
                            // view is recorded so the store can reset its background later.
                            OfflinePinStore.getInstance(holder.itemView.getContext()).trackPinned(holder.rowView.getTag().toString(),holder.getAdapterPosition() );
                            OfflinePinStore.getInstance(holder.itemView.getContext()).addSelectedView(view);

                            // The colour and title change only if the store now reports the id as
                            // pinned.
                            if(OfflinePinStore.getInstance(holder.itemView.getContext()).indexOfPinnedId(holder.rowView.getTag().toString()) > -1){
                                holder.rowView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.color.colorLightSelection));
                                int current = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size();
                                if( current > 0) {
                                    OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(current));
                                }
                            }

                            message = "In Action MODE, Add to selection now";
                        }
                    }

                    Log.e("On Item clicked => ", message);
                }
            });

            // A long press starts selection only when no action mode is running and this row is
            // not pinned yet. Returning true consumes the press, so the click listener does not
            // also fire for it.
            holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    String message = "In Action MODE, Already selected";
                    if( !OfflinePinStore.getInstance(holder.itemView.getContext()).isRefreshing()){
                        if(OfflinePinStore.getInstance(holder.itemView.getContext()).indexOfPinnedId(holder.rowView.getTag().toString()) > -1){
                            message = "Not in Action MODE, Already selected";
                        }
                        else {
                            TypedValue outValue = new TypedValue();
                            holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
                            holder.rowView.setBackgroundResource(outValue.resourceId);
                            // Backgrounds left over from an earlier selection are reset before the
                            // new mode starts with just this row.
                            OfflinePinStore.getInstance(holder.itemView.getContext()).clearSelectedViews(outValue.resourceId);
                            OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();
                            ((NotificationsActivity)activity).startSupportActionMode(actionCallback).setTitle(String.valueOf(1));
                            OfflinePinStore.getInstance(holder.itemView.getContext()).trackPinned(holder.rowView.getTag().toString(),holder.getAdapterPosition());
                            OfflinePinStore.getInstance(holder.itemView.getContext()).addSelectedView(view);
                            holder.rowView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.color.colorLightSelection));
                            // The flag is already set by onCreateActionMode, so later taps on any
                            // row go to the toggle path.
                            OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(true);
                            message = "Not in Ation MODE, Now selected";

                        }
                    }

                    Log.e("On Long clicked => ", message);
                    return true;
                }
            });

            // Removes this row's notification: first the matching entry in the stored JSON, then
            // the row in the adapter. When nothing is stored, neither is changed.
            holder.resendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Gson gson = new GsonBuilder().create();
                    String notifications = preferences.getString("notifications", null);

                    if(notifications != null) {
                        List<NotificationsApiModel> notificationsList = new ArrayList<NotificationsApiModel>(Arrays.asList(gson.fromJson(notifications, NotificationsApiModel[].class)));

                        for ( int i = 0; i < notificationsList.size(); i++){
                            // The row's tag holds the notification id from the last bind, so the
                            // match follows whichever notification the recycled holder now shows.
                            if ( notificationsList.get(i).getId().toString().equals(holder.rowView.getTag().toString()) ){
                                notificationsList.remove(i);
                                break;
                            }
                        }

                        SharedPreferences.Editor editor = preferences.edit();
                        if(notificationsList.size() > 0) {
                            editor.putString("notifications", gson.toJson(notificationsList));
                        }
                        else{
                            editor.remove("notifications");
                        }
                        editor.apply();

                        // The row's position now: earlier removals may have shifted it since it was bound.
                        int current = holder.getAdapterPosition();
                        try {
                            // remove the current notification from the notifications array
                            NotificationAdapter.this.notifications.remove(current);
                            // remove the  view at the current position
                            recyclerView.removeView(holder.itemView);
                            recyclerView.getAdapter().notifyItemRemoved(current);
                            recyclerView.getAdapter().notifyItemRangeChanged(current, recyclerView.getAdapter().getItemCount());
                        }catch (Exception e){ }
                    }
                }
            });
        }
    }

    @Override
    public long getItemId(int id) {
        return super.getItemId(id);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createNotificationViewHolder(viewGroup, i);
    }

    /**
     * Looks up the row's child views once, so each bind sets them without searching the layout
     * again. rowView is the same view as itemView.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView date;
        public TextView received;
        public ImageView resendButton;
        public TextView since;
        public View rowView;

        public NotificationViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tvTitle);
            date = (TextView) view.findViewById(R.id.tvDate);
            received = (TextView) view.findViewById(R.id.tvReceived);
            // The button is found as an ImageButton and stored as an ImageView, which works
            // because ImageButton extends ImageView.
            resendButton = (ImageButton) view.findViewById(R.id.imgbtnResend);
            since = (TextView) view.findViewById(R.id.tvSince);
            rowView = view;
        }
    }
}
