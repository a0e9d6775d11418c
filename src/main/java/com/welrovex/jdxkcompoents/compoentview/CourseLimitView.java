/*
 * Shows a countdown made of an alarm icon, a seconds label and a progress image whose width
 * shrinks in step with the remaining time. init stores the total and remaining seconds.
 * showReadyAnim plays a one-second shake and flash, then starts the countdown from the full time.
 * Each frame of the countdown recomputes the remaining seconds and resizes the bar, and in the
 * last quarter the bar flashes red and yellow. cancleAnim freezes the countdown and returns the
 * remaining seconds, which startLimitAnimation can take to resume; reaching zero shows the ended
 * state and notifies the listener.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

public class CourseLimitView extends FrameLayout {

	/**
	 * time is the total in seconds; lastTime is the remaining seconds, shared by animation frames,
	 * cancleAnim and the end listener.
	 */
	private ImageView image, imageProgress;
	private TextView limitTime;
	private int time;
	private float lastTime;
	private Animation animation;
	private Context context;
	private long coursepageId;

	/**
	 * The resting bar colour, restored at the start of each countdown and after the ready
	 * animation.
	 */
	private int BLUE = Color.parseColor("#FFBF3B");
	// 红色
	private int RED = Color.parseColor("#FF6262");
	// 黑色
	private int BLACK = Color.parseColor("#4A4A4A");
	// 黄色
	private int YELLOW = Color.parseColor("#F8D61C");
	
	// 蓝色的闪烁
	private int SHAKE = Color.parseColor("#479aff");

	public CourseLimitView(Context context) {
		this(context, null);
	}

	/**
	 * Inflates the layout into this frame and looks up its three views; the bar starts in BLUE.
	 */
	public CourseLimitView(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		View view = LayoutInflater.from(context).inflate(
				R.layout.compoent_course_limit, this, true);
		image = (ImageView) view.findViewById(R.id.image_alarm);
		imageProgress = (ImageView) view.findViewById(R.id.image_progress);
		imageProgress.setImageDrawable(new ColorDrawable(BLUE));
		limitTime = (TextView) view.findViewById(R.id.text_limit_time);
	}

	/**
	 * Bar width is the view width × lastTime / time: with time 60, lastTime 15 and width 400, the
	 * bar is 100px. Before the view is measured, getWidth is 0 and so is the bar.
	 */
	public void init(int time, float lastTime, long coursepageId) {
		this.time = time;
		this.lastTime = lastTime;
		this.coursepageId = coursepageId;
		limitTime.setText(time + "");
		imageProgress.layout(0, 0, (int) (getWidth()*(lastTime / time)), getHeight());
	}

	public void showReadyAnim() {
		image.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.icon_course_alarm));
		Animation imageAni = AnimationUtils.loadAnimation(context, R.anim.shake_course_limit);
		Animation progressAni = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				// index runs 0 to 10 over the second, so colours toggle every tenth of a second;
				// drawables change only when running on the main thread.
				int percent = (int) (interpolatedTime * 100);
				int index = percent / 10;
				
				//体现一圈一圈的闪烁
				if(Looper.myLooper() == Looper.getMainLooper()){
					if(index % 2 == 0)
						imageProgress.setImageDrawable(new ColorDrawable(BLUE));
					else
						imageProgress.setImageDrawable(new ColorDrawable(SHAKE));
				}
			}
		};
		progressAni.setDuration(1000);
		image.startAnimation(imageAni);
		// The flash animation runs on this whole view while the shake runs on the icon.
		startAnimation(progressAni);
		progressAni.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 手动重置一次进度条颜色
				imageProgress.postDelayed(new Runnable() {
					@Override
					public void run() {
						imageProgress.setImageDrawable(new ColorDrawable(BLUE));
					}
				}, 10);
				startLimitAnimation(time);
			}
		});
	}

	/**
	 * seconds may be below time when resuming from cancleAnim; any running countdown is cancelled
	 * first.
	 */
	public void startLimitAnimation(float seconds) {
		imageProgress.setImageDrawable(new ColorDrawable(BLUE));
		limitTime.setText((int)seconds+"");
		image.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.icon_course_alarm));
		if(animation != null)
			animation.cancel();
		
		// cancled belongs to this view, so this clears it for this instance only.
		cancled = false;
		animation = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				if(cancled)
					return;
				if(interpolatedTime <= 0)
					return;
				// Remaining = seconds·(1 − t); the label shows its integer part plus one, capped
				// at time. With seconds 30 at t = 0.5, the remaining time is 15 and the label
				// shows 16.
				lastTime = seconds * (1 - interpolatedTime);
				int temp = (int)lastTime + 1;					
				if(temp > time)
					temp = time;
					
				limitTime.setText(temp+"");
				imageProgress.layout(0, 0, (int) (getWidth()*(lastTime / time)), getHeight());
								
				// In the last quarter the colour flips every 0.1s past the threshold. With time
				// 20, the threshold is 5: at 4.95 the result is (int)0.5 = 0, giving RED; at 4.85
				// it is 1, giving YELLOW.
				if(lastTime <= time / 4){
					if( ((int)(((time / 4.00f) - lastTime) *10)) % 2 == 0)
						imageProgress.setImageDrawable(new ColorDrawable(RED));
					else
						imageProgress.setImageDrawable(new ColorDrawable(YELLOW));
				}
			}
		};
		// Duration is in milliseconds, and the linear interpolator makes the remaining time fall
		// evenly.
		animation.setDuration((int)(seconds*1000));
		animation.setInterpolator(new LinearInterpolator());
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
				// At t = 1, lastTime is seconds × 0 = 0, so a completed run both notifies the
				// listener and shows "结束". A cancelled run leaves lastTime above zero and does
				// neither.
				if(onLimitEndListener != null && lastTime <= 0)
					onLimitEndListener.onLinitEnd();
				if(lastTime == 0){
					imageProgress.setImageDrawable(new ColorDrawable(BLACK));
					image.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.icon_course_alarm_timeout));
					limitTime.setText("结束");
				}
			}
		});
		this.imageProgress.startAnimation(animation);
	}
	
	/**
	 * Set by cancleAnim so that any frame applied after cancelling returns before touching
	 * lastTime or the views.
	 */
	private boolean cancled = false;
	/**
	 * Returns the frozen remaining seconds and shows the same capped integer label as the running
	 * countdown.
	 */
	public float cancleAnim(){
		cancled = true;
		if(animation != null){
			animation.cancel();
			animation.reset();
		}
		
		int temp = (int)lastTime + 1;
		if(temp > time)
			temp = time;
		limitTime.setText(temp+"");
		
		// Re-applies the bar width 50ms later, after the cancelled animation has stopped, so the
		// bar matches the frozen remaining time.
		imageProgress.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				imageProgress.layout(0, 0, (int) (getWidth()*(lastTime / time)), getHeight());
			}
		}, 50);
		
		return this.lastTime;
	}
	
	public void setOnLimitEndListener(OnLimitEndListener onLimitEndListener){
		this.onLimitEndListener = onLimitEndListener;
	}
	private OnLimitEndListener onLimitEndListener;
	
	/**
	 * Shows the ended state directly, without running an animation or calling the listener.
	 */
	public void setLimitEnd(){
		imageProgress.setImageDrawable(new ColorDrawable(BLACK));
		image.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.icon_course_alarm_timeout));
		limitTime.setText("结束");
	}
	
	/**
	 * Called when a countdown runs all the way to zero.
	 */
	public interface OnLimitEndListener{
		public void onLinitEnd();
	}

	/**
	 * Returns the id stored by init.
	 */
	public long getCoursepageId() {
		return coursepageId;
	}
	
}
