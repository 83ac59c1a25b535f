package com.velvoza.mobile.timeline.base;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import marker.MarkerEvent;
import markerevents.InternalEventMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import videoevents.TimelineEvent;

/**
 * The rules of the playback timeline: where a time lies on it, how far it zooms, and how an edited
 * event's times limit where it may move.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineRulesTest {

    private static final long T = 1_700_000_000_000L;

    private PinchVideoTimeline timeline;

    @Before
    public void setUp() {
        timeline = new PinchVideoTimeline(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        timeline.layout(0, 0, 1000, 100);
        timeline.scrollToTime(T, false);
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 50, 0));
    }

    @Test
    public void timeMapsToPositionAndADragSeeksThere() {
        // the current time is the middle; one pixel-to-time unit is a second
        assertEquals(500.0, timeline.timeToX(T / 1000), 0.001);
        double secondsPer100px = timeline.pixelsToTime(100);
        assertEquals(600.0, timeline.timeToX(T / 1000 + Math.round(secondsPer100px)), 1.0);
        List<Long> seeks = new ArrayList<>();
        timeline.setSeekToTimeListener(seeks::add);
        // dragging 100 pixels to the left shows a later time, and letting go seeks there once
        touch(MotionEvent.ACTION_DOWN, 600);
        touch(MotionEvent.ACTION_MOVE, 550);
        touch(MotionEvent.ACTION_MOVE, 500);
        touch(MotionEvent.ACTION_UP, 500);
        ShadowLooper.idleMainLooper();
        long expected = Math.round(T / 1000 + secondsPer100px) * 1000 + 500;
        assertEquals(expected, timeline.getCurrentTime());
        assertEquals(List.of(expected), seeks);
    }

    @Test
    public void zoomStaysWithinLimits() {
        timeline.setTimelineScale(600_000);
        assertEquals(600_000, timeline.getTimelineScale());
        timeline.setTimelineScale(50_000);
        assertEquals(120_000, timeline.getTimelineScale());
        timeline.setTimelineScale(40_000_000);
        assertEquals(36_000_000, timeline.getTimelineScale());
    }

    @Test
    public void eventModesLimitTheSelectedTime() {
        timeline.enterInternalMode(InternalEventMode.ALLOW_ONLY_BETWEEN_EVENT_START_AND_END_TIME);
        timeline.setInternalEventStartTime(T - 60_000);
        timeline.setInternalEventInnerTime(T);
        timeline.setInternalEventEndTime(T + 60_000);
        timeline.lockEventInnerTime();
        // the event time may move only between the start and the end, and so may the timeline
        timeline.setSelectedTime(T + 3_600_000);
        assertEquals(T + 60_000, timeline.getInternalEventInnerTime());
        timeline.scrollToTime(T - 3_600_000, false);
        assertEquals(T - 60_000, timeline.getCurrentTime());

        // the start may not pass the event time
        timeline.enterInternalMode(InternalEventMode.ALLOW_ONLY_BEFORE_EVENT_INNER_TIME);
        timeline.lockEventStartTime();
        timeline.setSelectedTime(T + 3_600_000);
        assertEquals(T + 60_000, timeline.getInternalEventStartTime());
        // the end may not come before the event time
        timeline.enterInternalMode(InternalEventMode.ALLOW_ONLY_AFTER_EVENT_INNER_TIME);
        timeline.lockEventEndTime();
        timeline.setSelectedTime(T - 3_600_000);
        assertEquals(T + 60_000, timeline.getInternalEventEndTime());
        // unlocked, a time moves freely up to the present
        timeline.enterInternalMode(InternalEventMode.UNLOCKED);
        timeline.setSelectedTime(T - 3_600_000);
        assertEquals(T - 3_600_000, timeline.getInternalEventEndTime());
    }

    @Test
    public void drawingInsideAnEventRangeKeepsTheStoredEvents() {
        // an event and a marker reach outside a two-minute event range
        timeline.setVideoEvents(List.of(new TimelineEvent(T - 3_600_000, T + 3_600_000, new TimelineEvent.Type.Rectangular())));
        timeline.setMarkerEvents(List.of(new MarkerEvent("m", T - 3_600_000, new MarkerEvent.Type.Marker(null))));
        timeline.enterInternalMode(InternalEventMode.ALLOW_ONLY_BETWEEN_EVENT_START_AND_END_TIME);
        timeline.setInternalEventStartTime(T - 60_000);
        timeline.setInternalEventEndTime(T + 60_000);
        // drawn once inside the range, then the range is left
        timeline.draw(new Canvas(Bitmap.createBitmap(1000, 100, Bitmap.Config.ARGB_8888)));
        timeline.resetInternalMode();
        // the stored event and marker keep their own times
        assertEquals(T - 3_600_000, timeline.getVideoEvents().get(0).getStartTime());
        assertEquals(T + 3_600_000, timeline.getVideoEvents().get(0).getEndTime());
        assertEquals(T - 3_600_000, timeline.getMarkerEvents().get(0).getStartTime());
    }
}
