package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bookmarks.cameras.BookmarkAddCamerasFragment;

import com.google.android.material.tabs.TabLayout;
import com.siemens.siveillancevms.R;
import com.velvoza.mobile.bookmark.activity.AddBookmarkActivity;
import com.velvoza.mobile.bookmark.activity.BookmarkCameraPreviewActivity;
import com.velvoza.mobile.bookmark.activity.BookmarkDetailsActivity;
import com.velvoza.mobile.bookmark.activity.BookmarkEditTimesActivity;
import com.velvoza.mobile.bookmark.activity.EditBookmarkActivity;

import java.text.DateFormat;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The bookmark jobs, from login against the stand-in server to what the screens show and the stand-in holds.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkJobsTest extends JobTestBase {

    private static final String ENTRANCE = "a1b2c3d4-0001-4000-8000-000000000001";

    /** Logs in as admin and opens the bookmarks tab. */
    private MainSpinnerActivity openBookmarks() throws Exception {
        MainSpinnerActivity activity = loginAndStart();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Delivery truck"));
        return activity;
    }

    /** The next activity of the class the given one started, built and resumed. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
            intent = Shadows.shadowOf(from).getNextStartedActivity();
        }
        assertNotNull(type.getSimpleName() + " not started", intent);
        return screen(type, intent);
    }

    private static void clickRow(View root, String title) {
        View row = find(root, title);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** J32: the user's own bookmarks, all of them, a keyword filter kept in the session, and one's details. */
    @Test
    public void listFilterAndOpenBookmarks() throws Exception {
        MainSpinnerActivity activity = openBookmarks();
        View root = activity.getWindow().getDecorView();
        // "My bookmarks" is the first choice: the admin's own
        waitFor(() -> texts(root).contains("Forklift"));
        assertTrue(texts(root).toString(), texts(root).contains("Forklift"));
        assertFalse(texts(root).contains("Visitor"));
        ((Spinner) activity.findViewById(R.id.bookmarks_type_selector)).setSelection(0);
        waitFor(() -> texts(root).contains("Visitor"));
        assertTrue(texts(root).toString(), texts(root).contains("Visitor"));

        // the filter screen's camera picker and keyword narrow the list, and the filter stays in the session
        assertTrue(Shadows.shadowOf(activity).clickMenuItem(R.id.item_filter));
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.cameras_row).performClick();
        waitFor(() -> find(root, "Warehouse") != null);
        View camera = find(root, "Warehouse");
        while (!(camera.getParent() instanceof RecyclerView)) {
            camera = (View) camera.getParent();
        }
        camera.performClick();
        ShadowLooper.idleMainLooper();
        picker(activity.getSupportFragmentManager()).getParentFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
        ((TextView) activity.findViewById(R.id.keyword_input)).setText("E");
        assertTrue(Shadows.shadowOf(activity).clickMenuItem(R.id.item_save_changes));
        waitFor(() -> !texts(root).contains("Visitor") && texts(root).contains("Forklift"));
        assertFalse(texts(root).toString(), texts(root).contains("Delivery truck"));
        assertTrue(texts(root).contains("Forklift"));
        assertEquals("E", app.getConnectionSession().getBrandingInfo().getKeyword());

        // a tap opens the details
        clickRow(root, "Forklift");
        BookmarkDetailsActivity details = next(activity, BookmarkDetailsActivity.class);
        View detailsRoot = details.getWindow().getDecorView();
        waitFor(() -> texts(detailsRoot).contains("Pallets moved"));
        assertTrue(texts(detailsRoot).toString(), texts(detailsRoot).contains("Pallets moved"));
    }

    /** The camera picker keeps two cameras of one name apart, selected and deselected. */
    @Test
    public void pickerKeepsCamerasOfOneNameApart() {
        CheckableItemsListAdapter.ListDataItemCamera second = new CheckableItemsListAdapter.ListDataItemCamera("Gate", "2", 2);
        CheckableItemsListAdapter picker = new CheckableItemsListAdapter(app, new java.util.ArrayList<>(java.util.List.of(
                new CheckableItemsListAdapter.ListDataItemCamera("Gate", "1", 1), second)), (view, position) -> { });
        picker.selectAll();
        assertEquals(java.util.List.of("1", "2"), picker.getSelectedCameraIds());
        picker.toggleCamera(second);
        assertEquals(java.util.List.of("1"), picker.getSelectedCameraIds());
    }

    private static Fragment picker(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            Fragment found = f instanceof BookmarkAddCamerasFragment ? f : picker(f.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** J33: a quick bookmark from live view and from picture-in-picture, and the full form from playback. */
    @Test
    public void createBookmarks() throws Exception {
        loginAndStart();
        waitFor(() -> app.isCameraPropertyYes(ENTRANCE, "BookmarkAdd"));
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        FullScreenActivity live = screen(FullScreenActivity.class, new Intent(app, FullScreenActivity.class)
                .putExtra("CameraId", ENTRANCE).putExtra("CameraName", "Entrance PTZ"));
        // the quick bookmark takes the camera's default window of 10 s before and 20 s after
        String quick = "Quick bookmark () on " + ENTRANCE + " -10000+20000";
        live.findViewById(R.id.create_bookmark_button).performClick();
        waitFor(() -> standIn.bookmarks().contains(quick));
        assertTrue(standIn.bookmarks().toString(), standIn.bookmarks().contains(quick));
        View liveRoot = live.getWindow().getDecorView();
        waitFor(() -> texts(liveRoot).contains(live.getString(R.string.bookmark_add_success_message)));
        assertTrue(texts(liveRoot).toString(), texts(liveRoot).contains(live.getString(R.string.bookmark_add_success_message)));
        // the picture-in-picture window's bookmark action
        live.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent("create_bookmark_from_pip"));
        waitFor(() -> standIn.bookmarks().stream().filter(quick::equals).count() == 2);
        assertEquals(2, standIn.bookmarks().stream().filter(quick::equals).count());

        // playback's bookmark button opens the form at the time played back
        PlaybackActivity playback = screen(PlaybackActivity.class, new Intent(app, PlaybackActivity.class)
                .putExtra("CameraId", ENTRANCE).putExtra("CameraName", "Entrance PTZ"));
        playback.findViewById(R.id.create_bookmark_button).performClick();
        AddBookmarkActivity form = next(playback, AddBookmarkActivity.class);
        assertEquals(playback.currentTime, form.getIntent().getLongExtra("Time", 0));
        waitFor(() -> form.findViewById(R.id.loading_dlg_with_cancel_container).getVisibility() == View.GONE);
        ((TextView) form.findViewById(R.id.bookmark_headline)).setText("Gate opened");
        ((TextView) form.findViewById(R.id.bookmark_description)).setText("Barrier up");
        assertTrue(Shadows.shadowOf(form).clickMenuItem(R.id.item_save_changes));
        waitFor(form::isFinishing);
        assertEquals(108, Shadows.shadowOf(form).getResultCode());
        assertTrue(standIn.bookmarks().toString(),
                standIn.bookmarks().contains("Gate opened (Barrier up) on " + ENTRANCE + " -10000+20000"));
    }

    /** J34: edit a bookmark's headline and start time; delete by the list's delete button, refused without the right. */
    @Test
    public void editAndDeleteBookmarks() throws Exception {
        MainSpinnerActivity activity = openBookmarks();
        View root = activity.getWindow().getDecorView();
        clickRow(root, "Delivery truck");
        BookmarkDetailsActivity details = next(activity, BookmarkDetailsActivity.class);
        waitFor(() -> texts(details.getWindow().getDecorView()).contains("Truck at the gate"));
        // a turned phone asks for the video at the new size and leaves the PTZ camera where it is
        CameraPlaybackFragment shown = (CameraPlaybackFragment) details.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> shown.getPlayer() != null && standIn.imageSize(shown.getPlayer().getVideoId()) != null);
        String videoId = shown.getPlayer().getVideoId();
        String size = turnToLandscape(details, shown.getVideoContainer());
        waitFor(() -> !"Home".equals(standIn.ptzPosition(videoId)) || size.equals(standIn.imageSize(videoId)));
        assertEquals("Home", standIn.ptzPosition(videoId));
        assertEquals(size, standIn.imageSize(videoId));
        assertTrue(Shadows.shadowOf(details).clickMenuItem(R.id.item_edit));
        EditBookmarkActivity edit = next(details, EditBookmarkActivity.class);
        TextView headline = edit.findViewById(R.id.bookmark_headline);
        waitFor(() -> "Delivery truck".equals(headline.getText().toString()));
        headline.setText("Truck leaving");

        // the times screen opens at the start time: the stand-in streams it and the first frame shows it
        edit.findViewById(R.id.bookmark_start_time).findViewById(R.id.time_button).performClick();
        Intent timesIntent = Shadows.shadowOf(edit).peekNextStartedActivity();
        BookmarkEditTimesActivity times = next(edit, BookmarkEditTimesActivity.class);
        PlaybackActivity playback = times;
        long start = timesIntent.getLongExtra("StartTime", 0);
        waitFor(() -> playback.videoHelper.getVideoId() != null && !playback.waitingForData);
        ShadowLooper.idleMainLooper();
        assertEquals(start, (long) standIn.playbackTime(playback.videoHelper.getVideoId()));
        assertEquals(start, playback.currentTime);
        // a drag of the timeline 40 px to the right moves the start that much earlier
        long dragged = (long) (playback.timeline.pixelsToTime(40) * 1000);
        drag(playback.timeline, 40);
        // the chosen time stays while the paused stream goes on sending its frame
        long heldUntil = System.currentTimeMillis() + 2000;
        pollUntil(() -> System.currentTimeMillis() > heldUntil);
        assertTrue(Shadows.shadowOf(times).clickMenuItem(R.id.item_save_changes));
        assertEquals(117, Shadows.shadowOf(times).getResultCode());
        Shadows.shadowOf(edit).receiveResult(timesIntent, 117, Shadows.shadowOf(times).getResultIntent());
        assertTrue(Shadows.shadowOf(edit).clickMenuItem(R.id.item_save_changes));
        waitFor(edit::isFinishing);
        assertEquals(111, Shadows.shadowOf(edit).getResultCode());
        String saved = standIn.bookmarks().stream().filter(b -> b.startsWith("Truck leaving (Truck at the gate) on "
                + ENTRANCE + " -") && b.endsWith("+20000")).findFirst().orElse(standIn.bookmarks().toString());
        long savedBefore = Long.parseLong(saved.substring(saved.lastIndexOf('-') + 1, saved.lastIndexOf('+')));
        // the timeline moves in whole seconds
        assertTrue(saved, Math.abs(savedBefore - (10000 + dragged)) < 1000);

        // the warehouse camera lacks the delete right: refused, the bookmark stays
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        deleteButton(root, "Forklift").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(standIn.bookmarks().toString().contains("Forklift"));
        assertEquals(before, ShadowDialog.getLatestDialog());
        // the lobby camera has it: confirmed, the stand-in and the list drop the bookmark
        ((Spinner) activity.findViewById(R.id.bookmarks_type_selector)).setSelection(0);
        waitFor(() -> texts(root).contains("Visitor"));
        deleteButton(root, "Visitor").performClick();
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !texts(root).contains("Visitor"));
        assertFalse(texts(root).contains("Visitor"));
        assertFalse(standIn.bookmarks().toString().contains("Visitor"));
    }

    /**
     * Drags the view from its left part by dx pixels and holds still before lifting the finger, so nothing flings;
     * what the screen posted before the finger came down runs while it holds the view, as on a device.
     */
    private static void drag(View view, float dx) {
        long down = SystemClock.uptimeMillis();
        float x = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        ShadowLooper.idleMainLooper();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + dx / 2, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x + dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_MOVE, x + dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 450, MotionEvent.ACTION_UP, x + dx, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    private static View deleteButton(View root, String title) {
        View row = find(root, title);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.delete_button);
    }

    /**
     * J35: the details' full-screen button plays the bookmark back at its time, with the recordings of its range on
     * the timeline; a bookmark whose time has no recording shows the no-data screen at that time.
     */
    @Test
    public void previewBookmarkVideo() throws Exception {
        MainSpinnerActivity activity = openBookmarks();
        PlaybackActivity recorded = preview(activity, "Delivery truck", "Truck at the gate");
        long time = recorded.getIntent().getLongExtra("Time", 0);
        View root = recorded.getWindow().getDecorView();
        String shown = DateFormat.getTimeInstance().format(time);
        waitFor(() -> recorded.rangeEnd > 0 && recorded.videoHelper.getVideoId() != null && !recorded.waitingForData
                && texts(root).contains(shown) && !recorded.timeline.getVideoEvents().isEmpty());
        assertEquals("Delivery truck", recorded.getSupportActionBar().getTitle());
        assertEquals(30000, recorded.rangeEnd - recorded.rangeStart);
        assertEquals(time, (long) standIn.playbackTime(recorded.videoHelper.getVideoId()));
        assertEquals(time, recorded.currentTime);
        assertTrue(shown + " " + texts(root), texts(root).contains(shown));
        assertFalse(recorded.timeline.getVideoEvents().isEmpty());
        recorded.finish();
        // the list takes the next tap half a second after the last one
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        PlaybackActivity missing = preview(activity, "Forklift", "Pallets moved");
        long missingTime = missing.getIntent().getLongExtra("Time", 0);
        View missingRoot = missing.getWindow().getDecorView();
        String noRecords = missing.getString(R.string.no_records);
        String missingShown = DateFormat.getTimeInstance().format(missingTime);
        waitFor(() -> missing.rangeEnd > 0 && missing.videoHelper.getVideoId() != null
                && texts(missingRoot).contains(noRecords) && texts(missingRoot).contains(missingShown));
        assertEquals(missingTime, (long) standIn.playbackTime(missing.videoHelper.getVideoId()));
        assertTrue(texts(missingRoot).toString(), texts(missingRoot).contains(noRecords));
        assertTrue(missingShown + " " + texts(missingRoot), texts(missingRoot).contains(missingShown));
    }

    /** Opens the bookmark's details from the list and its full-screen preview from there. */
    private PlaybackActivity preview(MainSpinnerActivity activity, String name, String description) throws Exception {
        clickRow(activity.getWindow().getDecorView(), name);
        BookmarkDetailsActivity details = next(activity, BookmarkDetailsActivity.class);
        waitFor(() -> texts(details.getWindow().getDecorView()).contains(description));
        details.findViewById(R.id.btn_open_fullscreen_camera_preview).performClick();
        return next(details, BookmarkCameraPreviewActivity.class);
    }
}
