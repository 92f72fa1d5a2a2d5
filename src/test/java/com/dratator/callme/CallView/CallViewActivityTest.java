/*
 * Drives the incoming-call screen under Robolectric through its launch, slide gestures and key
 * presses, checking the caller texts, the ringing media player and the call timer. setUp installs
 * a ringtone and the contacts provider, and hooks player creation so the test can reach the
 * activity's MediaPlayer and its shadow. tearDown destroys whatever screen a test left alive.
 * Animation frames do not run on their own: launch, waitUntil and the gesture helpers step the
 * main looper one frame delay at a time.
 */
package com.dratator.callme.CallView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dratator.callme.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.function.BooleanSupplier;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class CallViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CallViewActivity> controller;
    private CallViewActivity activity;
    /**
     * Set by the create listener to the last MediaPlayer the activity made, with its shadow in
     * player; both stay null until a launch creates one.
     */
    private MediaPlayer mediaPlayer;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        Device.setUp();
        // Registered before any launch so that the player made while the screen starts is caught.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            mediaPlayer = created;
            player = shadow;
        });
        // The arrow animations repeat 10000 times: frames are stepped by hand.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Skips tests that never launched and tests that already destroyed their screen, so the
        // lifecycle is not driven a second time.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void launch() {
        // setup() runs the create, start, resume and visible steps, so the layout exists before
        // the first frame is stepped.
        controller = Robolectric.buildActivity(CallViewActivity.class).setup();
        activity = controller.get();
        frame();
    }

    private void frame() {
        // With the choreographer paused, idling for one frame delay moves the looper clock by one
        // frame and runs whatever became due, including one animation step.
        shadowOf(getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    /** Steps frames while the activity's threads run, until the condition holds. */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The 5000 ms limit is wall time, not looper time; a condition still false then fails
        // through the final assert instead of looping forever.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep gives work on other threads time to progress between frames; each pass
            // also moves the looper clock one frame.
            Thread.sleep(20);
            frame();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and meta state is 0; the event goes straight to
        // the view, not through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags call_layout by (dx, dy) and releases it. */
    private void drag(float dx, float dy) {
        View button = activity.findViewById(R.id.call_layout);
        float x = button.getX() + button.getWidth() / 2f;
        float y = button.getY() + button.getHeight() / 2f;
        touch(button, MotionEvent.ACTION_DOWN, x, y);
        // A midway move comes before the final one, and the up event is sent at the final point.
        touch(button, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(button, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(button, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Drags call_layout so that it is centred on the target, and releases it. */
    private void dragOnto(int targetId) {
        View button = activity.findViewById(R.id.call_layout);
        View target = activity.findViewById(targetId);
        // Moves the button's centre onto the target's centre: a button at x 100 and 50 wide has
        // centre 125, a target at x 300 and 100 wide has centre 350, so dx is 225; dy is found the
        // same way.
        drag(target.getX() + target.getWidth() / 2f - button.getX() - button.getWidth() / 2f,
                target.getY() + target.getHeight() / 2f - button.getY() - button.getHeight() / 2f);
    }

    @Test
    public void ringsWithTheSavedCaller() throws InterruptedException {
        // commit writes synchronously, so the values are stored before the screen is launched.
        app.getSharedPreferences("CallMePrefsFile", Context.MODE_PRIVATE).edit()
                .putString("ContactName", "Ann").putString("ContactNumber", "555").commit();
        launch();
        assertEquals("Ann", text(R.id.name_tv));
        assertEquals("555", text(R.id.phone_number_tv));
        assertEquals(app.getString(R.string.incoming_call), text(R.id.notice_tv));
        assertEquals(State.STARTED, player.getState());
        assertTrue(mediaPlayer.isLooping());
        int[] arrows = {R.id.left_arrow1, R.id.right_arrow1, R.id.left_arrow2, R.id.right_arrow2,
                R.id.left_arrow3, R.id.right_arrow3};
        // The arrows become visible over time; the test waits for right_arrow3, then expects all
        // six to be visible with an animation attached.
        waitUntil(() -> activity.findViewById(R.id.right_arrow3).getVisibility() == View.VISIBLE);
        for (int id : arrows) {
            View arrow = activity.findViewById(id);
            assertEquals(View.VISIBLE, arrow.getVisibility());
            assertNotNull(arrow.getAnimation());
        }
    }

    @Test
    public void showsTheUnknownTextWithoutASavedCaller() {
        launch();
        // Keeps whatever number the screen shows with no saved caller, for comparison after the
        // second launch.
        String layoutNumber = text(R.id.phone_number_tv);
        assertEquals(app.getString(R.string.unknown), text(R.id.name_tv));
        // Destroyed by hand because launch replaces controller, and tearDown only sees the second
        // screen.
        controller.pause().stop().destroy();

        // Empty strings must give the same texts as no saved caller at all.
        app.getSharedPreferences("CallMePrefsFile", Context.MODE_PRIVATE).edit()
                .putString("ContactName", "").putString("ContactNumber", "").commit();
        launch();
        assertEquals(app.getString(R.string.unknown), text(R.id.name_tv));
        assertEquals(layoutNumber, text(R.id.phone_number_tv));
    }

    @Test
    public void releaseOverDeclineClosesTheScreen() {
        launch();
        dragOnto(R.id.decline_layout);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void releaseOverNeitherTargetPutsTheButtonBack() {
        launch();
        View button = activity.findViewById(R.id.call_layout);
        float x = button.getX();
        float y = button.getY();
        View answer = activity.findViewById(R.id.answer_layout);
        // Halfway to the answer target: the button only partly covers it.
        drag((answer.getX() - x) / 2, 0);
        // A delta of 0 demands an exact return to the start position, while the ring keeps playing
        // and the answer target stays hidden.
        assertEquals(x, button.getX(), 0);
        assertEquals(y, button.getY(), 0);
        assertFalse(activity.isFinishing());
        assertEquals(State.STARTED, player.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ringing_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_btn).getVisibility());
        assertEquals(View.INVISIBLE, answer.getVisibility());
    }

    @Test
    public void releaseOverAnswerStopsTheRingAndCounts() throws InterruptedException {
        launch();
        dragOnto(R.id.answer_layout);
        assertFalse(activity.isFinishing());
        // STOPPED, not END: answering stops the ring without releasing the player.
        assertEquals(State.STOPPED, player.getState());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ringing_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_duration).getVisibility());
        // The timer text starts empty, then shows 00:00, then steps to 00:01 within the 5 s wait.
        waitUntil(() -> text(R.id.call_duration).length() > 0);
        assertEquals("00:00", text(R.id.call_duration));
        waitUntil(() -> !text(R.id.call_duration).equals("00:00"));
        assertEquals("00:01", text(R.id.call_duration));
    }

    @Test
    public void endClosesTheScreenAndReleasesThePlayer() {
        launch();
        activity.findViewById(R.id.end_btn).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // END is checked only after the lifecycle has ended.
        assertEquals(State.END, player.getState());
    }

    @Test
    public void silentRingtoneStillShowsTheCall() throws InterruptedException {
        // Clears the ringtone that Device.setUp stored; the call must still show and the timer
        // must still start once answered.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, null);
        launch();
        assertEquals(app.getString(R.string.incoming_call), text(R.id.notice_tv));
        dragOnto(R.id.answer_layout);
        waitUntil(() -> text(R.id.call_duration).length() > 0);
        controller.pause().stop().destroy();
    }

    @Test
    public void backKeyDoesNotClose() {
        launch();
        // Sends both the down and the up event of the back key, so handling either one would show
        // up as finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }
}
