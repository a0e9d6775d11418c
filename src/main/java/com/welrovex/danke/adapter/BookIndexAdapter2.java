/*
 * Lays out a grid of content blocks: headings, full-width covers, covers shown two or three to a
 * row, and an end footer. getItemViewType sorts each item by its type string into title (1), cover
 * (2) or footer (3). For covers it also records in mSpanIndexMap the item's column within a run of
 * same-typed items. getSpanSize2 gives each type its span share, and the widths worked out in the
 * constructor size each cover when it is bound. Tapping a cover goes to its target and logs an
 * analytics event if the user is logged in, and opens the login screen otherwise.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BookListActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.net.data.GetColumnDetailData.BookIndexModuleDtaItem;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.HashMap;

import org.json.JSONObject;

public class BookIndexAdapter2 extends BaseRecyclerAdapter<BookIndexModuleDtaItem> {
    /**
     * Maps an adapter position to the 0-based column of a DOUBLE or TRIPLE item within its run.
     * getItemViewType fills it lazily and nothing here clears it, so an entry stays with the
     * position it was first computed for.
     */
    private final HashMap<Integer, Integer> mSpanIndexMap = new HashMap<>();

    private final int mContentWidth;
    private final int mDoubleItemWidth;
    private final int mTripleItemWidth;

    public BookIndexAdapter2() {
        super(0);
        int screenWidth = CommonUtils.getScreenSize()[0];
        // Screen width less 20 dp on each side; with a 1080 px screen and dpToPx(20) = 60, this is
        // 960.
        mContentWidth = screenWidth - CommonUtils.dpToPx(20) * 2;
        // Two columns share one 10 dp gap: with dpToPx(10) = 30, (960 - 30) / 2 = 465.
        mDoubleItemWidth = (mContentWidth - CommonUtils.dpToPx(10)) / 2;
        // Three columns share two gaps: (960 - 60) / 3 = 300. Integer division drops any
        // remainder, so a full row can come up a few pixels short of mContentWidth.
        mTripleItemWidth = (mContentWidth - CommonUtils.dpToPx(10) * 2) / 3;
    }

    /**
     * TRIPLE takes 2 units and DOUBLE 3, so three triples or two doubles add up to the 6 units of
     * one item of any other type. The type is matched with exact case here.
     */
    @Override
    public int getSpanSize2(GridLayoutManager gridLayoutManager, int position) {
        BookIndexModuleDtaItem item = getItem(position);
        if ("TRIPLE".equals(item.type)) {
            return 2;
        } else if ("DOUBLE".equals(item.type)) {
            return 3;
        }
        return 6;
    }

    /**
     * View types come from getItemViewType: 3 is the footer, 1 a title, and any other positive
     * value a cover. Zero or below is left to the base adapter.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType > 0) {
            if (viewType == 3) {
                return createFooterViewHolder(parent, viewType);
            } else if (viewType == 1) {
                return createTitleViewHolder(parent, viewType);
            }
            return onCreateItemViewHolder(parent, viewType);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Dispatch mirrors onCreateViewHolder, so each cast meets the holder class that was created
     * for that view type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType > 0) {
            if (viewType == 3) {
                bindFooterViewHolder((FooterViewHolder) holder, position);
            } else if (viewType == 1) {
                bindTitleViewHolder((TitleViewHolder) holder, position);
            } else {
                onBindItemViewHolder(holder, position);
            }
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    protected RecyclerView.ViewHolder createTitleViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_page_item1, null);
        return new TitleViewHolder(itemView);
    }

    protected void bindTitleViewHolder(TitleViewHolder holder, int position) {
        TitleViewHolder titleHolder = holder;
        BookIndexModuleDtaItem item = getItem(position);

        // The show-more link is hidden on every bind, so its listener in TitleViewHolder does not
        // fire for these headings.
        titleHolder.showMoreView.setVisibility(View.GONE);
        // The cast requires the root view's parent to use LinearLayout params; a 20 dp margin on
        // every side is applied on each bind.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleHolder.rootView.getLayoutParams();
        params.setMargins(CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), CommonUtils.dpToPx(20));
        titleHolder.titleView.setText(item.title);
    }

    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_dixian_footer, null);
        return new FooterViewHolder(itemView);
    }

    /**
     * The footer has no data to bind.
     */
    protected void bindFooterViewHolder(FooterViewHolder holder, int position) {

    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_index_shapes, null);
        // Inflating with a null parent leaves the view without layout params; these give
        // onBindItemViewHolder params whose width and height it can set.
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new BookIndexAdapter2.CoverViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // Only positions the base class reports as 0 are classified here; any other base type
        // passes through unchanged.
        int viewType = super.getItemViewType(position);
        if (viewType == 0) {
            BookIndexModuleDtaItem item = getItem(position);
            // FOOTER is matched ignoring case, TITLE only exactly.
            if ("FOOTER".equalsIgnoreCase(item.type)) {
                viewType = 3;
            } else if ("TITLE".equals(item.type)) {
                viewType = 1;
            } else {
                // Each column is computed once per position, and it relies on position - 1 having
                // been typed first; a missing entry there starts a new run at 0.
                if (mSpanIndexMap.get(position) == null) {
                    if ("SINGLE".equalsIgnoreCase(item.type)) {
                        // single items fill the whole row and get no span index
                    } else if (mSpanIndexMap.get(position - 1) != null && (position <= 0 || item.type.equalsIgnoreCase(getItem(position - 1).type))) {
                        // Columns wrap after the last slot of a row, so DOUBLE runs go 0, 1, 0, 1
                        // and TRIPLE runs 0, 1, 2, 0. For example, three DOUBLE items after a
                        // TITLE get 0 (no entry before them), then 1, then 0 again.
                        if ("DOUBLE".equalsIgnoreCase(item.type) && mSpanIndexMap.get(position - 1) == 1) {
                            mSpanIndexMap.put(position, 0);
                        } else if ("TRIPLE".equalsIgnoreCase(item.type) && mSpanIndexMap.get(position - 1) == 2) {
                            mSpanIndexMap.put(position, 0);
                        } else {
                            // Covers that are neither DOUBLE nor TRIPLE keep counting up here
                            // without wrapping.
                            mSpanIndexMap.put(position, mSpanIndexMap.get(position - 1) + 1);
                        }
                    } else {
                        // First item of a run: the previous position has no entry or holds a
                        // different type.
                        mSpanIndexMap.put(position, 0);
                    }
                }
                // Every item that is neither a title nor a footer uses the cover view type,
                // whatever its type string.
                viewType = 2;
            }
        }
        return viewType;
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        CoverViewHolder viewHolder = (CoverViewHolder) holder;
        // Saved for the click listener, which reads this field rather than asking the holder for
        // its current position.
        viewHolder.position = position;

        BookIndexModuleDtaItem item = getItem(position);
        String type = item.type;

        // The cover URL's w and h query parameters supply the image's aspect ratio.
        Uri parse = Uri.parse(item.cover);
        String widthStr = parse.getQueryParameter("w");
        String heightStr = parse.getQueryParameter("h");

        int width = 0;
        int height = 0;
        // A missing or non-numeric value makes parseInt throw. The catch leaves that value at 0
        // (if only h fails, width is already set), which sends the size to the fallback ratio
        // below.
        try {
            width = Integer.parseInt(widthStr);
            height = Integer.parseInt(heightStr);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        // Types are matched ignoring case. A type other than these three leaves the view's size as
        // it was, including a size from an earlier item when this holder is reused.
        if ("SINGLE".equalsIgnoreCase(type)) {
            viewHolder.itemView.getLayoutParams().width = mContentWidth;

            if (width > 0 && height > 0) {
                // Height follows the image ratio: w=670 and h=268 on a 960 px row give 960 * 268 /
                // 670 = 384.
                viewHolder.itemView.getLayoutParams().height = mContentWidth * height / width;
            } else {
                // Fallback ratio of 335:134, so 960 * 134 / 335 = 384.
                viewHolder.itemView.getLayoutParams().height = mContentWidth * 134 / 335;
            }
        } else if ("DOUBLE".equalsIgnoreCase(type)) {
            viewHolder.itemView.getLayoutParams().width = mDoubleItemWidth;

            if (width > 0 && height > 0) {
                viewHolder.itemView.getLayoutParams().height = mDoubleItemWidth * height / width;
            } else {
                // With a 465 px column this gives 465 * 92 / 112 = 381 after integer division.
                viewHolder.itemView.getLayoutParams().height = mDoubleItemWidth * 92 / 112;
            }
        } else if ("TRIPLE".equalsIgnoreCase(type)) {
            viewHolder.itemView.getLayoutParams().width = mTripleItemWidth;

            if (width > 0 && height > 0) {
                viewHolder.itemView.getLayoutParams().height = mTripleItemWidth * height / width;
            } else {
                // With a 300 px column this gives 300 * 149 / 104 = 429 after integer division.
                viewHolder.itemView.getLayoutParams().height = mTripleItemWidth * 149 / 104;
            }
        }
        Glide.with(viewHolder.itemView.getContext()).load(item.cover).into(viewHolder.coverView);
    }

    /**
     * Only logged-in users reach the target; everyone else is sent to the login screen.
     */
    private void onBookClick(Context context, int position) {
        if (UserSessionManager.getInstance().isLoggedIn()) {
            BookIndexModuleDtaItem item = getItem(position);

            HashMap<String, Object> params = new HashMap<>();
            params.put("targetName", item.targetName);
            params.put("title", item.title);
            // Navigation happens first, so a failure while building or sending the event below
            // cannot stop it; that failure is caught and only printed.
            CommonUtils.navigateByType(context, item.targetId, item.targetType, params);

            try {
                JSONObject props = new JSONObject();
                props.put("position", "运营方块");
                if (EmptyUtils.isNotEmpty(item.targetName)) {
                    // The op property is left out when targetName is empty.
                    props.put("op", item.targetName);
                }
                SensorsDataAPI.sharedInstance().track("clickBookHome", props);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else {
            LoginFirstActivity.startLoginFirstActivity(context, false, 1);
        }
    }

    /**
     * Returns the column cached by getItemViewType, not a data index. It gives -1 for positions
     * without an entry: SINGLE, TITLE and FOOTER items, and positions not yet typed.
     */
    public int toDataPosition(int position) {
        return mSpanIndexMap.get(position) == null ? -1 : mSpanIndexMap.get(position);
    }

    /**
     * Heading row. Its show-more link records a member-zone click and opens the book list for
     * logged-in users, and opens the login screen otherwise.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public LinearLayout showMoreView;
        public LinearLayout rootView;

        public TitleViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.h1_tv_title);
            showMoreView = (LinearLayout) itemView.findViewById(R.id.h1_rv_show_more);
            rootView = (LinearLayout) itemView.findViewById(R.id.h1_ll_root);

            showMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserSessionManager.getInstance().isLoggedIn()) {
                        AnalyticsTracker.trackClickMemberZone(true, false);
                        BookListActivity.startBookIndexActivity(v.getContext());
                    } else {
                        LoginFirstActivity.startLoginFirstActivity(v.getContext(), false, 1);
                    }
                }
            });
        }
    }

    /**
     * Holds only the inflated footer; it is static, and BookThemeAdapter also creates it for its
     * own footer.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Cover tile. Taps on the ratio frame go to onBookClick with the position saved at the latest
     * bind.
     */
    public class CoverViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout ratioView;
        public ImageView coverView;

        public int position;

        public CoverViewHolder(final View itemView) {
            super(itemView);

            ratioView = (FrameLayout) itemView.findViewById(R.id.hpi_fl_raito);
            coverView = (ImageView) itemView.findViewById(R.id.rl_image);

            ratioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBookClick(itemView.getContext(), position);
                }
            });
        }
    }
}
