/*
 * Runs a search screen that debounces typed text into suggestion requests, runs full searches on
 * the keyboard's search action, and lets the user pick courses to return to the caller. Typing
 * schedules suggestRunnable, which calls loadSuggestions. The search action calls search. Both
 * requests fill lists in their response callbacks and post handler messages, so the views change
 * only in handleMessage. Any course selection is kept in selectedCourses, which is shared with
 * LiveSearchAdapter, and the send button returns that list with the speaker flag through
 * setResult.
 */
package com.welrovex.danke.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.LiveSearchAdapter;
import com.welrovex.danke.adapter.SuggestWordAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.SearchListTitle;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.LiveManagerCancelDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.manager.SearchHistoryManager;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.DoLiveSearchData;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

/**
 * Acts as the listener LiveSearchAdapter calls on selection changes, and as the callback that
 * receives handler messages 102 to 104.
 */
public class LiveSearchActivity extends BaseActivity implements LiveSearchAdapter.OnSelectCourseChangeListener, MessageHandlerCallback {
    private TextView emptyDescView;
    private TextView titleView;
    private FrameLayout emptyLayout;
    private ImageView deleteButton;
    private LinearLayout resultLayout;
    private ImageView speakerCheckView;
    private TextView speakerTextView;
    private TextView sendButton;
    private ListView searchListView;
    private ListView suggestListView;
    private SuggestWordAdapter suggestAdapter;
    private LiveSearchAdapter searchAdapter;
    /**
     * Two separate request bodies, one for full searches and one for suggestions, so that typing
     * never overwrites the query of a search that is running; initData sets both type fields from
     * the same intent extra.
     */
    private DoLiveSearchData searchData;
    private DoLiveSearchData suggestData;
    private BaseRequest searchRequest;
    private BaseRequest suggestRequest;
    /**
     * Raw list because, in ALBUM mode, it mixes SearchListTitle headers with SearchItem rows; it
     * is cleared and refilled in place, never replaced.
     */
    private ArrayList searchResults;
    private ArrayList<DoLiveSearchData.SearchItem> suggestItems;
    private EditText searchEditText;
    private View shadowTop;
    private View shadowBottom;
    /**
     * Messages sent here arrive at handleMessage; suggestRunnable and the delayed keyboard call
     * are also posted to it, so removeCallbacks can drop them.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
    private String searchKeyword;
    private String searchType;
    /**
     * The query of the suggestion response being shown, passed to the adapter as its keyword; it
     * can lag behind the text in the box.
     */
    private String suggestKeyword;
    /**
     * Defaults to true; initData overwrites it from the caller's extra, and the speaker toggle
     * flips it; it is returned with the selection.
     */
    private boolean showInSpeaker = true;
    // Requests suggestions for the text currently typed
    private Runnable suggestRunnable = new Runnable() {
        @Override
        public void run() {
            // qw is set from the edit text before each post and is emptied by the delete button,
            // so a runnable that fires after a clear sends nothing.
            if (suggestData.qw != null && suggestData.qw.length() > 0) {
                loadSuggestions();
            }
        }
    };
    /**
     * The same instance is handed to LiveSearchAdapter in initData; onSelectCourseChange and the
     * send button read its size, so it must never be reassigned.
     */
    private ArrayList<DoLiveSearchData.SearchItem> selectedCourses = new ArrayList<>();

    // 102: suggestions loaded, 103: search results loaded, 104: search failed
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 102:
                showSuggestions();
                break;
            case 103:
                showSearchResults();
                break;
            case 104:
                showSearchError((String) msg.obj);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_search);
        // Order matters: initView looks up the views, initListener attaches
        // listeners to them, and initData then reads the intent, builds searchData
        // and suggestData, and sets the adapter on searchListView. Moving a call earlier hits null
        // views.
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // History is saved once here, when the screen is torn down, not after each search.
        SearchHistoryManager.getInstance().saveHistory();
        hideKeyboard();
        if (searchRequest != null) {
            searchRequest.destory();
        }
    }

    /**
     * Null is ignored; empty text never reaches here from the search action, which filters blank
     * input first.
     */
    private void search(String content) {
        if (content == null) {
            return;
        }

        if (searchRequest != null) {
            searchRequest.cancelRequest();
        }
        showLoading();
        // setText below fires the TextWatcher, which stores the text in suggestData.qw and posts
        // suggestRunnable again. cancelPendingRequests runs after setText to remove that new post
        // and cancel any suggestion request in flight. Moving it before setText would let a
        // suggestion list pop up over the search results 300 ms later.
        handler.removeCallbacks(suggestRunnable);
        searchEditText.setText(content);
        searchEditText.setSelection(content.length());
        cancelPendingRequests();
        hideKeyboard();

        searchData.qw = content;
        // Unlike suggestRequest, a new request object is made for every search, and the previous
        // one was cancelled above.
        searchRequest = RequestApi.getInstance().searchLive(searchData, new BaseRequest.BaseResponseListener<DoLiveSearchData.LiveSearchResponseData>() {
            @Override
            public void onResponse(BaseRequestData req, int code, String msg, BaseResponse<DoLiveSearchData.LiveSearchResponseData> res) {
                searchResults.clear();
                // Compares the query the request carried with the current searchData.qw; on a
                // mismatch no message is posted, so only the latest query drives the views.
                if (!searchData.qw.equals(((DoLiveSearchData) req).qw)) {
                    return;
                }

                if (code == 0) {
                    searchKeyword = searchData.qw;
                    // Exact-case match on type. ALBUM gives up to two sections, album then live,
                    // each with a non-clickable header, for example header, A1, A2, header, L1.
                    // BOOK and REC add their items without headers. Any other type adds nothing,
                    // so the empty layout shows.
                    if ("ALBUM".equals(searchType)) {
                        if (res.data.album != null && res.data.album.items != null && res.data.album.items.length > 0) {
                            SearchListTitle title = new SearchListTitle();
                            title.setTitle("课程");
                            title.setSearchType("album");
                            title.setShowMore(false);
                            searchResults.add(title);
                            for (int i = 0; i < res.data.album.items.length; i++) {
                                searchResults.add(res.data.album.items[i]);
                            }
                        }

                        if (res.data.live != null && res.data.live.items != null && res.data.live.items.length > 0) {
                            SearchListTitle title = new SearchListTitle();
                            title.setTitle("直播课");
                            title.setSearchType("live");
                            title.setShowMore(false);
                            searchResults.add(title);
                            for (int i = 0; i < res.data.live.items.length; i++) {
                                searchResults.add(res.data.live.items[i]);
                            }
                        }
                    } else if ("BOOK".equals(searchType)) {
                        if (res.data.book != null && res.data.book.items != null && res.data.book.items.length > 0) {
                            for (int i = 0; i < res.data.book.items.length; i++) {
                                searchResults.add(res.data.book.items[i]);
                            }
                        }
                    } else if ("REC".equals(searchType)) {
                        if (res.data.rec != null && res.data.rec.items != null && res.data.rec.items.length > 0) {
                            for (int i = 0; i < res.data.rec.items.length; i++) {
                                searchResults.add(res.data.rec.items[i]);
                            }
                        }
                    }
                    // Posted even when no section had items; showSearchResults then picks the
                    // empty layout because the list is empty.
                    handler.sendEmptyMessage(103);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 104;
                    // Falls back to a fixed message when the server message is null or empty, so
                    // the toast is never blank.
                    message.obj = msg == null || msg.length() <= 0 ? "搜索失败" : msg;
                    handler.sendMessage(message);
                }
            }
        });
    }

    private void loadSuggestions() {
        // The first call builds the request and its listener. Later calls pass the current
        // suggestData to doGetMore on that same object, so the single listener below serves every
        // suggestion response.
        if (suggestRequest != null) {
            suggestRequest.doGetMore(suggestData);
        } else {
            suggestRequest = RequestApi.getInstance().searchLive(suggestData, new BaseRequest.BaseResponseListener<DoLiveSearchData.LiveSearchResponseData>() {
                @Override
                public void onResponse(BaseRequestData req, int code, String msg, BaseResponse<DoLiveSearchData.LiveSearchResponseData> res) {
                    suggestItems.clear();
                    // Drops responses for text the user has already changed, using the same check
                    // as search.
                    if (!suggestData.qw.equals(((DoLiveSearchData) req).qw)) {
                        return;
                    }

                    if (code == 0) {
                        // Unlike the search path, ALBUM suggestions merge album and live items
                        // into one flat list with no headers.
                        if ("ALBUM".equals(searchType)) {
                            if (res.data.album != null && res.data.album.items != null && res.data.album.items.length > 0) {
                                for (int i = 0; i < res.data.album.items.length; i++) {
                                    suggestItems.add(res.data.album.items[i]);
                                }
                            }

                            if (res.data.live != null && res.data.live.items != null && res.data.live.items.length > 0) {
                                for (int i = 0; i < res.data.live.items.length; i++) {
                                    suggestItems.add(res.data.live.items[i]);
                                }
                            }
                        } else if ("BOOK".equals(searchType)) {
                            if (res.data.book != null && res.data.book.items != null && res.data.book.items.length > 0) {
                                for (int i = 0; i < res.data.book.items.length; i++) {
                                    suggestItems.add(res.data.book.items[i]);
                                }
                            }
                        } else if ("REC".equals(searchType)) {
                            if (res.data.rec != null && res.data.rec.items != null && res.data.rec.items.length > 0) {
                                for (int i = 0; i < res.data.rec.items.length; i++) {
                                    suggestItems.add(res.data.rec.items[i]);
                                }
                            }
                        }
                        // Set only on success, so the highlight keyword always matches the items
                        // posted with message 102.
                        suggestKeyword = suggestData.qw;
                        handler.sendEmptyMessage(102);
                    }
                }
            });
            // Only the suggestion request is registered with addRequest; the search request is
            // released in onDestroy instead.
            addRequest(suggestRequest);
        }
    }

    private void showEmptyLayout() {
        emptyLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
    }

    private void showSearchResults() {
        dismissLoading();
        if (searchResults.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);

            searchAdapter.setKeyword(searchKeyword);
            // The adapter is set again before the items, so the list is rebound to searchAdapter
            // each time results arrive.
            searchListView.setAdapter(searchAdapter);
            searchAdapter.setItems(searchResults);
        } else {
            // The items are still pushed when the list is empty, so rows from an earlier search
            // are not left behind the empty layout.
            searchAdapter.setItems(searchResults);
            showEmptyLayout();
        }
    }

    private void showSearchError(String message) {
        dismissLoading();
        // showEmptyLayout shows the empty layout and the next line hides it again. Net result:
        // both result and empty layouts are hidden and only the toast is shown.
        showEmptyLayout();
        emptyLayout.setVisibility(View.GONE);
        T.showShort(this, message);
        searchAdapter.setItems(searchResults);
    }

    private void showSuggestions() {
        // Items are pushed before the visibility check, so an empty response also clears the
        // adapter.
        suggestAdapter.setKeyword(suggestKeyword);
        suggestAdapter.setItems(suggestItems);

        // A non-empty list hides the result and empty layouts so the suggestions take the content
        // area; an empty list only hides the suggestion list.
        if (suggestItems != null && suggestItems.size() > 0) {
            resultLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            suggestListView.setVisibility(View.VISIBLE);
        } else {
            suggestListView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onSelectCourseChange() {
        // Blue background when at least one course is picked, gray when none; the send button
        // click applies the same size check.
        if (selectedCourses.size() > 0) {
            sendButton.setBackgroundResource(R.drawable.common_blue_selector);
        } else {
            sendButton.setBackgroundResource(R.drawable.common_live_gray_selector);
        }
    }

    private void initView () {
        shadowTop = findViewById(R.id.shadow_top);
        shadowBottom = findViewById(R.id.shadow_bottom);

        // Two gradient backgrounds with the same two colors in opposite order, one for the top
        // shadow and one for the bottom.
        ShaderDrawable topDrawable = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ShaderDrawable bottomDrawable = new ShaderDrawable(Color.parseColor("#0015213C"), Color.parseColor("#0615213C"), 0);
        shadowTop.setBackgroundDrawable(topDrawable);
        shadowBottom.setBackgroundDrawable(bottomDrawable);

        titleView = ((TextView) findViewById(R.id.als_tv_title));
        emptyDescView = ((TextView) findViewById(R.id.als_tv_search_empty));
        emptyDescView.setText(Html.fromHtml(getResources().getString(R.string.search_empty_desc)));

        emptyLayout = ((FrameLayout) findViewById(R.id.als_layout_search_empty));
        searchEditText = ((EditText) findViewById(R.id.als_et_search_content));
        searchEditText.requestFocus();
        // Focus is requested right away, but the soft keyboard is shown 200 ms later through the
        // handler, not from inside onCreate directly.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard();
            }
        }, 200);

        deleteButton = ((ImageView) findViewById(R.id.als_iv_delete_content));
        resultLayout = ((LinearLayout) findViewById(R.id.als_ll_result));
        speakerCheckView = ((ImageView) findViewById(R.id.als_iv_speaker));
        speakerTextView = ((TextView) findViewById(R.id.als_tv_speaker));
        sendButton = ((TextView) findViewById(R.id.als_tv_send));

        searchListView = (ListView) findViewById(R.id.als_search_listview);
        suggestListView = (ListView) findViewById(R.id.als_listview_suggest);
        suggestAdapter = new SuggestWordAdapter(this);
        // Tapping a suggestion skips the network search. The results list becomes that one item
        // and message 103 shows it, while searchKeyword keeps the value of the last real search.
        suggestAdapter.setOnSuggestClickListener(new SuggestWordAdapter.OnSuggestClickListener() {
            @Override
            public void onSuggestClick(DoLiveSearchData.SearchItem searchItem) {
                suggestListView.setVisibility(View.GONE);

                searchResults.clear();
                searchResults.add(searchItem);

                handler.sendEmptyMessage(103);
                hideKeyboard();
            }
        });
        // Returns false so the touch still reaches the list for scrolling and clicks; it only
        // hides the keyboard.
        suggestListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        suggestListView.setAdapter(suggestAdapter);
    }

    private void initListener() {
        findViewById(R.id.als_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                // Same exit transition as onBackPressed, so both ways out animate alike.
                LiveSearchActivity.this.overridePendingTransition(R.anim.anim_no_anim, R.anim.left_in);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending run and any suggestion request in flight.
                // Typing "a" then "ab" within 300 ms therefore sends one request, with qw "ab".
                cancelPendingRequests();
                // Whitespace-only text counts as empty. It hides the delete button and the
                // suggestion list and schedules nothing.
                if (s != null && s.length() > 0 && s.toString().trim().length() > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                    // The untrimmed text is stored, so leading and trailing spaces are sent as
                    // typed.
                    suggestData.qw = searchEditText.getText().toString();
                    handler.postDelayed(suggestRunnable, 300);

                } else {
                    if (suggestListView.getVisibility() == View.VISIBLE) {
                        suggestListView.setVisibility(View.GONE);
                    }
                    deleteButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action is consumed by returning true; only the search action
                // triggers a search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
                        // Clearing whitespace-only text fires the TextWatcher's empty branch,
                        // which hides the delete button.
                        searchEditText.setText("");
                    } else {
                        if (suggestListView.getVisibility() == View.VISIBLE) {
                            suggestListView.setVisibility(View.GONE);
                        }
                        search(searchEditText.getText().toString());
                    }
                }
                return true;
            }
        });
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Tapping the box again with text in it re-requests suggestions after the same 300
                // ms delay, and hides any results or empty view.
                if (searchEditText.getText() != null && searchEditText.getText().toString().length() > 0) {
                    handler.postDelayed(suggestRunnable, 300);
                }

                emptyLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // setText("") fires the TextWatcher first. qw is then emptied so a runnable
                // already queued does nothing, and suggestItems gets a fresh list.
                searchEditText.setText("");
                suggestData.qw = "";
                suggestItems = new ArrayList<>();
                emptyLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Touching the results hides the suggestion list and the keyboard; returning false keeps
        // normal scrolling and clicks.
        searchListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                suggestListView.setVisibility(View.GONE);
                hideKeyboard();
                return false;
            }
        });
        emptyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // With nothing selected, the click only records the tracking event and the screen
                // stays open.
                if (selectedCourses.size() > 0) {
                    Intent intent = new Intent();
                    // The caller receives the selected courses under "courses" and the current
                    // speaker flag under "showInSpeaker", with RESULT_OK.
                    intent.putExtra("courses", selectedCourses);
                    intent.putExtra("showInSpeaker", showInSpeaker);
                    setResult(RESULT_OK, intent);
                    LiveSearchActivity.this.finish();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        View.OnClickListener speakerClick = new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Checked shows the active image, full alpha and the highlight color. Unchecking
                // dims the image to 0.3 alpha, greys the text and opens LiveManagerCancelDialog.
                // Re-checking opens no dialog.
                showInSpeaker = !showInSpeaker;
                if (showInSpeaker) {
                    speakerCheckView.setImageResource(R.drawable.pay_check_true);
                    speakerCheckView.setAlpha(1f);
                    speakerTextView.setTextColor(Color.parseColor("#FFAF0A"));

                } else {
                    speakerCheckView.setImageResource(R.drawable.pay_check_false);
                    speakerCheckView.setAlpha(0.3f);
                    speakerTextView.setTextColor(Color.parseColor("#999999"));

                    new LiveManagerCancelDialog(LiveSearchActivity.this).showCancelDialog();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };
        speakerCheckView.setOnClickListener(speakerClick);
        speakerTextView.setOnClickListener(speakerClick);
    }

    private void initData() {
        searchType = getIntent().getStringExtra("type");
        // Case-insensitive here, while search and loadSuggestions compare the type with exact
        // case.
        if ("ALBUM".equalsIgnoreCase(searchType)) {
            searchListView.setBackgroundColor(getResources().getColor(R.color.page_bg_color));
        } else {
            searchListView.setBackgroundColor(Color.WHITE);
        }

        // Read before the styling block at the end of this method, which draws the checkbox to
        // match this value without opening the dialog.
        showInSpeaker = getIntent().getBooleanExtra("showInSpeaker", true);
        String searchKey = getIntent().getStringExtra("title");
        titleView.setText(searchKey);
        suggestData = new DoLiveSearchData();
        suggestData.type = searchType;

        searchData = new DoLiveSearchData();
        searchData.type = searchType;

        searchResults = new ArrayList();
        suggestItems = new ArrayList<>();
        // The adapter gets the shared selection list and this activity as its change listener.
        searchAdapter = new LiveSearchAdapter(this, selectedCourses, this);
        searchListView.setAdapter(searchAdapter);

        if (showInSpeaker) {
            speakerCheckView.setImageResource(R.drawable.pay_check_true);
            speakerCheckView.setAlpha(1f);
            speakerTextView.setTextColor(Color.parseColor("#FFAF0A"));
        } else {
            speakerCheckView.setImageResource(R.drawable.pay_check_false);
            speakerCheckView.setAlpha(0.3f);
            speakerTextView.setTextColor(Color.parseColor("#999999"));
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the edit text's window token, so it works no matter which view has focus.
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void showLoading() {
        // Passes true to showLoadingCancelable; dismissLoading closes it on both the success and
        // error paths.
        commonPopUp.showLoadingCancelable(true);
    }

    public void dismissLoading() {
        commonPopUp.dismiss();
    }

    private void cancelPendingRequests() {
        // Clears only suggestion work: the queued runnable and the reused suggestion request. The
        // search request is untouched.
        handler.removeCallbacks(suggestRunnable);
        if (suggestRequest != null) {
            suggestRequest.cancelRequest();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed, matching the back arrow's exit animation.
        LiveSearchActivity.this.overridePendingTransition(R.anim.anim_no_anim, R.anim.left_in);
    }
}
