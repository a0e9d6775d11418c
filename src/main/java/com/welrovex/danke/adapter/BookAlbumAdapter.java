/*
 * Shows a list of album books in a RecyclerView, where each row has a cover, a title, a progress
 * subtitle, tags and a play button. setItems copies the rows into the adapter's own list, and
 * bindHolder works out each row's look from the book's flags and from the shared
 * AudioServiceClient state. Each AlbumViewHolder records the index it was last bound to, and its
 * two click listeners use that index to read the BookBean back from the adapter's list. Both
 * listeners require a logged-in session and otherwise open the login screen. Play clicks either
 * pause, show a toast or dialog, open the recommend screen, or pass the index to the constructor's
 * OnItemClickListener.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BookDetailActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.activity.RecommendActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.AlbumCacheBean;
import com.welrovex.danke.bean.AudioDataPositionBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.bean.BookBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.global.BookVipExpiredDialog;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BookAlbumAdapter extends RecyclerView.Adapter {
    /**
     * The adapter owns this list. setItems replaces its contents rather than the reference, so the
     * holders' click listeners, which read this field, see the new rows.
     */
    private ArrayList<BookBean> items = new ArrayList<>();
    /**
     * When true, a play click on an item of type BOOK opens BookVipExpiredDialog instead of
     * reaching the listener. bindHolder never reads it, so it only affects clicks.
     */
    private boolean selectable;
    /**
     * Receives the row index for play clicks that are not handled inside the holder. It can be
     * null, and then those clicks only get tracked.
     */
    private OnItemClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because every holder comes from createHolder, which always builds an
        // AlbumViewHolder.
        bindHolder((AlbumViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public BookAlbumAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public AlbumViewHolder createHolder(ViewGroup viewGroup, int i) {
        // Inflated with a null parent, so the inflater applies no layout params from the item
        // root, and the layout manager's default params are used instead.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_album_books, null);
        return new AlbumViewHolder(view);
    }

    public void bindHolder(AlbumViewHolder holder, int i) {
        final BookBean item = items.get(i);
        Glide.with(MyApplication.getInstance()).load(item.coverUrl).placeholder(new ColorDrawable(Color.parseColor("#f3f5f7"))).into(holder.coverView);
        holder.titleView.setText(item.title);
        // Progress suffixes are only worked out for unlocked, audio-bearing items whose type is
        // not REC. Locked, text-only and REC items fall to the final else and show the bare
        // subtitle.
        if (!item.isLocked && !item.onlyText && !"REC".equalsIgnoreCase(item.type)) {
            // A non-empty markedUrl means the audio service may hold a saved position for this
            // item, keyed by markedUrl together with markedId.
            if (EmptyUtils.isNotEmpty(item.markedUrl)) {
                AudioSerBean bean = AudioServiceClient.getAudioSerBean();
                if (EmptyUtils.isNotEmpty(bean) && EmptyUtils.isNotEmpty(bean.getCachePos(item.markedUrl, item.markedId))) {
                    AudioDataPositionBean pos = bean.getCachePos(item.markedUrl, item.markedId);
                    // The saved position outranks the item's own hasFinished flag. For example, a
                    // position that is not complete with percent 42, plus an album cache whose
                    // courseTitle is "Ch 3", gives "Ch 3 | 42%". Without that cached title it
                    // gives "<subtitle> | 42%".
                    int progress = pos.getPercent();
                    if (pos.isComplet) {
                        holder.subtitleView.setText(item.subtitle + " | 已听完");
                    } else {
                        if (progress > 0) {
                            AlbumCacheBean albumCacheBean = bean.getAlbumCache(item.id);
                            if (EmptyUtils.isNotEmpty(albumCacheBean) && EmptyUtils.isNotEmpty(albumCacheBean.courseTitle)) {
                                holder.subtitleView.setText(albumCacheBean.courseTitle + " | " + progress + "%");
                            } else {
                                holder.subtitleView.setText(item.subtitle + " | " + progress + "%");
                            }
                        } else {
                            // A saved position at 0% carries no progress, so the server-side
                            // hasFinished flag decides between the finished suffix and the plain
                            // subtitle.
                            if (item.hasFinished) {
                                holder.subtitleView.setText(item.subtitle + " | 已听完");
                            } else {
                                holder.subtitleView.setText(item.subtitle);
                            }
                        }
                    }
                } else {
                    // No service bean, or no cached position for this URL and id, so the same
                    // hasFinished fallback is used.
                    if (item.hasFinished) {
                        holder.subtitleView.setText(item.subtitle + " | 已听完");
                    } else {
                        holder.subtitleView.setText(item.subtitle);
                    }
                }
            } else {
                if (item.hasFinished && !item.onlyText) {
                    holder.subtitleView.setText(item.subtitle + " | 已听完");
                } else {
                    holder.subtitleView.setText(item.subtitle);
                }
            }
        } else {
            holder.subtitleView.setText(item.subtitle);
        }
        // Recycled holders get their new index here. The click listeners read this value, so it
        // must be set on every bind.
        holder.position = i;
        if (item.isLatestMarked) {
            holder.lastStudyView.setVisibility(View.VISIBLE);
        } else {
            holder.lastStudyView.setVisibility(View.GONE);
        }

        if (item.isNew) {
            holder.newTagView.setVisibility(View.VISIBLE);
        } else {
            holder.newTagView.setVisibility(View.GONE);
        }

        MusicInfo info = AudioServiceClient.getCurrentMusicInfo();
        //统一设置
        holder.playStateView.setTextColor(Color.parseColor("#99000000"));
        // Text colour, icon alpha and background are reset on every bind because holders are
        // recycled. Only the now-playing branch below overrides them.
        holder.playIcon.setAlpha(0.5f);
        holder.playLayout.setBackgroundResource(R.drawable.common_gray_selector);

        // The play-button branches are checked in priority order: locked, text-only, album
        // currently loaded in the audio service, saved position, then a fresh item. Each branch
        // sets icon visibility and right padding itself, so a recycled row never keeps the
        // previous row's values.
        if (item.isLocked) {
            holder.playIcon.setVisibility(View.GONE);
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.playStateView.setText("待更新");
            holder.playLayout.setPadding(holder.playLayout.getPaddingLeft(), holder.playLayout.getPaddingTop()
                    , CommonUtils.dpToPx(5), holder.playLayout.getPaddingBottom());
        } else if (item.onlyText) {
            holder.playIcon.setVisibility(View.GONE);
            holder.playStateView.setText("查看文稿");
            holder.lockIcon.setVisibility(View.GONE);
            // The text-only branch hides both icons, so it uses no right padding, while the others
            // use 5dp.
            holder.playLayout.setPadding(holder.playLayout.getPaddingLeft(), holder.playLayout.getPaddingTop()
                    , 0, holder.playLayout.getPaddingBottom());
        } else if (info != null && item.id == info.albumId) {
            holder.playIcon.setVisibility(View.VISIBLE);
            holder.lockIcon.setVisibility(View.GONE);
            holder.playLayout.setPadding(holder.playLayout.getPaddingLeft(), holder.playLayout.getPaddingTop()
                    , CommonUtils.dpToPx(5), holder.playLayout.getPaddingBottom());
            holder.playStateView.setTextColor(Color.parseColor("#FFAF0A"));
            holder.playIcon.setAlpha(1f);
            holder.playLayout.setBackgroundResource(R.drawable.common_white_gray_selector);

            if (AudioServiceClient.isPlaying()) {
                holder.playIcon.setImageResource(R.drawable.audio_pause_blue);
                holder.playStateView.setText("暂停播放");
            } else {
                holder.playIcon.setImageResource(R.drawable.audio_play_blue);
                holder.playStateView.setText("继续播放");
            }
        } else if (EmptyUtils.isNotEmpty(item.markedUrl)) {
            holder.playIcon.setVisibility(View.VISIBLE);
            holder.lockIcon.setVisibility(View.GONE);
            holder.playIcon.setImageResource(R.drawable.audio_play_black);
            holder.playStateView.setText("继续播放");
            holder.playLayout.setPadding(holder.playLayout.getPaddingLeft(), holder.playLayout.getPaddingTop()
                    , CommonUtils.dpToPx(5), holder.playLayout.getPaddingBottom());
        } else {
            holder.playIcon.setVisibility(View.VISIBLE);
            holder.lockIcon.setVisibility(View.GONE);
            holder.playIcon.setImageResource(R.drawable.audio_play_black);
            holder.playStateView.setText("播放音频");
            holder.playLayout.setPadding(holder.playLayout.getPaddingLeft(), holder.playLayout.getPaddingTop()
                    , CommonUtils.dpToPx(5), holder.playLayout.getPaddingBottom());
        }
    }

    public void setItems(ArrayList<BookBean> items) {
        // The rows are copied, so later changes to the caller's list do not reach the adapter. The
        // argument must be non-null because addAll throws on null.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setSelectable(boolean value) {
        selectable = value;
        // This rebinds every row even though bindHolder ignores the flag. The new value takes
        // effect on the next play click.
        notifyDataSetChanged();
    }

    /**
     * A non-static inner class, so the listeners can reach the adapter's items, selectable and
     * listener fields.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverView;
        private ImageView playIcon, lockIcon;
        private TextView titleView, playStateView;
        private TextView lastStudyView;
        private TextView newTagView;
        private View rootView;
        private TextView subtitleView;
        /**
         * The adapter index from the latest bindHolder call, used by both click listeners.
         */
        private int position;
        private LinearLayout playLayout;

        public AlbumViewHolder(View view) {
            super(view);

            coverView = (ImageView) view.findViewById(R.id.iab_iv_cover);
            playIcon = (ImageView) view.findViewById(R.id.iab_iv_play_icon);
            lockIcon = (ImageView) view.findViewById(R.id.iab_iv_lock_icon);
            titleView = (TextView) view.findViewById(R.id.iab_tv_title);
            subtitleView = (TextView) view.findViewById(R.id.iab_tv_desc);
            playStateView = (TextView) view.findViewById(R.id.iab_tv_play_state);
            lastStudyView = (TextView) view.findViewById(R.id.iab_tv_last_study);
            rootView = view.findViewById(R.id.root);
            playLayout = (LinearLayout) view.findViewById(R.id.iab_ll_play);

            // Rounded 2dp backgrounds are created once per holder for the last-study tag and the
            // new tag, instead of on each bind.
            RoundCornerDrawable drawable = new RoundCornerDrawable(view.getContext().getResources().getColor(R.color.selected));
            drawable.setCorner(CommonUtils.dpToPx(2));
            drawable.setType(0);
            lastStudyView.setBackground(drawable);

            newTagView = (TextView) view.findViewById(R.id.iab_tv_is_new);

            RoundCornerDrawable newDrawable = new RoundCornerDrawable(Color.parseColor("#f84034"));
            newDrawable.setCorner(CommonUtils.dpToPx(2));
            newDrawable.setType(0);
            newTagView.setBackground(newDrawable);

            // The state text and the play icon share one listener, and the cover gets a separate
            // one.
            playStateView.setOnClickListener(playClickListener);
            playIcon.setOnClickListener(playClickListener);

            coverView.setOnClickListener(coverClickListener);
        }

        private View.OnClickListener playClickListener = new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // Checks run in this order: login, locked, text-only, then pause or play. Every
                // exit path calls trackViewOnClick exactly once, either before an early return or
                // at the end.
                BookBean item = items.get(position);
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    if (item.isLocked) {
                        //被锁住了（未更新的课程）
                        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
                        T.showShort(BaseActivity.getCurActivity(), "将于" + format.format(new Date(item.startDate)) + "更新");
                        SensorsDataAutoTrackHelper.trackViewOnClick(view);
                        return;
                    }
                    if (item.onlyText) {
                        RecommendActivity.actionToRecommendActivity(BaseActivity.getCurActivity(), item.id);
                        SensorsDataAutoTrackHelper.trackViewOnClick(view);
                        return;
                    }
                    // Only the album that is playing right now is paused here. A paused current
                    // album falls through to the listener like any other item.
                    if (AudioServiceClient.isPlaying() && AudioServiceClient.getCurrentAlbumId() == item.id) {
                        AudioServiceClient.pause();
                    } else {
                        // Text-only items have already returned above, so this check only sees
                        // audio items.
                        if (selectable && "BOOK".equalsIgnoreCase(item.type)) {
                            new BookVipExpiredDialog(BaseActivity.getCurActivity(), null).show();
                            SensorsDataAutoTrackHelper.trackViewOnClick(view);
                            return;
                        }
                        if (listener != null) {
                            listener.onItemClick(position);
                        }
                    }
                } else {
                    LoginFirstActivity.startLoginFirstActivity(BaseActivity.getCurActivity(), false, 1);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        };

        private View.OnClickListener coverClickListener = new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // The cover opens the item's own screen: REC items go to the recommend screen and
                // all others go to book detail. Unlike the play button, it ignores onlyText and
                // selectable. Locked items still only get the update-date toast.
                if (UserSessionManager.getInstance().isLoggedIn()) {
                    BookBean item = items.get(position);
                    if (item.isLocked) {
                        //被锁住了（未更新的课程）
                        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
                        T.showShort(BaseActivity.getCurActivity(), "将于" + format.format(new Date(item.startDate)) + "更新");
                        SensorsDataAutoTrackHelper.trackViewOnClick(view);
                        return;
                    }
                    if ("REC".equalsIgnoreCase(item.type)) {
                        RecommendActivity.actionToRecommendActivity(BaseActivity.getCurActivity(), item.id);
                    } else {
                        BookDetailActivity.actionToBookDetailActivity(BaseActivity.getCurActivity(), item.id);
                    }
                } else {
                    LoginFirstActivity.startLoginFirstActivity(BaseActivity.getCurActivity(), false, 1);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        };
    }

    /**
     * Implemented by the screen that owns the adapter, which handles starting or resuming playback
     * for the given row index.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
