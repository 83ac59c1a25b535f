package com.velvoza.mobile.ux;

import app.ui.CompositeScrollListener;
import app.ui.ConnectionBannerManager;
import app.ui.LoadingHost;
import app.ui.ScrollableListView;
import app.ui.ToggleListener;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AbsListView;

import androidx.fragment.app.ListFragment;

import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import callbacks.RefreshListener;

/**
 * Adds a pluggable scroll hub, a loading layout and nested-scroll control to a list fragment.
 * Extra scroll listeners go through scrollListenerHub, so several can share the list's single
 * scroll listener slot.
 */
public class ScrollableListFragment extends ListFragment implements LoadingHost, ScrollableListView, View.OnLayoutChangeListener {

    protected ConnectionBannerManager hostHelper = null;
    protected boolean loadingFinished;
    protected RefreshListener loadingCallback;

    private boolean keepLoading;
    private LoadingLayout loadingLayout;
    private final CompositeScrollListener scrollListenerHub;
    private boolean canScroll;

    /**
     * Auxiliary function that sets if the provided views are disabled or enabled
     *
     * @param views   view list
     * @param enabled enable or disable views
     */
    private void setViewsEnabled(final View[] views, final boolean enabled) {

        // Enabling is posted to the UI thread. When getActivity() gives no activity, no view is changed at
        // all.
        final Activity activity = getActivity();
        if ((views == null)) {
            return;
        }
        for (final View view : views) {
            if (view != null && activity != null) {
                activity.runOnUiThread(

                        new Runnable() {
                            @Override
                            public void run() {
                                view.setEnabled(enabled);
                            }
                        }

                );
            }
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// This runs each time the options menu is created. It is a no-op when the layout has no
		// action_button.
		this.attachSlidingButton();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// onPause detaches exactly what onResume attaches, so the listeners are only live between the two.
		// Listeners registered through addScrollListener stay in the hub and work again after the
		// next onResume.
		getListView().setOnScrollListener(null);
		getListView().removeOnLayoutChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The hub replaces any scroll listener set on the list directly, so extra listeners must
		// go through addScrollListener.
		getListView().setOnScrollListener(scrollListenerHub);
		getListView().addOnLayoutChangeListener(this);
	}
	
	@Override
	public void addScrollListener(AbsListView.OnScrollListener listener) {
		scrollListenerHub.addOnScrollListener(listener);
	}
	
	@Override
	public void setScrollEnabled(boolean enable) {
		// The flag is only stored and reported through isScrollEnabled; the list view itself is
		// not changed here.
		this.canScroll = enable;
	}
	
	public ScrollableListFragment() {
        this.hostHelper = null;
        this.keepLoading = false;
        this.loadingFinished = false;
        // hostHelper stays null until onActivityCreated runs.
        this.scrollListenerHub = new CompositeScrollListener();
        this.canScroll = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // create callback

        this.loadingCallback = new RefreshListener() {

            @Override
            public void onComplete() {
                // Hide loading layout.
                loadingLayout.setVisibility(View.GONE);
                // disableViews resets this flag to false, so it is true only after a load that
                // completed since the last disable.
                loadingFinished = true;
                onLoadingDone();
            }
        };
        this.hostHelper = ConnectionBannerManager.getInstance(getActivity());
    }

    /**
     * Called when the loading operation has finished; subclasses may override it.
     */
    protected void onLoadingDone() {
    }

    @Override
    public void onRetry() {
        // Notify retry to app from the container Fragment.
        if (this.loadingLayout != null && this.loadingLayout.isVisible()) {
            // A retry is only sent while the loading layout is visible. Its completion goes to
            // loadingCallback, which hides the layout and calls onLoadingDone.
            MainApplication.serverClient.retry(this.loadingCallback);
            this.loadingLayout.hide();
        }
    }

    @Override
    public LoadingLayout getLoadingLayout() {
        return this.loadingLayout;
    }

    /**
     * Disables all views
     *
     * @param views
     *            array of views to be disabled.
     */
    public void disableViews(final View... views) {

        // Marks a new load as pending before the views are locked.
        this.loadingFinished = false;

        setViewsEnabled(views, false);

        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            ((ToggleListener) activity).onToggle(true);
                            // Show loading layout
                            if (loadingLayout != null) {
                                loadingLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Enables all views
     *
     * @param views
     *            array of views to be enabled.
     */
    public void enableViews(final View... views) {

        setViewsEnabled(views, true);
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            ((ToggleListener) activity).onToggle(false);

                            if (loadingLayout != null &&
                                    loadingLayout.getVisibility() == View.VISIBLE) {

                                loadingLayout.setVisibility(View.GONE);
                            }
                        }
                    }
            );
        }
    }

    public Boolean getKeepLoading() {
        return this.keepLoading;
    }

    public void setKeepLoading(Boolean keepLoading) {
        this.keepLoading = keepLoading;
    }

    public void setLoadingLayout(LoadingLayout loadingLayout) {
        this.loadingLayout = loadingLayout;
    }
    
    @Override
    public boolean isRefreshing() {
    	return false;
    }
    
    @Override
    public boolean isScrollEnabled() {
    	return canScroll;
    }
    
    @Override
    public void removeScrollListener(AbsListView.OnScrollListener listener) {
    	scrollListenerHub.removeOnScrollListener(listener);
    }
    
    @Override
    public int getScrollPosition() {
    	// Adapter position of the first visible row, not a pixel offset.
    	return getListView().getFirstVisiblePosition();
    }
    
    /**
     * Registers this fragment as the sliding handler of the action button.
     */
    protected void attachSlidingButton() {
        SlidingActionButton button = (SlidingActionButton) getActivity().findViewById(R.id.action_button);
        if (button != null) {
            button.setSlidingHandler(this);
        }
    }

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
							   int oldBottom) {
		// Turns nested scrolling off when the rows do not fill the list. Example: list height 1000
		// and last row height 100 give a threshold of 900; if the last row ends at or above 900,
		// at least a row's worth of space is empty. An empty list keeps nested scrolling on.
		int loops = getListView().getChildCount();
		boolean disable = false;
		if (loops > 0) {
			View lastView = getListView().getChildAt(loops - 1);
			if (lastView != null) {
				int threshold = getListView().getHeight() - lastView.getHeight();
				if (lastView.getBottom() <= threshold) {
					disable = true;
				}
			}
		}
		getListView().setNestedScrollingEnabled(!disable);
	}
    
}
