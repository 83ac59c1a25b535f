/*
 * Shows a paged, filterable list of bookmarks with thumbnails, pull-to-refresh, swipe-to-reveal
 * delete and a type selector. onResume, setUserVisibleHint, a pull-to-refresh, a filter result or
 * a type selection calls loadBookmarks, which queries BookmarkRepository on a worker thread. The
 * worker posts the page back to the handler tagged with a generation number; the handler appends
 * it, adds a trailer row after a full page and later requests thumbnails. ThumbnailLoader answers
 * by request id, which thumbnailPositions maps back to a list position. The bookmarks list is
 * shared with BookmarkAdapter, and onCreateView must run before onViewCreated and onResume,
 * because it creates the repository and the adapter they use.
 */
package app.bookmarks.cameras;

import app.bookmarks.Bookmark;
import app.bookmarks.BookmarkFilterItem;
import app.bookmarks.BookmarkRepository;
import app.navigation.FragmentNavigator;
import app.navigation.ScreenUtils;
import app.ui.ContainerFragment;
import app.ui.ViewUtils;

import alarmfilter.ThumbnailLoader;

import bookmark.host.StringCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.bookmark.activity.BookmarkDetailsActivity;
import com.velvoza.mobile.ux.FilterSpinner;
import com.velvoza.mobile.ux.LoadingLayout;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.ScrollableListFragment;
import com.velvoza.mobile.ux.SwipeDismissTouchListener;
import com.siemens.siveillancevms.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import logging.Logger;

/**
 * Both callback interfaces are implemented here. ThumbnailLoader reports results by request id
 * through onThumbnail and onThumbnailError. The swipe touch listener reports swiped rows through
 * canDismiss and onDismiss, which reveal a row's delete panel rather than removing the row.
 */
@SuppressLint("ValidFragment")
public class BookmarksFragment extends ScrollableListFragment implements ThumbnailLoader.ThumbnailListener, SwipeDismissTouchListener.DismissCallbacks {
    private static final String TAG = BookmarksFragment.class.getSimpleName();
    /**
     * Serves as the fragment result request key and as the intent extra key for a deleted bookmark
     * id. onDeletedBookmarkResult reads the id stored under the request key itself, so a sender
     * must put the id under this same key.
     */
    private static final String DELETED_BOOKMARK_ID_KEY = "DeletedBookmarkIdKey";
    private String keyword;
    /**
     * A value of -1 means the range has no bound. hasFilter and loadBookmarks both test this
     * sentinel, and loadFilterState overwrites both bounds from the stored filter.
     */
    private long startTime = -1L;
    private long endTime = -1L;
    /**
     * A null or empty camera string means no camera restriction; loadBookmarks passes null to the
     * repository in that case.
     */
    private String cameras = "";
    private BookmarkRepository bookmarkRepository;
    private BookmarkAdapter bookmarkAdapter;
    private StringCallback host;
    private MainApplication mainApp;
    private Parcelable savedListState = null;
    /**
     * This same list object is handed to BookmarkAdapter, so adapter removals and handler
     * additions change one shared list. After a full page, it can end with a trailer entry.
     */
    private List<Bookmark> bookmarks = new ArrayList<>();
    /**
     * Stops loadBookmarks from starting a second request while one is running. It is cleared when
     * the handler accepts a result or when a request is cancelled.
     */
    private volatile boolean isLoading;
    /**
     * Incremented for each started load and carried in msg.arg1. The handler drops any result
     * whose generation is not the latest, so a slow older request cannot append into a list that a
     * newer load has reset.
     */
    private int loadGeneration = 0;
    /**
     * Maps each request id returned by ThumbnailLoader to the list position it was requested for.
     * An entry is removed when its thumbnail or error arrives while the fragment is visible. The
     * whole map is cleared when a first-page load starts.
     */
    private Map<Long, Integer> thumbnailPositions = new HashMap<>();
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * True from a pull-to-refresh until the handler receives the result of the load that was
     * running.
     */
    private boolean isRefreshing = false;
    /**
     * The filter menu item.
     */
    private MenuItem filterMenuItem = null;
    /**
     * The text view to display the empty text when there are no bookmarks.
     */
    private TextView emptyText = null;
    /**
     * Flag to indicate whether the list selection shall be ignored.
     */
    private boolean ignoreSelection;
    private FilterSpinner typeSelector;
    /**
     * True when the type selector is at position 0. It is passed to the repository query.
     */
    private boolean showAll = false;
    /**
     * Set by the handler: true after an empty result, false after a null one. onLoadingDone picks
     * its message from this flag.
     */
    private boolean loadFailed = false;
    private ThumbnailLoader thumbnailLoader;
    /**
     * A bookmark id taken from the fragment arguments. It is opened once in onCreateView and then
     * cleared.
     */
    private String pendingBookmarkId;

    /**
     * Read once when the class is initialised and shared by all instances, so formatDate and
     * formatTime do not follow later changes to the default zone.
     */
    private static TimeZone timeZone = TimeZone.getDefault();
    /**
     * Static, so one instance's tap blocks detail opening in every instance of this fragment until
     * the flag resets.
     */
    private static boolean isOpeningDetails = false;
    /**
     * This is used to unselect the previous bookmark swipe.
     */
    private int selectedPosition = -1;

    private int selectedTypePosition = 1;//0 camera Bookmarks[common filters], 1 my bookmarks [def val]

    /**
     * Enables pull-to-refresh only while the list is scrolled fully to the top. A downward swipe
     * anywhere else therefore scrolls the list instead of starting a refresh.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (view != null && view.getChildCount() > 0) {
                // The first row must be both the first visible item and flush with the top edge. A
                // first row that is partly scrolled off still counts as scrolled.
                if (firstVisibleItem == 0 && view.getChildAt(0).getTop() == 0) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
            } else {
                // A list with no child views, for example an empty list, always allows refresh.
                refreshLayout.setEnabled(true);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Thumbnails are requested once scrolling stops, for the rows then visible, rather
            // than on every scroll frame.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                requestThumbnails();
            }
        }
    };
    /**
     * Receives load results from the worker thread as well as messages from ConnectionManager and
     * ConnectivityStateReceiver, which onResume registers it with. Only what 100 carrying the
     * current generation is acted on; every other message falls through.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A result is stale when a newer load has started. For example, if load 3 started
            // after load 2, a late message with arg1 2 is ignored and the list is left alone.
            if (msg.what == 100 && msg.arg1 == loadGeneration) {
                finishLoading();
                List<Bookmark> bookmarks = (List<Bookmark>) msg.obj;
                if (bookmarks != null) {
                    BookmarksFragment.this.bookmarks.addAll(bookmarks);
                    // 30 matches the page size passed to getBookmarks, and a full page is taken to
                    // mean more may exist. With 30 results, the list holds 30 bookmarks plus a
                    // blank trailer at index 30; with 12 results, no trailer is added.
                    if (bookmarks.size() >= 30) {
                        Bookmark bookmark = new Bookmark();
                        BookmarksFragment.this.bookmarks.add(bookmark);
                    }
                }

                // finishLoading above already ran onLoadingDone with the previous flag, and these
                // branches run it again with the updated one. A null result gives a retrieval or
                // no-connection message; an empty result gives the no-filtered-bookmarks or
                // unable-to-load message. A non-empty result leaves the flag unchanged.
                if (bookmarks == null) {
                    loadFailed = false;
                    onLoadingDone();
                } else if (bookmarks.size() == 0) {
                    loadFailed = true;
                    onLoadingDone();
                }
                if (isRefreshing) {
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    isRefreshing = false;
                }

                // The shared list was changed on this thread, so the adapter is told before
                // isLoading reopens loadBookmarks.
                bookmarkAdapter.notifyDataSetChanged();
                isLoading = false;
                ListView list = null;
                // getListView throws IllegalStateException while the content view does not exist.
                // In that case the scroll listener is not attached for this load.
                try {
                    list = getListView();
                } catch (IllegalStateException e) {
                    // The list view is not available yet
                }
                if (list != null) {
                    addScrollListener(scrollListener);
                }

                // The 200 ms delay gives the list time to lay out the new rows, so the visible
                // range used by requestThumbnails covers them. Nothing is requested after a null
                // result.
                if (bookmarks != null)
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestThumbnails();
                        }
                    }, 200);
            }
        }
    };

    /**
     * If a bookmark filter is applied.
     *
     * @return true if filter is applied (either time filter or text filter), otherwise false
     */
    private boolean hasFilter() {
        // With keyword "", both times at -1 and cameras "", the result is false. Setting any one
        // of them, such as startTime to a real value, makes it true and turns on the active filter
        // icon.
        return (keyword != null && !keyword.isEmpty()) || startTime != -1 || endTime != -1 ||
                (cameras != null && !cameras.isEmpty());
    }

    /**
     * Closes a row's delete panel and always forgets the selection, even when no holder was found.
     */
    private void hideSwipeLayout(BookmarkAdapter.ViewHolder viewHolder) {
        if (viewHolder != null)
            viewHolder.swipeLayout.setVisibility(View.GONE);
        selectedPosition = -1;
    }

    /**
     * Returns -1 for ids not in the map, for example a thumbnail requested before a reload cleared
     * the map.
     */
    private int getThumbnailPosition(long id) {
        if (thumbnailPositions.containsKey(id)) {
            return thumbnailPositions.get(id);
        }
        return -1;
    }

    /**
     * For a visible position, the holder of the on-screen child is used. With first visible 5 and
     * 4 children, positions 5 to 8 are on screen, so position 7 maps to child 2. Otherwise a
     * detached row is built with no recycled view, and changes to its holder do not appear on
     * screen.
     */
    private BookmarkAdapter.ViewHolder getViewHolder(ListView listView, int position) {
        BookmarkAdapter.ViewHolder viewHolder = null;
        View itemView;
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getChildCount() + firstVisiblePosition - 1;

        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            itemView = listView.getChildAt(position - firstVisiblePosition);
        } else {
            itemView = listView.getAdapter().getView(position, null, listView);
        }

        if (itemView != null) {
            viewHolder = (BookmarkAdapter.ViewHolder) itemView.getTag();
        }
        return viewHolder;
    }

    /**
     * When nested, the parent fragment must be a ContainerFragment, and this fragment counts as
     * shown while that parent's menu is shown. Standalone, the user-visible hint decides.
     */
    public boolean isShown() {
        if (this.getParentFragment() != null) {
            return ((ContainerFragment) this.getParentFragment()).isMenuShown();
        } else
            return this.getUserVisibleHint();
    }

    @Override
    public void onThumbnail(long id, Bitmap thumbnail) {
        // This early return leaves the id in thumbnailPositions. Such entries stay until the next
        // first-page load clears the map.
        if (!this.isVisible()) {
            return;
        }

        final int position = getThumbnailPosition(id);
        if (position >= 0) {
            Logger.debug(TAG, "Received thumbnail id:" + id + ", position: " + position);
            int firstPosition = getListView().getFirstVisiblePosition();
            // The position becomes a child index. If the row has scrolled out of view, the index
            // is out of range, getChildAt returns null and nothing is drawn.
            int wantedChild = position - firstPosition;
            View v = getListView().getChildAt(wantedChild);
            {
                if (v != null) {
                    ImageView imageView = (ImageView) v.findViewById(R.id.list_icon);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Replaces the camera placeholder styling set in getView with a transparent,
                    // fit-centred thumbnail, then hides the loading spinner.
                    imageView.setImageBitmap(thumbnail);
                    v.findViewById(R.id.thumbnail_loading_indicator).setVisibility(View.GONE);
                }
            }
        }

        // The id is dropped in every case, so a repeated callback for it finds no position.
        thumbnailPositions.remove(id);
    }

    @Override
    public void onThumbnailError(long id) {
        if (!this.isVisible()) {
            return;
        }

        // On error, the camera placeholder icon prepared in getView is made visible and only the
        // spinner is hidden.
        final int position = getThumbnailPosition(id);
        if (position >= 0) {
            Logger.debug(TAG, "Failed to get thumbnail id:" + id + ", position: " + position);
            int firstPosition = getListView().getFirstVisiblePosition();
            final int wantedChild = position - firstPosition;
            View v = getListView().getChildAt(wantedChild);
            {
                if (v != null) {
                    ImageView imageView = (ImageView) v.findViewById(R.id.list_icon);
                    imageView.setVisibility(View.VISIBLE);

                    v.findViewById(R.id.thumbnail_loading_indicator).setVisibility(View.GONE);
                }
            }
        }
        thumbnailPositions.remove(id);
    }

    /**
     * The options menu in the action bar has been created.
     *
     * @param menu     The options menu.
     * @param inflater The menu inflater.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_bookmarks, menu);
        // attachSlidingButton is inherited from ScrollableListFragment and runs each time the menu
        // is built.
        attachSlidingButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bookmark_list_layout, container, false);
        // The repository is created here, so loadFilterState and loadBookmarks need the view to
        // exist first. onResume runs after view creation.
        bookmarkRepository = new BookmarkRepository(getActivity());

        // Set up the loading layout
        setLoadingLayout((LoadingLayout) rootView.findViewById(R.id.loading));

        typeSelector = (FilterSpinner) rootView.findViewById(R.id.bookmarks_type_selector);
        ArrayAdapter<String> adapter;
        String[] choices = getResources().getStringArray(R.array.my_bookmarks_selector);
        adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_text_view, choices);

        adapter.setDropDownViewResource(R.layout.spinner_drop_down_view);
        // Restores the last chosen type before configure attaches the listener.
        typeSelector.setLastSelectedTypePosition(selectedTypePosition);
        typeSelector.configure(typeSelectedListener, adapter);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.bookmarks_refresh_layout);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Logger.debug(TAG, "Refresh bookmarks...");

                    // Marks the load as a refresh so the handler stops the spinner when the result
                    // arrives. If a load is already running, loadBookmarks returns at once and the
                    // list is not cleared. The spinner is also turned off right here.
                    isRefreshing = true;
                    BookmarksFragment.this.loadBookmarks(null, startTime, endTime);
                    refreshLayout.setRefreshing(false);
                    clearEmptyMessage();
                }
            });
        }
        // Set up the swipe listener
        ListView list = (ListView) rootView.findViewById(android.R.id.list);
        // The same touch listener is handed to the adapter, which attaches it to each row's undo
        // button.
        SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(list, this, refreshLayout);
        list.setOnTouchListener(touchListener);


        // The adapter wraps the fragment's bookmarks list directly instead of a copy.
        bookmarkAdapter = new BookmarkAdapter(getActivity(),
                R.id.title, bookmarks, touchListener);

        // A bookmark id passed in the arguments under "PendingBookmark" in onCreate is opened once,
        // after the adapter exists, and then cleared.
        if (pendingBookmarkId != null) {
            openBookmark(pendingBookmarkId);
            pendingBookmarkId = null;
        }
        return rootView;
    }


    /**
     * Drops the reference to the host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // With the host gone, showMessage silently drops messages until the fragment is attached
        // again.
        host = null;
    }

    /**
     * An item in the options menu has been selected.
     *
     * @param item The item that has been selected.
     * @return true if this method completely handled the selection, otherwise false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_filter:
                // When hide() returns true, the running load is ended and its server request
                // cancelled before the filter screen opens.
                if (this.getLoadingLayout() != null) {
                    if (this.getLoadingLayout().hide()) {
                        finishLoading();
                        MainApplication.serverClient.cancelRequest(loadingCallback);
                    }
                }
                openFilter();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets up the thumbnail loader, the listener for deleted bookmarks and a pending bookmark.
     *
     * @param savedInstanceState A Bundle mapping from String keys to various Parcelable values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One ThumbnailLoader is created per fragment instance, with this fragment as its
        // listener.
        thumbnailLoader = new ThumbnailLoader(getActivity());
        thumbnailLoader.addListener(this);

        // Only in dual-pane mode are deleted-bookmark results received through the fragment result
        // API. The listener is tied to this fragment's lifecycle.
        if (((MainSpinnerActivity) getActivity()).isDualPane()) {
            final BookmarksFragment instance = this;
            this.requireActivity().getSupportFragmentManager().setFragmentResultListener(DELETED_BOOKMARK_ID_KEY, this, (requestKey, result) -> {
                instance.onDeletedBookmarkResult(requestKey, result);
            });
        }

        if (this.getArguments() != null) {
            // The value is null when the arguments carry no "PendingBookmark" entry, and nothing
            // is opened.
            pendingBookmarkId = this.getArguments().getString("PendingBookmark");
        }
    }

    /**
     * Stops loading and unregisters the connection listeners.
     */
    @Override
    public void onPause() {
        // The pending load is ended and the handler unregistered before super.onPause, so no
        // connection messages reach it while paused.
        finishLoading();
        ConnectionManager.removeListener(handler);
        ConnectivityStateReceiver.removeHandler(handler);
        hostHelper.detach();
        super.onPause();

        // State is then written into a throwaway bundle, and activity communication is paused
        // after super.onPause.
        onSaveInstanceState(new Bundle());
        ((MainSpinnerActivity) getActivity()).pauseCommunication();
    }

    /**
     * Looks up the filter menu item and updates its icon.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // filterMenuItem is stored here, and updateFilterIcon dereferences it, so the icon can
        // only be updated after this has run.
        filterMenuItem = menu.findItem(R.id.item_filter);
        updateFilterIcon();
    }

    /**
     * The host is expected to implement the StringCallback interface.
     *
     * @param activity The host.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host does not implement StringCallback. The
        // next line likewise assumes the application is a MainApplication.
        host = (StringCallback) activity;
        mainApp = (MainApplication) getActivity().getApplication();
    }

    /**
     * Registers the connection listeners and loads the bookmarks.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Clears the static double-tap guard in case its 500 ms reset never ran, for example after
        // leaving for the details screen.
        isOpeningDetails = false;
        ConnectionManager.addListener(handler);
        ConnectivityStateReceiver.addHandler(handler);
        // The stored filter is read before loading, so the query uses the latest saved filter.
        loadFilterState();
        hostHelper.attach(getActivity());
        // When no server is connected, the fragment asks ConnectionManager to reconnect instead of
        // loading.
        if (hostHelper.isServerConnected()) {
            ((MainSpinnerActivity) getActivity()).resumeCommunication();
            loadBookmarks(null, startTime, endTime);
        } else {
            ConnectionManager.reconnectCurrent();
        }
    }

    private void loadFilterState() {
        // All four filter values are copied, including null keyword or cameras, which hasFilter
        // treats as unset.
        BookmarkFilterItem filter = bookmarkRepository.getFilter();
        this.startTime = filter.getStartTime();
        this.endTime = filter.getEndTime();
        this.keyword = filter.getKeyword();
        this.cameras = filter.getCameras();
    }

    /**
     * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned, but before
     * any saved state has been restored in to the view.
     *
     * @param view               The View returned by onCreateView(LayoutInflater, ViewGroup, Bundle).
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final MainSpinnerActivity parent = (MainSpinnerActivity) getActivity();
        parent.invalidateOptionsMenu();
        parent.setToolbarMode(MainSpinnerActivity.ToolbarMode.DEFAULT);
        // The ListView shows this text view whenever the adapter is empty; onLoadingDone fills in
        // its message.
        getListView().setEmptyView(view.findViewById(R.id.empty_text));
        // The adapter can only be set here because onCreateView created it.
        setListAdapter(bookmarkAdapter);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isShown, not the argument, decides the branch, so a nested fragment follows its parent's
        // menu state.
        if (this.isShown()) {
            if (this.getActivity() != null && ScreenUtils.isLargeScreen(this.getActivity())) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }

            // The first page is reloaded every time the fragment becomes shown.
            loadBookmarks(null, startTime, endTime);

            if (this.mainApp.getAnalyticsTracker() != null) {
                this.mainApp.getAnalyticsTracker().clearNotifications();
            }

        } else {
            if (this.getActivity() != null && ScreenUtils.isLargeScreen(this.getActivity())) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            // Hiding cancels an in-flight request and reopens loadBookmarks for the next call.
            if (isLoading) {
                MainApplication.serverClient.cancelRequest(loadingCallback);
                isLoading = false;
            }
        }
    }

    /**
     * Used to load a set of bookmarks from a specified starting date.
     *
     * @param bookmarkId The id of the last bookmark currently loaded
     *
     */
    public void loadBookmarks(final String bookmarkId, long startTime, long endTime) {
        // While a load runs, every call is ignored, including first-page calls, and the list is
        // not cleared.
        if (isLoading) return;
        // A null id requests the first page and resets the list and thumbnail map. A non-null id
        // requests the page after that bookmark, which is appended.
        if (bookmarkId == null) {
            if (bookmarks != null) {
                bookmarks.clear();
            }
            thumbnailPositions.clear();
        }

        // Any open delete panel is closed, because list positions are about to change.
        selectedPosition = -1;
        if (bookmarkAdapter != null) {
            bookmarkAdapter.notifyDataSetChanged();
        }
        // Without an activity, the method stops after clearing, so no request starts.
        if (getActivity() == null) return;
        getActivity().invalidateOptionsMenu();

        // Without a connection, no request starts and isLoading stays false.
        if (ConnectionManager.isAnyConnected()) {
            isLoading = true;
            // Copied into a final local so the worker reports the generation it was started with,
            // not a later value.
            final int generation = ++loadGeneration;
            clearList();
            new Thread("Thread for pulling bookmarks") {
              @Override
                public void run() {
                    // The -1 sentinels and an empty camera list are turned into null so the
                    // repository applies no bound for them.
                    Long queryStartTime = startTime != -1 ? startTime : null;
                    Long queryEndTime = endTime != -1 ? endTime : null;
                    String queryCameras = cameras != null && !cameras.isEmpty() ? cameras : null;
                    // The page size of 30 matches the handler's full-page check. keyword, showAll
                    // and cameras are fields read on the worker thread when it runs, not when the
                    // load was requested.
                    List<Bookmark> bookmarks = bookmarkRepository.getBookmarks(bookmarkId, 30, queryEndTime, queryStartTime, showAll, keyword, queryCameras);
                    Message msg = new Message();
                    msg.what = 100;
                    msg.arg1 = generation;
                    // A null result leaves obj null, which the handler treats as a failed
                    // retrieval rather than an empty list.
                    if (bookmarks != null) {
                        msg.obj = bookmarks;
                    }
                    handler.sendMessage(msg);

                }
            }.start();

        }
    }

    /**
     * Used to localize the date format.
     *
     * @param time the time
     * @return the string with the localized date
     */
    public String formatDate(Long time) {
        // Uses the default locale's MEDIUM date style in the shared zone. A null time throws
        // NullPointerException on unboxing.
        DateFormat df = java.text.DateFormat.getDateInstance(DateFormat.MEDIUM);
        df.setTimeZone(timeZone);
        return df.format(new Date(time));
    }

    /**
     * Used to localize the time format.
     *
     * @param time the time
     * @return the string with the localized time
     */
    public String formatTime(Long time) {
        // Same as formatDate, but with the MEDIUM time style; the adapter joins the two with " -
        // ".
        DateFormat df = java.text.DateFormat.getTimeInstance(DateFormat.MEDIUM);
        df.setTimeZone(timeZone);
        return df.format(new Date(time));
    }

    /**
     * A position in the list view was clicked.
     *
     * @param l        The list view.
     * @param v        The view.
     * @param position List position.
     * @param id       View id.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the shared list, which is the adapter's data, so it matches the row
        // clicked.
        Bookmark tap = bookmarks.get(position);

        if (tap.getId() != null) {
            // isOpeningDetails is static and reset 500 ms after opening, so a quick double tap
            // opens the details only once. onResume also clears it when the screen resumes.
            if (!isOpeningDetails) {
                openBookmark(tap.getId());
                isOpeningDetails = true;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isOpeningDetails = false;
                    }
                }, 500);
            }
        } else {
            // The trailer row was tapped. The next page is requested after the last real bookmark
            // at size-2, then the trailer is removed. With 31 entries, the id at index 29 is used
            // and index 30 removed. If a load is running, the request is skipped, but the trailer
            // is still removed.
            loadBookmarks(bookmarks.get(bookmarks.size() - 2).getId(), startTime, endTime);
            bookmarks.remove(bookmarks.size() - 1);
        }
    }

    /**
     * Opens the details of a bookmark.
     *
     * @param id - bookmark ID to be opened
     */
    public void openBookmark(String id) {
        if (getActivity() != null) {
            // Without a drawer layout, a details activity opens with request code 120, which
            // onActivityResult handles. With one, the drawers close and the main content is
            // replaced by a details fragment.
            DrawerLayout dl = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
            if (dl == null) {
                Intent i = new Intent()
                        .putExtra("BookmarkId", id).setAction(Intent.ACTION_VIEW).setClass(getActivity(), BookmarkDetailsActivity.class);

                startActivityForResult(i, 120);
            } else {
                dl.closeDrawers();
                Bundle bundle = new Bundle();
                bundle.putString("BookmarkId", id);
                Fragment bookmarkDetailsFragment = new BookmarkDetailsFragment();
                bookmarkDetailsFragment.setArguments(bundle);
                this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, bookmarkDetailsFragment).commit();
            }
        }
    }

    private void clearList() {
        // disableViews and enableViews are inherited; finishLoading re-enables the views when a
        // load ends.
        disableViews();
        clearEmptyMessage();
    }

    private void clearEmptyMessage() {
        // Returns early while getView() is null. This method may be called before the view exists or
        // after it is gone.
        if (getView() == null) return;
        emptyText.setText("");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The selector is redrawn, and thumbnails are re-requested because the visible rows may
        // change with the new layout.
        typeSelector.refresh();
        requestThumbnails();
    }

    /**
     * When the loading has been done, display text if there was a failure.
     * In the case of a failure, it's either no bookmarks or no connections to any servers.
     */
    @Override
    protected void onLoadingDone() {
        // Returns early without a view, since emptyText and the background both belong to it.
        if (getView() == null) return;
        StringBuilder error = new StringBuilder();
        if (loadFailed) {
            if (hasFilter()) {
                error.append(getString(R.string.bookmark_no_filtered_found));
            } else {
                error.append(getString(R.string.error_unable_to_load_bookmarks));
            }
            error.append("\n");
            error.append(getString(R.string.swipe_to_refresh));
        } else if (ConnectionManager.isAnyConnected()) {
            error.append(getString(R.string.error_retrieving_bookmarks));
            error.append("\n");
            error.append(getString(R.string.swipe_to_refresh));
        } else {
            error.append(getString(R.string.error_text_NoConnection));
        }

        emptyText.setText(error);
        // Sets the tiled background on the root view whenever a message is shown.
        getView().setBackgroundResource(R.drawable.tiled_background);
    }

    private void openFilter() {
        // Uses the parent fragment's child manager, so the fragment must be nested; a null parent
        // throws NullPointerException.
        FragmentNavigator.showBookmarksFilter(getParentFragment()
                .getChildFragmentManager(), getActivity());// here the eventual nest parent it is obtained
    }


    /**
     * If a system level action is complete, handle results.
     *
     * @param requestCode Type of request that is handled.
     * @param resultCode  Result of the operation.
     * @param data        Any data returned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Set for every result, before the request code is checked.
        ignoreSelection = true;
        // If it's a filter setup
        if (requestCode == BookmarksFilterFragment.FILTER_RESULT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                loadFilterState();
                loadBookmarks(null, startTime, endTime);
            }
        } else if (requestCode == 120) {
            // Code 112 carries the id of a deleted bookmark under DELETED_BOOKMARK_ID_KEY, and the
            // row is removed locally without a reload. Code 113 shows a failure message through
            // the host.
            if (resultCode == 112) {
                if (bookmarkAdapter != null && data != null) {
                    String bookmarkId = data.getStringExtra(DELETED_BOOKMARK_ID_KEY);
                    if (bookmarkId != null)
                        bookmarkAdapter.removeBookmarkById(bookmarkId);
                }
            } else if (resultCode == 113) {
                showMessage(getString(R.string.bookmark_get_request_failed));
            }
        }
    }

    private void onDeletedBookmarkResult(String requestKey, Bundle result) {
        // The id is stored under the same key the result was sent with.
        String bookmarkId = result.getString(requestKey);
        if (bookmarkAdapter != null && bookmarkId != null) {
            bookmarkAdapter.removeBookmarkById(bookmarkId);
        }
    }

    /**
     * Update the icon according to whether the filter is applied or not.
     */
    private void updateFilterIcon() {
        if (isShown()) {
            // Runs only while shown, and needs filterMenuItem from onPrepareOptionsMenu.
            filterMenuItem.setIcon(getResources().getDrawable(hasFilter() ? R.drawable.ic_filter_active : R.drawable.ic_filter));
        }
    }

    private void showMessage(String text) {
        if (host != null) {
            // Messages are dropped while no host is attached.
            host.onResult(text);
        }
    }

    private void requestThumbnails() {
        if (getView() == null || getListView() == null) return;
        Logger.debug(TAG, "===> updateThumbnails");

        int firstPosition = getListView().getFirstVisiblePosition();
        // The range runs one past the last visible row. With first 3 and last 8, positions 3 to 9
        // are requested, capped below bookmarks.size().
        int lastPosition = getListView().getLastVisiblePosition() + 1;

        for (int listPosition = firstPosition; listPosition <= lastPosition && listPosition < bookmarks.size(); listPosition++) {
            Bookmark bm = bookmarks.get(listPosition);
            // Skipped are the trailer, rows with the all-zero id (getView gives these a fixed
            // icon) and rows without a camera.
            if (bm.getId() == null || bm.getId().equals("00000000-0000-0000-0000-000000000000") || bm.getCameraId() == null) {
                continue;
            }

            Long id = thumbnailLoader.requestThumbnail(bm.getCameraId(), bm.getTime());
            Logger.debug(TAG, "Requesting thumbnail id:" + id + ", time: " + bm.getTime() + ", cameraId: " + bm.getCameraId());
            // Each request gets a new id, so re-requesting a row adds another entry for the same
            // position.
            thumbnailPositions.put(id, listPosition);
        }
        Logger.debug(TAG, "===- updateThumbnails");
    }

    @Override
    public boolean canDismiss(int position) {
        // Every row may be swiped, including the trailer; getViewHolder returns null for it
        // because its row has no holder tag.
        return true;
    }

    @Override
    public void onDismiss(ListView listView, int []reverseSortedPositions) {
        for (int position : reverseSortedPositions) {
            BookmarkAdapter.ViewHolder viewHolder = getViewHolder(listView, position);
            if (viewHolder != null) {
                // Only one panel can be open at a time. With row 2 open, swiping row 5 hides 2,
                // shows 5 and selects 5. Swiping 5 again hides it and resets the selection to -1.
                if (selectedPosition == position) {
                    hideSwipeLayout(viewHolder);
                } else {
                    // If there is a previous selection, it will be unselected
                    if (selectedPosition >= 0 && selectedPosition < listView.getAdapter().getCount()) {
                        hideSwipeLayout(getViewHolder(listView, selectedPosition));
                    }
                    viewHolder.swipeLayout.setVisibility(View.VISIBLE);
                    selectedPosition = position;
                }
            }
        }
    }




    /**
     * A non-static inner class, so it reads fragment state such as selectedPosition and calls the
     * fragment's helpers directly.
     */
    public class BookmarkAdapter extends ArrayAdapter<Bookmark> {
        private final Context context;
        private final List<Bookmark> items;
        /**
         * Two view types, matched by getViewTypeCount, so the ListView never passes a bookmark row
         * to the trailer branch for recycling.
         */
        private final int typeBookmark = 0;
        private final int typeRecordingButton = 1;
        private final SwipeDismissTouchListener touchListener;

        public BookmarkAdapter(Context context, int textViewResourceId, List<Bookmark> objects, SwipeDismissTouchListener touchListener) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
            this.touchListener = touchListener;
        }

        @Override
        public int getItemViewType(int position) {
            // A row with a null id is the trailer and is shown as the recording button row.
            if (items.get(position).getId() != null) {
                return typeBookmark;
            }
            return typeRecordingButton;
        }

        /**
         * Returns the first item whose id equals the given one, or null when none matches.
         */
        private Bookmark findBookmark(String bookmarkId) {
            for (Bookmark bookmark : items) {
                if (bookmark != null && bookmark.getId() != null && bookmark.getId().equals(bookmarkId)) {
                    return bookmark;
                }
            }
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }


        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
                case typeBookmark:
                    final Bookmark bookmark = items.get(position);
                    ViewHolder viewHolder;

                    // A new row is inflated with a holder in its tag; a recycled row reuses the
                    // stored holder.
                    if (rowView == null) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        rowView = inflater.inflate(R.layout.bookmark_list_row, parent, false);
                        viewHolder = new ViewHolder(rowView);
                        rowView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) rowView.getTag();
                    }

                    StringBuilder dateTime = new StringBuilder();
                    dateTime.append(BookmarksFragment.this.formatDate(bookmark.getTime()));
                    dateTime.append(" - ");
                    dateTime.append(BookmarksFragment.this.formatTime(bookmark.getTime()));
                    viewHolder.title.setText(bookmark.getName());
                    viewHolder.cameraName.setText(bookmark.getCameraName());
                    viewHolder.time.setText(dateTime.toString());
                    viewHolder.description.setText(bookmark.getDescription());

                    // Recycled rows may still show another bookmark's thumbnail, so each bind
                    // resets the icon to a hidden placeholder and shows the spinner. onThumbnail
                    // or onThumbnailError for this position reverses that.
                    viewHolder.icon.setScaleType(ImageView.ScaleType.CENTER);
                    viewHolder.icon.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                    viewHolder.icon.setImageResource(R.drawable.camera);
                    viewHolder.icon.setVisibility(View.GONE);
                    viewHolder.loadingIndicator.setVisibility(View.VISIBLE);

                    // The swipe layout can be visible just for a single row
                    if (position != selectedPosition) {
                        viewHolder.swipeLayout.setVisibility(View.GONE);
                    } else
                        viewHolder.swipeLayout.setVisibility(View.VISIBLE);

                    // Listeners are set again on every bind, so they capture this row's bookmark
                    // and holder instead of a recycled one.
                    viewHolder.undoButton.setOnClickListener(v -> onHideClick(viewHolder, v));
                    viewHolder.undoButton.setOnTouchListener(touchListener);
                    viewHolder.deleteButton.setOnClickListener(v -> onDeleteClick(viewHolder, bookmark, v));

                    // Rows with the all-zero id get a fixed drawable and no spinner, because
                    // requestThumbnails never requests them. The drawable must be a BitmapDrawable
                    // for the cast to work.
                    if (bookmark.getId().equals("00000000-0000-0000-0000-000000000000")) {
                        viewHolder.icon.setVisibility(View.VISIBLE);
                        Drawable drawable = context.getResources().getDrawable(R.drawable.output);
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        viewHolder.icon.setImageBitmap(bitmap);
                        viewHolder.loadingIndicator.setVisibility(View.GONE);
                    }
                    break;
                case typeRecordingButton:
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The trailer row is inflated fresh every time, and any recycled view is
                    // ignored.
                    rowView = inflater.inflate(R.layout.recording_button_row, parent, false);
                    break;
            }
            return rowView;
        }

        private void onHideClick(final ViewHolder viewHolder, View v) {
            hideSwipeLayout(viewHolder);
        }

        private void onDeleteClick(final ViewHolder viewHolder, final Bookmark bookmark, View v) {
            confirmDelete(viewHolder, bookmark);
        }

        private void confirmDelete(final ViewHolder viewHolder, final Bookmark bookmark) {
            // Delete is offered only when the camera's "BookmarkDelete" property is yes. Otherwise
            // a rights message is shown and the panel closes.
            if (mainApp.isCameraPropertyYes(bookmark.getCameraId(), "BookmarkDelete")) {
                mainApp.showDeleteBookmarkDialog(context, (dialog, which) -> onDeleteConfirmed(bookmark, viewHolder, dialog, which));
            } else {
                showMessage(getString(R.string.msg_insufficient_rights));
                hideSwipeLayout(viewHolder);
            }
        }

        private void onDeleteConfirmed(final Bookmark bookmark, final ViewHolder viewHolder, DialogInterface dialog, int which) {
            String text = getString(R.string.loading_indicator);
            // The progress dialog stays up while the repository call runs off the UI thread.
            final Dialog progressDialog = ViewUtils.createTitledLoadingDialog(context, text, true, null);
            progressDialog.show();

            new Thread(() -> deleteInBackground(bookmark, progressDialog, viewHolder)).start();
        }

        private void deleteInBackground(Bookmark bookmark, final Dialog progressDialog, final ViewHolder viewHolder) {
            // The boolean from isBookmarkValid decides whether the row is removed. The UI step
            // runs only if the fragment still has an activity.
            boolean valid = bookmarkRepository.isBookmarkValid(bookmark.getId());
            if (BookmarksFragment.this.getActivity() != null) {
                BookmarksFragment.this.getActivity().runOnUiThread(() -> finishDelete(progressDialog, viewHolder, valid, bookmark));
            }
        }

        private void finishDelete(Dialog progressDialog, final ViewHolder viewHolder, boolean valid, Bookmark myBookmark) {
            // The dialog is dismissed and the panel closed before the result is applied.
            progressDialog.dismiss();

            hideSwipeLayout(viewHolder);
            if (valid) {
                removeBookmark(myBookmark);
            } else {
                showDeleteError();
            }
        }

        private void removeBookmark(Bookmark myBookmark) {
            // ArrayAdapter.remove edits the shared bookmarks list and notifies the list by
            // default.
            BookmarksFragment.this.bookmarkAdapter.remove(myBookmark);
            // If only the trailer remains, it is removed too, so the empty view appears. Otherwise
            // thumbnails are re-requested, because later rows moved up one position.
            if (items.size() == 1 && items.get(0).getId() == null) {
                BookmarksFragment.this.bookmarkAdapter.remove(items.get(0));
            } else if (!items.isEmpty()) {
                requestThumbnails();
            }
            showMessage(getString(R.string.bookmark_delete_success_message));
        }

        private void removeBookmarkById(String bookmarkId) {
            // Does nothing when the id is not in the list, for example when the row is already
            // gone.
            Bookmark bookmark = findBookmark(bookmarkId);
            if (bookmark != null) {
                removeBookmark(bookmark);
            }
        }

        private void showDeleteError() {

            showMessage(getString(R.string.bookmark_delete_error_message));
        }

        /**
         * Holds a row's views. It is stored as the row tag, so rebinding and getViewHolder skip
         * repeated findViewById calls.
         */
        class ViewHolder {
            TextView title;
            TextView time;
            TextView description;
            TextView cameraName;
            ImageView icon;
            View loadingIndicator;
            ViewGroup swipeLayout;
            Button deleteButton;
            ImageButton undoButton;

            ViewHolder(View view) {
                title = (TextView) view.findViewById(R.id.bookmark_title);
                time = (TextView) view.findViewById(R.id.bookmark_time);
                description = (TextView) view.findViewById(R.id.bookmark_description);
                cameraName = (TextView) view.findViewById(R.id.camera_name);
                icon = (ImageView) view.findViewById(R.id.list_icon);
                loadingIndicator = view.findViewById(R.id.thumbnail_loading_indicator);

                swipeLayout = (ViewGroup) view.findViewById(R.id.bookmark_swipe_layout);
                deleteButton = (Button) view.findViewById(R.id.delete_button);
                undoButton = (ImageButton) view.findViewById(R.id.undoArrow);
            }
        }
    }

    /**
     * Ends a load visually: views are re-enabled and the empty text is refreshed from loadFailed.
     */
    private void finishLoading() {
        enableViews();
        onLoadingDone();
    }


    private AdapterView.OnItemSelectedListener typeSelectedListener =
              new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

            // Selection events are ignored while the fragment is not shown.
            if (!isShown()) return;

            if (BookmarksFragment.this.getLoadingLayout() != null) {
                if (BookmarksFragment.this.getLoadingLayout().hide()) {
                    finishLoading();
                    // The running request is cancelled only when the type actually changed;
                    // reselecting the same type keeps it.
                    if (selectedTypePosition != position) {
                        MainApplication.serverClient.cancelRequest(loadingCallback);
                        isLoading = false;
                    }
                }
            }

            selectedTypePosition = position;
            // With zero delay, applyTypeSelection runs after this callback returns.
            // ignoreSelection is cleared on the next line, before that run.
            new Handler().postDelayed(() -> applyTypeSelection(position), 0);

            ignoreSelection = false;
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Assumes a loading layout has been set, as onCreateView does.
            BookmarksFragment.this.getLoadingLayout().hide();
        }

        private void applyTypeSelection(final int position) {
            clearList();
            // Position 0 selects the camera bookmarks, which sets showAll; any other position
            // clears it.
            showAll = position == 0;

            // A reload starts only if the fragment is still shown when the posted call runs and
            // selection is not being ignored.
            if (isShown() && !ignoreSelection) {
                loadBookmarks(null, startTime, endTime);
            }
        }
    };
}
