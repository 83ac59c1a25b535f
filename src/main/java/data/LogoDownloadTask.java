package data;

import android.content.Context;
import android.os.AsyncTask;

import app.comm.FileDownloader;

/**
 * Downloads a co-branding logo from the server to a local file in the background.
 */
public class LogoDownloadTask extends AsyncTask<Void, Void, String> {

    /** Told the saved file path when the download has finished, or null when it failed. */
    public interface Listener {
        void onLogoDownloaded(String path);
    }

    private final FileDownloader downloader;
    private final Listener listener;

    /**
     * @param useCache download to a temporary file first and move it to path when complete
     * @param listener may be null
     */
    public LogoDownloadTask(Context context, String url, String path, boolean useCache, Listener listener) {
        this.downloader = new FileDownloader(context, url, path, useCache);
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        return downloader.download();
    }

    @Override
    protected void onPostExecute(String path) {
        if (listener != null) {
            listener.onLogoDownloaded(path);
        }
    }
}
