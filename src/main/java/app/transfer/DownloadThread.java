/*
 * Downloads one recorded file described by a RelatedCamera into a shared external-storage folder
 * chosen from the file's extension, running on the worker thread that TransferThread.run starts.
 * download checks mount state and free space, then opens an HTTP or HTTPS connection to the
 * current server. It streams the response body into a file name that does not clash with existing
 * files, posting percentage progress as it goes. reportResult turns the final status into a
 * message and removes the partial file on cancel or error. The cancelled flag is shared with the
 * progress dialog, so dismissing the dialog stops the copy loop.
 */
package app.transfer;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.ServerInfo;
import com.siemens.siveillancevms.R;

import app.comm.HttpConnection;
import app.model.RelatedCamera;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DownloadThread extends TransferThread {
    private final RelatedCamera cameraDownload;

    public DownloadThread(Activity activity, final RelatedCamera download) {
        super(activity);
        this.cameraDownload = download;
        setName("DownloadingImportFootageThread");
    }

    // Inserts or increments a "(n)" counter before the extension until the name is not taken.
    private File uniqueFile(File file, final int fromIndex, int copyNumber) {
        if (file.exists()) {
            final StringBuilder fileNameSb = new StringBuilder(file.getName());
            final int dotInd = fileNameSb.lastIndexOf(".");
            final int endExtensionInd = dotInd >= 0 ? dotInd : fileNameSb.length();


            if (endExtensionInd >= 0) {
                // fromIndex stays where the first requested name's extension began, so the text
                // between it and the current dot is either empty or the "(n)" added earlier.
                // Trace: "clip.mp4" with fromIndex 4 becomes "clip(1).mp4"; if that exists, "(1)"
                // parses to 1 and is replaced, giving "clip(2).mp4".
                final String lastCopyRef = fileNameSb.substring(fromIndex, endExtensionInd);
                if (TextUtils.isEmpty(lastCopyRef)) {
                    fileNameSb.insert(endExtensionInd, "(" + String.valueOf(copyNumber) + ")");
                } else {
                    try {
                        int lastCopy = Integer.valueOf(lastCopyRef.substring(1, lastCopyRef.length() - 1));
                        copyNumber = lastCopy + 1;
                        fileNameSb.replace(fromIndex + 1, endExtensionInd - 1, String.valueOf(copyNumber));
                    } catch (NumberFormatException nfe) {
                        fileNameSb.insert(endExtensionInd, "(" + String.valueOf(copyNumber) + ")");
                    }
                }
            }

            // Recurses until a name that does not exist is found, one level per taken name.
            file = uniqueFile(new File(file.getParentFile(), fileNameSb.toString()), fromIndex, copyNumber + 1);
        }
        return file;
    }

    private boolean isInsideDirectory(File directory, File file) throws IOException {
        // The trailing separator makes a sibling such as "Movies2" fail the prefix test against
        // "Movies"; canonical paths resolve ".." and links before the comparison.
        String base = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private void download() {
        if (cameraDownload == null) {
            return;
        }

        String link = cameraDownload.getValue("Link");
        try {
            // The whole link, including any slashes, is percent-encoded and later appended after a
            // single "/" as the request path; if encoding fails, the raw link is kept.
            link = URLEncoder.encode(link, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only the last path segment of FileName is kept, so any directory parts in the server
        // value are dropped.
        final String name = new File(cameraDownload.getValue("FileName")).getName();
        final double size = Double.valueOf(cameraDownload.getValue("Size"));

        TransferStatus status = TransferStatus.STATUS_OK;
        String cameraDirectory = directoryFor(name);
        File outputFile = null;
        // Unmounted storage and too little space both map to the not-enough-space status; no
        // connection is opened, outputFile stays null and reportResult only shows the message.
        if (TransferStatus.STATUS_OK == status && (!isStorageMounted() || !hasEnoughSpace(size, cameraDirectory))) {
            status = TransferStatus.ERROR_DOWNLOADING_NOT_ENOUGH_SPACE;
        }
        FileOutputStream fos = null;
        InputStream inputStream = null;
        if (TransferStatus.STATUS_OK == status) {
            // Max is 100 because updateProgress receives a percentage.
            showProgress(100);
            // Reset before the loop because the dialog's dismiss listener sets it to true whenever
            // a dialog closes.
            cancelled = false;

            ServerInfo serverInfo = ConnectionManager.getCurrentServer();
            HttpConnection connection = openConnection(
                    serverInfo.isSecure() ? "https" : "http",
                    serverInfo.getHost(),
                    serverInfo.getPort(),
                    "/" + link);
            if (connection != null) {
                try {
                    inputStream = connection.requestStream();
                    if (inputStream != null) {
                        File baseDirectory = Environment.getExternalStoragePublicDirectory(cameraDirectory);
                        File destinationFile = new File(baseDirectory, name);
                        // A name whose canonical path leaves the public directory raises
                        // IOException, so the error status and cleanup apply.
                        if (!isInsideDirectory(baseDirectory, destinationFile)) {
                            throw new IOException("Invalid file name: " + name);
                        }
                        // Passes the position of the requested name's extension dot, or the end of
                        // a name without one, as the counter anchor.
                        final int anchorInd = destinationFile.getName().lastIndexOf(".");
                        outputFile = uniqueFile(destinationFile, anchorInd >= 0 ? anchorInd
                                : destinationFile.getName().length(), 1);

                        fos = new FileOutputStream(outputFile);
                        // 8192 * 8 + 1024 = 66,560 bytes per read.
                        byte[] buffer = new byte[8192 * 8 + 1024];
                        long downloaded = 0L;
                        int readBytes = 0;

                        while (!cancelled && (readBytes = inputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, readBytes);
                            downloaded += readBytes;
                            // Percentage of the server-reported Size: after 66,560 of 2,000,000
                            // bytes, 3.328 rounds to 3.
                            double prc = downloaded / size * 100;
                            updateProgress((int)Math.round(prc));
                        }

                        // Fixed before finally posts dismissProgress, so the listener's
                        // cancelled=true after a normal finish cannot turn this into a cancel.
                        status = cancelled ? TransferStatus.STATUS_CANCEL : TransferStatus.STATUS_OK;
                    } else {
                        status = TransferStatus.ERROR_DOWNLOADING;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    status = TransferStatus.ERROR_DOWNLOADING;
                } finally {
                    // Runs on every path once a connection exists: closes the input and output
                    // streams, then the connection, and posts the dialog's dismissal.
                    closeAll(connection, new Closeable[] { inputStream, fos });
                    dismissProgress();
                }
            } else {
                status = TransferStatus.ERROR_DOWNLOADING;
            }
        }

        // Reached on every branch, including early storage failures; deleteFile ignores a null
        // outputFile.
        reportResult(cameraDirectory, status, outputFile);
    }

    private String directoryFor(String name) {
        String directory;
        // The extension is the text after the last dot, compared case-insensitively: "clip.MP4"
        // goes to Movies and "shot.jpg" to Pictures; a name without a dot is compared whole and
        // normally lands in Downloads.
        String extension = name.substring(name.lastIndexOf('.') + 1);
        if (extension.equalsIgnoreCase("mp4") ||
                extension.equalsIgnoreCase("avi") ||
                extension.equalsIgnoreCase("3gp")) {
            directory = Environment.DIRECTORY_MOVIES;
        } else if (extension.equalsIgnoreCase("png") ||
                extension.equalsIgnoreCase("jpg") ||
                extension.equalsIgnoreCase("gif") ||
                extension.equalsIgnoreCase("bmp") ||
                extension.equalsIgnoreCase("webp")) {
            directory = Environment.DIRECTORY_PICTURES;
        } else {
            directory = Environment.DIRECTORY_DOWNLOADS;
        }
        return directory;
    }

    private void reportResult(final String directory, final TransferStatus status, final File file) {
        // OK names the destination folder; cancel silently deletes the partial file; a download
        // error deletes it and reports; not-enough-space only reports, since no file was created.
        // Other statuses do nothing.
        switch(status) {
            case STATUS_OK:
                showMessage(context.getString(R.string.file_downloaded, directory));
                break;

            case STATUS_CANCEL:
                deleteFile(file);
                break;

            case ERROR_DOWNLOADING:
                deleteFile(file);
                showMessage(context.getString(R.string.error_downloading));
                break;

            case ERROR_DOWNLOADING_NOT_ENOUGH_SPACE:
                showMessage(context.getString(R.string.error_downloading_not_enough_space));
                break;

            default:
                break;
        }
    }

    private boolean hasEnoughSpace(final double sizeRequired, String cameraDirectory) {
        StatFs stat = new StatFs(Environment.getExternalStoragePublicDirectory(cameraDirectory).getPath());
        // Free bytes, e.g. 1,000 available blocks × 4,096 bytes = 4,096,000; the required size is
        // truncated to whole bytes before comparing.
        long remaining = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        return remaining >= (long) sizeRequired;
    }

    private boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    @Override
    protected void runTransfer() {
        // Called by TransferThread.run on this worker thread, so the network and file work in
        // download stays off the main thread.
        download();
    }

    @Override
    protected String getTitle() {
        return context.getString(R.string.lbl_download);
    }
}
