/*
 * Fills a ListView with one card per book, showing its cover, title, a new badge, the current
 * course's title, a play button and listening progress. For each row pickCourse chooses which
 * course to show: the book's marked course after setBooks, or the course in the audio service's
 * album cache for that book after reset. The play button either toggles audio the player already
 * has for that course or starts a new queue: every course in list mode, only free courses
 * otherwise. Row holders are reused through the view tag.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BookDetailActivity;
import com.welrovex.danke.activity.ShareReadBookActivity;
import com.welrovex.danke.bean.AlbumCacheBean;
import com.welrovex.danke.bean.AudioDataPositionBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.data.GetHomePageData.HomePageData.BookBean.BookBeanItem;
import com.welrovex.danke.net.data.GetHomePageData.HomePageData.BookBean.BookBeanItem.CourseBean;
import com.welrovex.danke.other.PressFeedbackListener;
import com.welrovex.danke.other.RoundedCornersTransform;
import com.welrovex.danke.other.ScaleTouchListener;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class BookListAdapter extends BaseAdapter {

    /**
     * Passed unchanged, together with the row position, to the book detail screen.
     */
    private long[] courseIds;
    /**
     * Read at click time by the play-button listeners, so setListMode takes effect without a
     * redraw.
     */
    private boolean listMode = false;
    /**
     * Chooses pickCourse's source: true after setBooks, false after reset.
     */
    private boolean loaded;

    private final ArrayList<BookBeanItem> books = new ArrayList<>();

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final View itemView;
        BookItemHolder holder;

        // A new row is built and wired only here; a recycled row skips straight to the rebinding
        // below.
        if (convertView == null) {
            holder = new BookItemHolder();

            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_index_list, null);
            // Row height is the content width (screen width less 20 dp on each side) plus 30 dp.
            // For example, 1080 px with dpToPx(20) = 60 and dpToPx(30) = 90 gives 960 + 90 = 1050.
            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(20) * 2 + CommonUtils.dpToPx(30)));
            FrameLayout contentView = (FrameLayout) itemView.findViewById(R.id.ibil_rl_content);
            // The card and the cover below are as tall as the content width, 960 px in the example
            // above.
            contentView.getLayoutParams().height = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(20) * 2;
            RoundCornerDrawable drawable = new RoundCornerDrawable(Color.WHITE);
            drawable.setType(0);
            drawable.setCorner(CommonUtils.dpToPx(12));
            drawable.setStrokeWidth(CommonUtils.dpToPx(0.5f));
            drawable.setStrokeColor(Color.parseColor("#0715213C"));
            contentView.setBackground(drawable);
            contentView.setOnTouchListener(new ScaleTouchListener());

            holder.coverView = (RoundedImageView) itemView.findViewById(R.id.ibil_iv_cover);
            holder.coverView.getLayoutParams().height = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(20) * 2;
            // Corner indices 0 to 3 all get 13 dp here, while the mask below rounds only indices 3
            // and 2.
            holder.coverView.setCornerRadius(0, CommonUtils.dpToPx(13));
            holder.coverView.setCornerRadius(1, CommonUtils.dpToPx(13));
            holder.coverView.setCornerRadius(2, CommonUtils.dpToPx(13));
            holder.coverView.setCornerRadius(3, CommonUtils.dpToPx(13));
            holder.shareView = (ImageView) itemView.findViewById(R.id.ibil_iv_share);
            holder.playStateView = (ImageView) itemView.findViewById(R.id.ibil_iv_play_state);
            holder.titleView = (TextView) itemView.findViewById(R.id.ibil_tv_title);
            holder.descView = (TextView) itemView.findViewById(R.id.ibil_tv_desc);
            // Each listener is created once per holder and acts on whatever book and position the
            // latest bind stored.
            holder.shareView.setOnClickListener(holder.shareClickListener);
            holder.shareView.setOnTouchListener(new PressFeedbackListener());
            holder.positionView = (TextView) itemView.findViewById(R.id.ibil_tv_play_position);
            holder.newBadgeView = (ImageView) itemView.findViewById(R.id.ibil_iv_new);
            contentView.setOnClickListener(holder.detailClickListener);
            RoundedImageView maskView = (RoundedImageView) itemView.findViewById(R.id.ibil_iv_mask);
            maskView.setCornerRadius(3, CommonUtils.dpToPx(12));
            maskView.setCornerRadius(2, CommonUtils.dpToPx(12));
            maskView.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.mask_book_index_cover));

            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (BookItemHolder) itemView.getTag();
        }

        // Everything below runs for new and recycled rows alike, so each branch sets every view
        // state that the other branch changes.
        final BookBeanItem item = books.get(position);
        holder.book = item;
        holder.position = position;
        holder.titleView.setText(item.title);

        // Placeholder background shown until Glide loads the rounded cover.
        holder.coverView.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.bg_book_index_item_default));
        Glide.with(parent.getContext()).load(item.backgroundUrl).transform(new RoundedCornersTransform()).into(holder.coverView);
        Glide.with(parent.getContext()).load(item.backgroundUrl).preload();

        if (item.isNew) {
            holder.newBadgeView.setVisibility(View.VISIBLE);
        } else {
            holder.newBadgeView.setVisibility(View.GONE);
        }

        final AudioSerBean audioSerBean = AudioServiceClient.getAudioSerBean();
        // The choice depends on the loaded field; pickCourse also stores the chosen course's list
        // index in its indexList.
        final CourseBean course = pickCourse(item, audioSerBean, loaded);

        // When isCurrentAudioPlaying matches this course's url and courseId, the icon follows
        // AudioServiceClient.isPlaying(): playing or paused.
        if (course.audio != null && CommonUtils.isCurrentAudioPlaying(course.audio.url, course.audio.courseId)) {
            if (AudioServiceClient.isPlaying()) {
                holder.playStateView.setImageResource(R.drawable.icon_book_item_playing);
            } else {
                holder.playStateView.setImageResource(R.drawable.icon_book_item_play);
            }
            holder.playStateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing while the queue is empty.
                    if (AudioServiceClient.getQueueSize() != 0) {
                        // In list mode, or for a free course, the click only toggles playback.
                        // Otherwise the free courses are queued from the start, or a short toast
                        // appears when there are none.
                        if (listMode || course.isFree) {
                            AudioServiceClient.togglePlayback();
                        } else {
                            ArrayList<MusicInfo> musics = getFreeMusic(item);
                            if (EmptyUtils.isNotEmpty(musics)) {
                                AudioServiceClient.playList(musics, 0);
                            } else {
                                T.showShort(parent.getContext(), "会员资格已到期，请进入会员中心续期");
                            }
                        }
                    }
                }
            });
        } else {
            holder.playStateView.setImageResource(R.drawable.icon_book_item_play);
            holder.playStateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listMode) {
                        // Every course's audio is queued and playback starts at the course
                        // pickCourse chose, using the index it stored.
                        AudioServiceClient.playList(getAllMusic(item), course.indexList);
                    } else {
                        // Outside list mode only free audio is queued, from its first entry; when
                        // there is none, the same toast appears.
                        ArrayList<MusicInfo> musics = getFreeMusic(item);
                        if (EmptyUtils.isNotEmpty(musics)) {
                            AudioServiceClient.playList(musics, 0);
                        } else {
                            T.showShort(parent.getContext(), "会员资格已到期，请进入会员中心续期");
                        }
                    }
                }
            });
        }

        // Progress shows only when the service has a saved position for this course's audio; the
        // lookup is repeated below to read it.
        if (EmptyUtils.isNotEmpty(audioSerBean) && course.audio != null && EmptyUtils.isNotEmpty(audioSerBean.getCachePos(course.audio.url, course.audio.courseId))) {
            AudioDataPositionBean pos = audioSerBean.getCachePos(course.audio.url, course.audio.courseId);
            // A completed course shows a grey finished label. Otherwise a non-zero percentage
            // shows in orange, and zero hides the label.
            if (pos.isComplet) {
                holder.positionView.setVisibility(View.VISIBLE);
                holder.positionView.setTextColor(Color.parseColor("#808795"));
                holder.positionView.setText("已听完");
            } else {
                int percent = pos.getPercent();
                if (percent != 0) {
                    holder.positionView.setVisibility(View.VISIBLE);
                    holder.positionView.setTextColor(Color.parseColor("#FFAF0A"));
                    holder.positionView.setText("已听" + percent + "%");
                } else {
                    holder.positionView.setVisibility(View.GONE);
                }
            }
        } else {
            holder.positionView.setVisibility(View.GONE);
        }

        holder.descView.setText(course.title);

        return itemView;
    }

    /**
     * Returns the course to show for a book and so needs at least one course, since get(0) throws
     * on an empty list. When loaded is true it matches the book's markCourseId; otherwise it
     * matches the courseId in the service's album cache for this book. The chosen bean's indexList
     * is set to its list position, so a match at index 2 gets 2. With no match, or no cached
     * album, the first course is kept.
     */
    private CourseBean pickCourse(BookBeanItem item, AudioSerBean audioSerBean, boolean loaded) {
        ArrayList<CourseBean> courses = item.courses;
        CourseBean result = courses.get(0);

        // Gives the default result index 0 when nothing matches.
        result.indexList = 0;

        for (int i = 0; i < courses.size(); i++) {
            CourseBean bean = courses.get(i);
            if (loaded) {
                if (bean.id == item.markCourseId) {
                    bean.indexList = i;
                    result = bean;
                    break;
                }
            } else {
                if (EmptyUtils.isNotEmpty(audioSerBean) && EmptyUtils.isNotEmpty(audioSerBean.getAlbumCache(item.id))) {
                    AlbumCacheBean albumCache = audioSerBean.getAlbumCache(item.id);
                    if (bean.id == albumCache.courseId) {
                        bean.indexList = i;
                        result = bean;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Adds each course's audio in course order, so an index into courses is also an index into the
     * result, as playList in getView expects. Returns null when the book has no courses.
     */
    public ArrayList<MusicInfo> getAllMusic(BookBeanItem item) {
        ArrayList<CourseBean> courses = item.courses;
        if (EmptyUtils.isEmpty(courses)) {
            return null;
        }

        ArrayList<MusicInfo> musics = new ArrayList<>();

        for (int i = 0; i < courses.size(); i++) {
            CourseBean bean = courses.get(i);
            musics.add(bean.audio);
        }

        return musics;
    }

    /**
     * Collects, in order, the audio of free courses that have one, and numbers those courses
     * through freeIndexList. For example, courses free, paid, free without audio, free give two
     * entries: the first course gets freeIndexList 0 and the fourth gets 1. Returns null when the
     * book has no courses.
     */
    public ArrayList<MusicInfo> getFreeMusic(BookBeanItem item) {
        ArrayList<CourseBean> courses = item.courses;

        if (EmptyUtils.isEmpty(courses)) {
            return null;
        }

        ArrayList<MusicInfo> musics = new ArrayList<>();

        int freeIndex = 0;
        for (int i = 0; i < courses.size(); i++) {
            CourseBean bean = courses.get(i);
            if (bean.isFree && bean.audio != null) {
                musics.add(bean.audio);
                bean.freeIndexList = freeIndex;
                freeIndex += 1;
            }
        }

        return musics;
    }

    /**
     * A null list is ignored. Otherwise the adapter's own list is refilled with the given
     * elements, and loaded turns true so pickCourse uses each book's markCourseId.
     */
    public void setBooks(ArrayList<BookBeanItem> books) {
        if (books != null) {
            this.books.clear();
            this.books.addAll(books);
            loaded = true;

            notifyDataSetChanged();
        }
    }

    /**
     * Keeps the books but makes pickCourse read the audio service's album cache, then redraws.
     */
    public void reset() {
        loaded = false;
        notifyDataSetChanged();
    }

    public void setCourseIds(long[] courseIds) {
        this.courseIds = courseIds;
    }

    public void setListMode(boolean flag) {
        listMode = flag;
    }

    /**
     * Views of one row plus the book and position last bound to it; both listeners read those
     * fields.
     */
    private class BookItemHolder {
        private ImageView newBadgeView;
        private ImageView shareView;
        private ImageView playStateView;
        private TextView titleView;
        private TextView descView;
        private TextView positionView;
        private RoundedImageView coverView;

        private BookBeanItem book;
        private int position;

        private final View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the share visit before opening the share screen for the bound book's id.
                AnalyticsTracker.trackVisitBookShare(book.title, "书籍分享");
                ShareReadBookActivity.startShareReadBookActivity(v.getContext(), book.id);
            }
        };

        private final View.OnClickListener detailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the detail screen with the row position and the adapter's courseIds, which
                // stay null unless setCourseIds was called.
                BookDetailActivity.actionToBookDetailActivity(v.getContext(), position, courseIds);
            }
        };
    }
}
