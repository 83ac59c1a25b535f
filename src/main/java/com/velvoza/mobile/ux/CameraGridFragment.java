package com.velvoza.mobile.ux;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvoza.mobile.video.VideoImageView;
import com.siemens.siveillancevms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import alarmfilter.ThumbnailLoader;
import app.model.CameraModels;
import app.model.RelatedCamera;

/**
 * Grid of related cameras with thumbnails. Each thumbnail request is tracked by id until its
 * answer arrives.
 */
public abstract class CameraGridFragment extends CanvasFragment implements ThumbnailLoader.ThumbnailListener, AdapterView.OnItemClickListener {
	
	protected ThumbnailLoader imageLoader;
    
    protected ArrayList<RelatedCamera> cameraItems = new ArrayList<>();
    
    /**
     * Maps a thumbnail request id to a cell index in cellViews. Each entry is removed after its
     * answer, so a repeated or late callback does nothing.
     */
    protected HashMap<Long, Integer> pendingImagePositions = new HashMap<Long, Integer>();

	protected abstract void openCamera(String cameraName, String cameraUUID, int position);

	@Override
	public void onThumbnail(long requestId, Bitmap bitmap) {
		if (pendingImagePositions != null && cellViews != null) {
			if(pendingImagePositions.get(requestId) != null) {
				View cellView = (RelativeLayout) cellViews[pendingImagePositions.get(requestId)];
				if (cellView != null) {
					ProgressBar progressBar = (ProgressBar) cellView.findViewById(R.id.grid_item_progressBar);
					VideoImageView viv = (VideoImageView) cellView.findViewById(R.id.grid_item_image);
					if (viv != null) {					
						progressBar.setVisibility(View.GONE);
						// A null bitmap shows the camera icon instead.
						if (bitmap != null) {
							viv.setImageBitmap(bitmap);
						} else {
							viv.setImageResource(R.drawable.alarm_with_cameras_icon);
						}
					}
				}
				pendingImagePositions.remove(requestId);
			}			
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		gridView.setOnItemClickListener(this);
		((CanvasAdapter)gridView.getAdapter()).loadCells();
	}
	
    /**
     * On failure the image is left as is and a no-thumbnail message shows over it.
     */
    @Override
	public void onThumbnailError(long requestId) {
    	if (pendingImagePositions != null && cellViews != null) {
			if(pendingImagePositions.get(requestId) != null) {
				View cellView = (RelativeLayout) cellViews[pendingImagePositions.get(requestId)];
				if (cellView != null) {
				ProgressBar progressBar = (ProgressBar) cellView.findViewById(R.id.grid_item_progressBar);
				VideoImageView viv = (VideoImageView) cellView.findViewById(R.id.grid_item_image);
				if (viv != null) {					
					progressBar.setVisibility(View.GONE);
				    TextView textView = (TextView)cellView.findViewById(R.id.grid_item_text);
				    textView.setVisibility(View.VISIBLE);
				    textView.setTextColor(Color.parseColor("#FFFFFF"));
				    textView.setText(R.string.no_thumbnail_available);
				}
				}
				pendingImagePositions.remove(requestId);
			}			
		}
     }
    
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		String cameraUUID = cameraItems.get(position).getId().toString();
		String cameraName = cameraItems.get(position).getName();

        // A camera with an empty name takes its name from the session's camera list, matched by
        // UUID ignoring case. The name stays empty when there is no match or no connection.
        if(cameraName.isEmpty() && app.isConnected()){
            // look up the friendly name among the session's cameras
            for (CameraModels.CameraItem ci : app.getConnectionSession().getAllCameras()) {
                if (ci.getId().equalsIgnoreCase(cameraUUID)){
                    cameraName = ci.getName();
                    break;
                }
            }
        }

		openCamera(cameraName, cameraUUID, position);
	}

	/**
	 * If there are at least as many loaded cameras as cameraItems, rebuilds the array in
	 * cameraItems order. Matching session entries are used (each match is added) and a plain entry
	 * otherwise. If there are fewer, the array is built from cameraItems alone. Either way,
	 * message 100 then loads the cells.
	 */
	@Override
	public void onCanvasLoaded() {
		if(cameras != null){
			if(cameras.length >= cameraItems.size()){
				List<CameraModels.CameraItem> camList = new ArrayList<>();
				for(RelatedCamera rc:cameraItems){
					String uuid = rc.getId().toString();
					boolean foundFriendlyName = false;
					for(CameraModels.CameraItem ci:cameras){
						if(uuid.equalsIgnoreCase(ci.getId())){
                            camList.add(ci);
							foundFriendlyName = true;
						}
					}
                    if (!foundFriendlyName){
                        camList.add(new CameraModels.CameraItem(rc.getId().toString(), rc.getName(), "camera", ""));
                    }
				}

				cameras = camList.toArray(new CameraModels.CameraItem[camList.size()]);
			} else {
                cameras = new CameraModels.CameraItem[cameraItems.size()];
                for(int i=0; i<cameraItems.size();i++){
					RelatedCamera rc = cameraItems.get(i);
					cameras[i] = new CameraModels.CameraItem(rc.getId().toString(), rc.getName(), "camera", "");
				}

			}

			app.setCameras(cameras);
		}

		uiHandler.sendEmptyMessage(100);
	}

	@Override
	protected void reloadCanvas() {
    	loadCanvas();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = new ThumbnailLoader(this.getActivity());
		imageLoader.addListener(this);
		
		// The no-argument Handler binds to the thread running onCreate, so loadCells and
		// loadCanvas run there.
		uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 100: // load the grid cells
                    ((CanvasAdapter)gridView.getAdapter()).loadCells();
                    break;
                case 1003: // reload the canvas
                	loadCanvas();
                    break;
                }
            }
		};
	}

	/**
	 * Fragments are recreated through this no-argument constructor, which leaves cameraItems
	 * empty.
	 */
	public CameraGridFragment(){}
    public CameraGridFragment(String fragmentTag, ArrayList<RelatedCamera> cameraItems) {
		// The canvas gets the number of camera items.
		super(cameraItems.size(), fragmentTag, "BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5");
		this.cameraItems = cameraItems;
	}
}
