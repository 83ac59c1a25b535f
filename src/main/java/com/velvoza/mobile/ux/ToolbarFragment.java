package com.velvoza.mobile.ux;

import app.ui.ConnectionBannerManager;
import app.ui.LoadingHost;
import app.ui.ToggleListener;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import callbacks.RefreshListener;

/**
 * Fragment with a custom toolbar, a loading layout and retry handling.
 */
public class ToolbarFragment extends Fragment implements LoadingHost {

    protected MainApplication application;
    protected ConnectionBannerManager hostHelper;
    protected RefreshListener loadingCallback;
    private LoadingLayout loadingLayout;

    public ToolbarFragment() {
        this.hostHelper = null;
    }

    /**
     * Auxiliary function that sets if the provided views are disabled or enabled
     *
     * @param views   view list
     * @param enabled enable or disable views
     */
    private void setViewsEnabled(final View[] views, final boolean enabled) {

        if ((views == null)) {
            return;
        }
        for (final View view : views) {
            // Views are changed on the calling thread, so this must be called from the UI thread.
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // application is first set here. Code that runs before this sees null.
        this.application = (MainApplication) this.getContext().getApplicationContext();
        this.hostHelper = ConnectionBannerManager.getInstance(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only when application is set and reports it needs a reset: the app is restarted and getActivity()
        // is finished, ending this screen.
        if (this.application != null && this.application.needsReset()) {
        	this.application.restartApp(this.getContext());
            this.getFragmentManager().beginTransaction().remove(this).commit();
            getActivity().finish();
        }
    }

    @Override
    public void onRetry() {
        // Notify retry to app from the container Fragment.
        if (this.loadingLayout != null && this.loadingLayout.isVisible()) {
            // A retry is only sent while the loading layout is visible, and the layout is then
            // hidden.
            MainApplication.serverClient.retry(this.loadingCallback);
            this.loadingLayout.hide();
        }
    }

    public LinearLayout getActionBarLayout() {
        // Get custom action bar layout (LinearLayout with id action_bar_fragment).
        // ***********************************************************************

    	LinearLayout customActionBar = (LinearLayout) this.getView().findViewById(R.id.action_bar_fragment);

        // Null when the layout has no action_bar_fragment or setScreenTitle has removed it.
        return customActionBar != null ? customActionBar : null;
    }

    /**
     * Disables all views
     *
     * @param views
     *            array of views to be disabled.
     */
    public void disableViews(final View... views) {

        this.setViewsEnabled(views, false);

        final Activity activity = this.getActivity();

        if (activity != null) {
            activity.runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {
                            // Activities that are not ToggleListener are skipped, and then the
                            // loading layout is not shown either.
                            if (activity instanceof ToggleListener) {
                                ((ToggleListener) activity).onToggle(true);

                                // Show loading layout
                                if (ToolbarFragment.this.loadingLayout != null) {
                                    ToolbarFragment.this.loadingLayout.setVisibility(View.VISIBLE);
                                }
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

        this.setViewsEnabled(views, true);
        final Activity activity = getActivity();

        if (activity != null) {

            activity.runOnUiThread(
                    new Runnable() {

                        public void run() {
                            // Activities that are not ToggleListener are skipped, and then the
                            // loading layout stays as it is.
                            if (activity instanceof ToggleListener) {
                                ((ToggleListener) activity).onToggle(false);

                                if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {

                                    loadingLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
            );
        }

    }

    public void setScreenTitle(String title) {
        // ********************************************************
        // Shows the title in the custom toolbar when it has a menu
        // button and a drawer is present, otherwise removes the
        // custom toolbar and sets the action bar title.
        // ********************************************************

        if (title != null) {
            title.equals("");
        }

        // The custom title is only used when both the menu button and a drawer exist.
        if (this.getView().findViewById(R.id.burg_menu) != null && getActivity().findViewById(R.id.drawer_layout) != null) {
            if (this.getView().findViewById(R.id.screen_title) != null) {
                ((TextView) this.getView().findViewById(R.id.screen_title)).setText(title);
            }

            // open the drawer from the menu button
        	final ImageButton openDrawer = (ImageButton) this.getView().findViewById(R.id.burg_menu);

            // The drawer is looked up at click time, not when the listener is set.
            openDrawer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	final DrawerLayout drawerLayout = (DrawerLayout) ToolbarFragment.this.getActivity()
                            .findViewById(R.id.drawer_layout);

                    drawerLayout.openDrawer(Gravity.START);
                }
            });

        } else {
            // remove custom toolbar fragment
            final View customToolbar = this.getView().findViewById(R.id.action_bar_fragment);
            // After removal, getActionBarLayout returns null and later calls take this branch
            // again.
            if (customToolbar != null) {
                ((ViewGroup) customToolbar.getParent()).removeView(customToolbar);
            }

            // Sets action bar title
        	final ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
            // Without a support action bar, the title is not shown at all.
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

	public void setLoadingLayout(LoadingLayout loadingLayout) {
		this.loadingLayout = loadingLayout;
	}

	@Override
	public LoadingLayout getLoadingLayout() {
		return this.loadingLayout;
	}
}
