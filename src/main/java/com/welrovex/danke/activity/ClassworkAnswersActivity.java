/*
 * Shows the answers that students submitted for one classwork as a paged list, and lets the user
 * like or unlike each answer. Each page comes from RequestApi.getClassworkAnswers and is appended
 * to the answers list. The callback then sends a what-code to mHandler, and the load hooks copy
 * the whole accumulated list into the adapter. Like toggles flip the item's flag at once and then
 * send a request. Its response comes back to handleMessage as codes 201 to 204, which write the
 * server's like count into the item. Pull-to-refresh is turned off, so the list only grows through
 * onLoadMore.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.ClassworkAnswerAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.bean.ClassworkAnswerBean;
import com.welrovex.danke.callback.AnswerLikeListener;
import com.welrovex.danke.global.ClassworkTipDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseJsonRequest;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetClassworkAnswerData;
import com.welrovex.danke.net.data.PostAnswerLikeData;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

/**
 * Implements AnswerLikeListener so the adapter can report like taps back through
 * onAnswerLikeSelect, with the row position and answer id.
 */
public class ClassworkAnswersActivity extends BaseLoadListActivity implements View.OnClickListener, AnswerLikeListener {

    private LinearLayout titleLeft;
    private TextView titleText;
    private ImageView titleRight;

    /**
     * Set from the intent extra, or -1 if the extra is missing; it is used both as the request
     * filter and as the adapter's course id.
     */
    private long classworkId;

    private ClassworkAnswerAdapter adapter;
    /**
     * Holds every non-empty page loaded so far; onLoadSuccess passes this whole list to the
     * adapter rather than only the newest page.
     */
    private ArrayList<ClassworkAnswerBean> answers = new ArrayList<ClassworkAnswerBean>();

    /**
     * Arrives through the intent as a serializable array and is handed unchanged to the tip dialog
     * opened from the right title button.
     */
    private Course.PageItem[] pageItems;

    private GetClassworkAnswerData answersRequestData;

    private EmptyView emptyView;

    /**
     * Each like request is kept so that the next like can destroy it before starting a new one;
     * cancelLikeRequest does the same for unlikes.
     */
    private BaseJsonRequest<BaseResponseData> likeRequest;
    private BaseJsonRequest<BaseResponseData> cancelLikeRequest;

    /**
     * The extra keys "classworkId" and "pageItems" must match the ones onCreate reads back with
     * getLongExtra and getSerializableExtra.
     */
    public static void actionToClassworkAnswersActivity(Context context, long classworkId, Course.PageItem[] pageItems) {
        Intent i = new Intent(context, ClassworkAnswersActivity.class);
        i.putExtra("classworkId", classworkId);
        i.putExtra("pageItems", pageItems);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classwork_answers);
        Intent i = getIntent();
        classworkId = i.getLongExtra("classworkId", -1L);
        pageItems = (Course.PageItem[]) i.getSerializableExtra("pageItems");

        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("学员作答");

        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        titleLeft.setOnClickListener(this);

        titleRight = (ImageView) findViewById(R.id.title_right);
        titleRight.setVisibility(View.VISIBLE);
        titleRight.setAlpha(0.6f);
        titleRight.setImageResource(R.drawable.icon_classwork_content);
        titleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // Opens a dialog showing the classwork's page items, titled "题目", over this
                // activity.
                new ClassworkTipDialog(ClassworkAnswersActivity.this, pageItems, "题目").show();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        
        initListView();
        setLoadingView();

        // With refresh disabled, new pages arrive only through onLoadMore.
        mPtrFrame.setEnableRefresh(false);

        // The adapter gets this activity as its like listener, so row taps return to
        // onAnswerLikeSelect.
        adapter = new ClassworkAnswerAdapter();
        adapter.setCourseId(classworkId);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        // One request object is reused for every page: refreshData and onLoadMore only overwrite
        // pageNo before calling loadAnswers again, and pageSize stays 10.
        answersRequestData = new GetClassworkAnswerData();
        answersRequestData.classworkId = classworkId;
        answersRequestData.pageNo = curPage;
        answersRequestData.pageSize = 10;

        emptyView = new EmptyView(this);
        // The empty view wraps the root layout in state 3 before the first request. Any load
        // result moves it to state 2, and onDataDone moves it to 5 when the adapter has no items.
        emptyView.setState(3);
        View root = findViewById(R.id.acd_fl_root);
        emptyView.wrapView(root);

        loadAnswers();
    }

    private void loadAnswers() {
        RequestApi.getInstance().getClassworkAnswers(answersRequestData, new BaseRequest.BaseResponseListener<GetClassworkAnswerData.GetClassworkAnswersResponse>() {

            @Override
            public void onResponse(BaseRequestData request, int result, String msg, final BaseResponse<GetClassworkAnswerData.GetClassworkAnswersResponse> response) {
                if (result == 0) {
                    // Only a non-empty page is appended and updates the title count. For example,
                    // a first page of 10 answers with count 37 leaves 10 items and a title of
                    // "学员作答 37". An empty page sends 1005 instead.
                    if (response.data.data != null && response.data.data.size() > 0) {
                        answers.addAll(response.data.data);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The title change is posted to mHandler instead of being set
                                // directly inside the network callback.
                                titleText.setText("学员作答 " + response.data.count);
                            }
                        });
                        mHandler.sendEmptyMessage(1001);
                    } else {
                        mHandler.sendEmptyMessage(1005);
                    }
                    // nextPage advances after any successful response, including an empty one; a
                    // failed response (1002) leaves it unchanged.
                    nextPage++;
                } else {
                    mHandler.sendEmptyMessage(1002);
                }
            }
        });
    }

    @Override
    public void onLoadSuccess(Message msg) {
        super.onLoadSuccess(msg);
        emptyView.setState(2);
        if (isReFresh) {
            adapter.clearItems();
        }
        // The accumulated list replaces the adapter contents. After two full pages the adapter
        // holds 20 items, not just the latest 10.
        adapter.replaceAllItems(answers);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        emptyView.setState(2);
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // curPage is read after super.refreshData(), so the request uses whatever page number the
        // base class sets there.
        answersRequestData.pageNo = curPage;
        loadAnswers();
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        answersRequestData.pageNo = curPage;
        loadAnswers();
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        // An empty adapter switches the empty view to state 5. Otherwise the footer is added, and
        // addAnswersFooter's null check keeps it to a single footer across pages.
        if (EmptyUtils.isEmpty(adapter.getItems())) {
            emptyView.setState(5);
        } else {
            addAnswersFooter();
        }

    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;

            default:
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // A successful like stores hasLiked and the like count returned by the server in the
            // item at the given position, then redraws it through replaceItem.
            case 201: {
                Bundle bundle = msg.getData();
                int position = bundle.getInt("position");
                int likeCount = bundle.getInt("likecount");
                ClassworkAnswerBean answer = adapter.getItem(position);
                answer.hasLiked = true;
                answer.likeCount = likeCount;
                adapter.replaceItem(position, answer);
                break;
            }
            // Like failure: shows the server message or the default text set in like().
            case 202: {
                T.showShort(this, (String) msg.obj);
                break;
            }
            // A successful unlike clears hasLiked and applies the count the server returned.
            case 203: {
                Bundle bundle = msg.getData();
                int position = bundle.getInt("position");
                int likeCount = bundle.getInt("likecount");
                ClassworkAnswerBean answer = adapter.getItem(position);
                answer.hasLiked = false;
                answer.likeCount = likeCount;
                adapter.replaceItem(position, answer);
                break;
            }
            case 204: {
                T.showShort(this, (String) msg.obj);
                break;
            }
            // Codes -3 and -2 both dismiss commonPopUp and show the message carried in msg.obj.
            case -3:
            case -2: {
                commonPopUp.dismiss();
                T.showShort(this, (String) msg.obj);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAnswerLikeSelect(boolean select, int position, long answerId) {
        // The flag is flipped in the adapter before the request is sent, so the row updates at
        // once. If the request fails, only a toast appears (202 or 204) and the flag stays
        // flipped.
        if (select) {
            ClassworkAnswerBean answer = adapter.getItem(position);
            answer.hasLiked = true;
            adapter.replaceItem(position, answer);
            like(position, answerId);
        } else {
            ClassworkAnswerBean answer = adapter.getItem(position);
            answer.hasLiked = false;
            adapter.replaceItem(position, answer);
            cancelLike(position, answerId);
        }
    }

    // 取消点赞
    private void cancelLike(final int position, final long answerId) {
        PostAnswerLikeData likeData = new PostAnswerLikeData();
        likeData.answerId = answerId;

        // toParams() is called before the request object is handed to unlikeAnswer.
        likeData.toParams();
        // Destroys any earlier unlike request still held, so only the latest one is kept in
        // cancelLikeRequest.
        if (EmptyUtils.isNotEmpty(cancelLikeRequest)) {
            cancelLikeRequest.destory();
        }
        cancelLikeRequest = RequestApi.getInstance().unlikeAnswer(likeData, new BaseRequest.BaseResponseListener<PostAnswerLikeData.AnswerLikeResponse>() {
            @Override
            public void onResponse(BaseRequestData request, int result, String msg, BaseResponse<PostAnswerLikeData.AnswerLikeResponse> response) {
                // position is captured by the callback. If the list changes before the response
                // arrives, code 203 updates whatever item is then at that index.
                Message message = mHandler.obtainMessage();
                if (result == 0) {
                    message.what = 203;
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", position);
                    bundle.putInt("likecount", response.data.likeCount);
                    message.setData(bundle);
                } else {
                    message.what = 204;
                    // A null or empty server message is replaced with a fixed failure text, so
                    // code 204 always carries a string to display.
                    if (msg == null || msg.length() <= 0) {
                        msg = "取消点赞失败";
                    }
                    message.obj = msg;
                }
                mHandler.sendMessage(message);
            }
        });
    }

    // 点赞
    private void like(final int position, final long answerId) {
        PostAnswerLikeData likeData = new PostAnswerLikeData();
        likeData.answerId = answerId;

        likeData.toParams();
        // Same pattern as cancelLike: an earlier like request is destroyed before the new one
        // replaces it.
        if (EmptyUtils.isNotEmpty(likeRequest)) {
            likeRequest.destory();
        }
        likeRequest = RequestApi.getInstance().likeAnswer(likeData, new BaseRequest.BaseResponseListener<PostAnswerLikeData.AnswerLikeResponse>() {
            @Override
            public void onResponse(BaseRequestData request, int result, String msg, BaseResponse<PostAnswerLikeData.AnswerLikeResponse> response) {
                Message message = mHandler.obtainMessage();
                if (result == 0) {
                    message.what = 201;
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", position);
                    bundle.putInt("likecount", response.data.likeCount);
                    message.setData(bundle);
                } else {
                    message.what = 202;
                    if (msg == null || msg.length() <= 0) {
                        msg = "点赞失败";
                    }
                    message.obj = msg;
                }
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * Null until the first time onDataDone finds items; after that it marks that the footer is
     * already attached.
     */
    View footerView = null;

    private void addAnswersFooter() {
        if (footerView == null) {
            // Inflated with no parent, so explicit AbsListView layout params (full width, wrapped
            // height) are set before it is added as a list footer.
            footerView = LayoutInflater.from(this).inflate(R.layout.footer_classwork_answers, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            footerView.setLayoutParams(params);
            listView.addFooterView(footerView);
        }
    }
}
