/*
 * Shows one investigation and lets the user delete it or any of its exports. onViewCreated reads
 * the investigation from the arguments and lays out either the single old-format package or the
 * Db, AVI and MKV rows. It then starts worker threads, and each one posts a Message to handler.
 * The handler's what code (201 details loaded, 202 export size, 205 investigation deleted, 301 to
 * 303 export deleted) picks the view update that runs on the handler's thread. The investigation
 * field is shared by all of these and is replaced when code 201 brings a loaded result;
 * bindInvestigation then redraws from it, and refreshTimes rewrites the three time texts on every
 * resume.
 */
package com.velvoza.mobile.ux;

import app.comm.Command;
import app.comm.InvestigationErrorMapper;
import app.manager.SnackbarHelperKt;
import app.model.RelatedCamera;
import app.model.ServerInfo;
import app.transfer.DownloadThread;
import app.ui.ViewUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import common.ExportResult;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Displays information regarding an investigation and shows the options for loading or deleting it.
 */
public class InvestigationDetailsFragment extends ToolbarFragment {

    /**
     * Names of the string resources for size units, indexed by how many times formatSize divided
     * the value by 1024: index 0 is bytes, and each step up is one more division.
     */
    private static String[] sizeUnits = {"metric_bytes", "metric_KB", "metric_MB", "metric_GB", "metric_TB"};

    /**
     * Started in onResume and stopped in onPause; its isEnabled result also decides whether
     * onViewCreated starts loading details at all.
     */
    protected final ScreenTracker screenTracker = new ScreenTracker(getClass().getSimpleName());

    /**
     * Taken from the "investigation" argument in onViewCreated and replaced by the handler when
     * code 201 brings a loaded result; every binder, dialog and action below reads it.
     */
    ServerInfo investigation = null;
    /**
     * True when the investigation is in the old format. Then it has a single export whose details
     * are right in the investigation instance. Otherwise the investigation has separate export items
     * (database, AVI, MKV) and the details about each one must be loaded separately.
     */
    private boolean isOldPackage;

    /**
     * When the investigasion is old format, the second flag indicates the fact that this is a snapshot and not
     * an Avi recording. In this case the investigation overview only shows the time of the snapshot and not the start
     * time and end time.
     */
    private boolean isSnapshot;

    /**
     * Kept so refreshTimes can rewrite the times on resume. They stay null until bindInvestigation
     * fills them, and endTimeView also stays null for snapshots and imported investigations.
     */
    private TextView startTimeView;
    private TextView endTimeView = null;

    private TextView modifiedAtView;

    /**
     * Assigned only in the new-format branch of onViewCreated, so they are null for old packages;
     * the 202 and 301 to 303 handler cases make them visible or invisible.
     */
    private Button deleteDbButton;
    private Button deleteAviButton;
    private Button deleteMkvButton;

    /**
     * Text shown wherever no size is known: "0 " followed by the bytes unit text. It is set in
     * onViewCreated before any view uses it, and it is static, so all instances share it.
     */
    static String sizePlaceholder = null;

    /**
     * Receives every worker result, and msg.what selects the view update. A message that arrives
     * after the fragment has left its activity is dropped by the first check.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                // investigation details loaded
                case 201:
                    // A null obj means getFirstExport returned nothing, so an error dialog is
                    // shown instead of binding.
                    if (msg.obj != null) {
                        investigation = (ServerInfo) msg.obj;
                        // The loaded result replaces the field even when the fragment is not
                        // added, but views are bound only while it is added.
                        if (isAdded()) {
                            // bindInvestigation finds its views through
                            // application.getCurrentActivity(), so it is set here when empty.
                            if (null == application.getCurrentActivity()) {
                                application.setCurrentActivity(getActivity());
                            }
                            bindInvestigation();
                        }
                    } else {
                        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(getActivity(), -1);
                        builder.setTitle(R.string.investigation_error).setMessage(R.string.investigation_loadErrorMessage).setPositiveButton(R.string.dlgOKBtn,
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(android.content.DialogInterface dialog, int id) {
                                        if (getActivity() != null) {
                                            // Inside MainSpinnerActivity the drawer is opened and
                                            // the views cleared instead of finishing the activity.
                                            if (getActivity() instanceof MainSpinnerActivity) {
                                                ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
                                                // In MainSpinnerActivity the fragment stays on
                                                // screen, so its texts are emptied rather than left
                                                // showing the previous investigation.
                                                resetViews();
                                            } else {
                                                getActivity().finish();
                                            }
                                        }
                                    }
                                });
                        SnackbarHelperKt.createHolder().showBuilderInContext(builder, getActivity());

                    }
                    break;
                // database export deleted
                case 301: {
                    // A null result means the database export was deleted. Its size returns to the
                    // placeholder and its delete button is hidden while keeping its space in the
                    // layout.
                    ExportResult item = (ExportResult) msg.obj;

                    if (item != null) {
                        showDeleteExportError(item);
                    } else {
                        TextView textView = (TextView) getActivity().findViewById(R.id.investigationDbSize);
                        textView.setText(sizePlaceholder);
                        deleteDbButton.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                // AVI export deleted
                case 302: {
                    // Same handling as the database case, for the AVI row.
                    ExportResult item = (ExportResult) msg.obj;

                    if (item != null) {
                        showDeleteExportError(item);
                    } else {
                        TextView textView = (TextView) getActivity().findViewById(R.id.investigationAviSize);
                        textView.setText(sizePlaceholder);
                        deleteAviButton.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                // MKV export deleted
                case 303: {
                    // Same handling as the database case, for the MKV row.
                    ExportResult item = (ExportResult) msg.obj;

                    if (item != null) {
                        showDeleteExportError(item);
                    } else {
                        TextView textView = (TextView) getActivity().findViewById(R.id.investigationMkvSize);
                        textView.setText(sizePlaceholder);
                        deleteMkvButton.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                // investigation deleted
                case 205:
                    // A non-null result means the deletion failed; the error dialog is titled with
                    // the investigation name.
                    if (msg.obj != null) {
                        ExportResult item = (ExportResult) msg.obj;
                        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(getActivity(), -1);
                        builder.setTitle(investigation.getName()).setMessage(R.string.investigation_deleteErrorMessage).setPositiveButton(R.string.dlgOKBtn,
                                null);
                        SnackbarHelperKt.createHolder().showBuilderInContext(builder, getActivity());
                    } else {
                        // On success, a drawer layout means this fragment shares its activity. It
                        // then removes itself, and in MainSpinnerActivity it first opens the
                        // drawer and reloads the first InvestigationsFragment it finds. Without a
                        // drawer layout, the whole activity is closed.
                        if (getActivity().findViewById(R.id.drawer_layout) != null) {
                            if (getActivity() instanceof MainSpinnerActivity) {
                                ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
                                for (int i = 0; i < getFragmentManager().getFragments().size(); i++) {
                                    if (getFragmentManager().getFragments().get(i) instanceof InvestigationsFragment) {
                                        InvestigationsFragment fragment = ((InvestigationsFragment) getFragmentManager().getFragments().get(i));
                                        fragment.loadInvestigations();
                                        break;
                                    }
                                }
                            }

                            getActivity().getSupportFragmentManager().beginTransaction().remove(InvestigationDetailsFragment.this).commit();
                        } else {
                            getActivity().finish();
                        }
                    }
                    break;
                // export details loaded
                case 202:

                    // loadExportDetails posts null when no sub-item came back, and then no row
                    // changes.
                    if (msg.obj == null) {
                        break;
                    }

                    Command.ExportSubItem item = (Command.ExportSubItem) msg.obj;

                    // For the new format, the property whose value matches the item id (ignoring
                    // case) tells which row gets the size. For example, properties {AviExportId:
                    // "abc"} and an item id of "ABC" fill the AVI row and show its delete button.
                    if (!isOldPackage) {
                        Iterator<String> it = investigation.getProperties().keySet().iterator();
                        String exportKey;
                        while (it.hasNext()) {
                            exportKey = it.next();
                            if (investigation.getProperties().get(exportKey).equalsIgnoreCase(item.getId())) {
                                if (exportKey.equalsIgnoreCase("DbExportId")) {
                                    TextView textView = (TextView) getActivity().findViewById(R.id.investigationDbSize);
                                    textView.setText(formatSize(item.getSize()));
                                    deleteDbButton.setVisibility(View.VISIBLE);
                                } else if (exportKey.equalsIgnoreCase("AviExportId")) {
                                    TextView textView = (TextView) getActivity().findViewById(R.id.investigationAviSize);
                                    textView.setText(formatSize(item.getSize()));
                                    deleteAviButton.setVisibility(View.VISIBLE);
                                } else if (exportKey.equalsIgnoreCase("MkvExportId")) {
                                    TextView textView = (TextView) getActivity().findViewById(R.id.investigationMkvSize);
                                    textView.setText(formatSize(item.getSize()));
                                    deleteMkvButton.setVisibility(View.VISIBLE);
                                }

                                // Handling stops at the first matching key, so later keys are
                                // never checked.
                                return;
                            }
                        }
                    } else {
                        // An old package has one size row, whatever the item's key.
                        TextView textView = (TextView) getActivity().findViewById(R.id.investigationOldPackageSize);
                        textView.setText(formatSize(item.getSize()));
                    }

                    break;
            }
        }

    };

    /**
     * Any failed export deletion shows the same message, titled with the investigation name.
     */
    private void showDeleteExportError(ExportResult result) {
        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(getActivity(), -1);
        builder.setTitle(investigation.getName()).setMessage(R.string.investigation_deleteExportErrorMessage).setPositiveButton(R.string.dlgOKBtn,
                null);
        SnackbarHelperKt.createHolder().showBuilderInContext(builder, getActivity());
    }

    /**
     * Clears what bindInvestigation shows: the texts are emptied, the sizes go back to
     * sizePlaceholder and the error line is hidden.
     */
    private void resetViews() {
        // getView() is null before onCreateView or after the view is destroyed, and then there is
        // nothing to clear.
        View view = getView();
        if (view == null) {
            return;
        }
        int[] textIds = {R.id.investigationName, R.id.investigationState, R.id.investigationModifiedAt,
                R.id.investigationCreatedBy, R.id.investigationSnapshotTime, R.id.investigationStartTime,
                R.id.investigationEndTime, R.id.investigationDurationText};
        for (int id : textIds) {
            TextView textView = view.findViewById(id);
            if (textView != null) {
                textView.setText("");
            }
        }
        int[] sizeIds = {R.id.investigationOldPackageSize, R.id.investigationDbSize, R.id.investigationAviSize,
                R.id.investigationMkvSize, R.id.investigationImportedSize};
        for (int id : sizeIds) {
            TextView textView = view.findViewById(id);
            if (textView != null) {
                textView.setText(sizePlaceholder);
            }
        }
        View errorText = view.findViewById(R.id.investigationError);
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws everything from the investigation field after the handler stores a loaded result. It
     * starts with resetViews so that no value from an earlier bind remains.
     */
    private void bindInvestigation() {
        resetViews();

        if (application == null) {
            return;
        }

        Activity activity = application.getCurrentActivity();

        // The version string also serves as a state: "Imported" and "InProgress" are compared
        // against it here, and "Old" is compared in onViewCreated.
        boolean isImported = "Imported".equalsIgnoreCase(investigation.getVersion());

        TextView tv = (TextView) activity.findViewById(R.id.investigationName);
        tv.setText(investigation.getName());

        tv = (TextView) activity.findViewById(R.id.investigationState);
        tv.setTextColor(investigation.getVersion().equalsIgnoreCase("InProgress") ?
                activity.getResources().getColor(R.color.tint_color) : activity.getResources().getColor(R.color.descrcolor));
        // The version is looked up as the name of a string resource. getIdentifier returns 0 when
        // no such resource exists, and then the state text stays empty from resetViews.
        int resId = activity.getResources().getIdentifier(investigation.getVersion(), "string", activity.getPackageName());

        if (resId != 0) {
            tv.setText(activity.getString(resId));
        }

        // This formatter is used only for the snapshot time; the other times go through
        // formatDateTime.
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        formatter.setTimeZone(TimeZone.getDefault());

        modifiedAtView = (TextView) activity.findViewById(R.id.investigationModifiedAt);
        modifiedAtView.setText(formatDateTime(investigation.getUpdateTime()));

        tv = (TextView) activity.findViewById(R.id.investigationCreatedBy);
        tv.setText(investigation.getAddress());

        // In this screen, expire time is the start or snapshot time, sync time is the end, and
        // update time is the modified time.
        if (isSnapshot) {
            tv = (TextView) activity.findViewById(R.id.investigationSnapshotTime);
            tv.setText(formatter.format(new Date((investigation.getExpireTime()))));
        } else {
            startTimeView = (TextView) activity.findViewById(R.id.investigationStartTime);
            startTimeView.setText(formatDateTime(investigation.getExpireTime()));

            // An imported investigation has no end time, duration or export rows; only the
            // imported-package row is shown.
            if (isImported) {
                activity.findViewById(R.id.investigationEnd).setVisibility(View.GONE);
                activity.findViewById(R.id.investigationDuration).setVisibility(View.GONE);
                activity.findViewById(R.id.investigationOldPackage).setVisibility(View.GONE);
                activity.findViewById(R.id.investigationDbPackage).setVisibility(View.GONE);
                activity.findViewById(R.id.investigationAviPackage).setVisibility(View.GONE);
                activity.findViewById(R.id.investigationMkvPackage).setVisibility(View.GONE);
                activity.findViewById(R.id.investigationImportedPackage).setVisibility(View.VISIBLE);

                TextView exportSizeText = (TextView) activity.findViewById(R.id.investigationImportedSize);

                List<RelatedCamera> exportItems = investigation.getExports();

                // Only the first export's "Size" property is shown. A null list keeps the
                // placeholder.
                if (exportItems == null) {
                    exportSizeText.setText(sizePlaceholder);
                } else {
                    exportSizeText.setText(formatSize(Long.valueOf(exportItems.get(0).getProperty("Size"))));
                }
            } else {
                endTimeView = (TextView) activity.findViewById(R.id.investigationEndTime);
                endTimeView.setText(formatDateTime(investigation.getSyncTime()));

                TextView durationText = (TextView) activity.findViewById(R.id.investigationDurationText);
                // The duration is end minus start in milliseconds. For example, 3,723,000 ms gives
                // 1 hour, 62 % 60 = 2 minutes and 3723 % 60 = 3 seconds, shown as "01:02:03".
                // Hours are not wrapped, so 25 hours shows as 25.
                Long diff = investigation.getSyncTime() - investigation.getExpireTime();
                durationText.setText(String.format(activity.getResources().getConfiguration().locale, "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(diff),
                        TimeUnit.MILLISECONDS.toMinutes(diff) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(diff) % TimeUnit.MINUTES.toSeconds(1)));
            }
        }

        // Without a legacy server the package size comes with the investigation properties
        if (application.getConnectionSession() != null && !application.getConnectionSession().isLegacyServer()) {
            // The "PackageSize" property is parsed as bytes and written to the old-package size
            // row.
            TextView textView = (TextView) activity.findViewById(R.id.investigationOldPackageSize);
            textView.setText(formatSize(Long.parseLong(investigation.getProperties().get("PackageSize"))));
        }

        Button button = (Button) activity.findViewById(R.id.camerasButton);

        // The button downloads an imported investigation; for any other investigation it opens the
        // cameras, and its label gives the count when there is more than one camera.
        if (isImported) {
            button.setText(getString(R.string.lbl_download));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadInvestigation();
                }
            });
        } else {
            if (investigation.getCameras().size() > 1) {
                button.setText(activity.getString(R.string.btn_see_cameras, investigation.getCameras().size()));
            } else {
                button.setText(activity.getString(R.string.btn_see_camera));
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCameras();
                }
            });
        }

        // getIndex carries an error code here. A negative value shows the mapped error text and
        // hides the action button; zero or more hides the error line and shows the button.
        int error = investigation.getIndex();

        if (error < 0) {
            TextView errorText = (TextView) activity.findViewById(R.id.investigationError);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(activity.getString(InvestigationErrorMapper.getErrorTextResource(error)));
            button.setVisibility(View.GONE);
        } else {
            activity.findViewById(R.id.investigationError).setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the sub-items of one export id on a worker thread. It posts only the first one, or
     * null when there are none, under msgCode, and the handler's 202 case matches it back to a row
     * by id.
     */
    private void loadExportDetails(final String exportId, final int msgCode) {
        new Thread("Load investigation export details") {
            public void run() {

                Message message = new Message();
                message.what = msgCode;
                message.obj = null;

                List<Command.ExportSubItem> exportItems = application.fetchLicenseItems(exportId);

                if (exportItems != null && exportItems.size() > 0) {
                    message.obj = exportItems.get(0);
                }

                handler.sendMessage(message);

            }
        }.start();
    }

    /**
     * With more than one camera, every camera is bundled into the multi-camera screen with the
     * investigation's time range. Otherwise only the first camera opens in the single preview.
     */
    private void openCameras() {
        if (investigation.getCameras().size() > 1) {
            Intent intent = new Intent(getActivity(), MultiCameraActivity.class);
            intent.putExtra("MultiCameraFragmentType", MultiCameraActivity.ViewType.MultiCameraFragment_Investigations);
            intent.putExtra("MultiCameraTitle", investigation.getName());
            intent.putExtra("InvestigationId", investigation.getUuid().toString());
            intent.putExtra("CameraName", investigation.getName());

            Bundle bundle = new Bundle();
            bundle.putSerializable("RelatedCameras", new ArrayList<>(investigation.getCameras()));

            intent.putExtra("RelatedCameras", bundle);
            intent.putExtra("CameraStartTime", investigation.getExpireTime());
            intent.putExtra("CameraEndTime", investigation.getSyncTime());
            intent.putExtra("CameraShowRecords", true);
            intent.putExtra("CameraShowLivePiP", false);

            startActivity(intent);
        } else {
            openCameraPreview();
        }
    }

    /**
     * Each view is null until bindInvestigation assigns it, so only the times already shown are
     * rewritten.
     */
    private void refreshTimes() {
        if (investigation != null) {
            if (modifiedAtView != null) {
                modifiedAtView.setText(formatDateTime(investigation.getUpdateTime()));
            }
            if (startTimeView != null) {
                startTimeView.setText(formatDateTime(investigation.getExpireTime()));
            }
            if (endTimeView != null) {
                endTimeView.setText(formatDateTime(investigation.getSyncTime()));
            }
        }
    }

    /**
     * Divides by 1024 while the value is at least 1024, counting the steps in i. For example,
     * 1,572,864 bytes gives 1536 and then 1.5 with i = 2, and "%.0f" rounds it to "2" followed by
     * the metric_MB text. When i is above 2, two decimals are kept. Returns null if the unit
     * string resource does not exist.
     */
    private String formatSize(long size) {

        // Divide by 1024 until the value fits the unit
        int i = 0;
        double newSize = size;
        while (newSize >= 1024 && i < 5) {
            i++;
            newSize /= 1024;
        }

        // The unit is looked up by resource name, so sizeUnits entries must match string resource
        // names.
        int msgId = getResources().getIdentifier(sizeUnits[i], "string", getActivity().getPackageName());
        String units = null;
        if (msgId != 0) {
            units = getString(msgId);
            return String.format(i > 2 ? "%.2f %s" : "%.0f %s", newSize, units);
        }

        return null;
    }

    /**
     * Both dialog buttons share one listener. Only the positive button starts the worker that
     * deletes the investigation and posts its result under 205.
     */
    private void confirmDelete() {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    new Thread("Delete investigation") {
                        public void run() {

                            ExportResult result = application.deleteInvestigation(investigation.getUuid().toString());

                            Message message = new Message();
                            message.what = 205;
                            message.obj = result;

                            handler.sendMessage(message);
                        }
                    }.start();
                }
            }
        };

        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(getActivity(), -1);
        builder.setTitle(investigation.getName())
                .setMessage(R.string.investigation_deleteMessage)
                .setPositiveButton(R.string.dlgDeleteBtn, listener)
                .setNegativeButton(R.string.dlgCancelBtn, listener);

        SnackbarHelperKt.createHolder().showBuilderInContext(builder, getActivity());

    }

    private void openCameraPreview() {
        // Only the first camera is previewed, with the investigation's start and end times.
        String cameraId = investigation.getCameras().get(0).getId().toString();

        Intent browser = new Intent(getActivity(), InvestigationCameraPreviewActivity.class);
        browser.putExtra("InvestigationId", investigation.getUuid().toString());
        browser.putExtra("CameraName", investigation.getName());
        browser.putExtra("CameraId", cameraId);
        browser.putExtra("CameraStartTime", investigation.getExpireTime());
        browser.putExtra("CameraEndTime", investigation.getSyncTime());
        browser.putExtra("CameraShowRecords", true);
        browser.setAction(Intent.ACTION_VIEW);

        startActivity(browser);
    }

    /**
     * Maps the tapped button to its handler code, dialog title and the export type string passed
     * to deleteExport. Any other view is ignored.
     */
    private void showDeleteExportDialog(View button) {

        String breadcrumb;
        String exportType;
        int messageWhat;

        if (button.equals(deleteDbButton)) {
            messageWhat = 301;
            breadcrumb = getString(R.string.lbl_database_package);
            exportType = "Db";
        } else if (button.equals(deleteAviButton)) {
            messageWhat = 302;
            breadcrumb = getString(R.string.lbl_avi_package);
            exportType = "Avi";
        } else if (button.equals(deleteMkvButton)) {
            messageWhat = 303;
            breadcrumb = getString(R.string.lbl_mkv_package);
            exportType = "Mkv";
        } else {
            return;
        }

        DeleteExportListener listener = new DeleteExportListener(this, exportType, messageWhat);

        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(getActivity(), -1);
        builder.setTitle(breadcrumb)
                .setMessage(R.string.investigation_deleteExportMessage)
                .setPositiveButton(R.string.dlgDeleteBtn, listener)
                .setNegativeButton(R.string.dlgCancelBtn, listener);
        SnackbarHelperKt.createHolder().showBuilderInContext(builder, getActivity());
    }

    /**
     * Shows the old package's single export: a snapshot as an image, a recording as video between
     * the investigation's start and end. The video screen's download choice (result 1) downloads it.
     */
    private void openExportPreview() {
        RelatedCamera export = investigation.getExports().get(0);
        Intent preview = new Intent(getActivity(), isSnapshot ? ExportPreviewImageActivity.class : ExportPreviewVideoActivity.class);
        preview.putExtra("CameraName", investigation.getName());
        preview.putExtra("CameraId", investigation.getCameras().get(0).getId().toString());
        // The preview link is the export's "Link" value with a leading slash.
        preview.putExtra("PreviewLink", "/" + export.getValue("Link"));
        preview.putExtra("StartTime", investigation.getExpireTime());
        preview.putExtra("EndTime", investigation.getSyncTime());
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(preview, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must be 1 before a download starts.
        if (requestCode == 1 && resultCode == 1) {
            downloadInvestigation();
        }
    }

    private void downloadInvestigation() {
        // Only the first export is downloaded; a null list means there is nothing to download.
        List<RelatedCamera> relatedCameras = investigation.getExports();

        if (relatedCameras == null) {
            return;
        }

        RelatedCamera camera = relatedCameras.get(0);

        DownloadThread downloadThread = new DownloadThread(getActivity(), camera);
        downloadThread.start();

    }

    /**
     * Uses a short date and a medium time in the default locale and time zone, read on each call.
     */
    private String formatDateTime(long dateTime) {
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        return formatter.format(dateTime);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.investigation_details_form, container, false);

        LoadingLayout loadingSpinner = (LoadingLayout) view.findViewById(R.id.loading);
        setLoadingLayout(loadingSpinner);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item returns true, so each one is reported as handled. Delete and help run only
        // while the loading layout exists and is not visible.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                if (MainApplication.serverClient != null) {
                    // loadingCallback is unregistered before finishing so the server client no
                    // longer calls back into this fragment.
                    MainApplication.serverClient.unregister(loadingCallback);
                }
                getActivity().finish();
                break;

            case R.id.item_delete:
                if ((getLoadingLayout() != null) && (false == (getLoadingLayout().isVisible()))) {
                    confirmDelete();
                }
                break;

            case R.id.item_milestone:
                if ((getLoadingLayout() != null) && (false == (getLoadingLayout().isVisible()))) {
                    application.openHelp();
                }
                break;

        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        screenTracker.stopTracking();
    }

    @Override
    public void onResume() {
        super.onResume();
        screenTracker.startTracking(getActivity());
        // The times are formatted again so they reflect the current default locale and time zone
        // after a pause.
        refreshTimes();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        setScreenTitle(getString(R.string.investigations_list_title));

        // The action-bar delete button calls confirmDelete directly, without the loading check
        // used in onOptionsItemSelected.
        if (getActionBarLayout() != null) {
            // Add the delete button
            ImageButton deleteButton = new ImageButton(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            deleteButton.setLayoutParams(layoutParams);
            deleteButton.setImageResource(R.drawable.delete_selector);
            deleteButton.setId(R.id.item_delete);
            deleteButton.setBackground(null);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDelete();
                }
            });
            getActionBarLayout().addView(deleteButton);
        }

        // The argument must hold the investigation, because getVersion is called on it below.
        investigation = (ServerInfo) getArguments().getSerializable("investigation");

        // Set before any row shows a size, since every size view starts from it.
        sizePlaceholder = "0 " + getString(R.string.metric_bytes);

        View.OnClickListener deleteListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDeleteExportDialog(v);
            }
        };

        // Only an exact, case-sensitive "Old" selects the single-package layout.
        isOldPackage = investigation.getVersion().equals("Old") ? true : false;

        if (isOldPackage) {
            getActivity().findViewById(R.id.investigationOldPackage).setVisibility(View.VISIBLE);
            TextView oldPackageText = (TextView) getActivity().findViewById(R.id.investigationOldPackageName);

            String packageType = null;
            // On a legacy server, the first property key names the package type; otherwise the
            // "PackageType" property does. A JPEG or PNG type marks a snapshot.
            if (application.getConnectionSession() != null && application.getConnectionSession().isLegacyServer()) {
                Iterator<String> it = investigation.getProperties().keySet().iterator();
                packageType = it.next();
            } else {
                packageType = investigation.getProperties().get("PackageType");
            }

            if (packageType.equalsIgnoreCase("JpegExportId")) {
                oldPackageText.setText(getString(R.string.lbl_jped_package));
                isSnapshot = true;
            } else if (packageType.equalsIgnoreCase("PngExportId")) {
                oldPackageText.setText(getString(R.string.lbl_png_package));
                isSnapshot = true;
            } else if (packageType.equalsIgnoreCase("DbExportId")) {
                oldPackageText.setText(getString(R.string.lbl_database_package));
            } else if (packageType.equalsIgnoreCase("AviExportId")) {
                oldPackageText.setText(getString(R.string.lbl_avi_package));
            } else if (packageType.equalsIgnoreCase("MkvExportId")) {
                oldPackageText.setText(getString(R.string.lbl_mkv_package));
            }

            // A snapshot has one time row; a recording has a start, an end and a duration.
            if (isSnapshot) {
                getActivity().findViewById(R.id.investigationSnapshot).setVisibility(View.VISIBLE);
            } else {
                getActivity().findViewById(R.id.investigationStart).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.investigationEnd).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.investigationDuration).setVisibility(View.VISIBLE);
            }

            TextView textView = (TextView) getActivity().findViewById(R.id.investigationOldPackageSize);
            textView.setText(sizePlaceholder);

            // The package opens in the export preview.
            getActivity().findViewById(R.id.investigationOldPackage).setOnClickListener(v -> openExportPreview());
        } else {
            // The new format shows all three export rows with placeholder sizes and wires their
            // delete buttons to showDeleteExportDialog.
            getView().findViewById(R.id.investigationStart).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.investigationEnd).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.investigationDuration).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.investigationDbPackage).setVisibility(View.VISIBLE);
            TextView textView = (TextView) getActivity().findViewById(R.id.investigationDbSize);
            textView.setText(sizePlaceholder);

            deleteDbButton = (Button) getActivity().findViewById(R.id.btnDeleteDb);
            deleteDbButton.setOnClickListener(deleteListener);

            getView().findViewById(R.id.investigationAviPackage).setVisibility(View.VISIBLE);
            textView = (TextView) getActivity().findViewById(R.id.investigationAviSize);
            textView.setText(sizePlaceholder);

            deleteAviButton = (Button) getActivity().findViewById(R.id.btnDeleteAvi);
            deleteAviButton.setOnClickListener(deleteListener);

            getView().findViewById(R.id.investigationMkvPackage).setVisibility(View.VISIBLE);
            textView = (TextView) getActivity().findViewById(R.id.investigationMkvSize);
            textView.setText(sizePlaceholder);

            deleteMkvButton = (Button) getActivity().findViewById(R.id.btnDeleteMkv);
            deleteMkvButton.setOnClickListener(deleteListener);
        }

        // Details load only when screenTracker has a screen to track; otherwise the placeholders remain.
        if (application != null && screenTracker.isEnabled()) {
            if (investigation != null) {
                new Thread("Load investigation details") {
                    public void run() {

                        // Imported investigations ask getFirstExport for full information.
                        boolean fullInfo = "Imported".equalsIgnoreCase(investigation.getVersion());

                        // The handler replaces the field with the loaded result. A null result
                        // reaches the handler as a load failure.
                        ServerInfo loaded = application.getFirstExport(investigation.getUuid().toString(), fullInfo);

                        Message message = new Message();
                        message.what = 201;
                        message.obj = loaded;

                        handler.sendMessage(message);
                    }
                }.start();

                // On a legacy server, sizes come from one export-detail load per property value,
                // and each reports under 202.
                if (application.getConnectionSession() != null && application.getConnectionSession().isLegacyServer()) {
                    for (String key : investigation.getProperties().keySet()) {
                        loadExportDetails(investigation.getProperties().get(key), 202);
                    }
                }
            } else {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps its fields, such as investigation, when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed so that onOptionsItemSelected receives the home, delete and help items.
        setHasOptionsMenu(true);
    }
}
