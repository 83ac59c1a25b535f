/*
 * A grid of investigation cameras whose thumbnails are requested over the investigation's time
 * range. Tapping a cell opens a preview screen for that investigation. onCreate reads the time
 * range, investigation id and record and PiP flags from the host activity's intent, and these are
 * passed on unchanged when a camera opens. The pending map, keyed by request handle and holding
 * cell positions, keeps a cell from being requested twice.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

import app.model.RelatedCamera;
import com.velvoza.mobile.ux.CameraGridFragment;
import com.velvoza.mobile.ux.InvestigationCameraPreviewActivity;

import java.util.ArrayList;

public class InvestigationCameraFragment extends CameraGridFragment {

    private String                  investigationId;
    private Long                    startTime;
    private Long                    endTime;
    private boolean                 showRecords;
    private boolean                 showLivePiP;

    @Override
    public void onPause() {
        super.onPause();
        // Stops thumbnail work while the fragment is not visible; onResume restarts it.
        imageLoader.shutdownExecutor();
    }

    /**
     * Pending positions are cleared before the loader runs again, so cells shown after the pause
     * are requested afresh.
     */
    @Override
    public void onResume() {
        pendingImagePositions.clear();
        imageLoader.restartExecutor();
        super.onResume();
    }

    @Override
    protected void onCellShown(int position) {
        // Don't request the image again if it's in progress
        if (!pendingImagePositions.containsValue(position)) {
            // The span is end minus start, but never below 4000 ms. A range of 10000 to 12000
            // requests 4000, and with both extras missing, start is 0 and the span is 4000.
            long timeSpan = Math.max(endTime - startTime, 4000L);
            Long hRequest = imageLoader.requestThumbnailAfter(cameraItems.get(position).getId().toString(),
                    startTime, timeSpan, investigationId);
            // The returned handle keys the pending map, so this cell is skipped until its entry is
            // removed.
            pendingImagePositions.put(hRequest, position);
        }
    }

    @Override
    protected void openCamera(String cameraName, String guid, int position) {
        Intent intent = new Intent(getActivity(), InvestigationCameraPreviewActivity.class);

        intent.setAction("android.intent.action.VIEW");
        intent.putExtra("InvestigationId", investigationId);
        intent.putExtra("CameraEndTime", endTime);
        intent.putExtra("CameraShowRecords", showRecords);
        intent.putExtra("CameraShowLivePiP", showLivePiP);
        intent.putExtra("CameraName", cameraName);
        intent.putExtra("CameraId", guid);
        intent.putExtra("CameraCount", cameras.length);
        intent.putExtra("CameraCurrent", position);
        intent.putExtra("CameraStartTime", startTime);
        intent.putExtra("DoNotKeepCurrentActivity", true);

        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras default to 0 and false when the intent lacks them.
        investigationId = getActivity().getIntent().getStringExtra("InvestigationId");
        startTime = getActivity().getIntent().getLongExtra("CameraStartTime", 0);
        endTime = getActivity().getIntent().getLongExtra("CameraEndTime", 0);
        showRecords = getActivity().getIntent().getBooleanExtra("CameraShowRecords", false);
        showLivePiP = getActivity().getIntent().getBooleanExtra("CameraShowLivePiP", false);
    }

    @Override
    public void onCanvasLoaded() {
        super.onCanvasLoaded();
    }

    /**
     * A no-argument constructor lets the system recreate the fragment, which then takes its state
     * from the activity intent in onCreate.
     */
    public InvestigationCameraFragment() {
        super();
    }

    public InvestigationCameraFragment(String contentDescription, ArrayList<RelatedCamera> cameras) {
        super(contentDescription, cameras);
    }
}
