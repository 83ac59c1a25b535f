/*
 * Downloads a URL into a file, either directly at the target path or through a temporary file in
 * the app cache directory that is then renamed to that path. download returns the absolute path of
 * the result on success and null on any failure. It deletes the partial file when an exception
 * occurs or the running thread is interrupted.
 */
package app.comm;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import logging.Logger;

public class FileDownloader {

	private String url;
	private String path;
	private File file;

	private Context context;

	private boolean useCache;

	private long startTime;
	private boolean quiet = false;

	/** @param useCache download to a temporary file in the cache dir first, then move it to path */
	public FileDownloader(Context ctx, String url, String path, boolean useCache) {
		this.url = url;
		this.context = ctx;
		this.path = path;
		this.useCache = useCache;
	}

	// if this thread is cancelled
	private boolean isCancelled() {
		// Reads the interrupt flag of the calling thread, so a download is cancelled by
		// interrupting whichever thread runs download.
		return Thread.currentThread().isInterrupted();
	}

	public String download() {

		try {
			// file storing starting time
			startTime = System.currentTimeMillis();

			if (this.useCache) {// temporary file in the context cache dir
				file = File.createTempFile("icon_", ".png", context.getCacheDir());
			} else {
				file = new File(this.path);
				// Without the cache, an existing file at the path makes createNewFile return
				// false, so the download is refused instead of overwriting that file.
				if (!file.createNewFile()) {
					return null;
				}
			}
			URL url = new URL(this.url);
			URLConnection ucon = url.openConnection();

			// open and test connection
			ucon.connect();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 10240);
			FileOutputStream fos = new FileOutputStream(file);

			byte[] buffer = new byte[10240]; // 10 k
			int read = -1;
			// The loop ends at end of stream, when read returns -1, or as soon as the thread is
			// interrupted; the partial file left by an interruption is deleted just below.
			while ((read = bis.read(buffer)) > 0 && !isCancelled()) {
				fos.write(buffer, 0, read);
			}
			fos.flush();
			fos.close();
			bis.close();
			if (isCancelled()) {
				file.delete();
				return null;
			}

			if (this.useCache) {

				File target = new File(this.path);
				if (file.renameTo(target)) {
					if (!quiet) {
						Logger.debug("FileDownloader", "Download completed. File stored to " + path);
					}
					return target.getAbsolutePath();
				} else {
					if (!quiet) {
						Logger.warn("FileDownloader", "Failed to copy downloaded file to " + target.getAbsolutePath());
					}
					file.delete();
					return null;
				}
			} else {
				if (!quiet) {
					Logger.debug(
							"FileDownloader",
							"Download completed for file " + path + ". Size = " + file.length() / 1024
									+ " KBs. Downloading finished for " + (System.currentTimeMillis() - startTime)
									+ " ms");
				}
				return file.getAbsolutePath();

			}
		} catch (Exception e) {
			if (!quiet) {
				Logger.error("FileDownloader", "Counld not download file" + path, e);
			}
			if (file != null && file.exists()) {
				file.delete();
			}
			return null;
		} finally {
			if (isCancelled() && file != null && file.exists()) {
				file.delete();
			}
		}
	}
}
