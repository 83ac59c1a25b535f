/*
 * Displays one event's details on top of the playback fragment it extends. onCreate copies the
 * event fields, related cameras and cardholder data from the arguments, turning missing strings
 * into empty ones, and looks up the event's door by source id. onViewCreated picks the camera at
 * cameraIndex, and bindViews then fills the views and requests that camera's thumbnail. The
 * thumbnail callbacks either show the frame or move on to the next camera after an error. The
 * view-door button shows a progress dialog and builds the door screen's extras on a worker thread,
 * and showMessage posts alert text back to the UI thread.
 */
package com.velvoza.mobile.ux;

import app.ui.ViewUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.manager.DialogManager;
import app.model.RelatedCamera;

import alarmfilter.ThumbnailLoader;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.MediaItem;
import com.siemens.siveillancevms.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows one event: its source, reason, local date and time, a thumbnail from a related camera,
 * cardholder details, a door button and the access control system name. Arguments are read in onCreate
 * and the views are filled in onViewCreated.
 */
public class EventDetailsFragment extends CameraPlaybackFragment2 implements ThumbnailLoader.ThumbnailListener {

    private ScrollView eventsScrollView;

    private TextView noRelatedCamerasView;

    private ImageView eventThumbnail;
    private ImageView playImage;

    /**
     * Created in bindViews with this fragment as its listener, so its results arrive in
     * onThumbnail and onThumbnailError.
     */
    private ThumbnailLoader player2;
    private TextView eventPlaceView;
    private TextView eventMessageView;
    private TextView eventDateView;
    private TextView eventTimeView;

    private ImageView cardHolderImage;
    private TextView cardHolderNameView;
    private TextView cardHolderDescriptionView;

    private Button playbackButton;

    private TextView cameraNameView2;


    private Button viewDoorButton;
    private TextView accessControlSystemView;


    /**
     * Stays null when the ITEM_CAMERAS argument is absent, which is why its users check for null
     * as well as for size.
     */
    private ArrayList<RelatedCamera> cameras = null;
    private RelatedCamera currentCamera = null;
    /**
     * Index into cameras of the camera whose thumbnail is wanted; it starts at 0 and only grows,
     * by one for each thumbnail error.
     */
    private int cameraIndex = 0;
    private String eventSource;
    private String eventSourceId;
    private String eventMessage;
    private String eventReason;
    private long eventTimestamp;
    private int accessControlSystemsCount;
    private String accessControlSystem;
    /**
     * Null until the first view-door click; each click replaces it with a new dialog.
     */
    private Dialog progressDialog;

    private AccessControlListFragment.CardholderInfo cardHolderData;
    /**
     * Door found by eventSourceId in onCreate; when it is null the view-door button is never made
     * visible and startDoorDetails returns at once.
     */
    private MediaItem.MediaGroup doorItem;
    private MainApplication app = null;


    /**
     * Copies into a new list, in the same order, only the cameras that have a non-empty name and a
     * non-null id. A null input gives an empty list, so callers only need a size check before
     * indexing. For example, [A with name and id, B unnamed, C without id] yields [A].
     */
    private ArrayList<RelatedCamera> filterValidCameras(ArrayList<RelatedCamera> cameras) {
        ArrayList<RelatedCamera> validCameras = new ArrayList<>();
        if (cameras != null) {
            for (int i = 0; i < cameras.size(); i++) {
                RelatedCamera c = cameras.get(i);
                if (c.getName() != null && !c.getName().isEmpty() && c.getId() != null) {
                    validCameras.add(c);
                }
            }
        }
        return validCameras;
    }

    /**
     * Leaves currentCamera unchanged for a null or empty list, so it stays null and bindViews
     * requests no thumbnail; cameraIndex must be below the size, which onThumbnailError checks
     * before it increments.
     */
    private void selectCurrentCamera() {
        if (cameras != null && cameras.size() > 0) {
            currentCamera = cameras.get(cameraIndex);
        }
    }

    private void onThumbnailClick(View v) {
        // Tapping the thumbnail opens the same related-camera view as the playback button, with
        // the whole camera list rather than only currentCamera.
        openRelatedCameras(cameras, eventSource, eventTimestamp, eventMessage);
    }

    /**
     * Runs on the worker thread started by onViewDoorClick. If the application no longer returns
     * the door, it shows the disabled message and dismisses the progress dialog. Otherwise it
     * copies the door's fields into extras and starts DoorDetailsActivity.
     */
    private void startDoorDetails() {
        if (doorItem == null) {
            return;
        }

        String doorId = doorItem.title;

        if (doorId == null) {
            return;
        }

        String doorName = doorItem.description;

        // Unlike onCreate's findAccessDoor, this checks the door again at click time, and a null
        // result is reported with the disabled-door message.
        if (app.fetchAccessDoor(doorId) == null) {
            // Fragment.getString throws once the fragment is detached, so the text comes from the activity.
            Activity activity = getActivity();
            if (activity != null) {
                showMessage(activity.getString(R.string.accessControlDoorDisabledMessage, doorName));
            }
            progressDialog.dismiss();
            return;
        }

        Bundle b = new Bundle();

        // ITEM_ID and ITEM_NAME come from title and subtitle, while the disabled message above
        // uses description as the door name.
        b.putSerializable("ITEM_ID", doorItem.title);
        b.putSerializable("ITEM_NAME", doorItem.subtitle);
        // Only cameras with a name and an id are passed on, and the first of them, if any, becomes
        // CameraId. When none are valid, CameraId is left out and ITEM_CAMERAS is an empty list.
        ArrayList<RelatedCamera> validCameras = filterValidCameras(doorItem.children);
        if (validCameras.size() > 0) {
            b.putString("CameraId", validCameras.get(0).getId().toString());
        }
        b.putSerializable("DOOR_TYPE", doorItem.label);
        b.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", doorItem.description);
        b.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", doorItem.summary);
        b.putSerializable("DOOR_CATEGORY", doorItem.members);
        b.putSerializable("ITEM_COMMANDS", doorItem.related);
        b.putSerializable("ITEM_CAMERAS", validCameras);
        b.putSerializable("AccessControlSystemsCount", accessControlSystemsCount);

        // setClass needs a non-null context, so the fragment must still be attached when the
        // worker thread reaches this line.
        Intent intent = new Intent().putExtras(b).setAction(Intent.ACTION_VIEW).setClass(getActivity(), DoorDetailsActivity.class);

        startActivity(intent);
    }

    /**
     * The indeterminate progress dialog stays up until showDialog, the disabled-door path or onPause
     * dismisses it.
     */
    private void onViewDoorClick(View v) {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.accessControlLoadingDetails), true);

        // The lookup and the intent building run off the UI thread while the dialog shows; each
        // click starts a new thread.
        new Thread(this::startDoorDetails).start();
    }

    private void onPlaybackClick(View v) {
        openRelatedCameras(cameras, eventSource, eventTimestamp, eventMessage);
    }

    /**
     * Shared handler for the alert's positive button; the button index is ignored.
     */
    private static void dismissDialog(DialogInterface dialog, int direction) {
        dialog.dismiss();
    }

    /**
     * Called from the dialog's show listener, because AlertDialog.getButton returns the button
     * only after the dialog is shown.
     */
    private void colorPositiveButton(AlertDialog alert, DialogInterface dialog) {
        Button pos = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        pos.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Must run on the UI thread, and showMessage posts it there. It closes any progress dialog
     * still showing, so the alert replaces it, and then shows a one-button alert through
     * DialogManager.
     */
    private void showDialog(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        AlertDialog.Builder dlgBuilder = ViewUtils.createDialogBuilder(getActivity(), -1);
        dlgBuilder.setMessage(message);
        dlgBuilder.setPositiveButton(R.string.dlgSetBtn, (dlgInterface, direction)-> dismissDialog(dlgInterface, direction));

        AlertDialog dlg = dlgBuilder.create();
        dlg.setOnShowListener(dlgInterface -> colorPositiveButton(dlg, dlgInterface));
        DialogManager.getInstance().showDialog(dlg, getActivity());
    }

    /**
     * Looks up each view and fills it from the fields set in onCreate and from currentCamera, so
     * it must run after selectCurrentCamera. The optional sections (no-camera text, cardholder
     * block, door button and system row) are made visible only when their data is present.
     */
    private void bindViews(View rootView) {
        eventsScrollView = (ScrollView) rootView.findViewById(R.id.scrollEvents);
        playbackButton = (Button) rootView.findViewById(R.id.playbackButton);
        noRelatedCamerasView = (TextView) rootView.findViewById(R.id.txtNoRelatedCameras);

        if (cameras == null || (cameras != null && cameras.size() < 1)) {
            noRelatedCamerasView.setVisibility(View.VISIBLE);
        }

        eventThumbnail = (ImageView) rootView.findViewById(R.id.eventThumbnail);
        eventThumbnail.setOnClickListener(this::onThumbnailClick);
        playImage = (ImageView) rootView.findViewById(R.id.imagePlay);
        // Called after the scroll view, the no-camera text, the thumbnail and the play image are
        // bound, because it sizes or invalidates each of them; viewDoorButton is still null at
        // this point and is skipped.
        updateLayoutForOrientation(getResources().getConfiguration());

        cameraNameView2 = (TextView) rootView.findViewById(R.id.txtCameraName);
        player2 = new ThumbnailLoader(getActivity());
        player2.addListener(this);

        if (currentCamera != null) {
            // Asks for the frame at the event's own timestamp; the answer comes back through
            // onThumbnail or onThumbnailError.
            player2.requestThumbnail(currentCamera.getId().toString(), eventTimestamp);
            cameraNameView2.setText(currentCamera.getName());
        }

        eventPlaceView = (TextView) rootView.findViewById(R.id.txtEventPlace);
        String eventSourceName = eventSource;
        eventPlaceView.setText(eventSourceName);

        eventMessageView = (TextView) rootView.findViewById(R.id.txtEventMessage);

        // With an empty reason, the message view keeps the text the layout gives it.
        if (!eventReason.isEmpty()) {
            eventMessageView.setText(eventReason);
        }

        // The timestamp is taken as milliseconds since the epoch, and a missing argument gives 0,
        // which formats as the epoch itself.
        Date eventDate = new Date(eventTimestamp);
        DateFormat dtFormat = new SimpleDateFormat("hh:mm:ss a");

        eventTimeView = (TextView) rootView.findViewById(R.id.txtEventTime);
        // The time uses the locale's medium style in the device time zone, for example 3:05:09 PM.
        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        df.setTimeZone(TimeZone.getDefault());

        eventTimeView.setText(df.format(eventDate));

        // A fixed pattern that pads the day to two digits, with the default locale's short month
        // name and the default time zone.
        dtFormat = new SimpleDateFormat("MMM dd, yyyy");

        eventDateView = (TextView) rootView.findViewById(R.id.txtEventDate);
        eventDateView.setText(dtFormat.format(eventDate));

        if (cardHolderData != null) {
            rootView.findViewById(R.id.cardHolderDetails).setVisibility(View.VISIBLE);
            cardHolderImage = (ImageView) rootView.findViewById(R.id.imgCardHolderImage);
            // The picture is Base64 text that is decoded to image bytes and then to a bitmap. If
            // the bytes are not an image, decodeByteArray returns null and the view shows no
            // bitmap.
            if (cardHolderData.pictureData != null && cardHolderData.pictureData.getBytes() != null) {
                byte base64[] = Base64.decode(cardHolderData.pictureData.getBytes(), Base64.DEFAULT);
                Bitmap cardHolderBitmap = BitmapFactory.decodeByteArray(base64, 0, base64.length);
                cardHolderImage.setVisibility(View.VISIBLE);
                cardHolderImage.setImageBitmap(cardHolderBitmap);
            } else {
                cardHolderImage.setVisibility(View.GONE);
            }

            cardHolderNameView = (TextView) rootView.findViewById(R.id.txtCardHolderName);
            cardHolderNameView.setText(cardHolderData.name);
            cardHolderDescriptionView = (TextView) rootView.findViewById(R.id.txtCardHolderDescription);
            cardHolderDescriptionView.setText(cardHolderData.roles);

            if (cardHolderData.properties != null) {
                // Each non-null property becomes one row with its name and value, and the rows are
                // appended in list order.
                for (RelatedCamera cardHolderDetail : cardHolderData.properties) {
                    if (cardHolderDetail != null) {
                        // Inflated without a parent, so the row's XML root layout parameters are
                        // not applied, and addView gives it default ones.
                        View detailListItem = LayoutInflater.from(getActivity()).inflate(R.layout.access_ctrl_cardholder_details_list_item, null);
                        TextView labelText = detailListItem.findViewById(R.id.cardHolderDetailsListItemDescription);
                        labelText.setText(cardHolderDetail.getProperty("AccessControlCredentialHolderPropertyName"));

                        TextView valueText = detailListItem.findViewById(R.id.cardHolderDetailsListItemValue);
                        valueText.setText(cardHolderDetail.getProperty("AccessControlCredentialHolderPropertyValue"));

                        LinearLayout propertiesList = rootView.findViewById(R.id.cardHolderDetailsPropertiesList);

                        String val = cardHolderDetail.getProperty("AccessControlCredentialHolderPropertyValue");

                        // Properties whose value is a web address are not listed
                        Pattern p = Patterns.WEB_URL;
                        Matcher m = p.matcher(val);

                        // matches needs the whole value to be a web address, so a value that only
                        // contains one is still listed.
                        if(!m.matches()) {
                            propertiesList.addView(detailListItem);
                        }
                    }
                }
            }
        }

        if (doorItem != null) {
            viewDoorButton = (Button) rootView.findViewById(R.id.btnViewDoor);
            viewDoorButton.setVisibility(View.VISIBLE);
            viewDoorButton.setOnClickListener(this::onViewDoorClick);
        }

        // The system row appears only for more than one access control system: a count of 2 shows
        // it, while 1 or a missing argument (0) does not.
        if (accessControlSystemsCount > 1) {
            rootView.findViewById(R.id.layoutSystem).setVisibility(View.VISIBLE);
            accessControlSystemView=(TextView)rootView.findViewById(R.id.txtAccessControlSystem);
            accessControlSystemView.setText(accessControlSystem);
        }

        playbackButton.setOnClickListener(this::onPlaybackClick);
        // A null or empty list hides the button. More than one camera shows it with the count in
        // its text, so 3 cameras give the plural label with 3. A single camera shows the singular
        // label, unless its id equals the fixed id string, in which case the button is hidden.
        if (cameras == null || cameras.size() == 0) {
            playbackButton.setVisibility(View.GONE);
        } else {
            if (cameras.size() > 1) {
                playbackButton.setVisibility(View.VISIBLE);
                playbackButton.setText(getString(R.string.btn_see_cameras_alarm_details, cameras.size()));
            }  else if (cameras.get(0).getId().equals("00000000-0000-0000-0000-000000000000") && cameras.size() <= 1) {
                playbackButton.setVisibility(View.GONE);
            } else if (!cameras.get(0).getId().equals("00000000-0000-0000-0000-000000000000") && cameras.size() <= 1) {
                playbackButton.setVisibility(View.VISIBLE);
                playbackButton.setText(getResources().getString(R.string.btn_see_camera));
            }
        }
    }

    /**
     * Sets the thumbnail to a third of the screen height in portrait and to half otherwise, e.g.
     * 1920 px gives 640, and 1080 px in landscape gives 540. The no-camera text gets the same
     * height, plus a top padding of half that height and the icon's height, e.g. 320 + 96 = 416 px
     * for a 96 px icon.
     */
    private void updateLayoutForOrientation(Configuration newConfig) {
        FrameLayout.LayoutParams params;

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 3);
        } else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 2);
        }

        eventThumbnail.setLayoutParams(params);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outHeight without allocating a bitmap, and decodeResource
        // returns null in this mode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.alarm_with_cameras_icon, options);

        noRelatedCamerasView.setHeight(params.height);
        noRelatedCamerasView.setPadding(0, params.height / 2 + options.outHeight, 0, 0);

        noRelatedCamerasView.invalidate();
        eventThumbnail.invalidate();
        playImage.invalidate();
        eventsScrollView.invalidate();

        // viewDoorButton is null until bindViews finds a door, so the call is guarded.
        if (viewDoorButton != null) viewDoorButton.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the views are looked up later by bindViews,
        // from onViewCreated.
        return inflater.inflate(R.layout.event_details_fragment, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            accessControlSystemsCount = getArguments().getInt("AccessControlSystemsCount");

            // Each string argument falls back to an empty string when its key is absent.
            accessControlSystem = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM")!=null ? getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") : "";
            eventSource = getArguments().getString("EVENT_ITEM_SOURCE") != null ? getArguments().getString("EVENT_ITEM_SOURCE") : "";
            eventSourceId = getArguments().getString("EVENT_ITEM_SOURCE_ID") != null ? getArguments().getString("EVENT_ITEM_SOURCE_ID") : "";
            eventMessage = getArguments().getString("EVENT_ITEM_MESSAGE") != null ? getArguments().getString("EVENT_ITEM_MESSAGE") : "";
            // Gives the stored timestamp, or 0 when the key is missing, which is the same as
            // getLong's own default.
            eventTimestamp = getArguments().getLong("EVENT_ITEM_TIMESTAMP") != 0 ? getArguments().getLong("EVENT_ITEM_TIMESTAMP") : 0;
            eventReason = getArguments().getString("EVENT_ITEM_REASON")  != null ? getArguments().getString("EVENT_ITEM_REASON") : "";
            // Stays null when ITEM_CAMERAS is absent; bindViews and the thumbnail callbacks allow
            // for that.
            cameras = (ArrayList<RelatedCamera>) getArguments().getSerializable("ITEM_CAMERAS");
            cardHolderData = (AccessControlListFragment.CardholderInfo) getArguments().getSerializable("EVENT_ITEM_CARDHOLDER_DATA");
        }

        // onCreate runs after onAttach, so the activity is available here.
        app = (MainApplication) getActivity().getApplication();

        // The lookup result decides whether the view-door button is shown and is what
        // startDoorDetails reads later.
        doorItem = (MediaItem.MediaGroup) app.findAccessDoor(eventSourceId);
    }


    /**
     * Can be called from any thread: the alert is posted to the UI thread, and nothing is shown
     * once the fragment has no activity.
     */
    public void showMessage(String msg) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(()->showDialog(msg));
    }

    /**
     * The frame replaces the placeholder, centred on black; requestID is not checked, so any frame
     * from player2 is shown.
     */
    @Override
    public void onThumbnail(long requestID, Bitmap frame) {
        // Frames are dropped while isDetached() is true or when there are no cameras.
        if (!isDetached()) {
            if (cameras != null && cameras.size() > 0) {
                eventThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                eventThumbnail.setBackgroundColor(0xFF000000);
                eventThumbnail.setImageBitmap(frame);
            }
        }
    }

    /**
     * Shows the placeholder icon, then tries the next camera in order until the last one has
     * failed. With 3 cameras, errors at index 0 and 1 request cameras 1 and 2, and an error at
     * index 2 stops, leaving the icon.
     */
    @Override
    public void onThumbnailError(long requestID) {
        eventThumbnail.setImageResource(R.drawable.alarm_with_cameras_icon);

        if (cameras != null && cameras.size() > 0) {
            if (cameraIndex < cameras.size() - 1) {
                cameraIndex++;
                selectCurrentCamera();
                player2.requestThumbnail(currentCamera.getId().toString(), eventTimestamp);
            }
        }
    }

    /**
     * Dismisses the progress dialog so it does not outlive the paused screen and pauses the
     * tracker. After super, it saves state into a discarded bundle and clears the tracker's
     * activity.
     */
    @Override
    public void onPause() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        ScreenTracker.pause();
        super.onPause();
        onSaveInstanceState(new Bundle());
        ScreenTracker.clearActivity();
    }

    /**
     * The activity is registered before the tracker starts or resumes; start runs when isStarted
     * reports false, and resume runs otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();
        ScreenTracker.setActivity(getActivity());
        if (!ScreenTracker.isStarted()) {
            ScreenTracker.start();
        } else {
            ScreenTracker.resume();
        }
    }

    /**
     * The order matters: selectCurrentCamera sets the camera that bindViews requests a thumbnail
     * for, and the screen title is the event message.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        selectCurrentCamera();
        setScreenTitle(eventMessage);

        bindViews(view);
    }

    /**
     * Resizes only once the thumbnail view exists, so a change before onViewCreated only reaches
     * super.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (eventThumbnail != null) {
            updateLayoutForOrientation(newConfig);
        }
        if (viewDoorButton != null) viewDoorButton.invalidate();
    }
}
