/*
 * Runs one FileDownloader request off the main thread and reports its text reply to a
 * ResultCallback on the UI thread: a null or empty reply counts as failure, any other as success,
 * and cancellation as cancel.
 */
package alarmfilter;

import android.content.Context;
import android.os.AsyncTask;

import app.comm.FileDownloader;

public class ServerLoginTask extends AsyncTask<Void, Void, String> {
	
	private ResultCallback<String> listener;
	private FileDownloader client;
	
	public ServerLoginTask(Context context, String url, String method, boolean isThisSslSide, ResultCallback<String> listener) {
		super();
		this.listener = listener;
		client = new FileDownloader(context, url, method, isThisSslSide);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return client.download();
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (listener != null) {
			if (result == null||result.isEmpty()) {
				listener.onFailure();
			} else {
				listener.onSuccess(result);
			}
		}
	}
	
	/**
	 * AsyncTask calls this instead of onPostExecute after cancellation, so a cancelled task gives
	 * onCancel rather than a success or failure call.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (listener != null) {
			listener.onCancel();
		}
	}
	
}
