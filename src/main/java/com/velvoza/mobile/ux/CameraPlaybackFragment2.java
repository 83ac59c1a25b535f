/*
 * Extends the camera playback screen so that it can open the cameras related to the one being
 * played. A single related camera opens straight into a preview activity. Several are passed as a
 * list to the multi-camera activity. Both paths carry the start time and ask for a live
 * picture-in-picture view.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import app.model.RelatedCamera;

public class CameraPlaybackFragment2 extends CameraPlaybackFragment {

    /**
     * The name passed here is the camera argument of openRelatedCameras, not the related camera's
     * own name. The id is sent as a string.
     */
    private void openCameraPreview(RelatedCamera camera, String name, long time) {
        Intent cp = new Intent(getActivity(), CameraPreviewActivity.class);
        cp.putExtra("CameraName", name);
        cp.putExtra("CameraId", camera.getId().toString());
        cp.putExtra("CameraStartTime", time);
        cp.putExtra("CameraShowLivePiP", true);
        cp.setAction(Intent.ACTION_VIEW);
        startActivity(cp);
    }

    /**
     * A null or empty list does nothing. A single camera whose id matches the literal below is not
     * opened.
     */
    public void openRelatedCameras(ArrayList<RelatedCamera> list, String camera, long time, String title) {
        if (list != null) {
            int size = list.size();
            if (size == 1) {
                RelatedCamera item = list.get(0);
                if (!item.getId().equals("00000000-0000-0000-0000-000000000000"))
                    openCameraPreview(item, camera, time);
            } else if (size > 1) {
                Intent multiCam = new Intent(getActivity(), MultiCameraActivity.class);
                multiCam.putExtra("MultiCameraFragmentType", MultiCameraActivity.ViewType.MultiCameraFragment_Events_or_Alarms);
                multiCam.putExtra("MultiCameraTitle", title);
                multiCam.putExtra("CameraName", camera);
                Bundle bundle = new Bundle();
                // The list travels inside a Bundle stored under the same key as the list, so the
                // receiving activity must read the Bundle first and then the serialized list.
                bundle.putSerializable("RelatedCameras", list);
                multiCam.putExtra("RelatedCameras", bundle);
                multiCam.putExtra("CameraStartTime", time);
                multiCam.putExtra("CameraShowLivePiP", true);
                startActivity(multiCam);
            }
        }
    }
}
