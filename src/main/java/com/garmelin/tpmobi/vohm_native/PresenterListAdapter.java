/*
 * Binds a list of presenter models into RecyclerView rows, each showing a name, a contribution
 * count, a round icon and a pin button. Pin state lives in a SharedPreferences file keyed by
 * presenter id and is mirrored into OfflinePinStore. When offline mode or the favourites view is
 * on, unpinning also removes the row. Once no offline presenters remain, the hosting fragment is
 * told to reload and reset its pin switch. Tapping a row records the current presenter, stops the
 * shared audio player and opens PresenterAudiosActivity. The fragment is cast to
 * PresentersFragment at each use, so it must be that class.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.garmelin.tpmobi.vohm_native.models.PresenterApiModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PresenterListAdapter extends RecyclerView.Adapter {
    private final Placeholder helper;
    private final List<PresenterApiModel> presenters;
    final Fragment fragment;
    /**
     * Only its nullness is read: a null array means unpinning never removes rows.
     */
    final SparseBooleanArray pinnedStates;
    final RecyclerView recyclerView;
    final SparseBooleanArray selectedStates;

    public class PresenterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Holder fields are looked up once per inflated row and reused on every rebind.
         */
        public Button bookmarkButton;
        public View container;
        public CircularNetworkImageView icon;
        public TextView contributions;
        public TextView title;

        public PresenterViewHolder(View view) {
            super(view);
            this.icon = (CircularNetworkImageView) view.findViewById(R.id.imgIcon);
            this.title = (TextView) view.findViewById(R.id.tvTitle);
            this.contributions = (TextView) view.findViewById(R.id.tv_Contributions);
            this.bookmarkButton = (Button) view.findViewById(R.id.btnBookmark);
            this.container = view;
        }

        @Override
        public void onClick(View v) {
        }
    }

    public PresenterListAdapter(List<PresenterApiModel> presenters, RecyclerView recyclerView, SparseBooleanArray pinnedStates, Fragment fragment) {
        this.helper = new Placeholder();
        this.presenters = presenters;
        this.pinnedStates = pinnedStates;
        this.recyclerView = recyclerView;
        this.selectedStates = new SparseBooleanArray();
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return this.presenters == null ? 0 : this.presenters.size();
    }

    /**
     * Fills the row from the model and attaches fresh pin, touch and row-click listeners on every
     * bind. The listeners capture this holder and this presenter.
     */
    public void bindHolder(final PresenterViewHolder holder, final int position) {
        final PresenterApiModel presenter = this.presenters.get(position);
        holder.title.setText(this.presenters.get(position).getName());
        holder.contributions.setText(String.valueOf(this.presenters.get(position).getContributions()) + " contributions");
        String iconMap = this.presenters.get(position).getIconMap();
        // The same icon key yields both a remote URL and a local file path; the URL is also handed
        // to the next screen.
        String iconUri = VohApi.presenterFileUrl(iconMap);
        File cachedFile = VohApi.presenterFile(iconMap, holder.itemView.getContext());
        try {
            // Sets the default icon first, so a recycled row never shows the previous presenter's
            // icon. The default stays when the icon key is empty or a load throws.
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext().getApplicationContext(), R.drawable.icon_presenter_128));
            if (!iconMap.isEmpty()) {
                if (cachedFile.exists()) {
                    // Prefers the local copy: Glide downsamples it to at most 120x120 and crops it
                    // to a circle.
                    Glide.with(holder.itemView.getContext()).load(cachedFile)
                            .apply(RequestOptions.overrideOf(120, 120).diskCacheStrategy(DiskCacheStrategy.ALL).downsample(DownsampleStrategy.AT_MOST))
                            .apply(RequestOptions.circleCropTransform())
                            .into(holder.icon).onLoadStarted(holder.itemView.getResources().getDrawable(R.drawable.icon_presenter_128));
                } else {
                    // With no local file, the network image view fetches the URL through the
                    // shared ImageLoader.
                    holder.icon.setImageUrl(iconUri, ImageLoaderManager.getInstance(holder.itemView.getContext().getApplicationContext()).getImageLoader());
                }
            }
        } catch (Exception imageEx) {
            // Image errors are only logged, so the rest of the row still binds.
            Log.e("Image For Presenter: " + this.presenters.get(position).getName(), imageEx.getMessage());
        }
        // The view id depends on the bind-time position, e.g. position 3 gets 225023.
        holder.container.setId(225020 + position);
        // The tag holds the presenter id, and its string form is the bookmark key used below.
        holder.container.setTag(this.presenters.get(position).getPresenterId());
        boolean isBookmarked = false;
        SharedPreferences presenterPref = holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.presenter_bookmarks_model), Context.MODE_PRIVATE);
        try {
            // If the lookup throws, the row is treated as not bookmarked.
            isBookmarked = presenterPref.getBoolean(holder.container.getTag().toString(), false);
        } catch (Exception e) {
        }
        // A pinned row shows the unpin icon, which offers the reverse action.
        if (isBookmarked) {
            holder.bookmarkButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ic_unpin_128_39));
        } else {
            holder.bookmarkButton.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ic_pin_128_39));
        }
        // Touch events are never consumed
        holder.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    switch (motionEvent.getAction()) {
                    }
                } catch (Exception e) {
                }
                return false;
            }
        });
        // Loaded once per bind and shared by every click on this button.
        final Animation anim = AnimationUtils.loadAnimation(holder.itemView.getContext().getApplicationContext(), R.anim.grow_fade_in);
        holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because earlier removals can shift this row;
                // the bind-time position could be stale.
                final int pos = holder.getAdapterPosition();
                // The button is disabled while the handler runs and re-enabled at the end of both
                // branches.
                v.setEnabled(false);
                // State is read again from preferences, so repeated taps toggle from the latest
                // saved value, not the bind-time one.
                SharedPreferences presenterPref = holder.itemView.getContext().getApplicationContext().getSharedPreferences(holder.itemView.getContext().getString(R.string.presenter_bookmarks_model), Context.MODE_PRIVATE);
                boolean isBookmarked = false;
                try {
                    isBookmarked = presenterPref.getBoolean(holder.container.getTag().toString(), false);
                } catch (Exception e) {
                }
                if (!isBookmarked) {
                    ((PresentersFragment) PresenterListAdapter.this.fragment).pinSwitch.setEnabled(true);
                    v.setAnimation(anim);
                    v.startAnimation(anim);
                    // On "small" screens the button gets the unpin icon with white text (-1 is
                    // opaque white); other sizes get a bordered background.
                    if (holder.itemView.getContext().getString(R.string.screen_size).equals("small")) {
                        v.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_unpin_128_39));
                        ((Button) v).setTextColor(-1);
                    } else {
                        v.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.border_n_backonly));
                    }
                    SharedPreferences.Editor editor = presenterPref.edit();
                    editor.putBoolean(holder.container.getTag().toString(), true);
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so later reads see the change.
                    editor.apply();
                    OfflinePinStore.getInstance(holder.itemView.getContext()).pinPresenter(presenter);
                    v.setEnabled(true);
                    ((PresentersFragment) PresenterListAdapter.this.fragment).pinSwitch.setEnabled(true);
                } else {
                    v.setAnimation(anim);
                    v.startAnimation(anim);
                    v.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_pin_128_39));
                    ((Button) v).setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimary));
                    SharedPreferences.Editor editor = presenterPref.edit();
                    // The key is removed, not set to false, so the contains check in the count
                    // loop below stops counting this presenter.
                    editor.remove(holder.container.getTag().toString());
                    editor.apply();
                    OfflinePinStore.getInstance(holder.itemView.getContext()).unpinPresenter(presenter);
                    // The row is removed from the list only when a pinned-state array was supplied
                    // and offline mode is on or favourites are shown.
                    if (PresenterListAdapter.this.pinnedStates != null && (OfflinePinStore.isOfflineMode(holder.itemView.getContext()) || OfflinePinStore.isShowingFavourites(holder.itemView.getContext()))) {
                        try {
                            // This removes the item at the row's position when it was clicked.
                            PresenterListAdapter.this.presenters.remove(pos);
                            // When the store holds no offline presenters, the list view is
                            // invalidated before the removal is announced.
                            if (OfflinePinStore.getOfflinePresenterCount(holder.itemView.getContext()) <= 0) {
                                PresenterListAdapter.this.recyclerView.invalidate();
                            }
                            // Announces the removal after the list shrinks, so the RecyclerView's
                            // item count matches the list.
                            PresenterListAdapter.this.notifyItemRemoved(pos);
                        } catch (Exception ex) {
                            Log.e("On Presenter Unpin", ex.getMessage());
                        }
                        // With nothing pinned offline, the fragment shows its progress bar,
                        // reloads presenters, taps its pin switch in code and then disables it.
                        if (OfflinePinStore.getOfflinePresenterCount(holder.itemView.getContext()) <= 0) {
                            ((PresentersFragment) PresenterListAdapter.this.fragment).progressBar.setVisibility(View.VISIBLE);
                            ((PresentersFragment) PresenterListAdapter.this.fragment).loadPresenters(Boolean.valueOf(true));
                            ((PresentersFragment) PresenterListAdapter.this.fragment).pinSwitch.performClick();
                            ((PresentersFragment) PresenterListAdapter.this.fragment).pinSwitch.setEnabled(false);
                        }
                    }
                    // Counts presenters still in this list that have a bookmark key. Example: two
                    // rows with one pinned; unpinning it gives a count of 0 and disables the pin
                    // switch. This runs only after an unpin.
                    int count = 0;
                    for (PresenterApiModel presenter : PresenterListAdapter.this.presenters) {
                        if (presenterPref.contains(presenter.getPresenterId().toString())) {
                            count++;
                        }
                    }
                    if (count <= 0) {
                        ((PresentersFragment) PresenterListAdapter.this.fragment).pinSwitch.setEnabled(false);
                    }
                    v.setEnabled(true);
                }
            }
        });
        // A row tap opens the presenter's audio list.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.setPressed(true);
                final TextView titleView = (TextView) view.findViewById(R.id.tvTitle);
                final TextView contributionsView = (TextView) view.findViewById(R.id.tv_Contributions);
                // The tag's string form is the presenter id.
                final CharSequence id = view.getTag().toString();
                // The current presenter is recorded before the next screen starts.
                OfflinePinStore.getInstance(holder.itemView.getContext()).setCurrentPresenter(presenter);
                // Calls onPlayClicked and then release on the shared player before leaving the
                // list.
                AudioPlayerManager.getInstance(view.getContext().getApplicationContext()).onPlayClicked();
                AudioPlayerManager.getInstance(view.getContext().getApplicationContext()).release();
                Intent intent = new Intent(view.getContext(), PresenterAudiosActivity.class);
                // The extra is read by index: title, contribution text, presenter id, icon URL.
                ArrayList<CharSequence> presenterNames = new ArrayList<CharSequence>() {
                    {
                        add(titleView.getText());
                        add(contributionsView.getText());
                        add(id);
                        add(iconUri);
                    }
                };
                intent.putCharSequenceArrayListExtra("PresenterName", presenterNames);
                view.getContext().startActivity(intent);
                // The pressed state is cleared right after startActivity returns.
                view.setPressed(false);
            }
        });
    }

    public PresenterViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because the RecyclerView attaches the row itself.
        return new PresenterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_presenter_list_item, parent, false));
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes when rows before it are removed.
        return (long) position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PresenterViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so a holder is reused only for the same position.
        // onCreateViewHolder ignores the type.
        return position;
    }
}
