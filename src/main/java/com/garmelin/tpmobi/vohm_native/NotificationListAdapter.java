/*
 * Lists sent notifications in a RecyclerView and lets the user copy, resend or delete them through
 * a contextual action mode. Each bind writes the row's text, status icon and UUID tag, then builds
 * a RowActionBinder and runs it to attach that row's touch, click, long-click and resend
 * listeners. A long press opens the action mode, whose callback sets the store's refreshing flag.
 * While that flag is set, taps pin or unpin rows, and the mode's menu and title follow the pin
 * count. Deleting pinned rows removes them from both the JSON array stored under sentNotifications
 * in shared preferences and the live list, saves the rest and asks the activity to reload.
 */
package com.garmelin.tpmobi.vohm_native;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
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

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Adapter for sent notifications. Each bind attaches the row listeners through RowActionBinder.
 * Multi-select state lives in the OfflinePinStore singleton, not in adapter fields, so every row
 * sees the same selection.
 */
public class NotificationListAdapter
        extends RecyclerView.Adapter<NotificationListAdapter.NotificationViewHolder> {

    /**
     * The caller's list object itself, not a copy, so removals made during deletion also change
     * the list the caller holds.
     */
    private final List<SendNotificationApiModel> notifications;
    /**
     * Used during deletion to find a row view by its UUID tag and to send remove and range-changed
     * notices.
     */
    final RecyclerView recyclerView;
    private final Placeholder itemHelper = new Placeholder();
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Always a SendNotificationActivity because the constructor accepts only that type, which is
     * why the handlers below can cast it without checking.
     */
    final Activity activity;
    /**
     * Assigned on every bind, so removeSentNotifications can only read preferences after at least
     * one row has been bound.
     */
    SharedPreferences prefs;
    /**
     * Gates the fade and grow reveal in the runnable built in run().
     */
    boolean shouldAnimate = false;


    public NotificationListAdapter(List<SendNotificationApiModel> notifications, RecyclerView recyclerView, SendNotificationActivity activity) {
        this.notifications = notifications;
        this.recyclerView = recyclerView;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return (notifications == null) ? 0 : notifications.size();
    }
    /**
     * Holds one row's holder, bind-time position and model, and wires that row's listeners when
     * run() is called; the action mode is started with the callback of the binder whose row was
     * long-pressed, so its copy and resend items act on that row's holder.
     */
    private class RowActionBinder implements Runnable {
        /**
         * Creating this mode turns on the store's refreshing flag, which the row click handler
         * treats as selection mode; destroying it turns the flag off and drops every pinned id.
         */
        private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                TypedValue outValue = new TypedValue();
                activity.getApplicationContext().getTheme().resolveAttribute(R.color.transparent, outValue, true);
                // Whether the mode ends by finish() or by the user leaving it, the shared
                // selection is reset: no stored mode, refreshing off so row taps stop toggling
                // pins, and no pinned ids.
                OfflinePinStore.getInstance(activity.getApplicationContext()).setActionMode(null);
                OfflinePinStore.getInstance(activity.getApplicationContext()).setRefreshing(false);
                OfflinePinStore.getInstance(activity.getApplicationContext()).clearPinnedIds();
                OfflinePinStore.getInstance(activity.getApplicationContext()).clearSelectedViewsKeepFlag(outValue.resourceId, true);
                OfflinePinStore.getInstance(activity.getApplicationContext()).resetCaches();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = activity.getMenuInflater();
                inflater.inflate(R.menu.menu_sends, menu);
                // Storing the mode lets the row click handlers retitle it with the pinned count,
                // show or hide menu items, and finish it when the last pin is removed.
                OfflinePinStore.getInstance(activity.getApplicationContext()).setActionMode(mode);
                OfflinePinStore.getInstance(activity.getApplicationContext()).setRefreshing(true);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed here; item
                // visibility is changed directly by the row click handler instead.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                // Copy and resend work on the single row this binder was built for, which is why
                // the row click handler hides them once more than one row is pinned.
                switch (item.getItemId()) {
                    case R.id.copy:
                        ClipboardManager clipboardManager = (ClipboardManager) holder.itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Leaves out the row text's "~ " prefix, so the title line and the whole
                        // message are copied.
                        ClipData notificationClip = ClipData.newPlainText("VOH_NOTIFICATION_DATA", holder.titleView.getText().subSequence(2, holder.titleView.getText().length()));
                        clipboardManager.setPrimaryClip(notificationClip);
                        // Finishing goes through the stored mode, which calls onDestroyActionMode
                        // and clears the selection.
                        OfflinePinStore.getInstance(activity.getApplicationContext()).getActionMode().finish();
                        break;

                    case R.id.resend:
                        // performClick runs the resend button's listener even when the button is
                        // hidden, so rows whose status is not failed reach its copy-to-input
                        // branch.
                        holder.resendButton.performClick();
                        OfflinePinStore.getInstance(activity.getApplicationContext()).getActionMode().finish();
                        break;

                    case R.id.clear_all:
                        // No finish() here because removeSentNotifications ends the mode itself
                        // after deleting.
                        removeSentNotifications();
                        break;

                    default:
                        break;
                }
                // True marks every item, including unrecognised ones, as handled.
                return true;
            }

        };
        /**
         * Same flow as actionModeCallback, except that on destroy it resolves the theme's
         * selectableItemBackground and its copy keeps a different slice of the row text.
         */
        private ActionMode.Callback actionModeCallbackAlt = new ActionMode.Callback() {

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                TypedValue outValue = new TypedValue();
                activity.getApplicationContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
                OfflinePinStore.getInstance(activity.getApplicationContext()).setActionMode(null);
                OfflinePinStore.getInstance(activity.getApplicationContext()).setRefreshing(false);
                OfflinePinStore.getInstance(activity.getApplicationContext()).clearPinnedIds();
                OfflinePinStore.getInstance(activity.getApplicationContext()).clearSelectedViewsKeepFlag(outValue.resourceId, true);
                OfflinePinStore.getInstance(activity.getApplicationContext()).resetCaches();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = activity.getMenuInflater();
                inflater.inflate(R.menu.menu_sends, menu);
                OfflinePinStore.getInstance(activity.getApplicationContext()).setActionMode(mode);
                OfflinePinStore.getInstance(activity.getApplicationContext()).setRefreshing(true);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.copy:
                        ClipboardManager clipboardManager = (ClipboardManager) holder.itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData notificationClip = ClipData.newPlainText("VOH_NOTIFICATION_DATA", holder.titleView.getText().subSequence(1, holder.titleView.getText().length() - 1));
                        clipboardManager.setPrimaryClip(notificationClip);
                        OfflinePinStore.getInstance(activity.getApplicationContext()).getActionMode().finish();
                        break;

                    case R.id.resend:
                        holder.resendButton.performClick();
                        OfflinePinStore.getInstance(activity.getApplicationContext()).getActionMode().finish();
                        break;

                    case R.id.clear_all:
                        removeSentNotifications();
                        break;

                    default:
                        break;
                }
                return true;
            }

        };
        /**
         * Index captured at bind time; the resend handler reads title and message at this index,
         * so rows after a deleted one must be rebound to pick up their new index.
         */
        private final int position;
        private final boolean inTouchMode;
        private final Animation growAnim;
        private final Animation fadeInAnim;
        private final NotificationViewHolder holder;
        SendNotificationApiModel item;

        private RowActionBinder(NotificationViewHolder holder, int position, boolean inTouchMode, Animation fadeInAnim, Animation growAnim, SendNotificationApiModel item) {
            this.holder = holder;
            this.position = position;
            this.inTouchMode = inTouchMode;
            this.fadeInAnim = fadeInAnim;
            this.growAnim = growAnim;
            this.item = item;
        }

        /**
         * Deletes every pinned notification from the stored JSON array and from the live list,
         * saves what is left, reloads the activity's list and then tears down selection mode; when
         * nothing is stored under sentNotifications the removal loop is skipped and only the
         * teardown runs.
         */
        private void removeSentNotifications() {
            // Keys are the string form of row UUID tags, as added by the row click and long-click
            // handlers.
            List<String> pinnedIds = OfflinePinStore.getInstance(activity.getApplicationContext()).getPinnedIds();

            OfflinePinStore.getInstance(activity.getApplicationContext()).getStringCache();
            // The stored value is a JSON array of SendNotificationApiModel; a missing key gives
            // null.
            String storedJson = prefs.getString("sentNotifications", null);

            Gson gson = new GsonBuilder().create();
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList to allow
            // remove(i).
            List<SendNotificationApiModel> notificationsArr = new ArrayList<>(Arrays.asList(storedJson == null ? new SendNotificationApiModel[0] : gson.fromJson(storedJson, SendNotificationApiModel[].class)));

            if(storedJson != null){
                for (String key: pinnedIds){
                    // Only the first stored entry whose id matches is removed for each key; the
                    // break ends the scan right after remove(i) has shifted the later entries
                    // left.
                    for(int i = 0; i < notificationsArr.size(); i++){
                        SendNotificationApiModel stored = notificationsArr.get(i);

                        if(stored.getNotifyId().toString().equals(key)){
                            Log.e("Bef remove notification", gson.toJson(notificationsArr));
                            notificationsArr.remove(i);
                            Log.e("On remove notification", gson.toJson(notificationsArr));
                            break;
                        }
                    }
                    // Removes at the item's position now, as each removal shifts the rows after it.
                    // Any exception is ignored so that one failing key does not stop the remaining keys.
                    int current = -1;
                    // current ends as the last matching index, or stays -1 with no match; for
                    // example keys a then b over rows a, b, c give current 0 for a, leaving b, c,
                    // and current 0 again for b.
                    for(int i = 0; i < notifications.size(); i++)
                        if(notifications.get(i).getNotifyId().toString().equals(key)) current = i;
                    try{
                        notifications.remove(current);
                        recyclerView.removeView(recyclerView.findViewWithTag(UUID.fromString(key)));
                        recyclerView.getAdapter().notifyItemRemoved(current);
                        // Rebinding from current to the end refreshes the position that each later
                        // row's binder captured.
                        recyclerView.getAdapter().notifyItemRangeChanged(current, recyclerView.getAdapter().getItemCount());
                    }catch (Exception ignored){

                    }
                    notifyItemChanged(current);
                    OfflinePinStore.getInstance(activity.getApplicationContext()).findViewByTag(key);

                }

                Log.e("On remove notification", storedJson);



                SharedPreferences.Editor editor = prefs.edit();

                if(notifications.size() <= 0)
                    ((SendNotificationActivity) activity).loadNotifications(UUID.randomUUID(), "thisDoesntWork");

                // An empty array removes the key, so the next read takes the null branch and
                // yields an empty list.
                if(notificationsArr.size() > 0)
                    editor.putString("sentNotifications", gson.toJson(notificationsArr));
                else
                    editor.remove("sentNotifications");
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the reload just below already sees the new value.
                editor.apply();
                // The rows are shown again from what is stored now.
                ((SendNotificationActivity) activity).loadNotifications(null, null);

            }

            TypedValue outValue = new TypedValue();
            activity.getApplicationContext().getTheme().resolveAttribute(R.color.transparent, outValue, true);
            // The store still holds the mode here, so finish() has to come before
            // setActionMode(null); finishing also runs onDestroyActionMode, which applies the same
            // resets.
            OfflinePinStore.getInstance(activity.getApplicationContext()).getActionMode().finish();
            OfflinePinStore.getInstance(activity.getApplicationContext()).setRefreshing(false);
            OfflinePinStore.getInstance(activity.getApplicationContext()).setActionMode(null);
            OfflinePinStore.getInstance(activity.getApplicationContext()).clearPinnedIds();
            OfflinePinStore.getInstance(activity.getApplicationContext()).clearSelectedViewsKeepFlag(outValue.resourceId, true);
            OfflinePinStore.getInstance(activity.getApplicationContext()).resetCaches();

        }

        /**
         * Called once per bind, so each rebind replaces the previous listeners with ones holding
         * the new position and item.
         */
        @Override
        public void run(){
            // Returning false for every event leaves the touch unconsumed, so the click and
            // long-click listeners below still fire.
            holder.rowView.setOnTouchListener (new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent ev) {

                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_HOVER_ENTER:
                            return false;
                        case MotionEvent.ACTION_HOVER_EXIT:
                            return false;
                    }
                    return false;
                }

            });

            Handler resendPop = new Handler();
            Runnable popResend = new Runnable() {
                @Override
                public void run() {
                    if(shouldAnimate){
                        holder.titleView.startAnimation(fadeInAnim);
                        holder.resendButton.startAnimation(growAnim);
                        holder.resendButton.setVisibility(View.VISIBLE);
                        holder.titleView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.round_button_red));
                    }
                }
            };
            holder.resendButton.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // item is the model captured at bind, while the title and message sent again
                    // are read from the list at the captured position and saved under the row's
                    // UUID tag with today's date.
                    if (item.getStatus().equals("failed")){
                        SendNotificationApiModel.saveSentNotification(((UUID) holder.rowView.getTag()), notifications.get(position).getTitle(), notifications.get(position).getMessage(),
                                DateFormat.getDateInstance().format(new Date()), "sent", activity, recyclerView);
                        ((SendNotificationActivity) activity).loadNotifications(null,null);
                        // The send's outcome is recorded against this row's id.
                        ((SendNotificationActivity) activity).batchId = (UUID) holder.rowView.getTag();
                        ((SendNotificationActivity) activity).postNotification(notifications.get(position).getTitle(), notifications.get(position).getMessage(),
                                DateFormat.getDateInstance().format(new Date()));

                    }

                    else{
                        // Any status other than failed copies the whole row text and puts its
                        // message part into the activity's input for editing.
                        ClipboardManager clipboardManager = (ClipboardManager) holder.itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData notificationClip = ClipData.newPlainText("VOH_NOTIFICATION_RESEND_TEXT", holder.titleView.getText());
                        clipboardManager.setPrimaryClip(notificationClip);

                        // The row text is the "~ title" line followed by message lines, so
                        // skipping index 0 keeps only the message; for example "~ Hi\nA\nB" splits
                        // into three parts and yields "A\nB\n", each kept line ending in a
                        // newline.
                        String[] messageLines = holder.titleView.getText().toString().split("\n");
                        StringBuilder messageBuffer = new StringBuilder();
                        for(int i = 1; i < messageLines.length; i ++){
                            messageBuffer.append(String.format("%s\n", messageLines[i]));
                        }
                        ((SendNotificationActivity) activity).messageInput.setText(messageBuffer.toString());
                        ((SendNotificationActivity) activity).messageInput.requestFocusFromTouch();
                        ((SendNotificationActivity) activity).messageInput.requestFocus();
                    }
                }
            }));
            // An empty listener still makes the image clickable, so taps on it are handled here
            // and do not reach the row's click listener.
            holder.statusImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            // Taps change the selection only while an open action mode has set the store's
            // refreshing flag; otherwise they just log.
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String messageIfEnabled = "In Action MODE, Already Selected; deselect now";
                    if(OfflinePinStore.getInstance(holder.itemView.getContext()).isRefreshing()){
                        // A card/row is already in selection mode

                        int index = OfflinePinStore.getInstance(holder.itemView.getContext()).indexOfPinnedId(holder.rowView.getTag().toString());
                        // The row is already pinned, so it is unpinned and its background
                        // restored.
                        if(index > -1){
                            OfflinePinStore.getInstance(holder.itemView.getContext()).removePinned(holder.rowView.getTag().toString());
                            TypedValue outValue = new TypedValue();
                            holder.itemView.getContext().getTheme().resolveAttribute(R.color.transparent, outValue, true);
                            OfflinePinStore.getInstance(holder.itemView.getContext()).removeSelectedView(view, outValue.resourceId) ;
                            holder.rowView.setBackgroundResource(outValue.resourceId);
                            // With pins left the title shows the count, and when exactly one
                            // remains copy and resend are shown again since they act on a single
                            // row; for example two pinned, tap one, the title becomes 1 and both
                            // items reappear. Removing the last pin finishes the mode.
                            if(OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size() > 0){
                                int pinnedCount = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size();
                                if(pinnedCount > 0){
                                    OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(pinnedCount));
                                    if(pinnedCount == 1){
                                        Menu menu = OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().getMenu();
                                        for (int i = 0; i < menu.size(); i++) {
                                            if (menu.getItem(i).getItemId() == R.id.copy || menu.getItem(i).getItemId() == R.id.resend)
                                                menu.getItem(i).setVisible(true);                        }
                                    }
                                }
                            }
                            else{
                                OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().finish();
                            }
                        }
                        else{
                            // Selection mode already holds at least one pin, so adding this row
                            // makes several and the single-row items copy and resend are hidden.
                            messageIfEnabled = "In Action MODE, Add to selection now";
                            Menu menu = OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().getMenu();
                            for (int i = 0; i < menu.size(); i++) {
                                if(menu.getItem(i).getItemId() == R.id.copy || menu.getItem(i).getItemId() == R.id.resend)
                                    menu.getItem(i).setVisible(false);
                            }
                            // The pinned key is the string form of the row's UUID tag, the same
                            // form that removeSentNotifications compares against each notifyId.
                            OfflinePinStore.getInstance(holder.itemView.getContext()).trackPinned(holder.rowView.getTag().toString(), holder.getAdapterPosition());
                            OfflinePinStore.getInstance(holder.itemView.getContext()).addSelectedView(view);

                            // The highlight and new count are applied only once the store confirms
                            // the pin.
                            if(OfflinePinStore.getInstance(holder.itemView.getContext()).indexOfPinnedId(holder.rowView.getTag().toString()) > -1){
                                holder.rowView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.color.colorLightSelection));
                                int pinnedCount = OfflinePinStore.getInstance(holder.itemView.getContext()).getPinnedIds().size();
                                if(pinnedCount > 0){
                                    OfflinePinStore.getInstance(holder.itemView.getContext()).getActionMode().setTitle(String.valueOf(pinnedCount));
                                }

                            }
                        }
                    }
                    else{
                        messageIfEnabled = "Not In Action MODE";
                    }
                    Log.e("On Item clicked => ", messageIfEnabled);
                }
            });

            // A long press starts selection mode only when no mode is open and this row is not
            // pinned yet; in every other case it only logs.
            holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {


                @Override
                public boolean onLongClick(View view) {
                    String messageIfEnabled = "In Action MODE, Already selected";

                    if(!OfflinePinStore.getInstance(holder.itemView.getContext()).isRefreshing()){
                        if(OfflinePinStore.getInstance(holder.itemView.getContext()).indexOfPinnedId(holder.rowView.getTag().toString()) <= -1)
                        {
                            messageIfEnabled = "Not in Ation MODE, Now selected";
                            TypedValue outValue = new TypedValue();
                            // Earlier selection state is wiped before the new mode starts, so the
                            // long-pressed row becomes the only pin.
                            holder.itemView.getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
                            holder.rowView.setBackgroundResource(outValue.resourceId);
                            OfflinePinStore.getInstance(holder.itemView.getContext()).clearSelectedViews(outValue.resourceId);
                            OfflinePinStore.getInstance(holder.itemView.getContext()).resetCaches();
                            ((SendNotificationActivity)activity).startSupportActionMode(actionModeCallback).setTitle(String.valueOf(1));

                            // startSupportActionMode has already run onCreateActionMode, storing
                            // the mode and setting refreshing, before this row is pinned and
                            // highlighted; the title starts at 1 for this single pin.
                            OfflinePinStore.getInstance(holder.itemView.getContext()).trackPinned(holder.rowView.getTag().toString(), holder.getAdapterPosition());
                            OfflinePinStore.getInstance(holder.itemView.getContext()).addSelectedView(view);
                            holder.rowView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.color.colorLightSelection));

                            OfflinePinStore.getInstance(holder.itemView.getContext()).setRefreshing(true);
                        }
                        else{
                            messageIfEnabled = "Not in Action MODE, Already selected";
                        }
                    }
                    else{
                        messageIfEnabled = "In Action MODE, Already selected";
                    }
                    Log.e("On Long clicked => ", messageIfEnabled);


                    // Returning true consumes the long press so no click follows it.
                    return true;
                }
            });
        }
    }
    /**
     * attachToRoot is false because the RecyclerView adds the row view itself.
     */
    public NotificationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View notificationView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notify_list_item, parent, false);
        return new NotificationViewHolder(notificationView);
    }


    @Override
    public void onBindViewHolder(final NotificationViewHolder holder, int position) {
        bindNotification(holder, position);
    }


    public void bindNotification(final NotificationListAdapter.NotificationViewHolder holder, final int position) {
        Spanned styled = Html.fromHtml(String.format("<b>%s</b>", notifications.get(position).getTitle()));
        // The "~ title\nmessage" layout is what the copy action's subSequence(2, ...) and the
        // resend handler's split on newlines depend on.
        holder.titleView.setText(String.format("~ %s\n%s", styled, notifications.get(position).getMessage()));
        holder.dateView.setText(String.format("Expires aft: %s", notifications.get(position).getDateExpiry()));
        holder.sinceView.setText(notifications.get(position).getTimeSince());
        holder.rowView.setClickable(true);
        holder.rowView.setLongClickable(true);

        final SendNotificationApiModel item = notifications.get(position);

        // delivered hides resend and shows a tick, failed shows resend with a warning icon, and
        // any other non-null status hides resend and shows the waiting icon; a null status leaves
        // whatever the recycled holder already showed.
        if (notifications.get(position).getStatus() != null){
            if (notifications.get(position).getStatus().equals("delivered")){
                holder.resendButton.setVisibility(View.GONE);
                Glide.with(holder.itemView.getContext()).load(R.drawable.tick)
                        .into(holder.statusImage).onLoadStarted(holder.itemView.getResources().getDrawable(R.drawable.tick));
            }
            else if (notifications.get(position).getStatus().equals("failed")){
                holder.resendButton.setVisibility(View.VISIBLE);
                Glide.with(holder.itemView.getContext()).load(R.drawable.warning_message)
                        .into(holder.statusImage).onLoadStarted(holder.itemView.getResources().getDrawable(R.drawable.warning_message));
            }
            else{
                holder.resendButton.setVisibility(View.GONE);
                Glide.with(holder.itemView.getContext()).load(R.drawable.waiting)
                        .into(holder.statusImage).onLoadStarted(holder.itemView.getResources().getDrawable(R.drawable.waiting));
            }
        }

        // Rows at different positions get different ids.
        holder.rowView.setId(225030 + position);
        // The UUID tag is the key for selection, for findViewWithTag during deletion and for the
        // resend save.
        holder.rowView.setTag(notifications.get(position).getNotifyId());
        // A recycled holder shows the selection colour only for a pinned item.
        OfflinePinStore.getInstance(holder.itemView.getContext()).bindSelection(holder.rowView, notifications.get(position).getNotifyId().toString());


        // Both animations are loaded anew on every bind and handed to this row's binder.
        final Animation growAnim = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(),
                R.anim.grow_fade_in_center);

        final Animation fadeInAnim = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(),
                android.R.anim.fade_in);
        prefs =
                holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.app_preference), Context.MODE_PRIVATE);


        boolean inTouchMode = recyclerView.isInTouchMode();

        // A fresh binder carries this bind's position and item and is run at once to attach the
        // listeners.
        new RowActionBinder(holder, position, inTouchMode, fadeInAnim, growAnim, item).run();




    }

    /**
     * Caches the row's child views; rowView is the inflated root, the same view as itemView.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {



        public TextView titleView;
        public TextView dateView;
        public ImageView statusImage;
        public TextView sinceView;
        public View rowView;
        public ImageView resendButton;

        public NotificationViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            dateView = (TextView) view.findViewById(R.id.tvDate);
            statusImage = (ImageView) view.findViewById(R.id.imgStatus);
            sinceView = (TextView) view.findViewById(R.id.tvSince);
            // Looked up as an ImageButton but stored as an ImageView, which ImageButton extends.
            resendButton = (ImageButton) view.findViewById(R.id.imgbtnResend);
            rowView = view;

        }
    }


    @Override
    public long getItemId(int position) {
        // The base implementation returns RecyclerView.NO_ID for every position.
        return super.getItemId(position);
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
