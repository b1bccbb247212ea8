/*
 * Hosts four tabbed lists in a ViewPager: devotions, audios, series and presenters. Around them it
 * runs a bottom-sheet player, a toolbar search mode and an online/offline switch. The offline flag
 * lives in SharedPreferences under network_status_preference. isOffline, onCreate,
 * onCreateOptionsMenu and onResume read it, the offline menu item flips it, and the offlineMode
 * field remembers the last value acted on, so onResume reloads lists only after a change. Two
 * local broadcast receivers are registered in onStart and removed in onStop; the devotion one
 * inserts a pushed item at the top of the matching tab's list and hands off to
 * showNotificationSnackbar. The adapter's primary fragment is the current page for search, refresh
 * and snackbar choices, and optionsMenu stays null until onCreateOptionsMenu runs, so listeners
 * that touch the menu before then either catch the failure or skip the work.
 */
package com.garmelin.tpmobi.vohm_native;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garmelin.tpmobi.vohm_native.models.AudioApiModel;
import com.garmelin.tpmobi.vohm_native.models.TopicApiModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.narayanacharya.waveview.WaveView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AudioParentActivity extends AppCompatActivity
    implements FragmentManager.OnBackStackChangedListener {

  /**
   * Reassigned from the app preference file by every reader below (isOffline, onCreate,
   * onCreateOptionsMenu, onResume, the offline toggle), so it holds whichever instance was fetched
   * last.
   */
  SharedPreferences preferences;
  /**
   * Only the offline toggle in onOptionsItemSelected writes through this editor, and it calls
   * apply right after the switch.
   */
  SharedPreferences.Editor preferencesEditor;
  public String sizeText;
  public Button actionButton;

  public String audioFileName;
  public UUID audioUuid;
  public TextView titleView;
  public WaveView waveView;
  public TextView presenterView;
  public TextView categoryView;
  public ImageButton downloadButton;
  public ImageButton stopButton;
  public AudioApiModel currentAudio;

  public double audioSize;
  public TextView durationText;
  public ImageView directionArrow;
  public TextView durationLabel;
  public ProgressBar playProgressBar;
  public TextView currentPositionView;
  public SeekBar seekBar;
  public FloatingActionButton playFab;
  public List<AudioApiModel> audioList;
  public ConstraintLayout playerLayout;
  public AppCompatImageView mapIcon;
  public int pageIndex;
  public TextView infoView;
  public FloatingActionButton offlineFab;
  public FloatingActionButton radioFab;
  public CoordinatorLayout parentLayout;
  public TextView subtitleView;
  public ProgressBar downloadProgress;
  public ImageButton cancelDownloadButton;
  public RecyclerView recyclerView;
  public View overlayView;
  /**
   * Behaviour attached to bottomSheetScroll in onCreate; it starts hidden, and collapsePlayer, the
   * title and player clicks, and onResume drive its state.
   */
  public BottomSheetBehavior bottomSheet;
  Animation growFadeAnimation;
  Animation slideDownAnimation;
  Animation slideUpAnimation;
  public ProgressBar loadingBar;
  /**
   * Replayed by onRequestPermissionsResult with performClick once the first requested permission
   * is granted; when null, a granted result triggers nothing.
   */
  public ImageButton pendingButton;
  public Animation fadeAnimation;
  public ScrollView bottomSheetScroll;

  /**
   * Last offline state this activity acted on. onResume compares it with the stored preference and
   * reloads the lists only when the two differ, and the refresh action passes it to each
   * fragment's load call.
   */
  boolean offlineMode;

  TextView messageView;
  /**
   * The running search action mode, kept from onCreateActionMode onward.
   */
  ActionMode searchMode;

  /**
   * Null until onCreateOptionsMenu stores the menu; the page, tab and bottom-sheet listeners call
   * findItem on it, and onResume checks it for null before touching the offline item.
   */
  Menu optionsMenu;

  /**
   * Built with the no-argument constructor on the thread that creates the activity, so runnables
   * posted from the search listeners run on that same thread's looper.
   */
  Handler handler = new Handler();

  private TabLayout tabLayout;
  private ViewPager viewPager;
  private AudioParentActivity.AudioPagerAdapter pagerAdapter;
  private Fragment currentFragment;
  Toolbar toolbar;

  /**
   * Most recent task taken from an OfflineSearchManager; createSearchRunnable cancels it before
   * starting the next search, and onDestroy cancels it when the activity goes away.
   */
  OfflineSearchManager.SearchTask searchTask;
  /**
   * True from the first startSearch call until the action mode is destroyed; while false, the next
   * search also shows loadingBar.
   */
  boolean searchActive;

  /**
   * These four fields are written by todaysDevotionReceiver and read later by the snackbar click
   * listeners, so a click acts on the channel of the latest broadcast, even when the snackbar came
   * from an earlier one.
   */
  String channelId;
  boolean devotionsSelected;
  boolean newSeriesSelected;
  boolean newAudiosSelected;

  /**
   * Receives "BroadcastTodaysDevotion" while the activity is started. It cancels the notification,
   * parses the JSON payload, picks a tab by channel id, inserts the item at the top of that tab's
   * list and then shows a snackbar.
   */
  private BroadcastReceiver todaysDevotionReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      try {
        // The notification id defaults to 1 when the extra is absent; any failure here is
        // swallowed, so the insertion below still runs.
        NotificationManagerCompat.from(AudioParentActivity.this)
            .cancel(intent.getIntExtra("notifyid", 1));
      } catch (Exception e) {

      }
      Gson gson = new GsonBuilder().create();

      AudioApiModel audioModel = null;
      TopicApiModel topicModel = null;
      String jsonData = "";

      jsonData = intent.getStringExtra("data");
      // A missing or malformed "oldid" extra makes UUID.fromString throw, which ends onReceive
      // before anything is inserted or shown.
      String oldFileId = intent.getStringExtra("oldid");
      UUID oldId = UUID.fromString(oldFileId);

      // The "channelId" extra must be present, since the equals calls below are made on it.
      channelId = intent.getStringExtra("channelId");

      // At most one of the three flags should be true when the configured channel ids differ; if
      // none matches, no branch below runs and no snackbar appears.
      devotionsSelected = channelId.equals(
          AppUtils.NotificationChannels.getChannelId(AudioParentActivity.this, "devotions"));
      newSeriesSelected = channelId.equals(
          AppUtils.NotificationChannels.getChannelId(AudioParentActivity.this, "newseries"));
      newAudiosSelected = channelId.equals(
          AppUtils.NotificationChannels.getChannelId(AudioParentActivity.this, "newaudios"));

      // Series payloads parse into topicModel; each branch below puts its item on its tab's list.
      if (!newSeriesSelected) {
        // parse the audio
        audioModel = gson.fromJson(jsonData, AudioApiModel.class);
      } else {
        // parse the series topic
        topicModel = gson.fromJson(jsonData, TopicApiModel.class);
      }

      DevotionalsFragment devotionalsFragment;
      AudioListFragment audioListFragment;
      TopicsFragment topicsFragment;

      // Fallback manager used when no matching fragment is found. It is attached to no
      // RecyclerView, so findFirstVisibleItemPosition returns -1 and the snackbar takes its
      // no-action branch.
      LinearLayoutManager llm = new LinearLayoutManager(AudioParentActivity.this);

      // Fresh instances stand in as snackbar arguments only when the fragment manager holds no
      // fragment of that type.
      devotionalsFragment = new DevotionalsFragment();
      audioListFragment = new AudioListFragment();
      topicsFragment = new TopicsFragment();

      // Includes pages the pager keeps alive off screen, so with the offscreen limit set in
      // onCreate a tab need not be visible to receive the item.
      List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

      if (devotionsSelected) {
        for (Fragment fragment : fragmentList) {
          if (fragment instanceof DevotionalsFragment) {
            devotionalsFragment = (DevotionalsFragment) fragment;
            llm = (LinearLayoutManager) devotionalsFragment.audiosRecycler.getLayoutManager();

            // Creates the list on demand so a push that arrives before the tab's first load still
            // has somewhere to land.
            if (devotionalsFragment.audios == null) devotionalsFragment.audios = new ArrayList<>();

            // Index 0 puts the newest item first, ahead of everything already shown.
            devotionalsFragment.audios.add(0, audioModel);

            // notifyItemInserted(0) animates the new row in; notifyItemChanged(1) rebinds the row
            // that moved from position 0 to 1, so any binding that depends on position is redone.
            devotionalsFragment.adapter.notifyItemInserted(0);
            devotionalsFragment.adapter.notifyItemChanged(1);

            // Only the first fragment of the matching type is updated.
            break;
          }
        }

        // Runs after the insertion, so llm reports positions for the list as it stood before any
        // scroll back to the top.
        showNotificationSnackbar(llm, devotionalsFragment, intent);
      } else if (newAudiosSelected) {
        for (Fragment fragment : fragmentList) {
          if (fragment instanceof AudioListFragment) {

            audioListFragment = (AudioListFragment) fragment;
            llm = (LinearLayoutManager) audioListFragment.recyclerView.getLayoutManager();

            if (audioListFragment.audios == null) audioListFragment.audios = new ArrayList<>();

            audioListFragment.audios.add(0, audioModel);
            audioListFragment.adapter.notifyItemInserted(0);
            audioListFragment.adapter.notifyItemChanged(1);

            break;
          }
        }
        showNotificationSnackbar(llm, audioListFragment, intent);
      } else if (newSeriesSelected) {
        for (Fragment fragment : fragmentList) {
          if (fragment instanceof TopicsFragment) {
            topicsFragment = (TopicsFragment) fragment;
            llm = (LinearLayoutManager) topicsFragment.recyclerView.getLayoutManager();

            if (topicsFragment.topics == null) topicsFragment.topics = new ArrayList<>();

            topicsFragment.topics.add(0, topicModel);
            topicsFragment.adapter.notifyItemInserted(0);
            topicsFragment.adapter.notifyItemChanged(1);

            break;
          }
        }
        showNotificationSnackbar(llm, topicsFragment, intent);
      }
    }
  };

  /**
   * Chooses a snackbar for a new item. When llm.findFirstVisibleItemPosition() is at least 1, the snackbar always carries an
   * action. Otherwise, if the matching tab is already on screen, a plain snackbar is shown and the
   * list is moved at once; if not, the action switches tabs.
   */
  private void showNotificationSnackbar(final LinearLayoutManager llm, Fragment targetFragment,
      Intent intent) {

    // A first visible position of 1 or more means the top row, and so the new item, is out of
    // view; 0 (top visible) and -1 (empty or detached list) take the else branch.
    if (llm.findFirstVisibleItemPosition() >= 1) {
      MessageNotifier.getInstance(AudioParentActivity.this).showSnackbarWithAction(
          intent.getStringExtra("message"), parentLayout,
          R.string.devotion_notification_action, new View.OnClickListener() {
            @Override public void onClick(View v) {

              // True when the page on screen is already the tab this broadcast targets, so
              // scrolling is enough and no page switch is needed.
              if ((pagerAdapter.getCurrentFragment() instanceof DevotionalsFragment
                  && devotionsSelected) || (pagerAdapter.getCurrentFragment()
                  instanceof TopicsFragment && newSeriesSelected) || (
                  pagerAdapter.getCurrentFragment() instanceof AudioListFragment
                      && newAudiosSelected)) {
                // Position 0 with offset 0 places the new item flush against the top edge of the
                // list.
                llm.scrollToPositionWithOffset(0, 0);
              } else {
                try {
                  // Maps the flags to pages: devotions 0, new audios 1, anything else 2. For a
                  // series push both earlier flags are false, giving page 2, which getItem fills
                  // with TopicsFragment.
                  viewPager.setCurrentItem(devotionsSelected ? 0 : newAudiosSelected ? 1 : 2, true);

                  // Scrolls only once the pager reports the requested page, so the list is moved
                  // on the tab the user is taken to.
                  if (viewPager.getCurrentItem() == (devotionsSelected ? 0
                      : newAudiosSelected ? 1 : 2)) {
                    llm.scrollToPositionWithOffset(0, 0);
                  }
                } catch (NullPointerException e) {
                  // Reached when the pager or layout manager is null; the click then does nothing
                  // beyond this log.
                  Log.e("PageSelection", "index out of range");
                }
              }
            }
          });
    } else {
      // Top row already visible: when the target tab is on screen a plain message suffices and the
      // list snaps to position 0 right away.
      if ((pagerAdapter.getCurrentFragment() instanceof DevotionalsFragment && devotionsSelected)
          || (pagerAdapter.getCurrentFragment() instanceof TopicsFragment && newSeriesSelected) || (
          pagerAdapter.getCurrentFragment() instanceof AudioListFragment && newAudiosSelected)) {
        MessageNotifier.getInstance(AudioParentActivity.this)
            .showSnackbar(intent.getStringExtra("message"), parentLayout);
        llm.scrollToPositionWithOffset(0, 0);
      } else {
        MessageNotifier.getInstance(AudioParentActivity.this).showSnackbarWithAction(
            intent.getStringExtra("message"), parentLayout,
            R.string.devotion_notification_action, new View.OnClickListener() {
              @Override public void onClick(View v) {
                try {
                  viewPager.setCurrentItem(devotionsSelected ? 0 : newAudiosSelected ? 1 : 2, true);

                  if (viewPager.getCurrentItem() == (devotionsSelected ? 0
                      : newAudiosSelected ? 1 : 2)) {
                    llm.scrollToPositionWithOffset(0, 0);
                  }
                } catch (NullPointerException e) {
                  Log.e("PageSelection", "index out of range");
                }
              }
            });
      }
    }
  }

  /**
   * Receives "BroadcastNotification" while the activity is started. It cancels the notification
   * whose id (default 0) is in the extras, then shows the message through a freshly inflated
   * custom toast layout.
   */
  private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      try {
        NotificationManagerCompat.from(AudioParentActivity.this)
            .cancel(intent.getIntExtra("notifyid", 0));
      } catch (Exception e) {

      }
      LayoutInflater inflater = getLayoutInflater();

      View layout = inflater.inflate(R.layout.custom_toast,
          (ViewGroup) findViewById(R.id.custom_toast_container));

      MessageNotifier.getInstance(AudioParentActivity.this)
          .showToast(intent.getStringExtra("message"), layout);
    }
  };

  @Override protected void onResumeFragments() {
    super.onResumeFragments();
  }

  /**
   * Wraps a search so it can be posted with a delay. The previous task is cancelled when this
   * runnable runs, not when it is posted, so with rapid edits each run cancels the one started
   * just before it.
   */
  Runnable createSearchRunnable(String query, RecyclerView recyclerView, TextView messageView,
      String title, Fragment caller) {

    return new Runnable() {
      @Override public void run() {
        if (searchTask != null) {
          searchTask.cancel(true);
        }

        startSearch(query, recyclerView, messageView, title, caller);
      }
    };
  }

  /**
   * Called from the tab listener; onOptionsItemSelected also overwrites currentFragment from the
   * pager adapter before using it.
   */
  public void setCurrentFragment(Fragment fragment) {
    currentFragment = fragment;
  }

  /**
   * Builds a new OfflineSearchManager on every call. Only the first call after the action mode
   * opens shows loadingBar and sets searchActive, and the task is captured before search starts so
   * the next run can cancel it.
   */
  public void startSearch(String query, RecyclerView recyclerView, TextView messageView,
      String title, Fragment caller) {

    OfflineSearchManager searchManager;

    if (!searchActive) {
      searchActive = true;
      loadingBar.setVisibility(View.VISIBLE);

      searchManager = new OfflineSearchManager(recyclerView, getLocalClassName(), title, caller,
          loadingBar, messageView, this, getSupportActionBar(), this);

    } else {
      searchManager = new OfflineSearchManager(recyclerView, getLocalClassName(), title, caller,
          loadingBar, messageView, this, getSupportActionBar(), this);
    }

    searchTask = searchManager.getCurrentTask();
    searchManager.search(query, "", "", false);
  }

  @Override public void onBackStackChanged() {

  }

  @Override public int getRequestedOrientation() {
    return super.getRequestedOrientation();
  }

  /**
   * Drives the search bar in the toolbar. The search-mode flag is set on create and cleared on
   * destroy, and onBackPressed reads it to decide whether to hide the keyboard.
   */
  private ActionMode.Callback searchCallback = new ActionMode.Callback() {
    // Called when the action mode is created; startActionMode() was called
    @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(true);

      // The search layout becomes the action mode's custom view, replacing the toolbar content
      // while search is open.
      mode.setCustomView(getLayoutInflater().inflate(R.layout.custom_search_view,
          (ViewGroup) findViewById(R.id.viewParent)));
      final EditText searchInput = mode.getCustomView().findViewById(R.id.txtSearch);
      final ImageButton clearButton = mode.getCustomView().findViewById(R.id.btnClear);

      // The clear button stays hidden while the box is empty; onTextChanged shows it again once
      // the text has at least one character.
      clearButton.setVisibility(View.INVISIBLE);

      searchMode = mode;
      // Animates the custom view to full scale and opacity over 500 ms as search opens.
      mode.getCustomView().animate().scaleX(1f).scaleY(1f).alpha(1f).alpha(1f).setDuration(500)
          .start();

      // The keyboard is requested only if the input actually took focus.
      if (searchInput.requestFocus()) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
      }

      clearButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // Clearing the text also fires afterTextChanged, which in offline mode runs a search for
          // the empty string.
          searchInput.setText("");
          clearButton.setVisibility(View.INVISIBLE);
        }
      });

      // Online, a non-empty query is sent to the current fragment's own search, and only for the
      // IME search action. Offline, any editor action with non-empty text posts a local search.
      // Empty text in either mode shows a snackbar instead. Returning true marks the action as
      // handled.
      searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
          Fragment currentFragment = null;
          // The preference is read on each action, so switching modes while search is open takes
          // effect on the next submit.
          boolean offline = isOffline();
          currentFragment = pagerAdapter.getCurrentFragment();

          if (!offline && searchInput.getText().length() > 0) {
            if (i == EditorInfo.IME_ACTION_SEARCH) {
              if (currentFragment instanceof TopicsFragment) {
                ((TopicsFragment) currentFragment).search(searchInput.getText().toString(),
                    false);
              } else if (currentFragment instanceof DevotionalsFragment) {
                ((DevotionalsFragment) currentFragment).searchAudios(searchInput.getText().toString(),
                    false);
              } else if (currentFragment instanceof AudioListFragment) {
                ((AudioListFragment) currentFragment).searchAudios(searchInput.getText().toString(),
                    false);
              } else if (currentFragment instanceof PresentersFragment) {
                ((PresentersFragment) currentFragment).searchPresenters(searchInput.getText().toString(),
                    false);
              }
            }
          } else if (offline && searchInput.getText().length() > 0) {
            if (currentFragment instanceof TopicsFragment) {
              // The 10 ms delay posts the work to the handler; the title strings "Series",
              // "Audios" and "Presenters" go into OfflineSearchManager with the page's own
              // recycler and message view.
              handler.postDelayed(createSearchRunnable(searchInput.getText().toString(),
                  ((TopicsFragment) currentFragment).recyclerView,
                  ((TopicsFragment) currentFragment).messageText, "Series", currentFragment), 10);
            } else if (currentFragment instanceof DevotionalsFragment) {
              handler.postDelayed(createSearchRunnable(searchInput.getText().toString(),
                  ((DevotionalsFragment) currentFragment).audiosRecycler,
                  ((DevotionalsFragment) currentFragment).messageText, "Audios", currentFragment), 10);
            } else if (currentFragment instanceof AudioListFragment) {
              handler.postDelayed(createSearchRunnable(searchInput.getText().toString(),
                  ((AudioListFragment) currentFragment).recyclerView,
                  ((AudioListFragment) currentFragment).messageText, "Audios", currentFragment), 10);
            } else if (currentFragment instanceof PresentersFragment) {
              handler.postDelayed(createSearchRunnable(searchInput.getText().toString(),
                  ((PresentersFragment) currentFragment).recyclerView,
                  ((PresentersFragment) currentFragment).messageText, "Presenters", currentFragment), 10);

            }
          } else {
            MessageNotifier.getInstance(getApplicationContext())
                .showSnackbar("You need to type something to search for", parentLayout);
          }
          return true;
        }
      });

      searchInput.addTextChangedListener(new TextWatcher() {

        @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

          // Keeps the clear button's visibility tied to whether the box holds any text.
          if (searchInput.getText().length() > 0) clearButton.setVisibility(View.VISIBLE);
          else clearButton.setVisibility(View.INVISIBLE);
        }

        // Searches on every edit, including when the text becomes empty, but only while the flag
        // from isOffline is true. In the other mode, typing alone starts nothing.
        @Override public void afterTextChanged(Editable editable) {
          Fragment currentFragment = null;
          boolean offline = isOffline();
          currentFragment = pagerAdapter.getCurrentFragment();

          // Each edit posts its own runnable. Typing three letters quickly queues three searches,
          // and each one cancels the task started by the one before when it runs.
          if (offline) {
            if (currentFragment instanceof TopicsFragment) {
              handler.postDelayed(createSearchRunnable(searchInput.getText().toString(),
                  ((TopicsFragment) currentFragment).recyclerView,
                  ((TopicsFragment) currentFragment).messageText, "Series", currentFragment), 10);
            } else if (currentFragment instanceof DevotionalsFragment) {
              handler.postDelayed(createSearchRunnable(searchInput.getText().toString(),
                  ((DevotionalsFragment) currentFragment).audiosRecycler,
                  ((DevotionalsFragment) currentFragment).messageText, "Audios", currentFragment), 10);
            } else if (currentFragment instanceof AudioListFragment) {
              handler.postDelayed(createSearchRunnable(searchInput.getText().toString(),
                  ((AudioListFragment) currentFragment).recyclerView,
                  ((AudioListFragment) currentFragment).messageText, "Audios", currentFragment), 10);
            } else if (currentFragment instanceof PresentersFragment) {
              handler.postDelayed(createSearchRunnable(searchInput.getText().toString(),
                  ((PresentersFragment) currentFragment).recyclerView,
                  ((PresentersFragment) currentFragment).messageText, "Presenters", currentFragment), 10);
            }
          }

        }
      });

      return true;
    }

    // Called each time the action mode is shown. Always called after onCreateActionMode, but
    // may be called multiple times if the mode is invalidated.
    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false tells the framework the menu was left unchanged.
      return false; // Return false if nothing is done
    }

    // Called when the user selects a contextual menu item
    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // Every item click is reported as handled, and no item changes any state here.
      item.getItemId();
      return true;
    }

    // Called when the user exits the action mode
    @Override public void onDestroyActionMode(ActionMode mode) {
      // Focus is cleared and the keyboard hidden using the search box's own window token, since
      // the custom view is about to go away.
      EditText searchInput = mode.getCustomView().findViewById(R.id.txtSearch);
      searchInput.clearFocus();

      InputMethodManager imm =
          (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(searchInput.getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
      // Reset so the next search session shows loadingBar again on its first query.
      searchActive = false;
      OfflinePinStore.getInstance(getApplicationContext()).setSearchMode(false);
    }
  };

  /**
   * Reads the stored flag on every call, so it reflects a toggle made moments earlier; the default
   * false means online when the preference has never been written.
   */
  public boolean isOffline() {
    preferences =
        getApplicationContext().getSharedPreferences(
            getApplicationContext().getString(R.string.app_preference), MODE_PRIVATE);
    return preferences.getBoolean(getString(R.string.network_status_preference), false);
  }

  /**
   * Used by the player menu item; collapsing rather than hiding keeps the sheet's player bar on
   * screen.
   */
  public void collapsePlayer() {
    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
  }

  /**
   * Only checks and never requests the permission. On API 23 and above the result follows the
   * runtime grant for external storage writes; below that it is true with no check.
   */
  public boolean hasStoragePermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ActivityCompat.checkSelfPermission(getApplicationContext(),
          Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        Log.v("All Audios", "Permission is granted");
        return true;
      } else {
        return false;
      }
    } else { //permission is automatically granted on sdk<23 upon installation
      Log.e("All Audios", "Permission is granted");
      return true;
    }
  }

  /**
   * Every back press, including the toolbar up arrow routed through onSupportNavigateUp, releases
   * the player manager and resets the store's counter before the activity finishes.
   */
  @Override public void onBackPressed() {
    AudioPlayerManager.getInstance(getApplicationContext()).release();
    OfflinePinStore.getInstance(getApplicationContext()).resetCounter();
    // The keyboard is hidden only while the search action mode has the search flag set.
    if (OfflinePinStore.getInstance(getApplicationContext()).isSearchMode()) {
      InputMethodManager imm =
          (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // Called last so the release and the keyboard hide happen before the framework handles the
    // back press.
    super.onBackPressed();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The views bound below all come from activity_audio_parent and must exist there, since the
    // listeners set later in this method use them without null checks.
    setContentView(R.layout.activity_audio_parent);
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    loadingBar = findViewById(R.id.progressBar);
    messageView = findViewById(R.id.txtMsg);

    bottomSheetScroll = findViewById(R.id.svBottomSheet);
    waveView = findViewById(R.id.imgIcon);
    titleView = findViewById(R.id.tvTitle);
    presenterView = findViewById(R.id.tvPresenter);
    categoryView = findViewById(R.id.tvCategory);
    durationLabel = findViewById(R.id.tv_Duration);
    subtitleView = findViewById(R.id.tvSubtitle);

    playerLayout = findViewById(R.id.cl_Player);
    downloadButton = findViewById(R.id.btnDownload);
    stopButton = findViewById(R.id.btnStop);
    playFab = findViewById(R.id.btnPlay);

    seekBar = findViewById(R.id.seek_NowPlaying);
    playProgressBar = findViewById(R.id.progressBarPlay);
    currentPositionView = findViewById(R.id.tv_CurPos);

    parentLayout = findViewById(R.id.codl_Parent);
    downloadProgress = findViewById(R.id.progressDownload);
    cancelDownloadButton = findViewById(R.id.btnCancelDownload);
    durationText = findViewById(R.id.tvDuration);

    directionArrow = findViewById(R.id.imgDirection);
    mapIcon = findViewById(R.id.imgIconMap);
    offlineFab = findViewById(R.id.fab_Offline);
    radioFab = findViewById(R.id.fab_Radio);
    parentLayout = findViewById(R.id.codl_Parent);

    // slideUp and slideDown are played on the series and presenters cards when the offline state
    // changes; growFade is loaded here as well.
    growFadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
        R.anim.grow_fade_in_center);

    slideUpAnimation =
        AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
    slideDownAnimation =
        AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);

    downloadButton.setContentDescription("download");
    downloadButton.setBackground(ContextCompat.getDrawable(this, R.drawable.icon_download_128));

    // The wave animation starts as soon as the activity is created, whether or not anything is
    // playing.
    AppUtils.WaveAnimations.startWave(waveView, this);
    // The sheet starts hidden and can be hidden again; skipCollapsed makes a hide from the
    // expanded state go straight to hidden. getMeasuredHeight reports 0 until playerLayout has
    // been through a layout pass.
    bottomSheet = BottomSheetBehavior.from(bottomSheetScroll);

    bottomSheet.setHideable(true);
    bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    bottomSheet.setSkipCollapsed(true);
    bottomSheet.setPeekHeight(playerLayout.getMeasuredHeight());

    // Stops layout-change animations in these two containers from spreading to their parents;
    // getLayoutTransition is null when a container has no transition, and that case ends up in the
    // catch.
    try {
      bottomSheetScroll.getLayoutTransition().setAnimateParentHierarchy(false);
      parentLayout.getLayoutTransition().setAnimateParentHierarchy(false);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Hidden: parentLayout loses its bottom margin and the player menu item appears unless the
    // play state string is "false". Any other state: the margin equals the player bar's height so
    // the bar does not cover the lists, and the menu item is disabled and taken out of the action
    // bar.
    bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
      @Override public void onStateChanged(View view, int newState) {

        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
          CoordinatorLayout.LayoutParams params =
              (CoordinatorLayout.LayoutParams) parentLayout.getLayoutParams();
          params.bottomMargin = 0;
          parentLayout.setLayoutParams(params);

          // Show player menu item in ActionBar
          if (!AudioPlayerManager.getInstance(AudioParentActivity.this)
              .getPlayState()
              .equals("false")) {
            MenuItem item = optionsMenu.findItem(R.id.action_player);
            item.setEnabled(true);
            item.setShowAsActionFlags(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
          }
        } else {

          CoordinatorLayout.LayoutParams params =
              (CoordinatorLayout.LayoutParams) parentLayout.getLayoutParams();
          params.bottomMargin = playerLayout.getMeasuredHeight();
          parentLayout.setLayoutParams(params);

          // Hide player menu item in ActionBar
          MenuItem item = optionsMenu.findItem(R.id.action_player);
          item.setEnabled(false);
          item.setShowAsActionFlags(0);
        }
      }

      @Override public void onSlide(View bottomSheet, float slideOffset) {

      }
    });

    // Toggles between expanded and collapsed; the arrow turns to 180 degrees when expanding and
    // back to 0 when collapsing, over 500 ms each time.
    playerLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
          bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
          directionArrow.animate().rotation(0).setDuration(500).start();
        } else {
          bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
          directionArrow.animate().rotation(180).setDuration(500).start();
        }
      }
    });

    // Same toggle as the player bar. The offline menu action also calls performClick on this view
    // to collapse an expanded sheet.
    titleView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
          bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
          directionArrow.animate().rotation(0).setDuration(500).start();
        } else {
          bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
          directionArrow.animate().rotation(180).setDuration(500).start();
        }
      }
    });

    pagerAdapter = new AudioParentActivity.AudioPagerAdapter(getSupportFragmentManager());

    preferences = getApplicationContext().getSharedPreferences(
        getString(R.string.app_preference), MODE_PRIVATE);

    boolean networkStatus =
        preferences.getBoolean(getString(R.string.network_status_preference), false);

    // Seeding offlineMode from the stored flag makes the first onResume see no change and skip a
    // reload.
    offlineMode = networkStatus;

    try {
      // A missing title resource is ignored, leaving the default title.
      getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_audio_parent));
    } catch (Resources.NotFoundException e) {
    }
    viewPager = findViewById(R.id.container);
    viewPager.setAdapter(pagerAdapter);
    // A limit of 3 keeps every page within three of the current one alive; with four pages (0 to
    // 3) that covers all of them, so the fragment loops elsewhere can reach every tab once it has
    // been created.
    viewPager.setOffscreenPageLimit(3);
    final TabLayout tabLayout = findViewById(R.id.tabs);
    tabLayout.setupWithViewPager(viewPager);
    tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
    OfflinePinStore.getInstance(getApplicationContext())
        .setCurrentAudioId("BIBLE_STUDIES_AUDIOS");

    OfflinePinStore.getInstance(AudioParentActivity.this)
        .loadLastStudyAudio();
    OfflinePinStore.getInstance(AudioParentActivity.this)
        .loadLastDevotionAudio();
    toolbar.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    toolbar.setLayoutTransition(new LayoutTransition());
    // Page 0 holds the devotions fragment, so the subtitle starts with the devotions tab title to
    // match.
    getSupportActionBar().setSubtitle(AppConfig.devotionsTabTitle);
    // On a page change the refresh item is enabled exactly when that page's fragment returns true
    // from isAdded(). The catch covers a change that arrives before the menu exists.
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrollStateChanged(int i) {

      }

      @Override
      @SuppressLint("RestrictedApi")
      public void onPageSelected(int position) {
        try {
          Fragment fragment = pagerAdapter.getCurrentFragment();

          if (fragment instanceof AudioListFragment) {
            if (((AudioListFragment) fragment).isAdded()) {
              optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
            } else {
              optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
            }
          } else if (fragment instanceof DevotionalsFragment) {
            if (((DevotionalsFragment) fragment).isAdded()) {
              optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
            } else {
              optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
            }
          } else if (fragment instanceof PresentersFragment) {
            if (((PresentersFragment) fragment).isAdded()) {
              optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
            } else {
              optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
            }
          } else if (fragment instanceof TopicsFragment) {
            if (((TopicsFragment) fragment).isAdded()) {
              optionsMenu.findItem(R.id.action_refresh).setEnabled(true);
            } else {
              optionsMenu.findItem(R.id.action_refresh).setEnabled(false);
            }
          }

        } catch (Exception e) {
          Log.e("Page Selection", "Main menu not ready");
        }
      }

      @Override public void onPageScrolled(int i, float v, int i1) {

      }
    });

    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      // The subtitle follows the selected tab, and the refresh item's title is chosen by comparing
      // the tab text with the AppConfig tab titles.
      @SuppressLint("RestrictedApi") @Override public void onTabSelected(TabLayout.Tab tab) {
        try {
          getSupportActionBar().setShowHideAnimationEnabled(true);
          toolbar.setLayoutTransition(new LayoutTransition());
          getSupportActionBar().setSubtitle(tab.getText().toString());

          Fragment fragment = pagerAdapter.getCurrentFragment();

          // Keeps currentFragment in step with the pager's primary fragment.
          setCurrentFragment(fragment);

          MenuItem refreshItem = optionsMenu.findItem(R.id.action_refresh);
          if (tab.getText().toString().equals(AppConfig.bibleStudiesTabTitle)) {
            refreshItem.setTitle(R.string.action_reload_bstudies);
          } else if (tab.getText().toString().equals(AppConfig.devotionsTabTitle)) {
            refreshItem.setTitle(R.string.action_reload_devotions);
          } else if (tab.getText().toString().equals(AppConfig.presentersTabTitle)) {
            refreshItem.setTitle(R.string.action_reload_presenters);
          } else if (tab.getText().toString().equals(AppConfig.seriesTabTitle)) {
            refreshItem.setTitle(R.string.action_reload_series);
          } else {
            refreshItem.setTitle(R.string.action_reload);
            // Text that matches no known title gets the generic reload title and returns before
            // the item is enabled, so its enabled state stays as it was.
            return;
          }
          refreshItem.setEnabled(true);
        } catch (Exception e) {
          Log.e("Tab Selection", "Main menu not ready");
        }
      }

      @Override public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override public void onTabReselected(TabLayout.Tab tab) {

      }
    });

    // Setup the tabs with a custom layout
    for (int i = 0; i <= 3; i++) {
      // The loop runs over indexes 0 to 3, so TopicRegistry.topics and the pager must hold at least four
      // entries.
      TabLayout.Tab tab = tabLayout.getTabAt(i);
      getLayoutInflater();

      // Inflated with a null parent, so the tab itself lays out the custom view.
      tab.setCustomView(LayoutInflater.from(this).inflate(R.layout.tab_custom_view, null));

      View tabCustomView = tab.getCustomView();
      TextView text = tabCustomView.findViewById(R.id.text1);
      // The label and icon come from the TopicRegistry entry at the same index, so the registry's
      // order has to line up with the fragment order in getItem.
      text.setText(TopicRegistry.topics.get(i).name);
      ImageView icon = tabCustomView.findViewById(R.id.icon);

      icon.setImageDrawable(ContextCompat.getDrawable(this, TopicRegistry.topics.get(i).iconRes));
    }

    tabLayout.setTabMode(TabLayout.MODE_FIXED);
    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    // Stored so the field refers to the same tab strip this method configured.
    this.tabLayout = tabLayout;

    // Setup the floating action buttons
    if (networkStatus) {
      // Offline stored as true shows the offline icon; otherwise the online icon is shown.
      offlineFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_offline));
    } else {
      offlineFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_online));
    }

    try {
      // When radio playback is running, the button is first snapped to scale and alpha 0 in 0 ms,
      // then grown back in over 600 ms; otherwise it is removed from layout. Any failure here is
      // ignored.
      if (PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer() != null
          && PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer().isPlaying()) {
        radioFab.animate()
            .alpha(0)
            .scaleX(0)
            .scaleY(0)
            .setDuration(0)
            .setListener(new AnimatorListenerAdapter() {
              @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                radioFab.setVisibility(View.VISIBLE);
                // The listener is cleared before the grow animation, since a ViewPropertyAnimator
                // listener outlives one animation and would otherwise fire again at the end of the
                // grow.
                radioFab.animate().setListener(null)
                    .alpha(1)
                    .scaleX(1)
                    .scaleY(1)
                    .setDuration(600)
                    .start();
              }
            })
            .start();
      } else {
        radioFab.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      // fail silently
    }

    radioFab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Opens the radio screen. The "radioName" extra carries the string resource id as an int,
        // not the text itself.
        Intent radio = new Intent(AudioParentActivity.this, RadioFActivity.class);
        radio.putExtra("radioName", R.string.Radio);
        startActivity(radio);
      }
    });

    // The counter goes up only while it is below 2, so across launches it climbs 0, 1, 2 and then
    // stays at 2 until onBackPressed resets it.
    if (OfflinePinStore.getInstance(getApplicationContext())
        .getCounter() < 2) {
      OfflinePinStore.getInstance(getApplicationContext()).incrementCounter();
    }


    OfflinePinStore.getInstance(AudioParentActivity.this)
        .setTitleView(subtitleView);

    getSupportFragmentManager().addOnBackStackChangedListener(AudioParentActivity.this);
    // The launch intent can come from a tapped notification. The local channelId and flags shadow
    // the fields of the same names, so the receiver's state is left untouched.
    Intent intented = getIntent();
    if (intented != null) {

      Gson gson = new GsonBuilder().create();

      boolean devotionsSelected, newSeriesSelected, newAudiosSelected;

      String channelId = "", jsonData = "";

      channelId = intented.getStringExtra("android_channel_id");

      jsonData = intented.getStringExtra("todays_dev");

      // Without the "android_channel_id" extra the pager stays on page 0, the devotions tab.
      if (channelId != null) {
        devotionsSelected = channelId.equals(AppUtils.NotificationChannels.getChannelId(this, "devotions"));
        newSeriesSelected = channelId.equals(AppUtils.NotificationChannels.getChannelId(this, "newseries"));
        newAudiosSelected = channelId.equals(AppUtils.NotificationChannels.getChannelId(this, "newaudios"));

        Log.e("channel_id NOT NULL", "In Utility: channel ResourceId: " + channelId);

        try {
          // New audios open page 1 and new series page 2; a devotions channel needs no switch
          // because page 0 is already shown.
          if (newAudiosSelected) {
            Log.e("GOTO PAGE", "IS BSTUDYCHANNEL: " + channelId);
            viewPager.setCurrentItem(1, true);
          } else if (newSeriesSelected) {
            Log.e("GOTO PAGE", "IS SERIESCHANNEL: " + channelId);
            viewPager.setCurrentItem(2, true);
          }
        } catch (NullPointerException e) {
          Log.e("Tab Nav in Create", e.getMessage() + "\n" + channelId);
        }
      }
    }
  }

  /**
   * The refresh item starts disabled with the devotions title, matching page 0. The offline item's
   * icon follows the stored flag, and its checked state is the inverse: checked means online.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_audio_parent, menu);
    MenuItem offlineItem = (MenuItem) menu.findItem(R.id.action_offline);

    preferences = getApplicationContext().getSharedPreferences(
        getString(R.string.app_preference), MODE_PRIVATE);

    boolean networkStatus =
        preferences.getBoolean(getString(R.string.network_status_preference), false);

    MenuItem refreshItem = (MenuItem) menu.findItem(R.id.action_refresh);

    refreshItem.setEnabled(false);
    refreshItem.setTitle(R.string.action_reload_devotions);
    if (networkStatus) {
      offlineItem.setIcon(getResources().getDrawable(R.drawable.ic_action_offline));

      offlineItem.setChecked(false);
    } else {
      offlineItem.setIcon(getResources().getDrawable(R.drawable.ic_action_online));

      offlineItem.setChecked(true);
    }
    // From here on, the page, tab and bottom-sheet listeners can reach the menu instead of
    // failing.
    optionsMenu = menu;
    // A tab whose list answered before the menu existed (the device turned) sets refresh now.
    if (pagerAdapter.getCurrentFragment() != null) pagerAdapter.getCurrentFragment().onResume();
    return true;
  }

  /**
   * Cancels any running search, releases the player manager and, if it still holds a player,
   * cancels its connect and progress timers before releasing that player. Any exception is
   * swallowed so teardown does not crash.
   */
  @Override protected void onDestroy() {
    super.onDestroy();

    try {
      if (searchTask != null) {
        searchTask.cancel(true);
      }

      AudioPlayerManager.getInstance(getApplicationContext()).release();
      AudioPlayerManager.getInstance(getApplicationContext()).release();

      if (AudioPlayerManager.getInstance(AudioParentActivity.this).player != null) {
        AudioPlayerManager.getInstance(this).connectTimer.cancel();
        AudioPlayerManager.getInstance(this).progressTimer.cancel();
        AudioPlayerManager.getInstance(AudioParentActivity.this).player.release();
      }
    } catch (Exception e) {

    }
  }

  /**
   * A FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem runs only
   * the first time a page is needed. That is why the broadcast and offline code search
   * getFragments for existing instances.
   */
  private class AudioPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private Fragment primaryFragment;

    private AudioPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * Each fragment receives its position plus one as its argument, e.g. page 2 gets
     * TopicsFragment.newInstance(3); any index above 3 also falls back to TopicsFragment.
     */
    @Override public Fragment getItem(int position) {
      // getItem is called to instantiate the fragment for the given page.
      switch (position) {
        default:
          return TopicsFragment.newInstance(position + 1);
        case 0:
          return DevotionalsFragment.newInstance(position + 1);
        case 1:
          return AudioListFragment.newInstance(position + 1);
        case 2:
          return TopicsFragment.newInstance(position + 1);
        case 3:
          return PresentersFragment.newInstance(position + 1);
      }
    }

    /**
     * The page count follows TopicRegistry.topics, so adding a tab there also needs a case above.
     */
    @Override public int getCount() {
      return TopicRegistry.topics.size();
    }

    /**
     * Records the page the pager treats as current. Until the first call it is null, and
     * instanceof checks on null are false, so callers' type branches then all fall through.
     */
    @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
      primaryFragment = (Fragment) object;
      super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
      return primaryFragment;
    }

    /**
     * onTabSelected compares the tab text from this toString with the AppConfig titles, so a
     * mismatch there falls to the generic refresh title.
     */
    @Override public CharSequence getPageTitle(int position) {
      return TopicRegistry.topics.get(position).toString();
    }
  }

  /**
   * Routing the up arrow through onBackPressed makes it run the same player release and counter
   * reset as the back key.
   */
  @Override public boolean onSupportNavigateUp() {
    onBackPressed();

    return true;
  }

  /**
   * currentFragment is refreshed from the pager before the switch, so each action works on the
   * page on screen. Only search returns early; every other case falls through to the superclass
   * call.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int id = item.getItemId();
    AlertDialog filterDialog = null;
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    currentFragment = pagerAdapter.getCurrentFragment();

    switch (id) {
      case R.id.action_search:
        // Opens the search bar on the toolbar; searchCallback builds its view and listeners.
        toolbar.startActionMode(searchCallback);

        return true;
      // Flips the stored offline flag and makes every live tab reload in the new mode, then saves
      // the new value.
      case R.id.action_offline:

        preferences = getApplicationContext().getSharedPreferences(
            getApplicationContext().getString(R.string.app_preference), MODE_PRIVATE);

        boolean networkStatus =
            preferences.getBoolean(getString(R.string.network_status_preference), false);

        preferencesEditor = preferences.edit();

        // Collapse the player sheet if it is expanded
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
          // An expanded player sheet is collapsed first by reusing the title's click toggle.
          titleView.performClick();
        }

        // Stored true means going online. Each fragment reloads with false, and the series and
        // presenters cards slide down, but only on the page being viewed, before being made
        // visible.
        if (networkStatus) {
          offlineMode = false;
          networkStatus = false;
          item.setIcon(getResources().getDrawable(R.drawable.ic_action_online));

          item.setChecked(true);
          MessageNotifier.getInstance(this)
              .showSnackbar("ONLINE MODE IS ACTIVE", parentLayout);
          for (Fragment fragment : fragments) {
            if (fragment instanceof TopicsFragment) {
              if (pagerAdapter.getCurrentFragment() instanceof TopicsFragment) {
                ((TopicsFragment) fragment).cardView.startAnimation(slideDownAnimation);
              }
              ((TopicsFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((TopicsFragment) fragment).loadSeriesTopics(networkStatus);
              ((TopicsFragment) fragment).cardView.setVisibility(View.VISIBLE);
            } else if (fragment instanceof DevotionalsFragment) {
              boolean isCurrent = pagerAdapter.getCurrentFragment() instanceof DevotionalsFragment;

              ((DevotionalsFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((DevotionalsFragment) fragment).loadAudios(networkStatus);
            } else if (fragment instanceof AudioListFragment) {
              ((AudioListFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((AudioListFragment) fragment).loadAudios(networkStatus);
            } else if (fragment instanceof PresentersFragment) {
              if (pagerAdapter.getCurrentFragment() instanceof PresentersFragment) {
                ((PresentersFragment) fragment).cardView.startAnimation(slideDownAnimation);
              }

              ((PresentersFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((PresentersFragment) fragment).cardView.setVisibility(View.VISIBLE);
              ((PresentersFragment) fragment).loadPresenters(networkStatus);
            }
          }
        } else {
          // Going offline: each fragment reloads with true, and the series and presenters cards
          // slide up on the page being viewed and are then removed from layout.
          offlineMode = true;
          networkStatus = true;
          item.setIcon(getResources().getDrawable(R.drawable.ic_action_offline));

          item.setChecked(false);
          MessageNotifier.getInstance(this)
              .showSnackbar("OFFLINE MODE ACTIVATED", parentLayout);
          for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TopicsFragment) {
              if (pagerAdapter.getCurrentFragment() instanceof TopicsFragment) {
                ((TopicsFragment) fragment).cardView.startAnimation(slideUpAnimation);
              }

              ((TopicsFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((TopicsFragment) fragment).loadSeriesTopics(networkStatus);
              ((TopicsFragment) fragment).cardView.setVisibility(View.GONE);
            } else if (fragment instanceof DevotionalsFragment) {
              ((DevotionalsFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((DevotionalsFragment) fragment).loadAudios(networkStatus);
            } else if (fragment instanceof AudioListFragment) {
              ((AudioListFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((AudioListFragment) fragment).loadAudios(networkStatus);
            } else if (fragment instanceof PresentersFragment) {
              if (pagerAdapter.getCurrentFragment() instanceof PresentersFragment) {
                ((PresentersFragment) fragment).cardView.startAnimation(slideUpAnimation);
              }

              ((PresentersFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((PresentersFragment) fragment).loadPresenters(networkStatus);
              ((PresentersFragment) fragment).cardView.setVisibility(View.GONE);
            }
          }
        }

        // apply updates the in-memory preferences at once and writes to disk later, so an
        // isOffline call straight after this already sees the new value.
        preferencesEditor.putBoolean(getString(R.string.network_status_preference),
            networkStatus);

        preferencesEditor.apply();

        break;
      case R.id.action_player:
        // Collapsing brings the sheet out of hidden, and the bottom-sheet callback then disables
        // this item again.
        collapsePlayer();
        break;
      case R.id.action_refresh:
        // With no download running, the current page reloads in the current mode. Otherwise the
        // saved stop choice decides: "always" reloads without asking, "once" shows the dialog, and
        // any other value, including "never", does nothing.
        if (!OfflinePinStore.getInstance(AudioParentActivity.this).isDownloadActive()) {
          if (currentFragment instanceof TopicsFragment) {
            ((TopicsFragment) currentFragment).swipeRefresh.setRefreshing(true);
            ((TopicsFragment) currentFragment).loadSeriesTopics(offlineMode);
          } else if (currentFragment instanceof DevotionalsFragment) {
            ((DevotionalsFragment) currentFragment).swipeRefresh.setRefreshing(true);
            ((DevotionalsFragment) currentFragment).loadAudios(offlineMode);
          } else if (currentFragment instanceof AudioListFragment) {
            ((AudioListFragment) currentFragment).swipeRefresh.setRefreshing(true);
            ((AudioListFragment) currentFragment).loadAudios(offlineMode);
          } else if (currentFragment instanceof PresentersFragment) {
            ((PresentersFragment) currentFragment).swipeRefresh.setRefreshing(true);
            ((PresentersFragment) currentFragment).loadPresenters(offlineMode);
          }

        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.stop_download_operation_title);
          builder.setMessage(R.string.stop_download_operation);
          // Stop always reloads the page and saves "always", so later refreshes during a download
          // skip the dialog.
          builder.setPositiveButton(getString(R.string.btn_stop_always_res_uppercase),
              new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  if (currentFragment instanceof TopicsFragment) {
                    ((TopicsFragment) currentFragment).swipeRefresh.setRefreshing(true);
                    ((TopicsFragment) currentFragment).loadSeriesTopics(offlineMode);
                  } else if (currentFragment instanceof DevotionalsFragment) {
                    ((DevotionalsFragment) currentFragment).swipeRefresh.setRefreshing(true);
                    ((DevotionalsFragment) currentFragment).loadAudios(offlineMode);
                  } else if (currentFragment instanceof AudioListFragment) {
                    ((AudioListFragment) currentFragment).swipeRefresh.setRefreshing(true);
                    ((AudioListFragment) currentFragment).loadAudios(offlineMode);
                  } else if (currentFragment instanceof PresentersFragment) {
                    ((PresentersFragment) currentFragment).swipeRefresh.setRefreshing(true);
                    ((PresentersFragment) currentFragment).loadPresenters(offlineMode);
                  }

                  OfflinePinStore.getInstance(AudioParentActivity.this).saveStopAction("always");
                }
              })
              .setNeutralButton(R.string.btn_stop_once_res_uppercase, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  if (currentFragment instanceof TopicsFragment) {
                    ((TopicsFragment) currentFragment).swipeRefresh.setRefreshing(true);
                    ((TopicsFragment) currentFragment).loadSeriesTopics(offlineMode);
                  } else if (currentFragment instanceof DevotionalsFragment) {
                    ((DevotionalsFragment) currentFragment).swipeRefresh.setRefreshing(true);
                    ((DevotionalsFragment) currentFragment).loadAudios(offlineMode);
                  } else if (currentFragment instanceof AudioListFragment) {
                    ((AudioListFragment) currentFragment).swipeRefresh.setRefreshing(true);
                    ((AudioListFragment) currentFragment).loadAudios(offlineMode);
                  } else if (currentFragment instanceof PresentersFragment) {
                    ((PresentersFragment) currentFragment).swipeRefresh.setRefreshing(true);
                    ((PresentersFragment) currentFragment).loadPresenters(offlineMode);
                  }

                  OfflinePinStore.getInstance(AudioParentActivity.this).saveStopAction("once");
                }
              })
              .setNegativeButton(R.string.btn_nostop_uppercase, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  // Saving "never" means later refreshes during a download neither reload nor show
                  // this dialog, because neither check below matches it.
                  OfflinePinStore.getInstance(AudioParentActivity.this).saveStopAction("never");
                  dialog.dismiss();
                }
              });

          AlertDialog dialog = builder.create();

          if (OfflinePinStore.getInstance(AudioParentActivity.this)
              .readStopAction()
              .equals("always")) {
            if (currentFragment instanceof TopicsFragment) {
              ((TopicsFragment) currentFragment).swipeRefresh.setRefreshing(true);
              ((TopicsFragment) currentFragment).loadSeriesTopics(offlineMode);
            } else if (currentFragment instanceof DevotionalsFragment) {
              ((DevotionalsFragment) currentFragment).swipeRefresh.setRefreshing(true);
              ((DevotionalsFragment) currentFragment).loadAudios(offlineMode);
            } else if (currentFragment instanceof AudioListFragment) {
              ((AudioListFragment) currentFragment).swipeRefresh.setRefreshing(true);
              ((AudioListFragment) currentFragment).loadAudios(offlineMode);
            } else if (currentFragment instanceof PresentersFragment) {
              ((PresentersFragment) currentFragment).swipeRefresh.setRefreshing(true);
              ((PresentersFragment) currentFragment).loadPresenters(offlineMode);
            }
          } else if (OfflinePinStore.getInstance(AudioParentActivity.this)
              .readStopAction()
              .equals("once")) {
            dialog.show();
          }
        }

        break;
      case R.id.action_settings:

        Intent settingsIntent = new Intent(this, Settings2Activity.class);

        startActivity(settingsIntent);

        break;
      case R.id.home:

        android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
        break;
      case R.id.action_filter:

        // Lists the FilterOptions entries. Tapping one closes the dialog and toasts its index and
        // value; position 2 shows "Value at index 2 : " followed by getOption(2).
        AlertDialog.Builder filterBuilder = new AlertDialog.Builder(this);
        filterBuilder.setTitle(getString(R.string.filter_audios));
        //Creating List View for Dialog
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_list, null);
        ListView lvFilter = dialogView.findViewById(R.id.lv_LeanList);

        ArrayAdapter<String> arrayAdapter =
            new ArrayAdapter<String>(this, R.layout.dialog_list_item, R.id.tvFilter,
                FilterOptions.getOptions());
        lvFilter.setAdapter(arrayAdapter);

        filterBuilder.setView(dialogView);
        filterDialog = filterBuilder.create();
        final AlertDialog displayFilterDialog = filterDialog;

        lvFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override public void onItemClick(AdapterView<?> parent, View view, int position,
              long id) {
            displayFilterDialog.dismiss();
            Toast.makeText(AudioParentActivity.this,
                String.format("Value at index %s : %s", String.valueOf(position),
                    FilterOptions.getOption(position)), Toast.LENGTH_SHORT).show();
          }
        });

        filterDialog.show();

        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only the first result is checked; a grant replays the click that was waiting on the
    // permission.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      Log.e("Permission", "Permissions GRANTED!");

      if (pendingButton != null) pendingButton.performClick();
    }
  }

  /**
   * Syncs the radio button with playback and the offline item with the stored flag. When the flag
   * changed while the activity was away, every live tab reloads.
   */
  @Override protected void onResume() {
    super.onResume();

    preferences = getApplicationContext().getSharedPreferences(
        getString(R.string.app_preference), MODE_PRIVATE);

    boolean networkStatus =
        preferences.getBoolean(getString(R.string.network_status_preference), false);

    if (PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer() != null
        && PlaybackManager.getInstance(getApplicationContext()).getMediaPlayer().isPlaying()) {
      // Posted to the button's queue so the show or hide runs after the current layout pass;
      // showing scales up over 500 ms, hiding scales down and then removes it from layout.
      radioFab.post(
          new Runnable() {
            @Override public void run() {
              radioFab.animate()
                  .scaleX(1)
                  .scaleY(1)
                  .alpha(1)
                  .setDuration(500)
                  .start();

              radioFab.setVisibility(View.VISIBLE);
            }
          });
    } else {
      radioFab.post(
          new Runnable() {
            @Override public void run() {
              radioFab.animate().scaleX(0).scaleY(0).alpha(0).setDuration(500).start();

              radioFab.setVisibility(View.GONE);
            }
          });
    }

    // Before the menu exists the offline sync is skipped entirely, and offlineMode keeps its old
    // value until a later resume.
    if (optionsMenu != null) {

      MenuItem offlineItem = optionsMenu.findItem(R.id.action_offline);

      if (networkStatus) {
        offlineItem.setIcon(getResources().getDrawable(R.drawable.ic_action_offline));

        offlineItem.setChecked(false);

        // A change to offline shows a snackbar and reloads all tabs; the matching change to online
        // further down reloads without a snackbar.
        if (offlineMode != networkStatus) {
          offlineMode = networkStatus;
          MessageNotifier.getInstance(this).showSnackbar("OFFLINE MODE ACTIVATED", parentLayout);
          for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TopicsFragment) {
              if (pagerAdapter.getCurrentFragment() instanceof TopicsFragment) {
                ((TopicsFragment) fragment).cardView.startAnimation(slideUpAnimation);
              }

              ((TopicsFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((TopicsFragment) fragment).loadSeriesTopics(networkStatus);
              ((TopicsFragment) fragment).cardView.setVisibility(View.GONE);
            } else if (fragment instanceof DevotionalsFragment) {
              ((DevotionalsFragment) fragment).progressBar.setVisibility(View.VISIBLE);

              ((DevotionalsFragment) fragment).loadAudios(networkStatus);
            } else if (fragment instanceof AudioListFragment) {
              ((AudioListFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((AudioListFragment) fragment).loadAudios(networkStatus);
            } else if (fragment instanceof PresentersFragment) {
              if (pagerAdapter.getCurrentFragment() instanceof PresentersFragment) {
                ((PresentersFragment) fragment).cardView.startAnimation(slideUpAnimation);
              }

              ((PresentersFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((PresentersFragment) fragment).loadPresenters(networkStatus);
              ((PresentersFragment) fragment).cardView.setVisibility(View.GONE);
            }
          }
        }
      } else {
        offlineItem.setIcon(getResources().getDrawable(R.drawable.ic_action_online));

        offlineItem.setChecked(true);

        if (offlineMode != networkStatus) {
          offlineMode = networkStatus;
          for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TopicsFragment) {
              if (pagerAdapter.getCurrentFragment() instanceof TopicsFragment) {
                ((TopicsFragment) fragment).cardView.startAnimation(slideDownAnimation);
              }

              ((TopicsFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((TopicsFragment) fragment).loadSeriesTopics(networkStatus);
              ((TopicsFragment) fragment).cardView.setVisibility(View.VISIBLE);
            } else if (fragment instanceof DevotionalsFragment) {
              boolean isCurrent = pagerAdapter.getCurrentFragment() instanceof DevotionalsFragment;

              ((DevotionalsFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((DevotionalsFragment) fragment).loadAudios(networkStatus);
            } else if (fragment instanceof AudioListFragment) {
              ((AudioListFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((AudioListFragment) fragment).loadAudios(networkStatus);
            } else if (fragment instanceof PresentersFragment) {
              if (pagerAdapter.getCurrentFragment() instanceof PresentersFragment) {
                ((PresentersFragment) fragment).cardView.startAnimation(slideDownAnimation);
              }

              ((PresentersFragment) fragment).progressBar.setVisibility(View.VISIBLE);
              ((PresentersFragment) fragment).cardView.setVisibility(View.VISIBLE);
              ((PresentersFragment) fragment).loadPresenters(networkStatus);
            }
          }
        }
      }
    }

    // The bottom sheet is reset to hidden only when a player exists and player.getPlayWhenReady() is false.
    try {
      if (bottomSheet != null && AudioPlayerManager.getInstance(AudioParentActivity.this).player != null
          && !AudioPlayerManager.getInstance(AudioParentActivity.this).player.getPlayWhenReady()) {
        bottomSheet.setHideable(true);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.setSkipCollapsed(true);
        bottomSheet.setPeekHeight(playerLayout.getMeasuredHeight());
      }
    } catch (Exception e) {
      Log.e("OnResume PlayGen", "Exception triggered");
    }
  }

  /**
   * Receivers are registered here and removed in onStop, so broadcasts sent while the activity is
   * stopped are not delivered to it.
   */
  @Override protected void onStart() {
    super.onStart();

    LocalBroadcastManager.getInstance(this)
        .registerReceiver(notificationReceiver, new IntentFilter("BroadcastNotification"));

    LocalBroadcastManager.getInstance(this).registerReceiver(todaysDevotionReceiver,
        new IntentFilter("BroadcastTodaysDevotion"));
  }

  @Override protected void onStop() {
    super.onStop();

    LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);

    LocalBroadcastManager.getInstance(this).unregisterReceiver(todaysDevotionReceiver);
  }
}
