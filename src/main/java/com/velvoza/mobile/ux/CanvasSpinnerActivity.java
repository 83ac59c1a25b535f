/*
 * Shows a CanvasGridFragment for one view item taken from the intent: either the single "Item", or
 * the entry in "ItemsArray" whose description matches EXTRA_UID. When the session supports video
 * push, a sliding button plays a circular reveal of a cover and opens VideoPushActivity for
 * request 101. If the cover is still visible on resume, the reveal is reversed. Back pops grid
 * fragments while more than one back-stack entry remains. On destroy, all video channels are
 * stopped on a separate thread.
 */
package com.velvoza.mobile.ux;

import app.manager.AnimationHelper;
import app.manager.SnackbarHelperKt;
import app.ui.ToggleListener;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import java.util.concurrent.locks.ReentrantLock;

import logging.Logger;

public class CanvasSpinnerActivity extends BaseActivity implements ToggleListener {

	private static final String TAG = "CanvasSpinnerActivity";

	private Fragment fragment = null;

	private SlidingActionButton slidingButton;

	private View fullScreenCover;

	private boolean toggleOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.canvas_container);

		// Set up action bar.
		Toolbar toolbar = findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);

		// The button and cover are set only with video push support; otherwise they stay null and
		// onResume and onDestroy skip them.
		MainApplication.ConnectionSession connectionSession = vApp.getConnectionSession();
		if (connectionSession != null) {

			if (vApp.getConnectionSession().supportsVideoPush()) {

				fullScreenCover = findViewById(R.id.full_screen_cover);

				slidingButton = (SlidingActionButton) findViewById(R.id.action_button);
				slidingButton.setVisibility(View.VISIBLE);
				slidingButton.setOnClickListener(view -> onSlidingButtonClicked(view));
			}

		}

		Bundle extras = getIntent().getExtras();
		Parcelable viewItem = extras.getParcelable("Item");

		if (viewItem != null) {
			// called with a single item
			showItem((ViewDataItem) viewItem);
		} else {
			// called with the entire layout set
			String cameraDescription = getIntent().getExtras().getString(Intent.EXTRA_UID);
			// Position 0 is the default. Later entries from index 1 onward replace it when they
			// are view items with a matching description, and the last match wins.
			int position = 0;
			Parcelable[] layoutCameras = getIntent().getExtras().getParcelableArray("ItemsArray");
			if (layoutCameras != null) {
				for (int i = 1; i < layoutCameras.length; i++) {
					ViewDataItem item = (ViewDataItem) layoutCameras[i];
					if (item.isViewItem()) {
						if (item.getDescription().equals(cameraDescription)) {
							position = i;
						}
					}
				}
			}
			showItem((ViewDataItem) layoutCameras[position]);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (slidingButton != null)
			slidingButton.setSlidingHandler(null);

		// Stopping the video channels runs on its own thread, not the calling one.
		Thread th = new Thread("Destroy all active video threads.") {

			public void run() {
				((MainApplication) getApplication()).stopAllVideoChannels();
			}
		};
		th.start();
	}

	public void onResume() {
		super.onResume();
		releaseActionLock();

		if (fullScreenCover != null) {
			if (fullScreenCover.getVisibility() == View.VISIBLE) {
				// Posted, so the reverse reveal runs after onResume returns.
				new Handler().post(() -> showFullScreenCover());
			}
		}
	}

	private void showFullScreenCover() {
		AnimationHelper.circularReveal(false, slidingButton, fullScreenCover);
	}

	private void onSlidingButtonClicked(View view) {

		AnimationHelper.circularReveal(true, slidingButton, fullScreenCover);
		openVideoPush();
	}

	private void openVideoPush() {

		// With the toggle on, the server client's listener is cleared before video push opens.
		if (toggleOn) {
			MainApplication.serverClient.setListener(null);
		}

		Intent intent = new Intent(CanvasSpinnerActivity.this, VideoPushActivity.class);
		startActivityForResult(intent, 101);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private ReentrantLock actionLock = new ReentrantLock();

	/**
	 * unlock throws IllegalMonitorStateException when another thread holds the lock; the catch
	 * swallows it, so only a lock the calling thread holds is released.
	 */
	protected void releaseActionLock() {
		try {
			if (actionLock.isLocked()) {
				Logger.log(TAG, "AB Menu action release lock.");
				actionLock.unlock();
			}

		} catch (Exception e) {
		}
	}

	public boolean showItem(ViewDataItem item) {

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (this.fragment == null) {
			// replace, not add: a grid fragment restored after recreation has lost its view's arguments.
			transaction.replace(R.id.grid_fragment, new CanvasGridFragment(item.getName(), item.getDescription(), item.getId())).commit();
		} else {
			transaction.replace(R.id.grid_fragment, new CanvasGridFragment(item.getName(), item.getDescription(), item.getId())).addToBackStack(null).commit();
		}

		// Always returns false.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 100 from video push means permissions are needed; the message is shown as a
		// snackbar.
		if (requestCode == 101 && resultCode == 100) {
			String message = getString(R.string.videopush_permissions_needed, getString(R.string.app_name_full));
			showToast(message);
		}
	}

	protected void showToast(String message) {
		SnackbarHelperKt.showSnackbar(this, message);
	}

	@Override
	public void onBackPressed() {

		FragmentManager fManager = getSupportFragmentManager();

		Logger.log(TAG, "fManager.getBackStackEntryCount(): " + fManager.getBackStackEntryCount());

		// With one entry or none left, back is handled by the superclass.
		if (fManager.getBackStackEntryCount() > 1) {
			fManager.popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onToggle(boolean toggleEnabled) {
		// Read by openVideoPush.
		toggleOn = toggleEnabled;
	}
}
