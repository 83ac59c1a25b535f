package com.velvoza.mobile.ux;

import app.comm.UrlFetcher;

/**
 * Passes the share request outcome to the activity; a result or a cancel both end its loading
 * state.
 */
class ShareResultCallback implements UrlFetcher.ResultListener {
	
	private final FullScreenActivity activity;

	ShareResultCallback(FullScreenActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onResult(String result, String errorMessage) {
		// Indicate that the share call ended.
		activity.handleShareLink(result);			
	}

	@Override
	public void onCancel() {
		// Indicate that the share call ended without result.
		activity.handleShareLink(null);
	}
}
