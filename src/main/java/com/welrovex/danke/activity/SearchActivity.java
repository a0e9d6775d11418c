/*
 * Runs the search screen: it shows hot words and saved history, fetches typed-ahead suggestions
 * after a 300 ms pause in typing, and runs a keyword search whose sections are flattened into one
 * result list. Network listeners store their data in fields and send a message or post to handler,
 * and handleMessage then calls the matching show method, so view updates after a reply go through
 * the handler. Search and suggest requests are built once and reused through doGetMore with the
 * shared searchData and suggestData objects. Listeners compare the request keyword with the
 * current one to drop stale replies. onCreate must run initViews before bindListeners and
 * initData, because both use the views found there.
 */
package com.welrovex.danke.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.HotSearchTagAdapter;
import com.welrovex.danke.adapter.SearchListAdapter;
import com.welrovex.danke.adapter.SuggestWordAdapter2;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.SearchListTitle;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.manager.SearchHistoryManager;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.DoSearchData;
import com.welrovex.danke.net.data.QueryHotWordsData;
import com.welrovex.danke.net.data.QuerySuggestData;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.SearchHistoryTextView;
import com.welrovex.danke.widget.tagview.TagView;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements View.OnClickListener, MessageHandlerCallback {

    /**
     * Message codes sent to handler by the network listeners and dispatched in handleMessage; the
     * values only need to differ from each other.
     */
    private static final int MSG_SHOW_HOT_WORDS = 101;
    private static final int MSG_SHOW_SUGGEST = 102;
    private static final int MSG_SHOW_RESULT = 103;
    private static final int MSG_SHOW_ERROR = 104;

    /**
     * Request objects are kept so later calls can reuse them through doGetMore, cancel them, or
     * destroy them in onDestroy.
     */
    private BaseRequest searchHotRequest;
    private BaseRequest suggestRequest;
    private BaseRequest doSearchRequest;
    /**
     * Prefix from the last accepted suggestion reply; showSuggest passes it to the suggestion
     * adapter as its keyword.
     */
    private String suggestPrefix;
    /**
     * Keyword of the last successful search reply, with per-section item counts set beside it;
     * showSearchResult copies all of them to the result adapter for tracking.
     */
    private String lastKeyword;
    private int albumCount;
    private int liveCount;
    private int bookCount;
    private ScrollView scrollView;
    private FrameLayout rootView;
    private ImageView deleteContentButton;
    private ImageView deleteHistoryButton;
    private TextView emptyDescView;
    private EditText searchInput;
    private FrameLayout emptyLayout;
    private LinearLayout hotLayout;

    private HotSearchTagAdapter hotWordsAdapter;
    private TagView hotTagView;
    private LinearLayout historyLayout;
    private TextView hotTitleView;
    private TextView historyTitleView;
    private ListView resultListView;
    private SearchListAdapter resultAdapter;

    /**
     * Shared request bodies whose qw fields are overwritten for each new query and compared with
     * the request seen in listener replies.
     */
    private QuerySuggestData suggestData;
    private DoSearchData searchData;

    /**
     * Current history list as returned by SearchHistoryManager; replaced after every add or clear
     * and rendered by updateHistoryRows.
     */
    private ArrayList<String> historyWords;
    /**
     * Hot words from the last successful hot-word reply; tag positions index into this array.
     */
    private String[] hotWords;
    private ListView suggestListView;
    private SuggestWordAdapter2 suggestAdapter;
    /**
     * Suggestion words from the last accepted reply; the input's click listener also uses them to
     * reshow suggestions without a new request.
     */
    private String[] suggestItems;

    /**
     * Handler that carries listener results to handleMessage and also runs the delayed
     * suggestRunnable.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

    /**
     * Flattened search result: each non-empty section contributes one SearchListTitle followed by
     * its items.
     */
    private ArrayList resultItems;
    private View shadowTop;
    private View shadowBottom;
    private TextView searchButton;
    private FrameLayout historyFrame;

    /**
     * Delayed suggestion fetch, posted 300 ms after a change and removed on every keystroke, so
     * only the last pause sends a request. It rechecks qw because the field may have been reset to
     * empty before it runs.
     */
    private Runnable suggestRunnable = new Runnable() {
        @Override
        public void run() {
            if (suggestData.qw != null && suggestData.qw.length() > 0) {
                requestSuggest();
            }
        }
    };

    /**
     * Article (rec) item count of the last successful search, reset with the other counts for each
     * reply.
     */
    private int recCount = 0;

    @Override
    public void handleMessage(Message msg) {
        // Calls the show method for each code and ignores unknown ones; MSG_SHOW_ERROR expects a
        // String in msg.obj.
        switch (msg.what) {
            case MSG_SHOW_HOT_WORDS:
                showHotWords();
                break;

            case MSG_SHOW_RESULT:
                showSearchResult();
                break;

            case MSG_SHOW_ERROR:
                showSearchError((String) msg.obj);
                break;

            case MSG_SHOW_SUGGEST:
                showSuggest();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must come first because bindListeners and initData use the views it finds;
        // initData creates suggestData and searchData before any listener can use them.
        setContentView(R.layout.activity_search);
        this.initViews();
        this.bindListeners();
        this.initData();
        // Hot words load last, once the views and the handler targets are ready.
        this.loadHotWords();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // History rows are reloaded only once the hot-word adapter exists, which happens the first
        // time showHotWords receives a non-empty list.
        if (hotWordsAdapter != null) {
            this.historyWords = SearchHistoryManager.getInstance().getHistory();
            updateHistoryRows();
        }
        // The screen-visit event is sent on every resume, not only on first creation.
        SensorsDataAPI.sharedInstance().track("visitSearch");

        // The result-visit event repeats only when a non-empty result list is on screen as the
        // screen comes back to the foreground.
        if (resultAdapter != null && resultAdapter.getCount() > 0 && resultListView.getVisibility() == View.VISIBLE) {
            trackSearchResultVisit();
        }
    }

    /**
     * Sends the result-visit event with the keyword and counts stored on the adapter by
     * showSearchResult, that is, the last displayed result rather than the text currently in
     * the box.
     */
    private void trackSearchResultVisit() {
        // JSONObject.put throws a checked JSONException, so the event is built inside a try and
        // skipped if building fails.
        try {
            JSONObject properties = new JSONObject();
            properties.put("keyword", this.resultAdapter.getSearchKeyword());
            properties.put("course_count", this.resultAdapter.getAlbumCount());
            properties.put("live_count", this.resultAdapter.getLiveCount());
            properties.put("book_count", this.resultAdapter.getBookCount());
            properties.put("rec_count", this.resultAdapter.getRecCount());

            SensorsDataAPI.sharedInstance().track("visitSearchResult", properties);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Persists the in-memory history held by SearchHistoryManager when the screen closes.
        SearchHistoryManager.getInstance().saveHistory();
        hideKeyboard();
        // The search and hot-word requests are destroyed here when they exist; both may still be
        // null if no search ran or hot words never started.
        if (doSearchRequest != null) {
            doSearchRequest.destory();
        }
        if (searchHotRequest != null) {
            searchHotRequest.destory();
        }
    }

    /**
     * Fetches hot words once at startup; only a zero status stores the list and schedules
     * showHotWords, so on failure the hot-word section keeps its layout defaults.
     */
    private void loadHotWords() {
        QueryHotWordsData requestData = new QueryHotWordsData();
        searchHotRequest = RequestApi.getInstance().getSearchHotWords(requestData, new BaseRequest.BaseResponseListener<QueryHotWordsData.QueryHotWordsResponse>() {
            @Override
            public void onResponse(BaseRequestData request, int statusCode, String errorMsg, BaseResponse<QueryHotWordsData.QueryHotWordsResponse> response) {
                if (statusCode == 0) {
                    hotWords = response.data.list;
                    handler.sendEmptyMessage(MSG_SHOW_HOT_WORDS);
                }
            }
        });
        addRequest(searchHotRequest);
    }

    /**
     * Starts a search for keyword, echoes it into the input and adds it to history. Null is
     * ignored; an empty string is not rejected here, so callers check the text first: the button
     * stays disabled for blank text and the IME action trims.
     */
    private void search(String keyword) {
        if (keyword == null) {
            return;
        }
        // Cancels the in-flight search before the same request object is reused for the new
        // keyword.
        if (doSearchRequest != null) {
            doSearchRequest.cancelRequest();
        }
        showLoading();
        handler.removeCallbacks(suggestRunnable);
        // setText fires the TextWatcher, which sets suggestData.qw and posts suggestRunnable
        // again; the cancelPendingSuggest call right after removes that post so a search does not
        // also open suggestions.
        searchInput.setText(keyword);
        searchInput.setSelection(keyword.length());
        cancelPendingSuggest();
        hideKeyboard();
        searchData.qw = keyword;
        // pageNo is reset to 1 because searchData is reused across searches.
        searchData.pageNo = 1;
        if (searchData.qw != null) {
            historyWords = SearchHistoryManager.getInstance().addKeyword(searchData.qw);
        }
        // The request is created once with its listener; later searches send the updated
        // searchData through doGetMore on the same request.
        if (doSearchRequest == null) {
            doSearchRequest = RequestApi.getInstance().searchQuery(searchData, new BaseRequest.BaseResponseListener<DoSearchData.SearchResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int statusCode, String errorMsg, BaseResponse<DoSearchData.SearchResponseData> response) {
                    // Each reply starts from an empty list; the list is refilled only for a reply
                    // whose request keyword still equals searchData.qw, and a reply for an older
                    // keyword returns early.
                    resultItems.clear();
                    if (!searchData.qw.equals(((DoSearchData) request).qw)) {
                        return;
                    }
                    // A zero status without a sort array counts as a failure and goes to the error
                    // branch.
                    if (statusCode == 0 && response.data.sort != null) {
                        lastKeyword = searchData.qw;
                        albumCount = 0;
                        bookCount = 0;
                        liveCount = 0;
                        recCount = 0;

                        // Sections are appended in the order listed in sort, each with a header
                        // only when it has items; unknown keys are skipped. Example: sort
                        // ["book","album"] with 2 books and 3 albums gives [book header, 2 books,
                        // album header, 3 albums], bookCount 2, albumCount 3, liveCount and
                        // recCount 0.
                        for (String key : response.data.sort) {
                            if ("album".equals(key)) {
                                if (response.data.album != null && response.data.album.items != null && response.data.album.items.length > 0) {
                                    SearchListTitle title = new SearchListTitle();
                                    title.setTitle("课程");
                                    title.setSearchType("album");
                                    title.setShowMore(response.data.album.isShowMore);
                                    resultItems.add(title);
                                    for (int i = 0; i < response.data.album.items.length; i++) {
                                        resultItems.add(response.data.album.items[i]);
                                    }
                                    albumCount = response.data.album.items.length;
                                }
                            } else if ("book".equals(key)) {
                                if (response.data.book != null && response.data.book.items != null && response.data.book.items.length > 0) {
                                    SearchListTitle title = new SearchListTitle();
                                    title.setTitle("听好书");
                                    title.setSearchType("book");
                                    title.setShowMore(response.data.book.isShowMore);
                                    resultItems.add(title);
                                    for (int i = 0; i < response.data.book.items.length; i++) {
                                        resultItems.add(response.data.book.items[i]);
                                    }
                                    bookCount = response.data.book.items.length;
                                }
                            } else if ("live".equals(key)) {
                                if (response.data.live != null && response.data.live.items != null && response.data.live.items.length > 0) {
                                    SearchListTitle title = new SearchListTitle();
                                    title.setTitle("直播课");
                                    title.setSearchType("live");
                                    title.setShowMore(response.data.live.isShowMore);
                                    resultItems.add(title);
                                    for (int i = 0; i < response.data.live.items.length; i++) {
                                        resultItems.add(response.data.live.items[i]);
                                    }
                                    liveCount = response.data.live.items.length;
                                }
                            } else if ("rec".equals(key)) {
                                if (response.data.rec != null && response.data.rec.items != null && response.data.rec.items.length > 0) {
                                    SearchListTitle title = new SearchListTitle();
                                    title.setTitle("文章");
                                    title.setSearchType("rec");
                                    title.setShowMore(response.data.rec.isShowMore);
                                    resultItems.add(title);
                                    for (int i = 0; i < response.data.rec.items.length; i++) {
                                        resultItems.add(response.data.rec.items[i]);
                                    }
                                    recCount = response.data.rec.items.length;
                                }
                            }
                        }

                        // Only a non-empty keyword that produced results is added to history again
                        // here, and the row update is posted so it runs through handler.
                        if (resultItems.size() > 0 && searchData.qw != null && searchData.qw.length() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    historyWords = SearchHistoryManager.getInstance().addKeyword(searchData.qw);
                                    updateHistoryRows();
                                }
                            });
                        }
                        // Sent even when every section was empty; showSearchResult then switches
                        // to the empty view.
                        handler.sendEmptyMessage(MSG_SHOW_RESULT);

                    } else {
                        Message errorMessage = handler.obtainMessage();
                        errorMessage.what = MSG_SHOW_ERROR;
                        // Falls back to a fixed failure text when the reply has no message, so the
                        // toast is never blank.
                        errorMessage.obj = errorMsg == null || errorMsg.length() <= 0 ? "搜索失败" : errorMsg;
                        handler.sendMessage(errorMessage);
                    }
                }
            });
        } else {
            doSearchRequest.doGetMore(searchData);
        }
    }

    /**
     * Sends suggestData.qw as the typed-ahead query; the first call builds and registers the
     * request, later calls reuse it through doGetMore.
     */
    private void requestSuggest() {
        if (suggestRequest != null) {
            suggestRequest.doGetMore(suggestData);
        } else {
            suggestRequest = RequestApi.getInstance().getSearchSuggest(suggestData, new BaseRequest.BaseResponseListener<QuerySuggestData.QuerySuggestResponse>() {
                @Override
                public void onResponse(BaseRequestData request, int statusCode, String errorMsg, BaseResponse<QuerySuggestData.QuerySuggestResponse> response) {
                    // A non-zero status is dropped silently, and the previous suggestions stay in
                    // suggestItems.
                    if (statusCode == 0) {
                        // Replies whose request keyword differs from the latest typed text are
                        // ignored, so an older reply cannot overwrite newer suggestions.
                        if (((QuerySuggestData) request).qw.equals(suggestData.qw)) {
                            suggestItems = response.data.items;
                            suggestPrefix = response.data.prefix;
                            handler.sendEmptyMessage(MSG_SHOW_SUGGEST);
                        }
                    }
                }
            });
            addRequest(suggestRequest);
        }
    }

    /**
     * Null or empty hot words hide both the tag view and its title; otherwise the adapter is
     * created once and refilled on later calls.
     */
    private void showHotWords() {
        if (hotWords != null && hotWords.length > 0) {
            if (hotWordsAdapter == null) {
                hotWordsAdapter = new HotSearchTagAdapter(this);
            }
            hotWordsAdapter.setItems(hotWords);

            hotTagView.setAdapter(hotWordsAdapter);
            hotTagView.setVisibility(View.VISIBLE);
            hotTitleView.setVisibility(View.VISIBLE);

        } else {
            hotTagView.setVisibility(View.GONE);
            hotTitleView.setVisibility(View.GONE);
        }
    }


    /**
     * Syncs historyLayout children to historyWords, reusing existing rows before inflating or
     * removing any. Example: 3 rows and 5 words update rows 0 to 2 and inflate 2 more; 3 rows and
     * 1 word update row 0 and remove rows 2 then 1. A null or empty list leaves the rows
     * untouched, so callers hide the section themselves.
     */
    private void updateHistoryRows() {
        if (historyWords != null && historyWords.size() > 0) {
            int count = historyWords.size();
            int childCount = historyLayout.getChildCount();
            int index = 0;
            int minCount = childCount > count ? count : childCount;
            // 复用已有的历史条目
            for (index = 0; index < minCount; index++) {
                View view = historyLayout.getChildAt(index);
                SearchHistoryHolder holder = (SearchHistoryHolder) view.getTag();
                holder.wordView.setText(historyWords.get(index));
                // The click listener is set again on reused rows; the activity's onClick searches
                // the word of the tapped SearchHistoryTextView.
                holder.wordView.setOnClickListener(this);
            }
            if (count > childCount) {
                for (index = childCount; index < count; index++) {
                    View itemView = LayoutInflater.from(this).inflate(R.layout.item_search_history, null);
                    SearchHistoryHolder holder = new SearchHistoryHolder();
                    holder.wordView = (SearchHistoryTextView) itemView.findViewById(R.id.text_history_word);
                    holder.lineView = (ImageView) itemView.findViewById(R.id.image_history_line);
                    itemView.setTag(holder);
                    holder.wordView.setText(historyWords.get(index));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    holder.wordView.setOnClickListener(this);
                    historyLayout.addView(itemView, lp);
                }
            } else if (count < childCount) {
                // Removes from the end so the indices of rows still to be removed do not shift.
                for (index = childCount - 1; index >= count; index--) {
                    historyLayout.removeViewAt(index);
                }
            }
        }
    }

    /**
     * Shows the empty-result panel together with hot words, hiding history and the result list.
     */
    private void showEmptyResult() {
        hideHistory();
        hotLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.VISIBLE);
        resultListView.setVisibility(View.GONE);
    }

    private void showSearchResult() {
        dismissLoading();
        updateHistoryRows();
        if (resultItems.size() > 0) {
            hotLayout.setVisibility(View.GONE);
            resultListView.setVisibility(View.VISIBLE);
            // Keyword and counts go on the adapter before the items, because
            // trackSearchResultVisit reads them back from the adapter.
            resultAdapter.setSearchKeyword(lastKeyword);
            resultAdapter.setResultCounts(albumCount, bookCount, liveCount, recCount);
            resultListView.setAdapter(resultAdapter);
            resultAdapter.setItems(resultItems);
            trackSearchResultVisit();
        } else {
            // Pushes the empty list so the adapter drops rows left from an earlier search.
            resultAdapter.setItems(resultItems);
            showEmptyResult();
        }
    }

    /**
     * Reuses showEmptyResult's layout but hides the empty panel again, so a failure shows hot
     * words and a toast instead of the no-result text. resultItems was cleared by the listener, so
     * the adapter is emptied as well.
     */
    private void showSearchError(final String error) {
        dismissLoading();
        updateHistoryRows();
        showEmptyResult();
        emptyLayout.setVisibility(View.GONE);
        com.welrovex.jdxkcompoents.utils.T.showShort(this, error);
        resultAdapter.setItems(resultItems);
    }

    private void showHistory() {
        historyLayout.setVisibility(View.VISIBLE);
        historyFrame.setVisibility(View.VISIBLE);
    }

    private void hideHistory() {
        historyLayout.setVisibility(View.GONE);
        historyFrame.setVisibility(View.GONE);
    }

    /**
     * The adapter is updated even for an empty reply; the list itself is shown, replacing results
     * and hot words, only when there is at least one suggestion.
     */
    private void showSuggest() {
        suggestAdapter.setKeyword(suggestPrefix);
        suggestAdapter.setWords(suggestItems);
        if (suggestItems != null && suggestItems.length > 0) {
            resultListView.setVisibility(View.GONE);
            hotLayout.setVisibility(View.GONE);
            suggestListView.setVisibility(View.VISIBLE);
        } else {
            suggestListView.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        shadowTop = findViewById(R.id.shadow_top);
        shadowBottom = findViewById(R.id.shadow_bottom);
        // Two gradient drawables with the same pair of colors in swapped order, one for each
        // shadow view.
        ShaderDrawable topDrawable = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ShaderDrawable bottomDrawable = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"), 0);
        shadowTop.setBackgroundDrawable(topDrawable);
        shadowBottom.setBackgroundDrawable(bottomDrawable);
        rootView = (FrameLayout) findViewById(R.id.root_view);
        scrollView = (ScrollView) findViewById(R.id.as_scrollview);
        emptyDescView = (TextView) findViewById(R.id.as_tv_search_empty);
        // The empty-result text is stored as HTML in resources and rendered with Html.fromHtml.
        emptyDescView.setText(Html.fromHtml(getResources().getString(R.string.search_empty_desc)));
        hotTagView = (TagView) this.findViewById(R.id.as_tagview_hot);
        hotTitleView = (TextView) this.findViewById(R.id.as_tv_title_hotsearch);
        emptyLayout = (FrameLayout) findViewById(R.id.as_layout_search_empty);
        hotLayout = (LinearLayout) findViewById(R.id.as_layout_search_hot);
        historyLayout = (LinearLayout) findViewById(R.id.as_layout_history);
        historyTitleView = (TextView) this.findViewById(R.id.as_tv_title_search_history);
        this.deleteHistoryButton = (ImageView) this.findViewById(R.id.as_iv_delete_search_history);
        this.historyFrame = (FrameLayout) this.findViewById(R.id.as_frame_search_history);
        this.searchButton = (TextView) this.findViewById(R.id.as_tv_search);
        this.searchInput = (EditText) this.findViewById(R.id.as_et_search_content);
        this.deleteContentButton = (ImageView) this.findViewById(R.id.as_iv_delete_content);
        this.resultListView = (ListView) this.findViewById(R.id.as_search_listview);
        this.suggestListView = (ListView) this.findViewById(R.id.as_listview_suggest);
        this.suggestAdapter = new SuggestWordAdapter2(this);
        // Tapping a suggestion closes the list and searches that word.
        suggestAdapter.setOnWordClickListener(new SuggestWordAdapter2.OnWordClickListener() {
            @Override
            public void onWordClick(String word) {
                suggestListView.setVisibility(View.GONE);
                searchInput.setText(word);
                searchInput.setSelection(word.length());
                hideKeyboard();
                search(word);
            }
        });
        // These touch listeners return false so the list, scroll view or result list still
        // receives the touch after the keyboard is hidden.
        suggestListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        hotLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                hideKeyboard();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        suggestListView.setAdapter(suggestAdapter);
    }

    private void bindListeners() {
        // The back button finishes with the same exit animation that onBackPressed uses.
        findViewById(R.id.as_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.left_in);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        hotTagView.setOnTagClickListener(new TagView.TagClickListener() {
            @Override
            public void onTagClick(int position) {
                // Guards against a null hotWords array and against a tag position outside it.
                if (hotWords != null && position < hotWords.length && position >= 0) {
                    hideKeyboard();
                    search(hotWords[position]);
                }
            }
        });

        this.deleteHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                showClearHistoryDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });


        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change first cancels the scheduled and in-flight suggestion, which makes
                // the 300 ms delay a debounce: typing "a" then "b" 100 ms apart leaves one
                // request, sent 300 ms after "b".
                cancelPendingSuggest();
                // Whitespace-only text is treated as empty: it hides suggestions, brings hot words
                // back and disables the search button.
                if (s != null && s.length() > 0 && s.toString().trim().length() > 0) {
                    deleteContentButton.setVisibility(View.VISIBLE);
                    searchButton.setClickable(true);
                    // The untrimmed text is sent as the suggestion query.
                    suggestData.qw = searchInput.getText().toString();
                    handler.postDelayed(suggestRunnable, 300);
                } else {
                    if (suggestListView.getVisibility() == View.VISIBLE) {
                        suggestListView.setVisibility(View.GONE);
                        hotLayout.setVisibility(View.VISIBLE);
                    }
                    deleteContentButton.setVisibility(View.GONE);
                    searchButton.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Always returns true, so every editor action is consumed; only the search action
                // is acted on, and whitespace-only input is cleared instead of searched.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                        searchInput.setText("");
                    } else {
                        if (suggestListView.getVisibility() == View.VISIBLE) {
                            suggestListView.setVisibility(View.GONE);
                        }

                        search(searchInput.getText().toString());
                    }
                }
                return true;
            }
        });
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // If the cached suggestions belong to exactly the current text they are shown
                // again without a request; otherwise non-empty text schedules a fresh fetch after
                // the same 300 ms delay.
                if (suggestData != null && suggestData.qw != null && searchInput.getText() != null && suggestData.qw.length() > 0 &&
                        suggestData.qw.equals(searchInput.getText().toString()) && suggestItems != null && suggestItems.length > 0) {
                    showSuggest();
                } else if (searchInput.getText() != null && searchInput.getText().toString().length() > 0) {
                    suggestData.qw = searchInput.getText().toString();
                    handler.postDelayed(suggestRunnable, 300);
                }
                // History is shown only when saved words exist; results and the empty panel are
                // hidden while the user edits.
                if (historyWords != null && historyWords.size() > 0) {
                    showHistory();
                }
                emptyLayout.setVisibility(View.GONE);
                resultListView.setVisibility(View.GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        deleteContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // setText("") runs the TextWatcher's empty branch, which cancels suggestions and
                // disables the search button; qw and the cached items are reset so a later tap on
                // the input does not reshow old suggestions.
                searchInput.setText("");
                suggestData.qw = "";
                suggestItems = new String[0];
                if (historyWords != null && historyWords.size() > 0) {
                    showHistory();
                }
                hotLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                resultListView.setVisibility(View.GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (suggestListView.getVisibility() == View.VISIBLE) {
                    suggestListView.setVisibility(View.GONE);
                }
                search(searchInput.getText().toString());
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // setOnClickListener makes a view clickable, so the button is disabled only after its
        // listener is attached; the TextWatcher enables it once the text is non-blank.
        this.searchButton.setClickable(false);
        this.resultListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                suggestListView.setVisibility(View.GONE);
                hideKeyboard();
                return false;
            }
        });
        this.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        this.resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Bounds are checked against resultItems while the item comes from the adapter;
                // header entries are not SearchItem instances and are ignored.
                if (position >= 0 && position < resultItems.size()) {
                    Object object = resultAdapter.getItem(position);
                    if (object instanceof DoSearchData.SearchItem) {
                        DoSearchData.SearchItem temp = (DoSearchData.SearchItem) object;
                        // Routes by item type; TEXT and AUDIO both open course detail, and unknown
                        // types do nothing.
                        if ("TEXT".equals(temp.type) || "AUDIO".equals(temp.type)) {
                            CourseDetailActivity.startCourseDetailActivity(SearchActivity.this, temp.data.id);
                        } else if ("BOOK".equals(temp.type)) {
                            // A book opens only when the stored uid is above zero; the default -1
                            // for a missing value leads to the login screen instead.
                            long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
                            if (uid > 0L) {
                                BookDetailActivity.actionToBookDetailActivity(SearchActivity.this, temp.data.id);
                            } else {
                                LoginFirstActivity.startLoginFirstActivity(SearchActivity.this, false, 1);
                            }
                        } else if ("LIVE".equals(temp.type)) {
                            LiveDetailActivity.startLiveDetailActivity(SearchActivity.this, temp.data.id);
                        } else if ("VIDEO".equals(temp.type)) {
                            VideoIntroduceActivity.startVideoIntroduceActivity(SearchActivity.this, temp.data.id);
                        } else if ("REC".equals(temp.type)) {
                            RecommendActivity.actionToRecommendActivity(SearchActivity.this, temp.data.id);
                        }
                    }
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

    }

    /**
     * Shared listener for the history rows; taps on any other view are only tracked.
     */
    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        if (v != null) {
            if (v instanceof SearchHistoryTextView) {
                search(((SearchHistoryTextView) v).getWord());
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * View holder kept as the tag of each inflated history row so updateHistoryRows can reuse the
     * row.
     */
    private class SearchHistoryHolder {
        SearchHistoryTextView wordView;
        ImageView lineView;
    }

    /**
     * Creates the shared request bodies and the result list, then renders saved history and shows
     * or hides its section depending on whether any words exist.
     */
    private void initData() {
        suggestData = new QuerySuggestData();
        searchData = new DoSearchData();
        resultItems = new ArrayList();
        resultAdapter = new SearchListAdapter(this);
        resultListView.setAdapter(resultAdapter);
        historyWords = SearchHistoryManager.getInstance().getHistory();
        updateHistoryRows();
        if (historyWords != null && historyWords.size() > 0) {
            showHistory();
        } else {
            hideHistory();
        }
    }

    /**
     * Uses searchInput's window token, so the keyboard is hidden whichever view in this window
     * holds focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * Shown at the start of each search and dismissed by both the result and the error handler.
     */
    public void showLoading() {
        commonPopUp.showLoadingCancelable(true);
    }

    public void dismissLoading() {
        commonPopUp.dismiss();
    }

    /**
     * Removes the scheduled suggestion and cancels one already sent; called on every text change
     * and at the start of a search.
     */
    private void cancelPendingSuggest() {
        handler.removeCallbacks(suggestRunnable);
        if (suggestRequest != null) {
            suggestRequest.cancelRequest();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_no_anim, R.anim.left_in);
    }

    /**
     * Builds a confirmation dialog for clearing history; confirming clears the stored words and
     * hides the section, since updateHistoryRows leaves rows in place for an empty list.
     */
    private void showClearHistoryDialog() {
        View layout = LayoutInflater.from(this).inflate(R.layout.search_clear_history_dialog, null);
        final AlertDialog myDialog = new AlertDialog.Builder(this, R.style.full_screen_dialog).create();
        // The dialog is shown before setContentView because AlertDialog installs its own content
        // when first shown and would replace a view set earlier.
        myDialog.show();
        View root = layout.findViewById(R.id.root);
        RoundCornerDrawable rcd = new RoundCornerDrawable(Color.WHITE);
        rcd.setType(0);
        rcd.setCorner(Util.dip2px(12.0F));
        root.setBackground(rcd);
        TextView cacle = (TextView) layout.findViewById(R.id.cancle);
        cacle.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                myDialog.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        RoundCornerDrawable rCacle = new RoundCornerDrawable(Color.WHITE);
        rCacle.setStrokeWidth(Util.dip2px(1.0F));
        rCacle.setStrokeColor(0xFFFFAF0A);
        cacle.setBackground(rCacle);
        TextView sure = (TextView) layout.findViewById(R.id.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                historyWords = SearchHistoryManager.getInstance().clearHistory();
                updateHistoryRows();
                hideHistory();
                myDialog.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        RoundCornerDrawable rSure = new RoundCornerDrawable(0xFFFFAF0A);
        sure.setBackgroundDrawable(rSure);
        myDialog.setContentView(layout);
        Window window = myDialog.getWindow();
        // 设置内容界面无边距
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        int mDialogWidth = (int) getResources().getDimension(R.dimen.dialog_width);
        lp.width = mDialogWidth;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }
}
