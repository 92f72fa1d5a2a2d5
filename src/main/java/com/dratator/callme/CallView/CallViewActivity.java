/*
 * Simulates an incoming phone call on a full screen, showing a contact name and number read from
 * the app's shared preferences while the default ringtone loops and rows of arrows slide outward.
 * Dragging the call button until it fully covers the answer or decline target decides the outcome:
 * decline closes the screen, answer stops the ring and starts a per-second call timer. Two
 * background threads start in onCreate and post all view changes through the handler to the main
 * thread. The volatile flags canDur and isEnd are their only link to the UI: the first starts the
 * timer, the second ends its loop.
 */
package com.dratator.callme.CallView;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratator.callme.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class CallViewActivity extends Activity {

    private Button callBtn;
    private TextView notice_tv, name_tv, phone_number_tv;
    private RelativeLayout ringing_layout;

    private RelativeLayout end_btn;

    private RelativeLayout call_layout, call_lock_pressed, answer_layout, decline_layout, left_arrow1, left_arrow2, left_arrow3, right_arrow1, right_arrow2, right_arrow3;
    /**
     * Raw screen position of the last touch event, moved forward on every drag step so each move
     * applies only the new distance.
     */
    private int startX;
    private int startY;
    private int currentX;
    private int currentY;
    /**
     * Position of the call button when the press began, restored on release so the button snaps
     * back.
     */
    private int originX;
    private int originY;
    private TextView call_duration;
    /**
     * Seconds elapsed since answering. Only the runnables posted to the main thread read and
     * increment it.
     */
    private  int duration = 0;
    private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
    /**
     * Set once on answer; the timer thread posts ticks only while it is true.
     */
    private volatile boolean canDur = false;
    /**
     * Set in onDestroy to end the timer thread's loop.
     */
    private volatile boolean isEnd = false;
    private int screenWidth;
    /**
     * Whole-number density factor from integer division, for example 480 dpi / 160 = 3, but 240
     * dpi / 160 = 1.
     */
    private int densityScale;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the timer loop within one sleep, at most about a second later.
        isEnd = true;
        // The player is null when no default ringtone could be opened.
        if(mMediaPlayer == null){
            return;
        }
        if(mMediaPlayer.isPlaying()){
            mMediaPlayer.stop();
        }
        mMediaPlayer.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling the superclass, so the activity's default key handling
        // does not run and the key is reported as not handled.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_view);

        // the call duration is formatted as an offset from the epoch, so it must not be shifted by the local zone
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        callBtn = findViewById(R.id.call_btn);
        ringing_layout = findViewById(R.id.ringing_layout);
        end_btn = findViewById(R.id.end_btn);
        notice_tv = findViewById(R.id.notice_tv);
        name_tv = findViewById(R.id.name_tv);
        phone_number_tv = findViewById(R.id.phone_number_tv);
        call_duration = findViewById(R.id.call_duration);
        call_layout = findViewById(R.id.call_layout);
        call_lock_pressed = findViewById(R.id.call_lock_pressed);
        decline_layout = findViewById(R.id.decline_layout);
        answer_layout = findViewById(R.id.answer_layout);

        left_arrow1 = findViewById(R.id.left_arrow1);
        left_arrow2 = findViewById(R.id.left_arrow2);
        left_arrow3 = findViewById(R.id.left_arrow3);
        right_arrow1 = findViewById(R.id.right_arrow1);
        right_arrow2 = findViewById(R.id.right_arrow2);
        right_arrow3 = findViewById(R.id.right_arrow3);

        WindowManager wm = this.getWindowManager();
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        screenWidth = point.x;
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Used below to scale the arrow slide distance: 100 * densityScale pixels.
        densityScale= dm.densityDpi/DisplayMetrics.DENSITY_DEFAULT;

        // Interleaved left/right so that indexes i*2 and i*2+1 are the left and right arrow of row
        // i, matching the order of the animations below.
        final ArrayList<RelativeLayout> arrowList = new ArrayList();
        arrowList.add(left_arrow1);
        arrowList.add(right_arrow1);
        arrowList.add(left_arrow2);
        arrowList.add(right_arrow2);
        arrowList.add(left_arrow3);
        arrowList.add(right_arrow3);

        final ArrayList<Animation> animationList = new ArrayList();
        animationList.add(AnimationUtils.loadAnimation(this, R.anim.calling_animation_left));
        animationList.add(AnimationUtils.loadAnimation(this, R.anim.calling_animation_right));
        animationList.add(AnimationUtils.loadAnimation(this, R.anim.calling_animation_left));
        animationList.add(AnimationUtils.loadAnimation(this, R.anim.calling_animation_right));
        animationList.add(AnimationUtils.loadAnimation(this, R.anim.calling_animation_left));
        animationList.add(AnimationUtils.loadAnimation(this, R.anim.calling_animation_right));

        // Starts the three arrow rows 150 ms apart so they slide out one after another. The views
        // themselves are only changed in the posted runnables on the main thread.
        new Thread(){
            public void run(){
                super.run();
                for(int i = 0 ; i < 3; i++) {
                    final RelativeLayout layout1 = arrowList.get(i * 2);
                    final  RelativeLayout layout2 = arrowList.get(i * 2 + 1);
                    final Animation animation1 = animationList.get(i*2);
                    final Animation animation2 = animationList.get(i*2 + 1);

                    final AnimationSet set1 = new AnimationSet(true);
                    set1.setInterpolator(new DecelerateInterpolator());
                    set1.setDuration(1200);
                    // 10000 repeats of 1200 ms run about 200 minutes. The translations carry their
                    // own repeat count too, since each child of the set repeats on its own.
                    set1.setRepeatCount(10000);

                    AnimationSet set2 = new AnimationSet(true);
                    set2.setInterpolator(new DecelerateInterpolator());
                    set2.setDuration(1200);
                    set2.setRepeatCount(10000);

                    // Left arrows move left and right arrows move right by the scaled distance.
                    // Each translation is combined with the loaded arrow animation in the same
                    // set.
                    TranslateAnimation ta1 = new TranslateAnimation(0, -100 * densityScale,
                            0.0f, 0.0f);
                    ta1.setRepeatCount(10000);
                    TranslateAnimation ta2 = new TranslateAnimation(0, 100 * densityScale,
                            0.0f, 0.0f);
                    ta2.setRepeatCount(10000);

                    set1.addAnimation(ta1);
                    set2.addAnimation(ta2);

                    set1.addAnimation(animation1);
                    set2.addAnimation(animation2);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            layout1.setVisibility(View.VISIBLE);
                            layout2.setVisibility(View.VISIBLE);
                            layout1.startAnimation(set1);
                            layout2.startAnimation(set2);
                        }
                    });
                    try {
                        sleep(150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

        SharedPreferences settings = getSharedPreferences("CallMePrefsFile", MODE_PRIVATE);
        String contact_name = settings.getString("ContactName", null);
        // An empty or missing name shows the unknown-caller string. A missing number leaves the
        // layout's own text in place.
        if(contact_name != null && contact_name.length() > 0){
            name_tv.setText(contact_name);
        }else{
            name_tv.setText(getResources().getString(R.string.unknown));
        }
        String phone_number = settings.getString("ContactNumber", null);
        if(phone_number != null && phone_number.length()>0){
            phone_number_tv.setText(phone_number);
        }
        notice_tv.setText(getResources().getString(R.string.incoming_call));

        startAlarm();

        end_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen and sends the task to the background, the same as declining.
                finish();
                moveTaskToBack(true);
            }
        });
        
        call_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // On press, records the touch and the button origin, then swaps in the
                        // pressed look and shows both targets.
                        startX = (int) event.getRawX();
                        startY = (int) event.getRawY();
                        originX = (int) call_layout.getX();
                        originY = (int) call_layout.getY();
                        call_lock_pressed.setVisibility(View.VISIBLE);
                        callBtn.setVisibility(View.INVISIBLE);
                        decline_layout.setVisibility(View.VISIBLE);
                        answer_layout.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        currentX = (int) event.getRawX();
                        currentY = (int) event.getRawY();
                        // The change since the last event, for example a move from x 100 to 130
                        // shifts the button by 30. Storing the current point as the new start
                        // keeps later steps incremental.
                        int disX = currentX - startX;
                        int disY = currentY - startY;
                        startX = currentX;
                        startY = currentY;

                        call_layout.setX(call_layout.getX() + disX);
                        call_layout.setY(call_layout.getY() + disY);

                        break;
                    case MotionEvent.ACTION_UP:
                        // Declines only if the decline target lies wholly inside the dragged
                        // button's bounds. Decline is tested first, so it wins if both targets are
                        // covered.
                        if(decline_layout.getX() >= call_layout.getX() && decline_layout.getX() + decline_layout.getWidth() <= call_layout.getX() + call_layout.getWidth()
                                && decline_layout.getY() >= call_layout.getY() && decline_layout.getY() + decline_layout.getHeight() <= call_layout.getY() + call_layout.getHeight()){
                            finish();
                            moveTaskToBack(true);
                        }else if(answer_layout.getX() >= call_layout.getX() && answer_layout.getX() + answer_layout.getWidth() <= call_layout.getX() + call_layout.getWidth()
                                && answer_layout.getY() >= call_layout.getY() && answer_layout.getY() + answer_layout.getHeight() <= call_layout.getY() + call_layout.getHeight()){
                            if(mMediaPlayer != null){
                                mMediaPlayer.stop();
                            }
                            // Hides the ringing view. Setting canDur lets the timer thread start
                            // posting ticks.
                            ringing_layout.setVisibility(View.INVISIBLE);
                            canDur = true;
                        }
                        // Every release, matched or not, puts the button back and restores the
                        // idle look.
                        call_layout.setX(originX);
                        call_layout.setY(originY);
                        call_lock_pressed.setVisibility(View.INVISIBLE);
                        callBtn.setVisibility(View.VISIBLE);
                        decline_layout.setVisibility(View.INVISIBLE);
                        answer_layout.setVisibility(View.INVISIBLE);
                        break;
                }
                // Consuming every event keeps the move and up events coming to this listener.
                return true;
            }
        });

        new Thread(){
            public void run(){
                super.run();
                // Polls once a second until onDestroy sets isEnd. The first posted tick shows
                // "00:00" and then increments, so the text trails the counter by one second.
                while (!isEnd){
                    if(canDur){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                call_duration.setText(sdf.format(new Date(duration*1000L)));
                                duration++;
                            }
                        });
                    }
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Created during construction on the main thread, so the posted runnables run there. It
     * handles no messages of its own.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    //ringtone
    private MediaPlayer mMediaPlayer;
    private void startAlarm() {
        // Plays the user's default ringtone in a loop until answer or destroy stops it. With no
        // ringtone (silent) create gives no player, and the screen shows the call without a ring.
        mMediaPlayer = MediaPlayer.create(this, RingtoneManager.getActualDefaultRingtoneUri(this,RingtoneManager.TYPE_RINGTONE));
        if(mMediaPlayer == null){
            return;
        }
        mMediaPlayer.setLooping(true);
        try {
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mMediaPlayer.start();
    }
}
