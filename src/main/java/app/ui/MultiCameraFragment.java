/*
 * A grid of cameras that asks the image loader for each visible cell's thumbnail at one start
 * time. Tapping a cell opens a camera preview. The start time comes from the host activity's
 * intent and is forwarded with the camera's index and the camera count. Pending requests are
 * tracked by handle so a cell is not requested twice.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

import app.model.RelatedCamera;
import com.velvoza.mobile.ux.CameraGridFragment;
import com.velvoza.mobile.ux.CameraPreviewActivity;

import logging.Logger;

import java.util.ArrayList;

public class MultiCameraFragment extends CameraGridFragment {

    private long startTime;

    @Override
    protected void onCellShown(int position) {
        // Don't request the image again if it's in progress
        if (!pendingImagePositions.containsValue(position)) {
            Logger.debug("MultiCameraFragment", "loadVideo: " + position);
            Long hRequest = imageLoader.requestThumbnail(cameraItems.get(position).getId().toString(),
                    startTime);
            // The handle keys the pending map, so this position is skipped while its request is
            // tracked.
            pendingImagePositions.put(hRequest, position);
        }
    }

    @Override
    protected void openCamera(String cameraName, String guid, int position) {
        Intent intent = new Intent(getActivity(), CameraPreviewActivity.class);
        intent.setAction("android.intent.action.VIEW");
        intent.putExtra("CameraName", cameraName);
        intent.putExtra("CameraId", guid);
        intent.putExtra("CameraCount", cameras.length);
        intent.putExtra("CameraCurrent", position);
        intent.putExtra("CameraStartTime", startTime);
        intent.putExtra("DoNotKeepCurrentActivity", true);

        startActivity(intent);
    }


    public MultiCameraFragment(String contentDescription, ArrayList<RelatedCamera> cameras) {
        super(contentDescription, cameras);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the intent has no start time.
        startTime = getActivity().getIntent().getLongExtra("CameraStartTime", 0);

    }
}
