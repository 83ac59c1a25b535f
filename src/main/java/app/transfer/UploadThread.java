/*
 * Uploads one user-selected file, given as a file or content URI, to the server's import stream.
 * upload reads the file's name and size, asks the app for server settings, and maps their
 * ErrorCode through parseErrorCode. It then connects in mode 2 to the returned address and sends
 * the file in chunks, each prefixed with a 36-byte header filled by VideoCommand, posting the
 * chunk count as progress. reportResult turns the final status into a message, and for cancels and
 * generic errors asks the app to delete the export created for the upload.
 */
package app.transfer;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.siemens.siveillancevms.R;

import app.comm.HttpConnection;
import app.comm.VideoCommand;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class UploadThread extends TransferThread {
    private final Uri uri;

    public UploadThread(Activity activity, Uri uri) {
        super(activity);
        this.uri = uri;
        setName("UploadingImportFootageThread");
    }

    /**
     * Null means the server sent no code and counts as OK. 38 and 39 map to the size and type
     * errors, and any other number is also OK. Non-numeric text such as "x" gives the generic
     * upload error.
     */
    private TransferStatus parseErrorCode(String errorCode) {
        TransferStatus status = TransferStatus.STATUS_OK;
        try {
            if (errorCode != null) {
                int error = Integer.valueOf(errorCode);
                if (error == 38) {
                    status = TransferStatus.ERROR_UPLOADING_FILE_SIZE_OVER_LIMIT;
                } else if (error == 39) {
                    status = TransferStatus.ERROR_UPLOADING_FILE_TYPE_NOT_ALLOWED;
                }
            }
        } catch (NumberFormatException nfe) {
            status = TransferStatus.ERROR_UPLOADING;
        }
        return status;
    }

    /**
     * exportId is null unless the server reported no error code. Cancels and generic errors pass
     * it to deleteInvestigation.
     */
    private void reportResult(TransferStatus status, String exportId) {
        switch (status) {

            case STATUS_OK:
                showMessage(context.getString(R.string.file_uploaded));
                break;

            case STATUS_CANCEL:
                app.deleteInvestigation(exportId);
                break;

            // Also used when the settings lack a Protocol; no deleteInvestigation call is made
            // here.
            case ERROR_CONNECTION_REFUSED:
                showMessage(context.getString(R.string.error_uploading));
                break;

            case ERROR_UPLOADING:
                app.deleteInvestigation(exportId);
                showMessage(context.getString(R.string.error_uploading));
                break;

            case ERROR_UPLOADING_FILE_SIZE_OVER_LIMIT:
                showMessage(context.getString(R.string.error_uploading_file_size_over_limit));
                break;

            case ERROR_UPLOADING_FILE_TYPE_NOT_ALLOWED:
                showMessage(context.getString(R.string.error_uploading_file_type_not_allowed));
                break;

            default:
                break;
        }
    }

    private void upload() {
        File file = null;
        String name = null;
        String size = null;

        // A file URI is read directly from its path; any other scheme goes through the content
        // resolver, which supplies the display name and size from the first row.
        boolean fileUri = "file".equals(uri.getScheme());
        if (fileUri) {
            file = new File(uri.getPath());
            name = file.getName();
            // The size travels as a decimal string, e.g. "1048576", both to the settings request
            // and to the progress calculation.
            size = String.valueOf(file.length());
        } else {
            String[] column = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            Cursor cursor = context.getContentResolver().query(uri, column, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                size = cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE));
                cursor.close();
            }
        }

        // A file whose name or size is unknown can't be announced to the server.
        if (name == null || size == null) {
            reportResult(TransferStatus.ERROR_UPLOADING, null);
            return;
        }

        // A null response ends the upload without any message.
        HashMap<String, String> response = app.fetchServerSetting(name, size, null);
        if (response != null) {
            TransferStatus status = parseErrorCode(response.get("ErrorCode"));
            InputStream inputStream = null;
            String exportId = null;
            if (status == TransferStatus.STATUS_OK) {
                // Only read when the code parsed as OK, so error-code results report without an
                // export id.
                exportId = response.get("ExportId");
            }
            if (status == TransferStatus.STATUS_OK && response.get("Protocol") != null) {
                // Lowercased so the exact "http"/"https" match in openConnectionWithMode succeeds
                // for values such as "HTTPS".
                String protocol = response.get("Protocol").toLowerCase();
                String host = response.get("Address");
                String port = response.get("Port");
                String streamId = response.get("StreamId");
                String videoId = response.get("VideoId");

                // The path is the configured alias, then /Stream/, the StreamId and a trailing
                // slash.
                final String path = "/" + context.getString(R.string.communication_alias) + "/Stream/" + streamId + "/";
                HttpConnection connection = openConnectionWithMode(
                        protocol,
                        host,
                        Integer.valueOf(port),
                        path,
                        2);
                if (connection != null) {
                    try {
                        inputStream = fileUri ? new FileInputStream(file) : context.getContentResolver().openInputStream(uri);
                        if (inputStream != null) {
                            int bufferSize = chooseBufferSize();
                            // Max is the expected chunk count: 1,000,000 bytes with a 65,536-byte
                            // buffer gives 15.26, rounded to 15; counter then advances by one per
                            // chunk sent.
                            showProgress(Math.round((float)Long.valueOf(size) / (float) bufferSize));

                            byte[] buffer = new byte[bufferSize];
                            int read = 0;
                            int counter = 0;
                            VideoCommand cmd = new VideoCommand(videoId);
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            // Reset here because the dismiss listener sets it whenever a dialog
                            // closes.
                            cancelled = false;
                            while (!cancelled && (read = inputStream.read(buffer)) != -1) {
                                // Each chunk is sent behind a 36-byte header filled in by the video command.
                                output.reset();
                                // A zeroed placeholder that fillHeader overwrites in the copied
                                // array, together with the current time; a full 65,536-byte read
                                // sends 65,572 bytes.
                                byte[] cmdbuffer = new byte[36];
                                output.write(cmdbuffer);
                                output.write(buffer, 0, read);
                                cmdbuffer = output.toByteArray();
                                long timeStamp = System.currentTimeMillis();
                                cmd.fillHeader(cmdbuffer, 0, timeStamp);
                                connection.sendBytes(cmdbuffer);
                                // Called after every chunk; its return value is not used.
                                connection.getContentStream();
                                updateProgress(++counter);
                            }

                            // Decided before finally posts dismissProgress, whose listener would
                            // otherwise make every upload look cancelled.
                            status = cancelled ? TransferStatus.STATUS_CANCEL : TransferStatus.STATUS_OK;
                        } else {
                            status = TransferStatus.ERROR_UPLOADING;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        status = TransferStatus.ERROR_UPLOADING;
                    } finally {
                        closeAll(connection, new Closeable[] { inputStream });
                        dismissProgress();
                    }
                } else {
                    // A null connection, from an unknown protocol or a construction failure, is
                    // reported as refused.
                    status = TransferStatus.ERROR_CONNECTION_REFUSED;
                }
            } else {
                // Settings with no error code but no Protocol are also reported as refused;
                // statuses from error codes pass through unchanged.
                if (status == TransferStatus.STATUS_OK) {
                    status = TransferStatus.ERROR_CONNECTION_REFUSED;
                }
            }

            reportResult(status, exportId);
        }
    }

    @Override
    protected void runTransfer() {
        upload();
    }

    @Override
    protected String getTitle() {
        return context.getString(R.string.lbl_import);
    }
}
