/*
 * Drives the timeline view and the buttons of the main activity and checks the time label, the
 * overlay bitmap and the count of ready images. Labels are compared as minute offsets from
 * latestCalendar, formatted by MapsActivity.formatCalendar. In the default view index i shows (i -
 * 18) × 5 minutes. Touches are built as MotionEvents at a pixel x on the TimeView, with pointers
 * 40 px apart. shows() waits for the image, the label and the ready count together.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Calendar;

// A phone's density: at mdpi the circles lie closer than their hit zones are wide.
@Config(qualifiers = "xhdpi")
public class TimelineTest extends AppTestBase {
	void start(boolean grant) {
		launch(grant);
		// Each test starts only once 30 images are ready.
		waitFor(() -> readyImages() == 30);
	}

	/** The label text of the latest image's time plus minutes. */
	String time(int minutes) {
		// Before any image time is known this returns "", so shows() keeps waiting instead of
		// failing.
		if (activity.latestCalendar == null) return "";
		// Works on a clone so that adding minutes leaves the activity's calendar unchanged.
		Calendar c = (Calendar) activity.latestCalendar.clone();
		c.add(Calendar.MINUTE, minutes);
		return MapsActivity.formatCalendar(c);
	}

	String label() {
		return ((TextView) activity.findViewById(R.id.timeTextView)).getText().toString();
	}

	ImageView overlay() {
		return activity.findViewById(R.id.overlay);
	}

	Bitmap shown() {
		// Null when the overlay has no drawable; a drawable of another type than BitmapDrawable
		// would throw.
		return overlay().getDrawable() == null ? null : ((BitmapDrawable) overlay().getDrawable()).getBitmap();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	/** Waits until the main image at that time is shown and the timeline has filled. */
	void shows(int minutes, int ready) {
		waitFor(() -> activity.mainImageComplete && label().equals(time(minutes)) && readyImages() == ready);
		assertNotNull(shown());
	}

	void idle(long ms) {
		// Passes once uptime reaches ms beyond now, checked through waitFor.
		long end = SystemClock.uptimeMillis() + ms;
		waitFor(() -> SystemClock.uptimeMillis() >= end);
	}

	void touch(int action, int pointers, float x) {
		TimeView tv = activity.mTimeView;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			// Pointer i lies at x + 40·i and at mid height; for example, two pointers at x 0 sit
			// at 0 and 40.
			c[i].x = x + i * 40;
			c[i].y = tv.getHeight() / 2f;
		}
		// One event carries every pointer; meta state, buttons, device, edge flags, source and
		// flags are 0, and precision is 1.
		tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pointers, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Taps the timeline at the circle of that position. */
	void tap(int index) {
		// The x pixel of that index's circle.
		float x = activity.mTimeView.positions[index];
		touch(MotionEvent.ACTION_DOWN, 1, x);
		touch(MotionEvent.ACTION_UP, 1, x);
	}

	@Test
	public void touchingATimelinePositionShowsThatImageAndItsTime() {
		start(false);
		for (int index : new int[]{5, 25}) {
			tap(index);
			assertEquals(index, activity.mTimeView.currentIndex);
			// For example, index 5 shows 65 minutes before the latest image and index 25 shows 35
			// minutes after it.
			assertEquals(time((index - 18) * 5), label());
			assertSame(activity.getPflotshImageForIndex(index).getBitmap(), shown());
			assertNotNull(shown());
		}
	}

	@Test
	public void twoFingerDragSetsTheOpacity() {
		start(false);
		float w = activity.mTimeView.getWidth();
		touch(MotionEvent.ACTION_DOWN, 1, 0);
		// The second finger goes down; its pointer index 1 is encoded in the action's
		// pointer-index bits.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 0);
		// Dragging both fingers gives 0.7 at half width, 1 at full width and 0.2 at the left edge.
		touch(MotionEvent.ACTION_MOVE, 2, w / 2);
		assertEquals(0.7f, overlay().getAlpha(), 1e-4);
		touch(MotionEvent.ACTION_MOVE, 2, w);
		assertEquals(1f, overlay().getAlpha(), 1e-4);
		touch(MotionEvent.ACTION_MOVE, 2, 0);
		assertEquals(0.2f, overlay().getAlpha(), 1e-4);
		// Once the second finger lifts, one-finger movement leaves the opacity at its last value.
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 0);
		touch(MotionEvent.ACTION_MOVE, 1, w);
		assertEquals(0.2f, overlay().getAlpha(), 1e-4);
	}

	@Test
	public void playRunsThroughTheImagesAndPauseStops() {
		start(false);
		// Starting at 28, play steps to 29 and then wraps to index 0, which is 90 minutes back.
		tap(28);
		click(R.id.playButton);
		waitFor(() -> activity.mTimeView.currentIndex == 29);
		waitFor(() -> activity.mTimeView.currentIndex == 0);
		assertEquals(time(-90), label());
		waitFor(() -> activity.mTimeView.currentIndex == 1);
		// A second click pauses, so a second later the index and label have stayed at 1 and minus
		// 85.
		click(R.id.playButton);
		idle(1000);
		assertEquals(1, activity.mTimeView.currentIndex);
		assertEquals(time(-85), label());
	}

	@Test
	public void previousAndNextStepByTheLayersStep() {
		start(false);
		click(R.id.previousButton);
		shows(-5, 30);
		// a step back, the forecasts at and after the newest run's time come from that run
		assertEquals(activity.latestCalendar.getTime(), activity.getPflotshImageForIndex(29).buildTime.getTime());
		click(R.id.nextButton);
		shows(0, 30);
	}

	@Test
	public void twoQuickStepsShowTheLastChosenImage() {
		start(false);
		click(R.id.previousButton);
		click(R.id.previousButton);
		shows(-10, 30);
		assertSame(activity.getPflotshImageForIndex(18).getBitmap(), shown());
	}

	@Test
	public void timeLabelPicksDateAndTimeAndLongPressRefreshes() {
		start(false);
		click(R.id.timeTextView);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = (Calendar) activity.latestCalendar.clone();
		c.add(Calendar.DAY_OF_MONTH, -1);
		date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Picking minute 37 is expected to show minute 35, the 5-minute step at or below it.
		picker.updateTime(c.get(Calendar.HOUR_OF_DAY), 37);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		c.set(Calendar.MINUTE, 35);
		// The offset from the latest image; a day back at the same hour is about minus 1440
		// minutes, plus the minute difference.
		int minutes = (int) ((c.getTimeInMillis() - activity.latestCalendar.getTimeInMillis()) / 60000);
		shows(minutes, 30);
		// A long click brings the timeline back to the latest image.
		activity.findViewById(R.id.timeTextView).performLongClick();
		shows(0, 30);
	}

	@Test
	public void leftAndRightButtonsSwitchThe24HourView() {
		start(false);
		View left = activity.findViewById(R.id.leftButton), right = activity.findViewById(R.id.rightButton);
		assertFalse(left.isEnabled());
		assertTrue(right.isEnabled());
		right.performClick();
		assertTrue(left.isEnabled());
		assertFalse(right.isEnabled());
		// The 24-hour view has 25 slots, 24 of which get ready, and it steps by 60 minutes.
		assertEquals(25, activity.mTimeView.imagesReady.length);
		shows(0, 24);
		assertEquals(0, activity.mTimeView.currentIndex);
		click(R.id.previousButton);
		shows(-60, 24);
		left.performClick();
		assertFalse(left.isEnabled());
		assertEquals(31, activity.mTimeView.imagesReady.length);
		shows(0, 30);
		assertTrue(right.isEnabled());
	}

	@Test
	public void hailToggleShowsHailWithoutForecasts() {
		start(false);
		TextView hail = activity.findViewById(R.id.hailTextView);
		click(R.id.hailWarning);
		assertEquals(activity.getString(R.string.show_hail), hail.getText().toString());
		// With hail on, 19 images get ready, and after a further second there are still no more,
		// while the right button is off.
		shows(0, 19);
		idle(1000);
		assertEquals(19, readyImages());
		assertFalse(activity.findViewById(R.id.rightButton).isEnabled());
		click(R.id.hailWarning);
		assertEquals(activity.getString(R.string.no_hail), hail.getText().toString());
		shows(0, 30);
		assertTrue(activity.findViewById(R.id.rightButton).isEnabled());
	}

	@Test
	public void refreshAndReplayFromTheDrawerLoadTheLatestImage() {
		start(true);
		click(R.id.previousButton);
		shows(-5, 30);
		// Refresh brings the timeline back from 5 minutes earlier to the latest image.
		chooseInDrawer(R.string.refresh);
		shows(0, 30);
		click(R.id.previousButton);
		shows(-5, 30);
		chooseInDrawer(R.string.replay);
		shows(0, 30);
	}

	@Test
	public void shakingTwiceRefreshes() {
		start(true);
		click(R.id.previousButton);
		shows(-5, 30);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// One acceleration of 27 alone leaves the label unchanged for 600 ms; a second one, on
		// another axis, refreshes to the latest image.
		activity.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[]{27, 0, 0}).build());
		idle(600);
		assertEquals(time(-5), label());
		activity.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[]{0, 27, 0}).build());
		shows(0, 30);
	}

	@Test
	public void serverErrorsShowNoData() {
		server.setFailing(true);
		launch(new Intent(Intent.ACTION_MAIN), false, false);
		String nodata = activity.getString(R.string.nodata);
		// With every request failing, the label shows the nodata text.
		waitFor(() -> label().equals(nodata));
		server.setFailing(false);
		// Once the server answers again, a long click loads the full timeline.
		activity.findViewById(R.id.timeTextView).performLongClick();
		waitFor(() -> readyImages() == 30);
		server.setFailing(true);
		click(R.id.nextButton);
		waitFor(() -> label().equals(nodata));
		// A failed step also leaves the overlay with no image.
		assertNull(shown());
	}
}
