/*
 * Runs one attempt at a question group in a full-screen popup, then shows the group's report from
 * the server. The constructor inflates the views. It either sets up the card deck for an attempt
 * or, when isShowLayer is false, requests the report at once. This class moves the deck on from
 * onQuestionFinish and onLimitTimeOut; after the last card it switches to the report view and
 * calls getQuestionGroupReport. That request's reply is posted to mHandler and shown by
 * handleMessage. show() must run before the attempt so startTime is set, and closing hands the
 * answers, finished and isRight to the dismiss listener.
 */
package com.welrovex.jdxkcompoents;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.adapter.QuestionGroupCardAdapter;
import com.welrovex.jdxkcompoents.bean.CheckpointPage;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.compoentview.CompoentLayout;
import com.welrovex.jdxkcompoents.listener.OnCompoentPageChangeListener;
import com.welrovex.jdxkcompoents.listener.OnQuestionGroupDialogDismissListener;
import com.welrovex.jdxkcompoents.listener.OnQuestionGroupItemFinishListener;
import com.welrovex.jdxkcompoents.net.BaseRequest;
import com.welrovex.jdxkcompoents.net.BaseRequestData;
import com.welrovex.jdxkcompoents.net.BaseResponse;
import com.welrovex.jdxkcompoents.net.RequestManager;
import com.welrovex.jdxkcompoents.net.data.GetQuestionGroupData;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.CustomScorollView;
import com.welrovex.jdxkcompoents.widget.JDXKSlideCardView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckpointsDialog implements HandlerIMPL, OnQuestionGroupItemFinishListener, CustomScorollView.OnScrollOutTouchListener {
    /**
     * What codes of the messages that the report callback posts to mHandler; handleMessage
     * switches on these two values.
     */
    private final int SUCCESS = 0;
    private final int FAILED = -1;

    private View view;
    private FrameLayout loadingFrame;//加载进度
    private ImageView close;//关闭按钮
    private TextView doubleChoiceText;//双排题指示文字
    private JDXKSlideCardView jdxkSlideCardView;//答题卡片
    private TextView pageNumText;//页码数
    private RoundImageView avatar;//头像
    private TextView usernameText;//用户名
    private TextView reviewText;
    private TextView accuracyText;// 正确率
    private TextView rankText;//排名
    private TextView timeCostText;//耗时

    /**
     * Starts true and is cleared by getQuestionGroupReport as soon as one submitted answer is
     * wrong; nothing sets it back, so it tells whether every answer of the attempt was right.
     */
    private boolean isRight = true;
    private QuestionGroupCardAdapter questionGroupCardAdapter;
    private Context mContext;

    /**
     * The network callback posts its result here instead of touching views itself, and the message
     * is handled in handleMessage below.
     */
    private Handler mHandler = new SAHandler.SafeHandler(this);
    /**
     * Set by show() and by the end of the last card; getQuestionGroupReport sends their difference
     * as the duration.
     */
    private long startTime;
    private long endTime;
    /**
     * Filled by the successful report callback just before SUCCESS is sent, and read only by
     * handleMessage.
     */
    private GetQuestionGroupData.GetQuestionGroupReportResponse getQuestionGroupReportResponse;

    private FrameLayout errorFrame;
    private TextView reloadText;
    private OnQuestionGroupDialogDismissListener onQuestionGroupDialogDismissListener;

    private CheckpointPage[] checkpointPage;
    private long questionId;
    private long courseId;
    private Course course;
    /**
     * While false, getQuestionGroupReport sends the answers with the request; a successful report
     * sets it true, and the dismiss listener receives its value.
     */
    private boolean finished;
    private boolean random;
    private CheckpointPage[] data;
    private FrameLayout reportLayout;
    private FrameLayout frameLayout;
    private PopupWindow mPopupWindow;

    /**
     * courseId stays 0 when course is null; it goes to the adapter and into every report request.
     * The views and the adapter are all built here, so show() only has to display them.
     */
    public CheckpointsDialog(Context mContext, CheckpointPage[] checkpointPage, boolean finished, int pageNum, boolean random, long questionId, Course course, boolean isShowLayer) {
        this.mContext = mContext;
        this.checkpointPage = checkpointPage;
        this.finished = finished;
        this.random = random;
        this.questionId = questionId;
        this.course = course;
        if (course != null) {
            this.courseId = course.id;
        }
        initDialog(isShowLayer);

    }

    /**
     * Shows the popup centred and starts the clock from which the submitted duration is measured.
     */
    public void show() {

        mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        startTime = System.currentTimeMillis();

    }

    /**
     * isShowLayer true shows the cards for an attempt; false goes straight to the report of the
     * group as it stands.
     */
    private void initDialog(boolean isShowLayer) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        view = inflater.inflate(R.layout.popup_checkpoints_view, null);
        frameLayout = (FrameLayout) view.findViewById(R.id.frame);
        // The popup fills the screen, and its content is the whole inflated layout, whose loading,
        // error, report and card areas are switched by visibility.
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingFrame = (FrameLayout) view.findViewById(R.id.frame_loading);
        errorFrame = (FrameLayout) view.findViewById(R.id.frame_error);
        close = (ImageView) view.findViewById(R.id.image_close);
        doubleChoiceText = (TextView) view.findViewById(R.id.text_double_choice);
        jdxkSlideCardView = (JDXKSlideCardView) view.findViewById(R.id.slidecardview);
        pageNumText = (TextView) view.findViewById(R.id.text_page_num);
        reportLayout = (FrameLayout) view.findViewById(R.id.frame_checkpoints_report);
        avatar = (RoundImageView) view.findViewById(R.id.image_avatar);
        usernameText = (TextView) view.findViewById(R.id.text_name);
        reviewText = (TextView) view.findViewById(R.id.text_review);
        accuracyText = (TextView) view.findViewById(R.id.text_accuracy);
        rankText = (TextView) view.findViewById(R.id.text_rank);
        timeCostText = (TextView) view.findViewById(R.id.text_time_cost);
        reloadText = (TextView) view.findViewById(R.id.text_reload);
        reloadText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Retries the report after a failure; with finished still false it resends the same
        // answers and the same duration, since endTime is not taken again.
        reloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                errorFrame.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.VISIBLE);
                getQuestionGroupReport();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Stops any playing media so it does not go on after the popup is gone.
                mPopupWindow.dismiss();
                CompoentMediaManager.getInstance().stop();
                // The group view is told on every close, with this attempt's answers of all pages.
                if (onQuestionGroupDialogDismissListener != null) {
                    HashMap<String, Course.Answer> answers = new HashMap<String, Course.Answer>();
                    // putAll keeps one answer per key, so a later page overwrites an earlier
                    // answer under the same key.
                    for (int i = 0; i < questionGroupCardAdapter.getCount(); i++) {
                        answers.putAll(((CheckpointPage) questionGroupCardAdapter.getItem(i)).getMyAnswers());
                    }
                    onQuestionGroupDialogDismissListener.onDialogDismiss(finished, answers, isRight);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // Padding and offset are given in dp and converted to pixels for the card view.
        jdxkSlideCardView.setContentPadding(Util.dip2px(20), Util.dip2px(50), Util.dip2px(20), Util.dip2px(50));
        jdxkSlideCardView.setVerticalOffset(Util.dip2px(20));
        // The dialog is passed in for both listener interfaces it implements, so the adapter's
        // pages can call back into it.
        questionGroupCardAdapter = new QuestionGroupCardAdapter(mContext, checkpointPage, courseId, this, this);
        // Only an attempt runs its cards; the report alone leaves them still behind it.
        if (isShowLayer) {
            jdxkSlideCardView.setListener(new OnCompoentPageChangeListener() {
                @Override
                public void onPageChanageListener(View view, int page) {
                    // The card in front shows its page number, starts its time limit and marks more
                    // content below.
                    pageNumText.setText((page + 1) + "/" + questionGroupCardAdapter.getCount());
                    // The counter above is 1-based, so page 0 of 5 shows 1/5; only a
                    // RelativeLayout whose first child is a CompoentLayout is treated as a
                    // question page.
                    if (view instanceof RelativeLayout && ((RelativeLayout) view).getChildAt(0) instanceof CompoentLayout) {
                        CompoentLayout compoentLayout = (CompoentLayout) ((RelativeLayout) view).getChildAt(0);
                        doubleChoiceText.setVisibility(compoentLayout.isSingleChoice() ? View.INVISIBLE : View.VISIBLE);
                        compoentLayout.onShow();
                        if (compoentLayout.canScroll()) {
                            compoentLayout.addScrollIndicate();
                            compoentLayout.showScrollIndicate();
                        }
                    }
                }

                // Swipe requests are ignored here, so this class moves the deck only through the
                // nextPage calls below.
                @Override
                public void onNextPage(View view, int page) {

                }

                @Override
                public void onLastPage(View view, int page) {

                }
            });
        }
        // Both modes start the deck at the first page; in report mode the cards are built but
        // hidden and not draggable.
        jdxkSlideCardView.initPages(questionGroupCardAdapter, 0);

        // During an attempt the close button and report stay hidden until the last card is done,
        // so this button cannot end an attempt midway.
        if (isShowLayer) {
            close.setVisibility(View.GONE);
            reportLayout.setVisibility(View.GONE);
        } else {
            // The report of a finished group, without its cards.
            loadingFrame.setVisibility(View.VISIBLE);
            jdxkSlideCardView.setVisibility(View.INVISIBLE);
            jdxkSlideCardView.setDragable(false);
            pageNumText.setVisibility(View.INVISIBLE);
            reportLayout.setVisibility(View.VISIBLE);
            close.setVisibility(View.VISIBLE);
            getQuestionGroupReport();
        }
    }

    /**
     * Builds the request from questionId and courseId. While finished is false, it also adds the
     * attempt's duration, every answer of every page and the count of right answers. Type 5
     * answers send only their answer, type 2 answers send the blank-by-blank detail with result
     * and score, and any other type sends only its questionId. The reply reaches mHandler as
     * SUCCESS or FAILED.
     */
    private void getQuestionGroupReport() {
        //获取答题卡报告
        com.welrovex.jdxkcompoents.net.data.GetQuestionGroupData data = new com.welrovex.jdxkcompoents.net.data.GetQuestionGroupData();
        JSONObject object = new JSONObject();
        try {
            object.put("questionId", questionId);
            object.put("courseId", courseId);
            if (!finished) {
                // Whole seconds by integer division, e.g. a start of 1000 ms and an end of 46500
                // ms send 45.
                object.put("duration", (endTime - startTime) / 1000);
                JSONArray array = new JSONArray();
                int corret = 0;
                for (int i = 0; i < questionGroupCardAdapter.getCount(); i++) {
                    CheckpointPage checkpointPage = (CheckpointPage) questionGroupCardAdapter.getItem(i);
                    for (Course.Answer answer : checkpointPage.getMyAnswers().values()) {
                        JSONObject answerObject = new JSONObject();
                        if (answer.type == 5) {
                            answerObject.put("answer", answer.answer);
                        } else if (answer.type == 2) {
                            answerObject.put("answer", answer.answer);
                            answerObject.put("type", answer.type);
                            JSONArray blankAnswers = new JSONArray();
                            if (answer.blankAnswer != null) {
                                for (int j = 0; j < answer.blankAnswer.length; j++) {
                                    blankAnswers.put(answer.blankAnswer[j]);
                                }
                            }
                            answerObject.put("blankAnswers", blankAnswers);
                            JSONArray blankAnswerIsRight = new JSONArray();
                            if (answer.blankAnswersIsRight != null) {
                                for (int j = 0; j < answer.blankAnswersIsRight.length; j++) {
                                    blankAnswerIsRight.put(answer.blankAnswersIsRight[j]);
                                }
                            }
                            answerObject.put("blankAnswerIsRight", blankAnswerIsRight);
                            answerObject.put("isRight", answer.isRight);
                            answerObject.put("result", answer.result);
                            answerObject.put("score", answer.score);
                        }
                        answerObject.put("questionId", answer.questionId);

                        // Each answer counts once toward correctCount, e.g. 4 answers with 3 right
                        // send 3, and a single wrong one clears isRight for the rest of the
                        // dialog.
                        if (answer.isRight) {
                            corret++;
                        } else {
                            isRight = false;

                        }

                        array.put(answerObject);
                    }
                }

                object.put("selectQuestionAnswerList", array);
                object.put("correctCount", corret);
            }


        } catch (Exception e) {
            // A JSON error leaves the object partly filled, and the request below is still sent
            // with what was added.
            ThrowableExtension.printStackTrace(e);
        }
        data.jsonObject = object;
        RequestManager.getInstance().getReportQuestionGroup(data, new BaseRequest.BaseResponseListener<GetQuestionGroupData.GetQuestionGroupReportResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String message, BaseResponse<GetQuestionGroupData.GetQuestionGroupReportResponse> response) {
                // Result code 0 is success. Any other code becomes FAILED, carrying the server's
                // message, or a fixed fallback text when that message is null or empty.
                if (resultCode == 0) {
                    getQuestionGroupReportResponse = response.data;
                    mHandler.sendEmptyMessage(SUCCESS);
                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.what = FAILED;
                    msg.obj = (message == null || message.length() <= 0) ? "提交答案失败" : message;
                    mHandler.sendMessage(msg);
                }
            }
        });

    }

    @Override
    public void onScroll() {

    }

    @Override
    public void onBorder() {
        View view = jdxkSlideCardView.getCurrentView();
        if (view != null) {
            if (view instanceof RelativeLayout) {
                RelativeLayout viewGroup = (RelativeLayout) view;
                if (viewGroup.getChildAt(0) != null && viewGroup.getChildAt(0) instanceof CompoentLayout) {
                    ((CompoentLayout) viewGroup.getChildAt(0)).hideScrollIndicate();
                }
            }
        }
    }

    @Override
    public void onTouch() {

    }

    @Override
    public void onLimitTimeOut(boolean isTimeOut) {
        if (jdxkSlideCardView.getCurrentView() instanceof RelativeLayout) {
            RelativeLayout relativeLayout = (RelativeLayout) jdxkSlideCardView.getCurrentView();
            if (relativeLayout.getChildAt(0) instanceof CompoentLayout) {
                CompoentLayout compoentLayout = (CompoentLayout) relativeLayout.getChildAt(0);
                compoentLayout.setQuestionGroupPageFinished();
            }
        }


        CompoentMediaManager.getInstance().stop();
        // getCurrentItem is 0-based, so with 5 pages the deck advances from index 0 to 3 and
        // submits on index 4.
        if (jdxkSlideCardView.getCurrentItem() < questionGroupCardAdapter.getCount() - 1) {
            jdxkSlideCardView.nextPage();
        } else {
            loadingFrame.setVisibility(View.VISIBLE);
            doubleChoiceText.setVisibility(View.INVISIBLE);
            endTime = System.currentTimeMillis();
            jdxkSlideCardView.setVisibility(View.INVISIBLE);
            jdxkSlideCardView.setDragable(false);
            reportLayout.setVisibility(View.VISIBLE);
            pageNumText.setVisibility(View.INVISIBLE);
            close.setVisibility(View.VISIBLE);
            getQuestionGroupReport();
        }

    }

    @Override
    public void onQuestionFinish(long qId) {
        if (jdxkSlideCardView.getCurrentView() != null) {
            if (jdxkSlideCardView.getCurrentView() instanceof RelativeLayout) {
                RelativeLayout relativeLayout = (RelativeLayout) jdxkSlideCardView.getCurrentView();
                if (relativeLayout.getChildAt(0) != null) {
                    if (relativeLayout.getChildAt(0) instanceof CompoentLayout) {
                        CompoentLayout compoentLayout = (CompoentLayout) relativeLayout.getChildAt(0);
                        CheckpointPage checkpointPage = (CheckpointPage) questionGroupCardAdapter.getItem(jdxkSlideCardView.getCurrentItem());
                        if (compoentLayout.isFinished(checkpointPage.getAnswers())) {
                            compoentLayout.setQuestionGroupPageFinished();
                            CompoentMediaManager.getInstance().stop();
                            if (jdxkSlideCardView.getCurrentItem() < questionGroupCardAdapter.getCount() - 1) {
                                jdxkSlideCardView.nextPage();
                            } else {
                                loadingFrame.setVisibility(View.VISIBLE);
                                doubleChoiceText.setVisibility(View.INVISIBLE);
                                endTime = System.currentTimeMillis();
                                jdxkSlideCardView.setVisibility(View.INVISIBLE);
                                jdxkSlideCardView.setDragable(false);
                                reportLayout.setVisibility(View.VISIBLE);
                                pageNumText.setVisibility(View.INVISIBLE);
                                close.setVisibility(View.VISIBLE);
                                getQuestionGroupReport();
                            }
                        }
                    }
                }

            }
        }
    }

    public void setOnQuestionGroupDialogDismissListener(OnQuestionGroupDialogDismissListener onQuestionGroupDialogDismissListener) {
        this.onQuestionGroupDialogDismissListener = onQuestionGroupDialogDismissListener;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case SUCCESS:
                loadingFrame.setVisibility(View.GONE);
                finished = true;
                accuracyText.setText((100 * getQuestionGroupReportResponse.correctCount / getQuestionGroupReportResponse.questionCount) + "");
                timeCostText.setText("用时 " + getQuestionGroupReportResponse.duration + "’’");
                rankText.setText(getQuestionGroupReportResponse.rank + "");
                break;

            case FAILED:
                // The error area holds the reload link, which sends the request again.
                loadingFrame.setVisibility(View.GONE);
                errorFrame.setVisibility(View.VISIBLE);
                T.showShort(mContext, (String) msg.obj);
                break;
        }


    }


}
