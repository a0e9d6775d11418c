/*
 * Floating audio player bar with two layouts: a mini frame with a linear progress bar and a small
 * cover, and a large panel with cover, title, duration, album text, ring progress, a play/pause
 * button and a close button. A static show type shared by all instances picks the layout: 0 and 2
 * use the large panel, 1 the mini frame. Track data arrives through bindMusicInfo or
 * bindVideoDetail. refreshMusicView then fills the active layout and registers a weakly held
 * progress listener with AudioServiceClient, whose updates are posted to a handler and checked
 * against the client's current position before being drawn. Detaching unregisters that listener,
 * and four show and hide methods slide the whole bar below the content view or back.
 */
package com.welrovex.danke.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.danke.PlaybackListener;
import com.welrovex.danke.R;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.HandlerIMPL;
import com.welrovex.jdxkcompoents.SAHandler;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;
import com.github.florent37.expectanim.ExpectAnim;
import com.github.florent37.expectanim.core.Expectations;
import com.github.florent37.expectanim.listener.AnimationEndListener;
import com.github.florent37.expectanim.listener.AnimationStartListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements HandlerIMPL only so the SafeHandler can be built with this; handleMessage is empty
 * and the handler is used only for posted runnables.
 */
public class PlayerFloatWindow extends FrameLayout implements HandlerIMPL {
    private FrameLayout miniPlayer;
    private ProgressBar miniProgress;
    private RoundedImageView miniAvatar;
    private LinearLayout bigPlayer;
    private ImageView closeButton;
    private RoundedImageView bigAvatar;

    private TextView titleView;
    private TextView timeLengthView;
    private TextView playDescView;
    private ImageView showDetailView;

    private FrameLayout playStateFrame;
    private RingProgressView bigProgress;
    private ImageView playStateView;
    private ProgressBar audioProgress;

    private String name;
    private String cover;
    private long duration;
    private String albumTitle;

    private boolean compact;

    /**
     * Static, so every window and getShowType see the same mode; 0 and 2 select the large panel, 1
     * the mini frame, and any other value leaves layout visibility and progress drawing alone.
     */
    private static int showType = 0;
    private PlayerClickListener clickListener;

    /**
     * slideOutAnim belongs to hideToContent and slideInAnim to showWithFade; each is kept only to
     * check isPlaying and skip a second start while one is running.
     */
    private ExpectAnim slideOutAnim;
    private ExpectAnim slideInAnim;

    /**
     * fadeOutAnim belongs to hideWithFade and fadeInAnim to showWithSlide, used the same way as
     * the pair above.
     */
    private ExpectAnim fadeOutAnim;
    private ExpectAnim fadeInAnim;

    /**
     * Only its post method is used, to run progress updates later.
     */
    private final SAHandler.SafeHandler handler = new SAHandler.SafeHandler(this);
    /**
     * A single listener instance per window, so the same object is passed to addCallback and to
     * removeCallback.
     */
    private final WeakProgressListener progressListener = new WeakProgressListener(this);

    /**
     * True from the start of a shrink until it reaches 0 or a grow cancels it; it blocks a second
     * shrink from starting.
     */
    private boolean closeAnimating = false;
    /**
     * Kept so a grow request can cancel a running shrink; the grow animator is not stored.
     */
    private ValueAnimator shrinkAnimator;

    /**
     * initViews runs inside the delegated constructor, so compact is still false while the views
     * are inflated and set up.
     */
    public PlayerFloatWindow(Context context, boolean compact) {
        this(context, null);
        this.compact = compact;
    }

    public PlayerFloatWindow(Context context,AttributeSet attrs){
        this(context,attrs,0);
    }

    public PlayerFloatWindow(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
        initViews();
    }

    public static int getShowType() {
        return showType;
    }

    private void initViews(){
        // With attachToRoot true the inflater returns this FrameLayout itself, so the layout's
        // views become its children and are looked up from it.
        View rootView=LayoutInflater.from(getContext()).inflate(R.layout.view_player_float,this,true);
        miniPlayer= (FrameLayout) rootView.findViewById(R.id.frame_mini_player);
        miniProgress = (ProgressBar) rootView.findViewById(R.id.pg_mini_play);
        miniAvatar = (RoundedImageView) rootView.findViewById(R.id.iv_mini_avatar);

        GradientDrawable drawable1=CommonUtils.createCornerDrawable("#F5F5F5",2.0F);
        miniAvatar.setBackgroundDrawable(drawable1);

        bigPlayer= (LinearLayout) rootView.findViewById(R.id.linear_big_player);
        RoundCornerDrawable drawable=new RoundCornerDrawable(Color.parseColor("#666666"));
        drawable.setType(0);
        drawable.setShaderWidth(0);
        drawable.setCorner(CommonUtils.dpToPx(4.0F));
        bigPlayer.setBackgroundDrawable(drawable);

        closeButton= (ImageView) rootView.findViewById(R.id.iv_close);
        bigAvatar = (RoundedImageView) rootView.findViewById(R.id.iv_big_avatar);
        GradientDrawable drawable2=CommonUtils.createCornerDrawable("#F5F5F5",4.0F);
        bigAvatar.setBackgroundDrawable(drawable2);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        timeLengthView = (TextView) rootView.findViewById(R.id.tv_time_length);
        playDescView = (TextView) rootView.findViewById(R.id.tv_play_desc);
        showDetailView = (ImageView) rootView.findViewById(R.id.iv_show_detail);
        playStateFrame = (FrameLayout) rootView.findViewById(R.id.frame_play_state);
        bigProgress = (RingProgressView) rootView.findViewById(R.id.pg_big_play);
        playStateView = (ImageView) rootView.findViewById(R.id.iv_play_state);
        audioProgress = (ProgressBar) rootView.findViewById(R.id.audio_progress);
        // Picks the visible layout from the shared show type before listeners are attached, so a
        // new window opens in whatever mode was last set by any window.
        updateLayoutMode();
        bigPlayer.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Opening the detail view is offered only in modes 0 and 2; in any other mode the
                // tap is just tracked.
                if((showType==0 || showType==2) && clickListener!=null){
                    clickListener.onShowDetailClick();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        playStateFrame.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // When the queue has finished, the button restarts the stored list at its last
                // entry (index size - 1) instead of toggling; a list EmptyUtils reports as empty
                // does nothing.
                if(AudioServiceClient.isQueueFinished()){
                    ArrayList<MusicInfo> musicInfoList = AudioServiceClient.getMusicInfoList();
                    if (EmptyUtils.isNotEmpty(musicInfoList)) {
                        AudioServiceClient.playList(musicInfoList, musicInfoList.size() - 1);
                    }
                }else{
                    AudioServiceClient.togglePlayback();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if(clickListener!=null){
                    clickListener.onCloseClick();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        miniPlayer.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Only changes the shared mode and broadcasts it; this view's visible layout
                // changes when updateLayoutMode is called.
                setShowType(2);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    /**
     * Mode 1 shows only the mini frame, modes 0 and 2 only the large panel; any other value keeps
     * the current visibility.
     */
    public void updateLayoutMode(){
        if(showType==0 || showType==2){
            showBigLayout();
        }else if(showType==1){
            showMiniLayout();
        }
    }

    private void showMiniLayout(){
        miniPlayer.setVisibility(VISIBLE);
        bigPlayer.setVisibility(GONE);
    }

    private void showBigLayout(){
        miniPlayer.setVisibility(GONE);
        bigPlayer.setVisibility(VISIBLE);
    }

    /**
     * The broadcast goes out only when the mode actually changes, but sessionState is written on
     * every call, so calling setShowType(1) twice sends one broadcast and writes the state twice.
     */
    public void setShowType(int type){
        if(showType!=type){
            showType=type;
            Intent intent=new Intent();
            intent.setAction("com.welrovex.danke.playerwindowshowtype");
            MyApplication.getInstance().sendBroadcast(intent);
        }
        UserSessionManager.sessionState = type;
    }

    /**
     * Fills the large-panel views from the lastOp fields of a video-detail entry without touching
     * the stored track fields, so a later refreshMusicView overwrites them; an empty cover falls
     * back to the default icon.
     */
    public void bindVideoDetail(GetVideoDetailData.VideoDetail.ListBean data){
        if(EmptyUtils.isEmpty(data)){
            return;
        }
        if(TextUtils.isEmpty(data.lastOpCover)){
            bigAvatar.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_audio_player_default_icon));
        }else{
            Glide.with(getContext()).load(data.lastOpCover).into(bigAvatar);
        }
        titleView.setText(data.lastOpTitle);
        timeLengthView.setText("时长 "+DateUtils.formatDurationShort(data.lastOptime));
        playDescView.setText(data.lastOpSubTitle);
        showDetailView.setVisibility(GONE);
        // With clicking disabled, the play/pause tap handler set in initViews no longer fires, and
        // the start icon is shown with the spinner hidden.
        playStateFrame.setClickable(false);
        audioProgress.setVisibility(INVISIBLE);
        playStateView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_player_start));
        animateCloseButton(false);
    }

    /**
     * Copies the track fields before refreshing so later refreshes reuse them; duration is
     * multiplied by 1000 before formatting, e.g. 245 becomes 245000.
     */
    public void bindMusicInfo(MusicInfo info){
        if(EmptyUtils.isEmpty(info)){
            return;
        }
        cover=info.cover;
        name=info.name;
        duration=info.duration*1000;
        albumTitle=info.albumTitle;
        refreshMusicView();
    }

    /**
     * Fills whichever layout the shared mode selects: modes 0 and 2 get cover, title, duration
     * label, album text and play state, while mode 1 gets only the mini cover. The close button,
     * progress and listener steps after that run in every mode.
     */
    private void refreshMusicView(){

        if(showType==0 || showType==2){
            if(TextUtils.isEmpty(cover)){
                bigAvatar.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.icon_audio_player_default_icon));
            }else{
                Glide.with(getContext()).load(cover).into(bigAvatar);
            }

            titleView.setText(name);
            timeLengthView.setText("时长 "+DateUtils.formatDurationShort(duration));
            playDescView.setText(albumTitle);
            updatePlayState();
        }else if(showType==1){
            if(TextUtils.isEmpty(cover)){
                miniAvatar.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.icon_audio_player_default_icon));
            }else{
                Glide.with(getContext()).load(cover).into(miniAvatar);
            }
        }
        // Playing shrinks the close button and paused or stopped grows it back; outside modes 0
        // and 2 the call returns without changes.
        animateCloseButton(AudioServiceClient.isPlaying());
        // Draws the current position at once through the same checked path that live updates use,
        // then subscribes for further updates.
        postProgress(AudioServiceClient.getCurrentPosition());
        // Registered on every refresh and removed in onDetachedFromWindow.
        AudioServiceClient.addCallback(progressListener);
    }

    private void updatePlayState(){
        // While isBusy is true, the spinner replaces the play/pause icon.
        if(AudioServiceClient.isBusy()){
            audioProgress.setVisibility(VISIBLE);
            playStateView.setVisibility(INVISIBLE);
        }else{
            audioProgress.setVisibility(INVISIBLE);
            playStateView.setVisibility(VISIBLE);

            // The pause icon gets no left margin and the start icon a 1 dp left margin; the cast
            // requires playStateView to carry FrameLayout.LayoutParams.
            if(AudioServiceClient.isPlaying()){
                playStateView.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.icon_player_pause));
                ((LayoutParams) playStateView.getLayoutParams()).leftMargin=0;
            }else{
                playStateView.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.icon_player_start));
                ((LayoutParams) playStateView.getLayoutParams()).leftMargin= CommonUtils.dpToPx(1.0F);
            }
        }
    }

    // Shrinks the close button away while playing and grows it back otherwise
    private void animateCloseButton(boolean show){
        // Only the large panel uses the close button, so modes other than 0 and 2 skip the
        // animation entirely.
        if (showType != 0 && showType != 2) {
            return;
        }
        final ViewGroup.LayoutParams layoutParams = closeButton.getLayoutParams();
        if(show){
            // A shrink starts only from exactly full size, dpToPx(24), and only when none is
            // running, so repeated calls while playing do nothing.
            if(layoutParams.width!=CommonUtils.dpToPx(24.0F) || closeAnimating){
                return;
            }
            closeAnimating=true;
            // Animates a percentage from 100 down to 0 over 300 ms, and each frame sets width and
            // height to full * value / 100. Multiplying first keeps integer precision: a full size
            // of 72 px at value 50 gives 36 px.
            ValueAnimator animator=ValueAnimator.ofInt(100,0);
            shrinkAnimator=animator;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value= (int) animation.getAnimatedValue();
                    layoutParams.width=CommonUtils.dpToPx(24.0F)*value/100;
                    layoutParams.height=CommonUtils.dpToPx(24.0F)*value/100;
                    closeButton.setLayoutParams(layoutParams);
                    // On the final 0 frame the button becomes GONE and the guard flag is cleared.
                    if(value<=0){
                        closeButton.setVisibility(GONE);
                        closeAnimating=false;
                    }
                }
            });
            animator.setDuration(300);
            animator.start();
        }else{
            // Stopping a running shrink and clearing the flag lets a later call start a new shrink.
            if(shrinkAnimator!=null){
                shrinkAnimator.cancel();
                shrinkAnimator=null;
            }
            closeAnimating=false;
            closeButton.setVisibility(VISIBLE);
            // Already at full size means nothing shrank, so only the visibility is restored.
            if(layoutParams.width==CommonUtils.dpToPx(24.0F)){
                return;
            }

            // Grows from 0 to full size over 300 ms with the same percent formula, starting from 0
            // even if a cancelled shrink had left it part-way.
            ValueAnimator animator=ValueAnimator.ofInt(0,100);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value= (int) animation.getAnimatedValue();
                    layoutParams.width=CommonUtils.dpToPx(24.0F)*value/100;
                    layoutParams.height=CommonUtils.dpToPx(24.0F)*value/100;
                    closeButton.setLayoutParams(layoutParams);
                }
            });
            animator.setDuration(300);
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters the weak listener and drops the click listener, so a window that is attached
        // again needs setOnPlayChilkClickListener and a refresh before it reacts to taps or
        // receives progress.
        AudioServiceClient.removeCallback(progressListener);
        if(EmptyUtils.isNotEmpty(clickListener)) {
            clickListener = null;
        }
    }

    /**
     * Only a true flag zeroes the progress display; false leaves it as is.
     */
    public void resetProgressOnStop(boolean resetProgress) {
        if(resetProgress){
            setProgress(0);
        }
    }

    public void refreshPlayState() {
        updatePlayState();
    }

    public void scheduleProgressUpdate() {
        // Posts the fixed value 100, which the posted check draws only if the current position is
        // exactly 100 at run time; a finished queue resets the bar to 0 instead.
        postProgress(100L);
    }

    // Applies the progress only if it belongs to the currently tracked position
    private void postProgress(final long position) {
        // The comparison happens when the runnable runs, not when it is posted, so stale or zero
        // values are dropped, e.g. a posted 4000 is skipped if playback has already reached 4200.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A finished queue takes precedence and resets the display to 0, whatever position
                // was posted.
                if (AudioServiceClient.isQueueFinished()) {
                    setProgress(0);
                } else if(position!=0 && position==AudioServiceClient.getCurrentPosition()){
                    setProgress(position);
                }
            }
        });
    }

    /**
     * Routes the value to the ring in modes 0 and 2 or to the mini bar in mode 1, where the long
     * is cast to int; other modes draw nothing.
     */
    private void setProgress(long progress) {
        if(showType==0 || showType==2){
            bigProgress.setPercent(progress);
        }else if(showType==1){
            Log.e("tag","progress:"+progress);
            miniProgress.setProgress((int) (progress));
        }
    }

    public void setOnPlayChilkClickListener(PlayerClickListener listener){
        clickListener=listener;
    }

    public void hideToContent(){
        // Skips when its own slide is running or the bar is already GONE; the target is just below
        // the view with id android.R.id.content in the activity found through Util.getActivity.
        if ((EmptyUtils.isNotEmpty(slideOutAnim) && slideOutAnim.isPlaying()) || getVisibility() == View.GONE) {
            return;
        }
        slideOutAnim = new ExpectAnim()
                .expect(this)
                .toBe(Expectations.belowOf(Util.getActivity(getContext()).findViewById(android.R.id.content)))
                .toAnimation()
                .setDuration(300)
                .addEndListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(ExpectAnim expectAnim) {
                        // The bar becomes GONE only after the 300 ms slide ends, and this is the
                        // one hide path that sets sessionState to 4.
                        setVisibility(View.GONE);
                        UserSessionManager.sessionState = 4;
                    }
                })
                .start();
    }

    public void showWithFade(){
        // Returns early while the bar is VISIBLE, which includes the whole time a hide slide is
        // still running, because GONE is applied only at its end.
        if ((EmptyUtils.isNotEmpty(slideInAnim) && slideInAnim.isPlaying()) || getVisibility() == View.VISIBLE) {
            return;
        }
        slideInAnim = new ExpectAnim()
                .expect(this)
                .toBe(Expectations.atItsOriginalPosition())
                .toAnimation()
                .setDuration(300)
                .addStartListener(new AnimationStartListener() {
                    @Override
                    public void onAnimationStarted(ExpectAnim expectAnim) {
                        // Made visible at the start so the slide back to the original position can
                        // be seen.
                        setVisibility(View.VISIBLE);
                    }
                })
                .start();
    }

    public void hideWithFade(){
        // The same slide-down as hideToContent with its own guard, but it leaves sessionState
        // untouched.
        if ((EmptyUtils.isNotEmpty(fadeOutAnim) && fadeOutAnim.isPlaying()) || getVisibility() == View.GONE) {
            return;
        }
        fadeOutAnim = new ExpectAnim()
                .expect(this)
                .toBe(Expectations.belowOf(Util.getActivity(getContext()).findViewById(android.R.id.content)))
                .toAnimation()
                .setDuration(300)
                .addEndListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(ExpectAnim expectAnim) {
                        setVisibility(View.GONE);
                    }
                })
                .start();
    }

    public void showWithSlide(){
        // The same slide-back as showWithFade, guarded by fadeInAnim instead of slideInAnim.
        if ((EmptyUtils.isNotEmpty(fadeInAnim) && fadeInAnim.isPlaying()) || getVisibility() == View.VISIBLE) {
            return;
        }
        fadeInAnim = new ExpectAnim()
                .expect(this)
                .toBe(Expectations.atItsOriginalPosition())
                .toAnimation()
                .setDuration(300)
                .addStartListener(new AnimationStartListener() {
                    @Override
                    public void onAnimationStarted(ExpectAnim expectAnim) {
                        setVisibility(View.VISIBLE);
                    }
                })
                .start();
    }

    @Override
    public void handleMessage(Message msg){
    }

    /**
     * Callbacks for the close button and for a tap on the large panel in modes 0 and 2.
     */
    public interface PlayerClickListener{
        void onCloseClick();
        void onShowDetailClick();
    }

    /**
     * Static and holding the window only weakly, so the registration with AudioServiceClient does
     * not by itself keep the window reachable; once the window is collected, updates are ignored.
     */
    private static class WeakProgressListener extends PlaybackListener.ProgressListener {
        private final WeakReference<PlayerFloatWindow> windowRef;

        public WeakProgressListener(PlayerFloatWindow window) {
            windowRef = new WeakReference<>(window);
        }

        @Override
        public void onProgress(long progress) {
            PlayerFloatWindow window = windowRef.get();
            if (window != null) {
                // Forwards through postProgress so every update gets the same posted position
                // check.
                window.postProgress(progress);
            }
        }
    }
}
