/*
 * Lays out a grid of event cover tiles typed TITLE, FOOTER, SINGLE, DOUBLE or TRIPLE, where
 * getSpanSize2 gives a DOUBLE half and a TRIPLE a third of the 6 it gives any other item.
 * getItemViewType maps each item to a view type (1 title, 2 tile, 3 footer). As a side effect, it
 * records in columnIndexes the column each multi-column tile occupies within its row, and
 * toDataPosition reads that back. onCreateViewHolder and onBindViewHolder route on those same
 * numbers and pass anything non-positive to the base adapter. Tiles are sized from the w and h
 * query parameters of their cover URL. A tap goes through onItemClick, which navigates when logged
 * in and otherwise opens the login screen.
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
import com.welrovex.danke.net.data.GetEventsData.GetEventsResponseData.ModulesBean.DataBean.EventDataBean;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;

import org.json.JSONObject;

public class BookIndexAdapter extends BaseRecyclerAdapter<EventDataBean> {
    /**
     * Column of each DOUBLE or TRIPLE tile within its row, keyed by adapter position; filled
     * lazily by getItemViewType and read by toDataPosition. Entries are only written when absent,
     * so a position keeps the first index computed for it.
     */
    private final HashMap<Integer, Integer> columnIndexes = new HashMap<>();
    
    /**
     * Row width is the screen width minus a 20dp margin on each side, fixed when the adapter is
     * built. Example, if dpToPx(20) is 60 on a 1080px screen: 1080 - 120 = 960.
     */
    private final int contentWidth = (CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(20) * 2);
    /**
     * Two tiles share the row with one 10dp gap: with the numbers above and 30px for 10dp, (960 -
     * 30) / 2 = 465.
     */
    private final int doubleItemWidth = (contentWidth - CommonUtils.dpToPx(10)) / 2;
    /**
     * Three tiles leave two 10dp gaps: (960 - 60) / 3 = 300.
     */
    private final int tripleItemWidth = (contentWidth - CommonUtils.dpToPx(10) * 2) / 3;
    
    public BookIndexAdapter() {
        super(0);
    }
    
    @Override
    public int getSpanSize2(GridLayoutManager gridLayoutManager, int position) {
        // Span sizes are chosen so a row adds up to 6: three TRIPLE tiles (3 × 2) or two DOUBLE
        // tiles (2 × 3) fill the same width as one item of any other type.
        EventDataBean item = getItem(position);
        
        if ("TRIPLE".equals(item.type)) {
            return 2;
        } else if ("DOUBLE".equals(item.type)) {
            return 3;
        }
        return 6;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Positive types belong to this adapter: 3 is the footer, 1 the title, and anything else
        // the tile that getItemViewType reports as 2. Zero and below stay with the base adapter.
        if (viewType > 0) {
            if (viewType == 3) {
                return createFooterViewHolder(parent, viewType);
            } else if (viewType == 1) {
                return createTitleViewHolder(parent, viewType);
                
            } else {
                return onCreateItemViewHolder(parent, viewType);
            }
        }
        return super.onCreateViewHolder(parent, viewType);
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int i = holder.getItemViewType();
        // Routes on the holder's type with the same numbers as onCreateViewHolder, so each cast
        // matches the holder created for that type.
        if (i > 0) {
            if (i == 3) {
                bindFooterViewHolder((FooterViewHolder) holder, position);
            } else if (i == 1) {
                bindTitleViewHolder((TitleViewHolder) holder, position);
            } else {
                onBindItemViewHolder(holder, position);
            }
        } else {
            super.onBindViewHolder(holder, position);
        }
    }
    
    protected RecyclerView.ViewHolder createTitleViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_page_item1, null);
        return new TitleViewHolder(view);
    }
    
    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_dixian_footer, null);
        return new FooterViewHolder(view);
    }
    
    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_index_shapes, null);
        // Inflating with a null parent leaves the view without layout params; these give
        // onBindItemViewHolder a width and height to overwrite for each tile type.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        return new ItemViewHolder(view);
    }
    
    @Override
    public int getItemViewType(int position) {
        // Zero from the base adapter marks a data item; any other value is returned unchanged.
        int viewType = super.getItemViewType(position);
        if (viewType == 0) {
            EventDataBean item = getItem(position);
            if ("FOOTER".equalsIgnoreCase(item.type)) {
                return 3;
            }
            if ("TITLE".equals(item.type)) {
                return 1;
            } else if (columnIndexes.get(position) == null && !"SINGLE".equalsIgnoreCase(item.type)) {
                // 记录多列方块在所在行中的列序号
                if (columnIndexes.get(position - 1) != null && (position <= 0 || item.type.equalsIgnoreCase(getItem(position - 1).type))) {
                    // Reached when the previous position already has a column index and holds the
                    // same type, so this tile continues that row. A DOUBLE after column 1 or a
                    // TRIPLE after column 2 starts a new row at 0; otherwise the column is one
                    // more than the previous. Example: DOUBLE tiles at positions 4, 5, 6 after a
                    // TITLE at 3 get 0, 1, 0.
                    if ("DOUBLE".equalsIgnoreCase(item.type) && columnIndexes.get(position - 1) == 1) {
                        columnIndexes.put(position, 0);
                    } else if ("TRIPLE".equalsIgnoreCase(item.type) && columnIndexes.get(position - 1) == 2) {
                        columnIndexes.put(position, 0);
                    } else {
                        columnIndexes.put(position, columnIndexes.get(position - 1) + 1);
                    }
                } else {
                    // The first tile after a title, after a SINGLE, after a type change, or after
                    // a position not yet typed starts at column 0. Because the rule reads position
                    // - 1, indexes come out right only when the previous position was typed first.
                    columnIndexes.put(position, 0);
                }
            }
            // Every remaining data item, SINGLE included, is a tile.
            return 2;
        }
        return viewType;
    }
    
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout root;
        public TextView title;
        public LinearLayout showMore;
        
        public TitleViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.h1_tv_title);
            showMore = (LinearLayout) itemView.findViewById(R.id.h1_rv_show_more);
            root = (LinearLayout) itemView.findViewById(R.id.h1_ll_root);
            showMore.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // Logged-in users get a member-zone click tracked and the book list opened;
                    // others go to the login screen. The view click is reported to the analytics
                    // helper in both cases.
                    if (UserSessionManager.getInstance().isLoggedIn()) {
                        AnalyticsTracker.trackClickMemberZone(true, false);
                        BookListActivity.startBookIndexActivity(v.getContext());
                        
                    } else {
                        LoginFirstActivity.startLoginFirstActivity(v.getContext(), false, 0);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }
    
    protected void bindTitleViewHolder(TitleViewHolder titleHolder, int position) {
        EventDataBean item = getItem(position);
        // Hides the more link and sets 20dp margins on every bind; the cast needs the root view's
        // parent in the layout to be a LinearLayout.
        titleHolder.showMore.setVisibility(View.GONE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleHolder.root.getLayoutParams();
        layoutParams.setMargins(CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), CommonUtils.dpToPx(20), CommonUtils.dpToPx(20));
        titleHolder.title.setText(item.title);
    }
    
    /**
     * The footer holds only its inflated layout, so nothing is bound.
     */
    protected void bindFooterViewHolder(FooterViewHolder footerHolder, int position) {
        
    }
    
    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // Stored for the cover click listener, which reads it when tapped.
        itemHolder.position = position;
        EventDataBean item = getItem(position);
        String type = item.type;
        
        // The cover URL's w and h query parameters give the image's aspect ratio. If either is
        // missing or not a number, parsing throws and the exception is only printed. The affected
        // value then stays 0, so the fixed ratios below apply.
        Uri uri = Uri.parse(item.cover);
        String w = uri.getQueryParameter("w");
        String h = uri.getQueryParameter("h");
        int width = 0;
        int height = 0;
        try {
            width = Integer.parseInt(w);
            height = Integer.parseInt(h);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        
        // Height is width × h / w, multiplied before dividing to keep integer precision. Example:
        // a SINGLE cover with w=750 and h=300 on the 960px row gets 960 × 300 / 750 = 384; without
        // usable w and h, 960 × 134 / 335 also gives 384.
        if ("SINGLE".equalsIgnoreCase(type)) {
            itemHolder.itemView.getLayoutParams().width = contentWidth;
            if (width > 0 && height > 0) {
                itemHolder.itemView.getLayoutParams().height = contentWidth * height / width;
            } else {
                itemHolder.itemView.getLayoutParams().height = contentWidth * 134 / 335;
            }
        } else if ("DOUBLE".equalsIgnoreCase(type)) {
            itemHolder.itemView.getLayoutParams().width = doubleItemWidth;
            if (width > 0 && height > 0) {
                itemHolder.itemView.getLayoutParams().height = doubleItemWidth * height / width;
            } else {
                // Fallback with the 465px width from the field example: 465 × 92 / 112 = 381.
                itemHolder.itemView.getLayoutParams().height = doubleItemWidth * 92 / 112;
            }
        } else if ("TRIPLE".equalsIgnoreCase(type)) {
            itemHolder.itemView.getLayoutParams().width = tripleItemWidth;
            if (width > 0 && height > 0) {
                itemHolder.itemView.getLayoutParams().height = tripleItemWidth * height / width;
            } else {
                // Fallback with the 300px width: 300 × 149 / 104 = 429, a tile taller than it is
                // wide.
                itemHolder.itemView.getLayoutParams().height = tripleItemWidth * 149 / 104;
            }
        }
        // Glide loads the same URL the size was read from into the cover view.
        Glide.with(itemHolder.itemView.getContext())
                .load(item.cover)
                .into(itemHolder.cover);
        
    }
    
    private void onItemClick(Context context, int position) {
        // Logged-in users navigate to the item's target, passing targetName and title. An
        // analytics event with a fixed position label, plus the target name when present, is then
        // sent. If building or sending the event throws, navigation has already happened, since
        // the exception is only printed.
        if (UserSessionManager.getInstance().isLoggedIn()) {
            EventDataBean item = getItem(position);
            HashMap<String, Object> bundle = new HashMap<>();
            bundle.put("targetName", item.targetName);
            bundle.put("title", item.title);
            CommonUtils.navigateByType(context, item.targetId, item.targetType, bundle);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("position", "运营方块");
                if (EmptyUtils.isNotEmpty(item.targetName)) {
                    jsonObject.put("op", item.targetName);
                }
                SensorsDataAPI.sharedInstance()
                        .track("clickBookHome", jsonObject);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else {
            LoginFirstActivity.startLoginFirstActivity(context, false, 0);
        }
        
    }
    
    /**
     * Returns the column index getItemViewType recorded for the position, or -1 for positions with
     * none: titles, footers, SINGLE tiles, and positions never typed.
     */
    public int toDataPosition(int position) {
        if (columnIndexes.get(position) == null) {
            return -1;
        }
        return columnIndexes.get(position);
    }
    
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by onBindItemViewHolder; read by the click listener below.
         */
        public int position;
        public FrameLayout ratioFrame;
        public ImageView cover;
        
        public ItemViewHolder(final View itemView) {
            super(itemView);
            ratioFrame = (FrameLayout) itemView.findViewById(R.id.hpi_fl_raito);
            cover = (ImageView) itemView.findViewById(R.id.rl_image);
            // Only taps on the ratio frame, not the whole item view, open the item.
            ratioFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    BookIndexAdapter.this.onItemClick(itemView.getContext(), position);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }
    
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
