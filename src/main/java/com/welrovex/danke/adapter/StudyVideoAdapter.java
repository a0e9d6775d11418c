/*
 * Binds each lesson entry of a video-detail list into a card row, reading shared state from the
 * hosting VideoDetailV2Activity: purchase flag, marked and selected course ids, play mode and
 * player view. onCreateItemViewHolder builds the try-label drawable and the two card backgrounds.
 * onBindItemViewHolder then sets margin, title, duration and a cached playback progress before
 * choosing one of three styling branches: order-locked after purchase, audio mode (playMode 1) or
 * video mode (playMode 0). In the two mode branches, the row that is currently playing may have
 * its cached progress overwritten by the live audio or video player position. The downloaded badge
 * is checked against a local audio file in audio mode and against the download manager in video
 * mode.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.VideoDetailV2Activity;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.bean.AudioDataPositionBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.AliLaoYuVideoPlayer;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;

public class StudyVideoAdapter extends BaseRecyclerAdapter<GetVideoDetailData.VideoDetail.ListBean> {

	/**
	 * Caches the child views of R.layout.study_video_item so each bind can style them without
	 * repeated lookups.
	 */
	private static class StudyVideoViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout rootLayout;
		public TextView titleView;
		public TextView tryLabelView;
		public TextView lastStudyView;
		public TextView durationView;
		public TextView orderLockView;
		public ImageView shareView;
		public FrameLayout downloadedLayout;
		public ProgressBar progressBar;

		public StudyVideoViewHolder(View v) {
			super(v);
			rootLayout = (RelativeLayout)v.findViewById(R.id.svi_ll_root);
			titleView = (TextView)v.findViewById(R.id.tv_video_title);
			tryLabelView = (TextView)v.findViewById(R.id.tv_video_try_label);
			downloadedLayout = (FrameLayout)v.findViewById(R.id.fl_video_downloaded);
			lastStudyView = (TextView)v.findViewById(R.id.svi_tv_last_study);
			shareView = (ImageView)v.findViewById(R.id.ivdl_share);
			durationView = (TextView)v.findViewById(R.id.tv_video_druation);
			progressBar = (ProgressBar)v.findViewById(R.id.video_progressbar);
			orderLockView = (TextView)v.findViewById(R.id.tv_video_order_lock);
		}
	}

	/**
	 * Both backgrounds are white with 4 rounded corners, one with an orange stroke and one with a
	 * grey stroke. They are reassigned on every onCreateItemViewHolder call, so all bound rows
	 * share whichever pair was created last.
	 */
	private GradientDrawable selectedBackground;
	private GradientDrawable lockedBackground;

	public StudyVideoAdapter(int multiType) {
		super(multiType);
	}

	@Override
	protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		View v = View.inflate(parent.getContext(), R.layout.study_video_item, null);
		StudyVideoViewHolder holder = new StudyVideoViewHolder(v);

		GradientDrawable gradientDrawable = CommonUtils.createCornerDrawable("#ff5a32", 0);
		// GradientDrawable radii come in x/y pairs ordered top-left, top-right, bottom-right,
		// bottom-left, so only the top-right corner of the try label gets a 4dp radius.
		gradientDrawable.setCornerRadii(new float[] { 0, 0, CommonUtils.dpToPx(4), CommonUtils.dpToPx(4), 0, 0, 0, 0 });
		holder.tryLabelView.setBackgroundDrawable(gradientDrawable);

		selectedBackground = CommonUtils.createCornerDrawable("#FFFFFF", 4);
		selectedBackground.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#FFAF0A"));
		lockedBackground = CommonUtils.createCornerDrawable("#FFFFFF", 4);
		lockedBackground.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#DDDDDD"));
		return holder;
	}

	@Override
	protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
		StudyVideoViewHolder myHolder = (StudyVideoViewHolder)holder;
		// The cast requires the list to live inside a VideoDetailV2Activity; every later check
		// reads that activity's public fields.
		final VideoDetailV2Activity context = (VideoDetailV2Activity)myHolder.itemView.getContext();
		final GetVideoDetailData.VideoDetail.ListBean video = getItem(position);

		// Both branches assign the margin because holders are recycled: without the reset, a
		// holder first bound at position 0 would keep its 20dp left margin at any other position.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)myHolder.rootLayout.getLayoutParams();
		if (position == 0) {
			layoutParams.leftMargin = CommonUtils.dpToPx(20);
		} else {
			layoutParams.leftMargin = 0;
		}
		myHolder.rootLayout.setLayoutParams(layoutParams);
		myHolder.titleView.setText(video.title);
		// The last-study tag appears only on the lesson whose id equals the activity's marked
		// course id.
		if (context.data.markedCourseId == video.id) {
			myHolder.lastStudyView.setVisibility(View.VISIBLE);
		} else {
			myHolder.lastStudyView.setVisibility(View.GONE);
		}

		// The try label shows only for free lessons while the course is unbought; INVISIBLE rather
		// than GONE keeps its space in the layout.
		if (video.isFreeIndex && !context.data.hasBought) {
			myHolder.tryLabelView.setVisibility(View.VISIBLE);
		} else {
			myHolder.tryLabelView.setVisibility(View.INVISIBLE);
		}

		// The duration is multiplied by 1000 before formatting, e.g. 90 becomes 90000. A duration
		// of zero or less leaves the text empty.
		if (video.audio.duration > 0) {
			myHolder.durationView.setText("时长" + DateUtils.formatDurationShort(video.audio.duration * 1000));
		} else {
			myHolder.durationView.setText("");
		}

		// 播放列表中进度
		AudioSerBean mAudioSerbean = AudioServiceClient.getAudioSerBean();
		// Progress first comes from the audio service's cached position for this url and course
		// id. A completed entry fills the bar to its maximum, otherwise its percent is used.
		if (EmptyUtils.isNotEmpty(mAudioSerbean) && EmptyUtils.isNotEmpty(mAudioSerbean.getCachePos(video.audio.url, video.audio.courseId))) {
			AudioDataPositionBean positionBean = mAudioSerbean.getCachePos(video.audio.url, video.audio.courseId);

			if (positionBean.isComplet) {
				myHolder.progressBar.setProgress(myHolder.progressBar.getMax());
			} else {
				int progress = positionBean.getPercent();
				myHolder.progressBar.setProgress(progress);
			}

		} else {
			// Reset to zero so a recycled holder does not show another lesson's progress.
			myHolder.progressBar.setProgress(0);
		}

		// Tapping share on an order-locked lesson does nothing beyond the analytics call, which
		// runs for every tap.
		myHolder.shareView.setOnClickListener(new View.OnClickListener() {
			@SensorsDataInstrumented
			@Override
			public void onClick(View view) {
				if (!video.isOrderLocked) {
					context.itemShareLogic(video);
				}
				SensorsDataAutoTrackHelper.trackViewOnClick(view);
			}
		});
		// An order-locked lesson in a bought course overrides the visibilities set above:
		// last-study, try label and downloaded badge are hidden, and the lock text and lock icon
		// are shown. Neither play-mode branch runs for it.
		if (video.isOrderLocked && context.data.hasBought) {
			myHolder.lastStudyView.setVisibility(View.GONE);
			myHolder.tryLabelView.setVisibility(View.GONE);
			// 其他功能都隐藏
			myHolder.orderLockView.setVisibility(View.VISIBLE);
			myHolder.shareView.setImageResource(R.drawable.audio_lock_icon);
			myHolder.downloadedLayout.setVisibility(View.GONE);
			myHolder.titleView.setTextColor(Color.parseColor("#333333"));

			ViewCompat.setBackground(myHolder.rootLayout, lockedBackground);
			Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.ali_video_default);
			myHolder.progressBar.setProgressDrawable(progressDrawable);
		} else if (context.playMode == 1) {
			// Audio mode: the lock text is hidden and the share icon restored, since a recycled
			// holder may have shown the locked style.
			myHolder.orderLockView.setVisibility(View.GONE);
			myHolder.shareView.setImageResource(R.drawable.text_audio_share_icon);
			// For the lesson loaded in the audio service, the live position replaces the cached
			// progress only while playing and only when it is non-zero. The row gets the selected
			// style even when paused.
			if (CommonUtils.isCurrentAudioPlaying(video.audio.url, video.audio.courseId)) {
				if(AudioServiceClient.isPlaying()){
					int progress = (int) AudioServiceClient.getCurrentPosition();
					if(progress != 0){
						myHolder.progressBar.setProgress(progress);
					}
				}
				ViewCompat.setBackground(myHolder.rootLayout, selectedBackground);
				Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.ali_video_selected);
				myHolder.progressBar.setProgressDrawable(progressDrawable);
			} else if (context.selectCourseId == video.id) {
				ViewCompat.setBackground(myHolder.rootLayout, selectedBackground);
				Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.ali_video_selected);
				myHolder.progressBar.setProgressDrawable(progressDrawable);
				if (video.hasMarked) {
					myHolder.titleView.setTextColor(Color.parseColor("#666666"));
				} else {
					myHolder.titleView.setTextColor(Color.parseColor("#333333"));
				}
			} else if (video.hasMarked) {
				// Lessons that are marked and neither playing nor selected get a grey title with
				// the default background and progress drawable.
				myHolder.titleView.setTextColor(Color.parseColor("#666666"));
				ViewCompat.setBackground(myHolder.rootLayout, lockedBackground);
				Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.ali_video_default);
				myHolder.progressBar.setProgressDrawable(progressDrawable);
			} else {
				myHolder.titleView.setTextColor(Color.parseColor("#333333"));
				ViewCompat.setBackground(myHolder.rootLayout, lockedBackground);
				Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.ali_video_default);
				myHolder.progressBar.setProgressDrawable(progressDrawable);
			}

			// The downloaded badge needs both the activity's isFakerUnLock check and an existing
			// local audio file for this url and course id.
			if (context.isFakerUnLock(video)) {
				// 人为的显示下载标识，并且有这个下载文件就显示
				File courseFile = FileStorage.getUserAudioFile(video.audio.url, video.audio.courseId);
				if (courseFile.exists()) {
					myHolder.downloadedLayout.setVisibility(View.VISIBLE);
				} else {
					myHolder.downloadedLayout.setVisibility(View.GONE);
				}
			} else {
				myHolder.downloadedLayout.setVisibility(View.GONE);
			}
		} else if (context.playMode == 0) {
			// Video mode mirrors the audio branch, but takes live progress from the activity's
			// video player instead of the audio service.
			myHolder.orderLockView.setVisibility(View.GONE);
			myHolder.shareView.setImageResource(R.drawable.text_audio_share_icon);

			// The current player is cast to AliLaoYuVideoPlayer, so ali_videoview must hold that
			// player type.
			AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer)context.ali_videoview.getCurrentPlayer();
			if (CommonUtils.isSameVideo(player, video.videoId, video.id)) {
				int status = player.getCurrentState();
				// Only when the player's state equals 2 is its progress copied, and a zero value
				// keeps the cached progress.
				if (2 == status) {
					int progress = player.getProgress();
					if(progress != 0){
						myHolder.progressBar.setProgress(progress);
					}
				}
				ViewCompat.setBackground(myHolder.rootLayout, selectedBackground);
				Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.ali_video_selected);
				myHolder.progressBar.setProgressDrawable(progressDrawable);
			} else if (context.selectCourseId == video.id) {
				ViewCompat.setBackground(myHolder.rootLayout, selectedBackground);
				Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.ali_video_selected);
				myHolder.progressBar.setProgressDrawable(progressDrawable);
				if (video.hasMarked) {
					myHolder.titleView.setTextColor(Color.parseColor("#666666"));
				} else {
					myHolder.titleView.setTextColor(Color.parseColor("#333333"));
				}
			} else if (video.hasMarked) {
				myHolder.titleView.setTextColor(Color.parseColor("#666666"));
				ViewCompat.setBackground(myHolder.rootLayout, lockedBackground);
				Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.ali_video_default);
				myHolder.progressBar.setProgressDrawable(progressDrawable);
			} else {
				myHolder.titleView.setTextColor(Color.parseColor("#333333"));
				// 设置整体背景色
				ViewCompat.setBackground(myHolder.rootLayout, lockedBackground);
				// 设置进度条color
				Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.ali_video_default);
				myHolder.progressBar.setProgressDrawable(progressDrawable);
			}

			// A non-empty downloaded path for the video id from the download manager shows the
			// badge; null or empty hides it.
			String tempPath = VideoDownloadManager.getInstance().getDownloadedFilePath(video.videoId);
			if (!TextUtils.isEmpty(tempPath)) {
				myHolder.downloadedLayout.setVisibility(View.VISIBLE);
			} else {
				myHolder.downloadedLayout.setVisibility(View.GONE);
			}
		}
	}

}
