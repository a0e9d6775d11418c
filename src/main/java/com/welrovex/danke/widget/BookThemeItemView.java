/*
 * Card for one book theme: a horizontal album list over a background image, with a hand-positioned
 * scrollbar thumb and an update badge. Binding a theme fills the adapter and loads the background.
 * An item click passes the bound theme and position to BookThemePlayer. The card registers a
 * music-state listener with the hosting BaseActivity on attach and removes it on detach,
 * refreshing the list whenever playback state changes. A one-time scroll animation per user is
 * gated by the "<uid>_book_anima" flag in the "last_login" store and cached in animEnabled.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.BookAlbumAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.BookTheme;
import com.welrovex.danke.manager.BookThemePlayer;
import com.welrovex.danke.manager.ScrollSpeedLinearLayoutManager;
import com.welrovex.danke.other.ImageTransformOption;
import com.welrovex.danke.other.MusicStateListener;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;

public class BookThemeItemView extends FrameLayout {

    private BetterRecyclerView recyclerView;

    private ImageView bgImage;

    private BookAlbumAdapter adapter;

    private View scrollbar;

    private BookTheme theme;

    private TextView updateBadge;

    private FrameLayout scrollbarContainer;

    private MusicStateListener musicListener;

    /**
     * Null means the preference has not been read yet. After the first read it caches the stored
     * value, and it becomes false once the animation has been scheduled.
     */
    private Boolean animEnabled;

    /**
     * Forwarded to the adapter as its selectable flag.
     */
    private boolean vipExpired = false;

    public BookThemeItemView(Context context) {
        this(context, null);
    }

    public BookThemeItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookThemeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_book_album, this, true);
        recyclerView = (BetterRecyclerView) view.findViewById(R.id.vba_recycler_view);
        bgImage = (ImageView) view.findViewById(R.id.vba_iv_bg);
        scrollbar = view.findViewById(R.id.vba_scrollbar);
        updateBadge = (TextView) view.findViewById(R.id.vba_tv_has_update);
        scrollbarContainer = (FrameLayout) view.findViewById(R.id.vba_fl_scrollbar);

        RoundCornerDrawable bgDrawable = new RoundCornerDrawable(Color.parseColor("#1a000000"));
        RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#33000000"));

        scrollbarContainer.setBackground(bgDrawable);
        scrollbar.setBackground(drawable);

        LinearLayoutManager layoutManager = new ScrollSpeedLinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView.addItemDecoration(new SpacingDecoration());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new BookAlbumAdapter(new BookAlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Reads the theme field at click time, so it uses whichever theme is bound at that
                // moment.
                BookThemePlayer.getInstance().playThemeItem(theme, position);
            }
        });
        // Field initializers run before initViews, so the adapter always starts with false here.
        // setVipExpired updates it later.
        adapter.setSelectable(vipExpired);
        recyclerView.setAdapter(adapter);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The thumb is recomputed on every scroll step.
                updateScrollbar();
            }
        });

        // Created once so the same instance is added on attach and removed on detach.
        musicListener = new MusicStateListener() {
            @Override
            public void onMusicStateChanged() {
                super.onMusicStateChanged();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Stores false under the last logged-in uid's key, so the animation does not replay for that
     * user. If no uid is stored, the key uses -1.
     */
    private void saveAnimShown() {
        long lastUserId = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);

        SharedPrefsStore.getInstance().putBoolean("last_login", lastUserId + "_book_anima", false);
    }

    /**
     * The scrollbar track is shown only when the theme has items.
     */
    private void updateScrollbar() {
        if (theme != null && theme.items != null && theme.items.size() > 0) {
            scrollbarContainer.setVisibility(View.VISIBLE);
        } else {
            scrollbarContainer.setVisibility(View.INVISIBLE);
        }

        int width = CommonUtils.dpToPx(72.0F);
        int contentWidth = recyclerView.computeHorizontalScrollRange();

        // The range is 0 before the list is laid out; positioning is skipped to avoid dividing by
        // zero.
        if (contentWidth == 0) {
            return;
        }
        int viewWidth = recyclerView.computeHorizontalScrollExtent();
        int offset = recyclerView.computeHorizontalScrollOffset();

        // scale the visible range of the list onto the fixed-width scrollbar track
        int scrollbarWidth = viewWidth * width / contentWidth;
        // Example at density 3, where the track is 216 px: range 1000, extent 400 and offset 300
        // give a thumb 86 px wide starting at 64 px. Integer division truncates.
        int scrollbarOffset = width * offset / contentWidth;

        // Positions the thumb directly without a layout request.
        scrollbar.layout(scrollbarOffset, scrollbar.getTop(), scrollbarWidth + scrollbarOffset, scrollbar.getBottom());
    }

    /**
     * The animation runs in two steps. At 100 ms the list scrolls to the end and the flag is
     * saved; at 1200 ms it scrolls back to the theme's default position, clamped to 0. theme must
     * be bound before the second runnable runs.
     */
    private void scrollToDefault() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(adapter.getItemCount());

                saveAnimShown();
            }
        }, 100);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(theme.getDefaultShowPosition() < 0 ? 0 : theme.getDefaultShowPosition());
            }
        }, 1200);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).setMusicStateListenerListener(musicListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).removeMusicStateListenerListener(musicListener);
        }
    }

    /**
     * Clearing the cached flag immediately stops repeated calls from scheduling the animation
     * again before the preference write runs.
     */
    public void playAnimIfNeeded() {
        if (shouldPlayAnim()) {
            scrollToDefault();
            animEnabled = false;
        }
    }

    /**
     * Defaults to true when no value is stored for this user, so the first view for each uid plays
     * the animation.
     */
    public boolean shouldPlayAnim() {
        //动画播放条件
        if (animEnabled != null) {
            return animEnabled;
        }

        long lastUserId = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);

        animEnabled = SharedPrefsStore.getInstance().getBoolean("last_login", lastUserId + "_book_anima", true);

        return animEnabled;
    }

    private void scrollToItem(int index) {
        recyclerView.scrollToPosition(index);

    }

    public void bindTheme(BookTheme theme) {
        bindThemeAnimated(theme, false);
    }

    /**
     * The badge is refreshed on every call. Rebinding the same theme object only refreshes the
     * list.
     */
    public void bindThemeAnimated(BookTheme theme, boolean animated) {
        if (theme.hasUpdated) {
            updateBadge.setVisibility(VISIBLE);
        } else {
            updateBadge.setVisibility(GONE);
        }
        // Compares by reference, so an equal but different theme object is fully rebound.
        if (this.theme == theme && adapter != null) {
            adapter.notifyDataSetChanged();
            return;
        }

        // Jumps to the default position immediately unless an animated bind still has its
        // animation pending. In that case playAnimIfNeeded does the scrolling.
        if (!animated || !shouldPlayAnim()) {
            scrollToItem(theme.getDefaultShowPosition());
        }


        this.theme = theme;

        // When items is null, the adapter keeps its previous items but the background is still
        // reloaded.
        if (theme.items != null) {
            adapter.setItems(theme.items);

            BookThemeItemView itemView = this;
            itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The 300 ms delay lets the list lay out first. Before that the scroll range
                    // is 0 and updateScrollbar would return early.
                    updateScrollbar();
                }
            }, 300);
        }

        Glide.with(getContext()).load(theme.backgroundUrl)
                .transform(new ImageTransformOption()).placeholder(new ColorDrawable(Color.parseColor("#F3F5F7"))).into(bgImage);
    }

    public void setVipExpired(boolean vipExpired) {
        this.vipExpired = vipExpired;
        // Also applies after construction, since the adapter exists once initViews has run.
        if (adapter != null) {
            adapter.setSelectable(vipExpired);
        }
    }

    /**
     * 15dp at the outer edges, 10dp between items. It reads the item count from the layout
     * state. A single item gets only the 15dp left inset.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int adapterPositon = parent.getChildLayoutPosition(view);

            if (adapterPositon == 0) {
                outRect.left = CommonUtils.dpToPx(15.0F);
            } else if (adapterPositon == state.getItemCount() - 1) {
                outRect.left = CommonUtils.dpToPx(10.0F);
                outRect.right = CommonUtils.dpToPx(15.0F);
            } else {
                outRect.left = CommonUtils.dpToPx(10.0F);
            }
        }
    }
}
