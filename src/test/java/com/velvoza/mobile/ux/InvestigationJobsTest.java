/*
 * Exercises the investigation screens against the StandInServer's data: the list, export rows and
 * their deletion, downloading an imported file, creating an investigation from playback, and
 * previewing old exports. Each test logs in through the base class's login and builds screens with
 * screen() so they are closed afterwards. It finds the next screen to build by draining the
 * application's started-activity queue in started(). Checks read what a screen shows through
 * texts() and find(), and the server's side through standIn.investigations(), whose entries read
 * as a name, a colon and the export formats, such as "Lobby visit: Db Mkv". Background loads are
 * awaited with waitFor, and work the app schedules with delays with pollUntil.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.userinfo.DateTimePickerFragment;

import com.siemens.siveillancevms.R;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The investigation and export jobs, from login against the stand-in server's investigations.
 */
@RunWith(RobolectricTestRunner.class)
public class InvestigationJobsTest extends RealSpinnerJobTestBase {

    /**
     * Passed as the CameraId extra of the playback screen in createInvestigationFromPlayback.
     */
    private static final String ENTRANCE = "a1b2c3d4-0001-4000-8000-000000000001";

    /** Opens the main screen on its investigations tab, as the app does after creating one. */
    private MainSpinnerActivity investigationsTab() throws InterruptedException {
        // Logs in first, because the main screen needs a connected session.
        login("admin", "admin123");
        // StartupSpinnerItemId 5 is the value createInvestigationFromPlayback expects the app to
        // pass when it opens the investigations after creating one.
        MainSpinnerActivity main = screen(MainSpinnerActivity.class,
                new Intent(app, MainSpinnerActivity.class).putExtra("StartupSpinnerItemId", 5));
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Taps the row of the list that shows the investigation, and returns the screen it starts. */
    private InvestigationDetailsActivity open(MainSpinnerActivity main, String name) {
        // Scans rows from position 0 for the item with that name; the loop has no upper bound, so
        // the name must be in the list.
        ListView list = main.findViewById(android.R.id.list);
        int position = 0;
        // The rows' items are app.model.ServerInfo, a different type from the ServerInfo that
        // JobTestBase imports, hence the full name.
        while (!name.equals(((app.model.ServerInfo) list.getItemAtPosition(position)).getName())) {
            position++;
        }
        // Passes the row's view built by the adapter, as a real tap hands the clicked row to the
        // listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        // The tap's start is recorded on the application, where started() looks for it.
        Intent started = started(InvestigationDetailsActivity.class);
        return screen(InvestigationDetailsActivity.class, started);
    }

    /** The next screen of this kind started with extras (the launcher's own start of the main screen has none). */
    private static Intent started(Class<?> type) {
        Intent intent;
        do {
            // The application's queue records starts from every screen; intents of other classes
            // or without extras are discarded on the way, and a null means the queue ran out,
            // which fails the assertion with the class name.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !(type.getName().equals(intent.getComponent().getClassName()) && intent.getExtras() != null));
        assertNotNull(type.getName(), intent);
        return intent;
    }

    private static void confirm() {
        // Runs the main looper first, so the dialog the last click posted is showing; the latest
        // dialog is cast to AlertDialog, and its positive button is pressed.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** J36: the list, an investigation's export formats, deleting one format and the investigation; a download. */
    @Test
    public void listShowDeleteAndDownload() throws Exception {
        MainSpinnerActivity main = investigationsTab();
        View root = main.getWindow().getDecorView();
        ListView list = main.findViewById(android.R.id.list);
        // The server's data holds four investigations; waitFor returns quietly on timeout, so the
        // assertions that follow report what was actually shown.
        waitFor(() -> list.getCount() == 4);
        // newest first
        assertEquals(4, list.getCount());
        assertEquals("Phone footage", ((app.model.ServerInfo) list.getItemAtPosition(0)).getName());
        // The assertion message prints every visible text, to show what the screen held if a name
        // is missing.
        assertTrue(texts(root).toString(), texts(root).containsAll(java.util.Arrays.asList("Phone footage", "Imported", "Gate incident", "Old")));

        // each export in a row of its own: its format, its size and its delete
        InvestigationDetailsActivity details = open(main, "Lobby visit");
        View form = details.getWindow().getDecorView();
        String delete = details.getString(R.string.dlgDeleteBtn);
        // the rows and their deletes show at once; the sizes come with the load
        waitFor(() -> Collections.frequency(texts(form), delete) == 3 && !texts(form).contains("0 bytes"));
        // texts() collects depth-first in layout order, so a row reads format, size, then its
        // delete label.
        assertEquals("[Database package, 240 KB, Delete]", texts(details.findViewById(R.id.investigationDbPackage)).toString());
        View avi = details.findViewById(R.id.investigationAviPackage);
        assertEquals("[AVI package, 120 KB, Delete]", texts(avi).toString());
        assertFalse(texts(form).toString(), texts(form).contains("0 bytes"));
        // Deletes the AVI export and confirms; the server's entry then lists only the Db and Mkv
        // formats.
        find(avi, delete).performClick();
        confirm();
        waitFor(() -> standIn.investigations().contains("Lobby visit: Db Mkv"));
        assertTrue(standIn.investigations().toString(), standIn.investigations().contains("Lobby visit: Db Mkv"));
        // Deleting from the menu, once confirmed, finishes the screen, and the entry is gone from
        // the server.
        assertTrue(shadowOf(details).clickMenuItem(R.id.item_delete));
        confirm();
        waitFor(details::isFinishing);
        assertTrue(details.isFinishing());
        assertFalse(standIn.investigations().toString(), standIn.investigations().contains("Lobby visit: Db Mkv"));

        // an imported investigation shows its one file's size; it opens without an exception, which on a phone ends the app
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Swaps the default handler so uncaught exceptions on background threads are collected
        // instead of ending the test run; it is restored once no thread named "Load
        // investigation…" remains, and the list must then be empty.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        InvestigationDetailsActivity imported = open(main, "Phone footage");
        View importedForm = imported.getWindow().getDecorView();
        waitFor(() -> texts(importedForm).contains(imported.getString(R.string.lbl_download)));
        // Waits on the loader thread by its name prefix, so an exception thrown late in the load
        // is still caught before the handler is restored.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Load investigation")));
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals("[]", crashes.toString());
        assertTrue(texts(importedForm).toString(), texts(importedForm).contains("8 KB"));
        // An imported investigation has one file: its size shows, no "0 bytes" placeholder remains
        // and no row has a delete.
        assertFalse(texts(importedForm).toString(), texts(importedForm).contains("0 bytes") || texts(importedForm).contains(delete));
        // its file is downloaded into the movies folder
        // a device with mounted storage and room for the file
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Robolectric's shadows report storage as mounted and register StatFs figures for the
        // movies path, so a free-space check there sees room for the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(movies, 1000, 1000, 1000);
        imported.findViewById(R.id.camerasButton).performClick();
        File file = new File(movies, "phone-footage.mp4");
        // Complete once the file reaches 8192 bytes, matching the "8 KB" shown; its content begins
        // with the file name and a newline.
        waitFor(() -> file.length() == 8192);
        assertEquals(8192, file.length());
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("phone-footage.mp4\n"));
    }

    /** Picks a time for the from or to row of the creation screen through its date picker. */
    private static void pick(CreateInvestigationActivity create, int row, long time) {
        // Tapping the row opens the picker fragment tagged "DATE_TIME_PICKER"; the time is set on
        // it directly, then its toolbar's save action runs as a tap on save would.
        create.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        DateTimePickerFragment picker = (DateTimePickerFragment) create.getSupportFragmentManager()
                .findFragmentByTag("DATE_TIME_PICKER");
        picker.setDisplayTime(time);
        ((Toolbar) picker.requireView().findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.item_save_changes, 0);
        // Runs the main looper so the screen handles the picked time before the caller checks it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Picks the end time until the screen takes it: the screen reads the picked time from the next frame of its
     * seek, and a frame from before the seek that arrives late keeps the old time.
     */
    private static void pickUntil(CreateInvestigationActivity create, long time, BooleanSupplier taken)
            throws InterruptedException {
        // Up to three picks, each followed by a wait of up to 15 seconds; it stops as soon as the
        // condition holds and never fails itself, leaving that to the caller's assertions.
        for (int i = 0; i < 3 && !taken.getAsBoolean(); i++) {
            pick(create, R.id.layoutTo, time);
            waitFor(taken);
        }
    }

    /**
     * J37: the playback screen opens the creation of an investigation at its time; cancel deletes the investigation;
     * one created runs to completion and opens the investigations; an end before the start is refused.
     */
    @Test
    public void createInvestigationFromPlayback() throws Exception {
        loginAndStart();
        // One hour back, cut to whole seconds: a clock at 7_200_750 ms gives 3_600_750, and
        // /1000*1000 makes it 3_600_000.
        long start = (System.currentTimeMillis() - 3600_000L) / 1000 * 1000;
        PlaybackActivity playback = screen(PlaybackActivity.class, new Intent(app, PlaybackActivity.class)
                .putExtra("CameraId", ENTRANCE).putExtra("CameraName", "Entrance PTZ").putExtra("CameraStartTime", start));
        // The menu is used only once playback has a video id and no longer waits for data.
        waitFor(() -> playback.videoHelper.getVideoId() != null && !playback.waitingForData);
        assertTrue(shadowOf(playback).clickMenuItem(R.id.item_investigate));
        Intent intent = started(CreateInvestigationActivity.class);
        // The creation screen's intent carries the playback time as ExportSeekTime.
        assertEquals(start, intent.getLongExtra("ExportSeekTime", 0));

        CreateInvestigationActivity create = screen(CreateInvestigationActivity.class, intent);
        Button button = create.findViewById(R.id.investigateButton);
        TextView error = create.findViewById(R.id.investigationError);
        TextView duration = create.findViewById(R.id.titleDuration);
        String tooShort = create.getString(R.string.investigation_min_duration);
        // Both ends start at the same time, so the zero duration shows the minimum-duration error
        // and keeps the button disabled.
        waitFor(() -> tooShort.contentEquals(error.getText()));
        // both ends start at the playback time
        assertEquals(tooShort, error.getText().toString());
        assertFalse(button.isEnabled());
        // An end one minute after the start enables the button; the duration reads the
        // export_Duration label, a space and "01:00".
        pickUntil(create, start + 60_000L, button::isEnabled);
        assertTrue(duration.getText().toString(), button.isEnabled());
        assertEquals(create.getString(R.string.export_Duration) + " 01:00", duration.getText().toString());

        // created, then cancelled: the stand-in deletes it
        button.performClick();
        waitFor(() -> create.getString(R.string.investigation_cancel).contentEquals(button.getText()));
        assertEquals(5, standIn.investigations().size());
        button.performClick();
        waitFor(() -> standIn.investigations().size() == 4);
        assertEquals(4, standIn.investigations().size());

        // created again, polled until its exports are done
        button.performClick();
        // pollUntil, not waitFor, because completion is seen by the app polling in delayed
        // messages: each of up to 200 steps advances the looper clock by 500 ms.
        pollUntil(() -> create.getString(R.string.investigation_open).contentEquals(button.getText()));
        assertEquals(create.getString(R.string.investigation_completed), duration.getText().toString());
        // The new entry is the fifth, at index 4, named after the camera and listing all three
        // formats.
        String created = standIn.investigations().get(4);
        assertTrue(created, created.startsWith("Entrance PTZ - ") && created.endsWith(": Db Avi Mkv"));
        // The button now opens the investigations: the main screen is started with
        // StartupSpinnerItemId 5.
        button.performClick();
        assertEquals(5, started(MainSpinnerActivity.class).getIntExtra("StartupSpinnerItemId", 0));

        // an end before the start is refused: the end stays at the start
        pickUntil(create, start - 60_000L, () -> !button.isEnabled());
        assertFalse(button.isEnabled());
        assertEquals(tooShort, error.getText().toString());
    }

    /** J38: an old snapshot package previews as its image, an old recording package plays back its range. */
    @Test
    public void previewExports() throws Exception {
        MainSpinnerActivity main = investigationsTab();
        waitFor(() -> ((ListView) main.findViewById(android.R.id.list)).getCount() == 4);

        InvestigationDetailsActivity snapshot = open(main, "Gate snapshot");
        // The size text shows once the details have loaded, and only then is the old package's row
        // tapped.
        waitFor(() -> texts(snapshot.getWindow().getDecorView()).contains("20 KB"));
        snapshot.findViewById(R.id.investigationOldPackage).performClick();
        Intent intent = started(ExportPreviewImageActivity.class);
        ExportPreviewImageActivity image = screen(ExportPreviewImageActivity.class, intent);
        // The image is loaded once its width is known and the donut_layer view is gone; the width
        // has to be 640.
        waitFor(() -> image.imageWidth > 0 && image.findViewById(R.id.donut_layer).getVisibility() == View.GONE);
        assertEquals(640, image.imageWidth);
        assertEquals(View.GONE, image.findViewById(R.id.donut_layer).getVisibility());
        assertNotNull(((ImageView) image.findViewById(R.id.imageView1)).getDrawable());
        assertTrue(texts(image.getWindow().getDecorView()).contains("Gate snapshot"));

        InvestigationDetailsActivity recording = open(main, "Gate incident");
        waitFor(() -> texts(recording.getWindow().getDecorView()).contains("40 KB"));
        recording.findViewById(R.id.investigationOldPackage).performClick();
        intent = started(ExportPreviewVideoActivity.class);
        // The StartTime extra is read before the screen is built and is formatted with the default
        // time format, so it can be compared with the shown text.
        long start = intent.getLongExtra("StartTime", 0);
        ExportPreviewVideoActivity video = screen(ExportPreviewVideoActivity.class, intent);
        View videoRoot = video.getWindow().getDecorView();
        String shown = DateFormat.getTimeInstance().format(start);
        waitFor(() -> video.videoHelper.getVideoId() != null && !video.waitingForData && texts(videoRoot).contains(shown));
        // the stand-in's stream stays paused at the export's start, and the screen shows its frame
        assertEquals(start, (long) standIn.playbackTime(video.videoHelper.getVideoId()));
        assertFalse(video.waitingForData);
        assertEquals(start, video.currentTime);
        assertTrue(texts(videoRoot).toString(), texts(videoRoot).contains(shown));
        assertFalse(texts(videoRoot).contains(video.getString(R.string.no_records)));
    }
}
