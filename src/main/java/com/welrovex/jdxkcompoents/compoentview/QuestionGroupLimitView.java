/*
 * Shows a countdown as a number of remaining seconds and a progress image whose right edge is
 * placed by hand at lastTime/time of the view's width. showReadyAnim runs a one-second flashing
 * lead-in and then starts the full countdown. startLimitAnimation drives the countdown from a
 * linear Animation's frames. cancleAnim freezes it and returns the seconds left, so a later
 * startLimitAnimation call can resume. init must run first, since time is the divisor for every
 * width and the cap for the displayed number.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.R;

public class QuestionGroupLimitView extends FrameLayout {

    private ImageView image,imageProgress;
    private TextView limitTime;
    /**
     * Loaded once in the constructor, so the frame callbacks only swap existing drawables.
     */
    private Drawable BLUE,RED,BLACK,YELLOW,SHAKE;
    private Context context;
    private Animation animation;
    /**
     * Total limit in seconds: it sets the bar's full width and is the largest number ever shown.
     */
    private int time;
    /**
     * Seconds left. Each countdown frame writes it; cancleAnim and the end callback read it.
     */
    private float lastTime;
    private CourseLimitView.OnLimitEndListener onLimitEndListener;
    /**
     * Per instance, so cancelling this view stops only its own frame updates until
     * startLimitAnimation clears it.
     */
    private boolean cancled=false;
    private long coursepageId;

    public QuestionGroupLimitView(Context context) {
        this(context, null);
    }

    public QuestionGroupLimitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        View view = LayoutInflater.from(context).inflate(R.layout.compoent_question_group_limit, this, true);
        image = (ImageView) view.findViewById(R.id.image_alarm);
        imageProgress = (ImageView) view.findViewById(R.id.image_progress);
        limitTime = (TextView) view.findViewById(R.id.text_limit_time);
        BLUE = context.getResources().getDrawable(R.drawable.progress_checkpoint_limit_blue);
        RED = context.getResources().getDrawable(R.drawable.progress_checkpoint_limit_red);
        BLACK = context.getResources().getDrawable(R.drawable.progress_checkpoint_limit_black);
        YELLOW = context.getResources().getDrawable(R.drawable.progress_checkpoint_limit_yellow);
        SHAKE = context.getResources().getDrawable(R.drawable.progress_checkpoint_limit_shake);
    }

    public void init(int time, float lastTime,long coursepageId) {
        this.time = time;
        this.lastTime = lastTime;
        this.coursepageId=coursepageId;
        limitTime.setText(time + "");
        imageProgress.setImageDrawable(BLUE);
        // layout() sets the bounds directly, without a layout pass. getWidth() is 0 until this
        // view has been laid out, which gives a zero-width bar. With width 400, time 60 and
        // lastTime 45, the bar is 300 px wide.
        imageProgress.layout(0, 0, (int) (getWidth() * (lastTime / time)), getHeight());
    }

    public void showReadyAnim() {
        image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_course_alarm));
        //闹钟抖动动画
        final Animation alarm = AnimationUtils.loadAnimation(context, R.anim.shake_course_limit);
        // Used only as a one-second clock started on this FrameLayout; its frame callback swaps
        // drawables and applies no transformation. The step (int)(t*100)/10 runs from 0 to 10. For
        // example, t = 0.35 gives 3, which is odd, so SHAKE shows; blue and shake alternate every
        // tenth.
        final Animation progress =new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                int time = (int) (interpolatedTime * 100)/10;
                // Drawables are swapped only when the callback runs on the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    if(time%2==0){
                        imageProgress.setImageDrawable(BLUE);
                    }else{
                        imageProgress.setImageDrawable(SHAKE);
                    }
                }
            }

        };
        progress.setDuration(1000);
        image.startAnimation(alarm);
        startAnimation(progress);
        progress.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restores the blue drawable 10 ms later and immediately starts the full countdown
                // from time seconds.
                imageProgress.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageProgress.setImageDrawable(BLUE);
                    }
                },10);
                startLimitAnimation(time);
            }
        });
    }

    /**
     * second is both the animation length and the starting value of lastTime, while the bar width
     * stays relative to the full time. Passing a value returned by cancleAnim therefore resumes
     * from where the countdown stopped.
     */
    public void startLimitAnimation(final float second) {
        imageProgress.setImageDrawable(BLUE);
        limitTime.setText((int) second + "");
        image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_course_alarm));
        // Only one countdown animation is kept; the earlier one is cancelled before a new one
        // replaces it.
        if (animation != null) {
            animation.cancel();
        }
        cancled=false;
        animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                if(cancled){
                    return;
                }
                // The first frame, at t = 0, is skipped. Remaining time falls linearly, and the
                // shown number is the floor plus one, capped at time. With second 30 and t = 0.5,
                // lastTime is 15.0 and 16 shows; near the start 30 shows rather than 31.
                if (interpolatedTime > 0) {
                    lastTime = second * (1 - interpolatedTime);
                    int showTime= (int) lastTime+1;
                    if(showTime>time){
                        showTime=time;
                    }
                    limitTime.setText((showTime) + "");

                    imageProgress.layout(0, 0, (int) (getWidth() * (lastTime / time)), getHeight());
                    // time / 4 is integer division, so for time 30 the warning starts at 7 s left.
                    // The local step then counts tenths since the 7.5 s mark: lastTime 7.0 gives
                    // (7.5 - 7.0) * 10 = 5, which is odd, so YELLOW shows. Red and yellow
                    // alternate every tenth of a second.
                    if (lastTime <= (time / 4)) {
                        int time = (int) (((float)(QuestionGroupLimitView.this.time) / 4 - lastTime) * 10);
                        if(time%2==0){
                            imageProgress.setImageDrawable(RED);
                        }else{
                            imageProgress.setImageDrawable(YELLOW);
                        }
                    }
                }
            }

        };

        animation.setDuration((int) (second * 1000));
        animation.setInterpolator(new LinearInterpolator());
        // Keeps the final frame's state after the animation ends.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener fires only when the countdown reached zero; at t = 1, lastTime is
                // second * 0 = 0. A cancelled run leaves lastTime positive, because its frames
                // stop updating.
                if (onLimitEndListener != null && lastTime <= 0) {
                    onLimitEndListener.onLinitEnd();
                }
                if (lastTime == 0) {
                    imageProgress.setImageDrawable(BLACK);
                    image.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.icon_course_alarm_timeout));
                    limitTime.setText("结束");
                }
            }
        });
        imageProgress.startAnimation(animation);
    }

    /**
     * Freezes the countdown and returns the seconds left. The cancled flag blocks further frame
     * updates before cancel and reset run. The bar width is reapplied 50 ms later through the
     * view's message queue. Example: time 60 and lastTime 20.4 show 21 and return 20.4.
     */
    public float cancleAnim() {
        cancled=true;
        if (animation != null) {
            animation.cancel();
            animation.reset();
        }
        int showTime= (int) lastTime+1;
        if(showTime>time){
            showTime=time;
        }
        limitTime.setText((showTime) + "");
        imageProgress.postDelayed(new Runnable() {
            @Override
            public void run() {
                imageProgress.layout(0, 0, (int) (getWidth() * (lastTime / time)), getHeight());
            }
        },50);
        return lastTime;
    }

    public void setOnLimitEndListener(CourseLimitView.OnLimitEndListener listener) {
        this.onLimitEndListener = listener;
    }

    /**
     * Shows the timed-out look without running a countdown. Unlike the end callback's text, the
     * text here shows the full time.
     */
    public void setLimitEnd(){
        imageProgress.setImageDrawable(BLACK);
        image.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.icon_course_alarm_timeout));
        limitTime.setText(time+"");
    }

    public long getCoursepageId() {
        return coursepageId;
    }
}
