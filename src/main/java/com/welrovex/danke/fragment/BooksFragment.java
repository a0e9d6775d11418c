/*
 * Shows every book in a three-column grid, loaded by one request with no paging. loadBooks
 * replaces books with the response items plus a trailing FOOTER entry and rebuilds bookIds to
 * match. The item click handler sends logged-out users to the login screen and otherwise passes
 * the tapped position and bookIds to the detail screen. markLatestBook updates flags on the loaded
 * BookBean objects and re-sets the adapter.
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
import com.welrovex.danke.adapter.BookAdapter;
import com.welrovex.danke.activity.BookDetailActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.danke.bean.BookBean;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetAllBooksData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;

import java.util.ArrayList;

/**
 * 全部书单，三列书籍列表
 */

public class BooksFragment extends BaseLoadListFragment implements ScrollableHelper.ScrollableContainer{
    /**
     * Handed to the adapter in onCreateView; loads change its contents in place rather than
     * replacing the reference.
     */
    private ArrayList<BookBean> books = new ArrayList<>();
    private BookAdapter bookAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_book_index,null);

        initRecyclerView();

        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(false);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        bookAdapter = new BookAdapter();
        bookAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(int pos, long id) {
                // The login check comes before the bounds check, so a logged-out tap on any
                // position opens the login screen.
                if(!UserSessionManager.getInstance().isLoggedIn()){
                    LoginFirstActivity.startLoginFirstActivity(getActivity(),false,1);
                }else {
                    if(pos < 0 || pos >= books.size()){return;}

                    // The position indexes bookIds, built in the same order as books, so the
                    // detail screen gets the full id list and the tapped index.
                    BookDetailActivity.actionToBookDetailActivity(getActivity(),pos,bookIds);
                }
            }
        });
        recyclerView.addItemDecoration(new BookGridDecoration());
        recyclerView.setAdapter(bookAdapter);
        bookAdapter.setItems(books);

        loadBooks();

        return rootView;
    }

    @Override
    public void trackPageStart() {
        super.trackPageStart();
        AnalyticsTracker.trackVisitBook("全部书籍",null,null);
    }

    @Override
    public void onDataDone(Message msg){
        super.onDataDone(msg);
        bookAdapter.setItems(books);
    }

    /**
     * Holds one id per entry of books, footer included, so after a successful load its length
     * equals books.size(); null before the first one.
     */
    private long[] bookIds;
    private BaseRequest booksRequest;
    private void loadBooks(){

        // Cancels the previous request before starting another, so booksRequest always refers to
        // the newest one.
        if(booksRequest != null){
            booksRequest.cancelRequest();
        }

        GetAllBooksData requestData = new GetAllBooksData();
        booksRequest = RequestApi.getInstance().getAllBooks(requestData, new BaseRequest.BaseResponseListener<GetAllBooksData.GetAllBookResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String msg, BaseResponse<GetAllBooksData.GetAllBookResponseData> data) {
                // Non-zero codes are ignored, leaving the previous list in place and sending no
                // handler message.
                if(code == 0){
                    // The footer is appended after the items, so it is the last row.
                    books.clear();
                    books.addAll(data.data.items);
                    BookBean footer = new BookBean();
                    footer.type = "FOOTER";
                    books.add(footer);

                    // Example: a response with 5 items gives books and bookIds of length 6, the
                    // last entry coming from the footer.
                    bookIds = new long[books.size()];
                    for(int i = 0; i< books.size(); i++){
                        bookIds[i] = books.get(i).id;
                    }

                    handler.sendEmptyMessage(105);
                }
            }
        });

        addRequest(booksRequest);
    }

    /**
     * 标记最近阅读的书
     */
    public void markLatestBook(long bookId ,long markedId , String markedUrl){

        // First pass marks the first book whose id matches. Its marked id and url are replaced
        // only when markedUrl is non-empty.
        boolean isFind = false;
        for(int j = 0 ; j < books.size(); j ++){
            BookBean bean = books.get(j);

            if(bean.id == bookId){
                bean.isLatestMarked = true;

                if(EmptyUtils.isNotEmpty(markedUrl)) {
                    bean.markedUrl = markedUrl;
                    bean.markedId = markedId;
                }
                isFind = true;
                break;
            }
        }

        // Second pass clears the latest mark from the first other book that still carries it, then
        // stops. Example: [A latest, B] with bookId B leaves B latest and A unmarked.
        if(isFind){
            for(int j = 0 ; j < books.size(); j ++){
                BookBean bean = books.get(j);

                if(bean.id != bookId && bean.isLatestMarked) {
                    bean.isLatestMarked = false;
                    break;
                }
            }
        }

        if(bookAdapter != null){
            bookAdapter.setItems(books);
        }
    }

    private class BookGridDecoration extends RecyclerView.ItemDecoration{
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int pos = parent.getChildLayoutPosition(view);

            // Positions 0, 3, 6 and so on (the first column) get a 7.5dp left inset. Positions 0
            // to 2 (the first row) get a 20dp top inset; every later row gets 15dp. Example: pos 4
            // is column 1, row 1, so it gets only the 15dp top inset.
            if(pos % 3 == 0){
                outRect.left = CommonUtils.dpToPx(7.5f);
            }

            if(pos / 3 == 0){
                outRect.top = CommonUtils.dpToPx(20.0f);
            }else{
                outRect.top = CommonUtils.dpToPx(15.0f);
            }
        }
    }

    @Override
    public View getScrollableView() {
        // Exposes the RecyclerView as the view that ScrollableHelper.ScrollableContainer asks for.
        return recyclerView;
    }
}
