/*
 * Shows a single-column vertical list of book themes, each holding its own list of books, fetched
 * through the request API. onCreateView builds the RecyclerView, adapter and request object and
 * then starts the first load. loadThemes appends each response to the shared themes list and posts
 * a message to the inherited handler, and the onLoadSuccess and onDataDone overrides hand themes
 * to the adapter. markLatestBook changes the loaded BookTheme and BookBean objects in place and
 * re-sets the adapter, so it only has an effect after a response has filled themes.
 */
package com.welrovex.danke.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.BookThemeAdapter;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.bean.BookBean;
import com.welrovex.danke.bean.BookTheme;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetBookThemesData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;

import java.util.ArrayList;

/**
 * 主题书单
 */

public class BookThemesFragment extends BaseLoadListFragment implements ScrollableHelper.ScrollableContainer{

    /**
     * Accumulates themes across responses; created in onCreateView, appended to by each successful
     * load, and read by ThemeSpacingDecoration and markLatestBook.
     */
    private ArrayList<BookTheme> themes;
    /**
     * Reused for every request; its orderId is the cursor for the next page, 0 at first and then
     * the orderId returned by the last non-empty response.
     */
    private GetBookThemesData themesRequestData;
    private BookThemeAdapter themeAdapter;
    /**
     * Keeps a value set through setDefaultShowFlag before onCreateView so it can still be applied
     * when the adapter is created.
     */
    private boolean showFlag = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_book_index,null);

        initRecyclerView();

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(new ThemeSpacingDecoration());
        recyclerView.setLayoutManager(gridLayoutManager);
        themeAdapter = new BookThemeAdapter();
        // Applies any flag that setDefaultShowFlag stored before the view existed.
        themeAdapter.setVipExpired(showFlag);
        recyclerView.setAdapter(themeAdapter);

        // Pull gestures are off on this layout, so loading starts from the loadThemes call below
        // or from an onLoadMore call.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);

        themes = new ArrayList<>();

        themesRequestData = new GetBookThemesData();
        themesRequestData.orderId = 0;

        loadThemes();

        return rootView;
    }

    @Override
    public void trackPageStart() {
        super.trackPageStart();
        AnalyticsTracker.trackVisitBook("主题书单",null,null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void loadThemes(){
        RequestApi.getInstance().getBookThemes(themesRequestData, new BaseRequest.BaseResponseListener<GetBookThemesData.GetBookThemesResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String msg, BaseResponse<GetBookThemesData.GetBookThemesResponseData> data) {
                // A non-zero code or a null theme list both fall through to message 102 below.
                if(code == 0 && data.data.themes != null){

                    BookTheme theme;

                    for(int i = 0 ; i < data.data.themes.size() ; i ++){
                        theme = data.data.themes.get(i);

                        // Picks each theme's default visible position. A book marked as latest
                        // reading wins outright and ends the scan. Otherwise the first new book is
                        // kept, because later new books are skipped once the position is no longer
                        // negative. Example: items [plain, new, new, latest] end at 3; [plain,
                        // new, new] end at 1.
                        if(theme.items != null) {

                            for(int j = 0 ; j < theme.items.size(); j ++){
                                BookBean item = theme.items.get(j);

                                if(item.isLatestMarked){
                                    theme.setDefaultShowPosition(j);
                                    break;
                                }else{
                                    if(item.isNew && theme.getDefaultShowPosition() < 0){
                                        theme.setDefaultShowPosition(j);
                                    }
                                }

                            }
                        }
                    }

                    // An empty page appends one blank BookTheme and sends 105 without advancing
                    // nextPage. A non-empty page advances the page counters, stores the returned
                    // orderId as the next cursor, appends the themes and sends 101.
                    if(data.data.themes.size() <= 0){
                        curPage = nextPage;

                        BookTheme theme1 = new BookTheme();
                        themes.add(theme1);
                        handler.sendEmptyMessage(105);
                    }else{
                        curPage = nextPage;
                        nextPage++;

                        themesRequestData.orderId = data.data.orderId;

                        themes.addAll(data.data.themes);
                        handler.sendEmptyMessage(101);
                    }
                }else{
                    handler.sendEmptyMessage(102);
                }
            }
        });
    }

    /**
     * May be called before onCreateView: the value is kept in showFlag and applied when the
     * adapter is created.
     */
    public void setDefaultShowFlag(boolean value){
        showFlag = value;
        if(themeAdapter != null) {
            themeAdapter.setVipExpired(value);
        }
    }

    /**
     * 标记最近阅读的书
     */
    public void markLatestBook(long bookId , long markedId , String markedUrl){

        // Returns without touching the adapter when no themes have loaded yet.
        if(EmptyUtils.isEmpty(themes)){return;}

        for(int i = 0 ; i < themes.size() ; i ++){

            if(themes.get(i).items != null) {
                // First pass finds bookId in this theme, marks it as latest, moves the theme's
                // default position to it and clears its new flag. The marked id and url are
                // replaced only when markedUrl is non-empty. The outer loop continues, so a book
                // listed in several themes is marked in each.
                boolean isFind = false;
                for (int j = 0; j < themes.get(i).items.size(); j++) {
                    BookBean bean = themes.get(i).items.get(j);

                    if(bean.id == bookId){
                        bean.isLatestMarked = true;
                        themes.get(i).setDefaultShowPosition(j);
                        if(bean.isNew) {
                            bean.isNew = false;
                        }
                        if(EmptyUtils.isNotEmpty(markedUrl)) {
                            bean.markedUrl = markedUrl;
                            bean.markedId = markedId;
                        }
                        isFind = true;
                        break;
                    }
                }

                // Second pass runs only in a theme that holds the book. It unmarks every other
                // latest book there and sets hasUpdated to true if any book is still new. Example:
                // items [A new, B latest] with bookId A end as A latest and not new, B unmarked,
                // hasUpdated false.
                if(isFind){
                    themes.get(i).hasUpdated = false;
                    for(int j = 0 ; j < themes.get(i).items.size(); j ++){
                        BookBean bean = themes.get(i).items.get(j);

                        if(bean.id != bookId && bean.isLatestMarked) {
                            bean.isLatestMarked = false;
                        }

                        if(bean.isNew) {
                            themes.get(i).hasUpdated = true;
                        }
                    }
                }
            }
        }

        // The whole list is handed back so the changed flags are redrawn.
        if(themeAdapter != null){
            themeAdapter.setItems(themes);
        }

    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // The next request reuses themesRequestData, whose orderId was moved forward by the last
        // non-empty response.
        loadThemes();
    }

    @Override
    public void onLoadSuccess(Message msg){
        super.onLoadSuccess(msg);
        themeAdapter.setItems(themes);

    }

    @Override
    public void onDataDone(Message msg){
        super.onDataDone(msg);
        themeAdapter.setItems(themes);
        themeAdapter.setLoadMoreState(3,true);
    }

    private class ThemeSpacingDecoration extends RecyclerView.ItemDecoration{
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Only positions inside themes get the 20dp left, right and top insets; any adapter
            // rows past the end of themes get none.
            int pos = parent.getChildLayoutPosition(view);
            if(pos < themes.size()) {
                outRect.left = CommonUtils.dpToPx(20.0f);
                outRect.right = CommonUtils.dpToPx(20.0f);
                outRect.top = CommonUtils.dpToPx(20.0f);
            }
        }
    }

    @Override
    public View getScrollableView() {
        // Exposes the RecyclerView as the view that ScrollableHelper.ScrollableContainer asks for.
        return recyclerView;
    }
}
