/*
 * Runs a multi-page matching quiz in a full-screen popup, times the attempt, submits it to the
 * server and then shows a report with the user's rank, time, a word review list and a leaderboard.
 * The constructor inflates the layout and builds the card adapter with this dialog as its
 * listener. It then either fetches the report straight away for an already finished question, or
 * starts the quiz and fetches the best participant if none was passed in. Server callbacks post
 * messages to a Handler, which does all view updates and runs a 100 ms timer loop. The adapter
 * calls onError and onLinkPageFinish, and finishing the last page sends the answer.
 */
package com.welrovex.jdxkcompoents;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.adapter.QuestionLinkCardAdapter;
import com.welrovex.jdxkcompoents.adapter.QuestionLinkReportPartcipantListAdapter;
import com.welrovex.jdxkcompoents.adapter.QuestionLinkReportWordListAdapter;
import com.welrovex.jdxkcompoents.bean.CheckpointPage;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.bean.QuestionLinkPage;
import com.welrovex.jdxkcompoents.bean.Word;
import com.welrovex.jdxkcompoents.imageloader.ImageManager;
import com.welrovex.jdxkcompoents.listener.OnLinkAnswerErrorListener;
import com.welrovex.jdxkcompoents.listener.OnLinkPageFinishListener;
import com.welrovex.jdxkcompoents.listener.OnQuestionLinkDialogDismissListener;
import com.welrovex.jdxkcompoents.listener.OnTimeUpdateListener;
import com.welrovex.jdxkcompoents.net.BaseRequest;
import com.welrovex.jdxkcompoents.net.BaseRequestData;
import com.welrovex.jdxkcompoents.net.BaseResponse;
import com.welrovex.jdxkcompoents.net.RequestManager;
import com.welrovex.jdxkcompoents.net.data.PostLinkQuestionAnswerData;
import com.welrovex.jdxkcompoents.utils.BitmapUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.JDXKSlideCardView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * QuestionLinkDialog
 * 内容连线题
 *
 */
public class QuestionLinkDialog implements OnLinkAnswerErrorListener,OnLinkPageFinishListener{

    /**
     * Full-screen window holding the inflated view; dismissed by the close button or by the retry
     * button in the leaderboard.
     */
    private PopupWindow mPopupWindow;
    private Context mContext;
    private View view;
    private FrameLayout loadingFrame;
    private FrameLayout errorFrame;
    private JDXKSlideCardView jdxkSlideCardView;
    private CheckpointPage[] data;
    /**
     * Receives the elapsed milliseconds on every 100 ms tick and after each penalty;
     * registeTimeUpdateListener keeps out duplicates.
     */
    private ArrayList<OnTimeUpdateListener> timeListeners;
    private RelativeLayout reportLayout;
    private ImageView close;
    private RoundImageView avatar;
    private TextView usernameText;
    private TextView rankText;
    private TextView timeCostText;
    private ListView listView;
    private TextView listTitleText;
    private TextView reviewText;

    private QuestionLinkReportWordListAdapter wordListAdapter;
    private QuestionLinkReportPartcipantListAdapter partcipantListAdapter;

    /**
     * True when the dialog opens on an answered question, and set true once a report is shown. It
     * decides whether a duration is sent and whether closing notifies the dismiss listener.
     */
    private boolean finished = false;
    private boolean isRight = true;

    /**
     * Set in show(). onError moves it earlier by errorExtra, so penalties become part of both the
     * displayed time and the submitted duration.
     */
    private long startTime;
    private long endTime;

    private OnQuestionLinkDialogDismissListener onQuestionLinkDialogDismissListener;

    private long questionId;
    /**
     * Stays 0 when the constructor gets a null course.
     */
    private long courseId;
    private PostLinkQuestionAnswerData.LinkQuestionAnswerResponseData linkQuestionAnswerResponseData;
    private boolean random;
    /**
     * Set only when the dialog opens on a finished question, so the first report goes straight to
     * the leaderboard; showReport clears it after use. The constructor argument of the same name
     * is a separate value.
     */
    private boolean forceShowPartcipant = false;
    private Course course;
    private TextView reloadText;
    private FrameLayout frameLayout;
    /**
     * Penalty in milliseconds added to the elapsed time on each wrong link; ignored unless
     * positive.
     */
    private long errorExtra;
    private QuestionLinkPage[] questionLinkPages;
    private QuestionLinkCardAdapter questionLinkCardAdapter;
    /**
     * Top participant, passed in by the caller or filled from getBest or the report response, and
     * handed to the card adapter.
     */
    private PostLinkQuestionAnswerData.QuestionLinkPartcipant best;

    /**
     * Message codes: 0 shows the report, 1 is the timer tick, -1 shows the error frame with
     * msg.obj as text, 2 pushes best into the card adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0://显示结果
                    showReport();
                    break;
                case 1:
                    onTimeUpdate();
                    // Reschedules itself, so ticks continue until removeMessages(1) runs on close
                    // or on retry.
                    handler.sendEmptyMessageDelayed(1,100);
                    break;
                case -1:
                    loadingFrame.setVisibility(View.GONE);
                    errorFrame.setVisibility(View.VISIBLE);
                    String error = (String)msg.obj;
                    T.showShort(mContext,error);
                    break;
                case 2:
                    questionLinkCardAdapter.setBest(best);
                    break;
            }
        }
    };
    /**
     * Current user's entry from the last server response, passed to the dismiss listener together
     * with best.
     */
    private PostLinkQuestionAnswerData.QuestionLinkPartcipant mine;

    /**
     * Stores the arguments, builds the views and starts the tick loop; courseId is derived only
     * when course is non-null.
     */
    public QuestionLinkDialog(Context context, QuestionLinkPage[] questionLinkPages, boolean finished, int theme, boolean random, long questionId, Course course,boolean forceShowPartcipant,long errorExtra,PostLinkQuestionAnswerData.QuestionLinkPartcipant best){
        mContext = context;
        this.questionLinkPages = questionLinkPages;
        this.finished = finished;
        this.random = random;
        this.questionId = questionId;
        this.course = course;
        this.errorExtra = errorExtra;
        this.best = best;
        if(course != null){
            this.courseId = course.id;
        }
        initDialog(forceShowPartcipant);
        handler.sendEmptyMessageDelayed(1,100);
    }

    /**
     * The argument here, not the field, picks the mode: finished and not forced opens report mode,
     * any other case opens quiz mode.
     */
    private void initDialog(boolean forceShowPartcipant) {
        timeListeners = new ArrayList<OnTimeUpdateListener>();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        view = inflater.inflate(R.layout.popup_questionlink_view,null);
        frameLayout = (FrameLayout)view.findViewById(R.id.frame);
        mPopupWindow = new PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        loadingFrame = (FrameLayout)view.findViewById(R.id.frame_loading);
        errorFrame = (FrameLayout)view.findViewById(R.id.frame_error);
        jdxkSlideCardView = (JDXKSlideCardView)view.findViewById(R.id.slidecardview);
        jdxkSlideCardView.setDragable(false);
        reportLayout = (RelativeLayout)view.findViewById(R.id.frame_questionlink_report);
        close = (ImageView)view.findViewById(R.id.image_close);
        timeCostText = (TextView)view.findViewById(R.id.text_time_cost);
        avatar = (RoundImageView)view.findViewById(R.id.image_avatar);
        usernameText = (TextView)view.findViewById(R.id.text_name);
        rankText = (TextView)view.findViewById(R.id.text_rank);
        listView = (ListView)view.findViewById(R.id.list_content);
        // An empty footer 80 dp tall leaves blank space below the last list row.
        View list_footer_view = new View(mContext);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dip2px(80));
        list_footer_view.setLayoutParams(params);
        listView.addFooterView(list_footer_view);
        listTitleText = (TextView)view.findViewById(R.id.text_list_title);
        reviewText = (TextView) view.findViewById(R.id.text_review);
        reloadText = (TextView)view.findViewById(R.id.text_reload);
        reloadText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
        // Retry after a failed report request: swaps the error frame back to loading and sends the
        // request again.
        reloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                errorFrame.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.VISIBLE);
                getQuestionGroupReport();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                mPopupWindow.dismiss();
                // Stops the timer loop so the handler no longer ticks after the window is gone.
                handler.removeMessages(1);

                CompoentMediaManager.getInstance().stop();

                // The listener hears about a close only after a finished attempt with a received
                // report, and the answer is then always marked right.
                if(onQuestionLinkDialogDismissListener != null){
                    if(finished && linkQuestionAnswerResponseData != null){
                        Course.Answer answer = new Course.Answer();
                        answer.questionId = questionId;
                        answer.isRight = true;
                        onQuestionLinkDialogDismissListener.onDialogDismiss(finished,answer, true,best,mine);
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        jdxkSlideCardView.setContentPadding(Util.dip2px(20),Util.dip2px(50),Util.dip2px(20),Util.dip2px(50));
        jdxkSlideCardView.setVerticalOffset(Util.dip2px(20));
        // This dialog is passed as the adapter's callback target, which is how wrong links and
        // page completion reach onError and onLinkPageFinish.
        questionLinkCardAdapter = new QuestionLinkCardAdapter(mContext, questionLinkPages, random, this, this, this);
        questionLinkCardAdapter.setBest(best);
        jdxkSlideCardView.initPages(questionLinkCardAdapter,0);

        // Example: finished=true and forceShowPartcipant=false hides the cards, shows loading over
        // the report and sets the field so the leaderboard opens first. The retry path passes
        // finished=false with true, which lands in the else branch.
        if(finished && !forceShowPartcipant){
            //获取报告
            this.forceShowPartcipant = true;
            loadingFrame.setVisibility(View.VISIBLE);
            jdxkSlideCardView.setVisibility(View.INVISIBLE);
            reportLayout.setVisibility(View.VISIBLE);
            getQuestionGroupReport();
        }
        else{
            // Without a known best entry, one is requested; the reply arrives through message 2.
            if(best == null){
                getBest();
            }
            if(finished){
                close.setVisibility(View.VISIBLE);
            }
            else{
                close.setVisibility(View.GONE);
            }
            reportLayout.setVisibility(View.GONE);
        }
    }

    // 显示popupWindow的方法
    public void show() {
        mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        // Timing starts when the popup is shown, not when it is constructed.
        startTime = System.currentTimeMillis();
    }

    private void getQuestionGroupReport(){
        PostLinkQuestionAnswerData post = new PostLinkQuestionAnswerData();
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("questionId",questionId);
            jsonObject.put("courseId",courseId);

            // A duration is sent only for a fresh attempt; for an already finished question the
            // same request just fetches the existing report.
            if(!finished){
                jsonObject.put("duration",(endTime - startTime));
            }
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
        post.jsonObject = jsonObject;
        RequestManager.getInstance().postQuestionLinkAnswer(post, new BaseRequest.BaseResponseListener<PostLinkQuestionAnswerData.LinkQuestionAnswerResponseData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorMessage, BaseResponse<PostLinkQuestionAnswerData.LinkQuestionAnswerResponseData> baseResponse) {
                // Success needs both errorCode 0 and non-null data. Any other case posts -1 with
                // the server text, or a fixed fallback when that text is null or empty.
                if(errorCode == 0){
                    linkQuestionAnswerResponseData = baseResponse.data;
                    if(baseResponse.data != null){
                        best=baseResponse.data.best;
                        mine=baseResponse.data.mine;
                        handler.sendEmptyMessage(0);
                    }else{
                        handler.sendMessage(handler.obtainMessage(-1, "提交答案失败"));
                    }
                }else{
                    Message message = handler.obtainMessage();
                    message.what = -1;
                    message.obj = errorMessage != null && errorMessage.length() > 0 ? errorMessage : "提交答案失败";
                    handler.sendMessage(message);
                }
            }
        });
    }

    public void setOnQuestionLinkDialogDismissListener(OnQuestionLinkDialogDismissListener onQuestionLinkDialogDismissListener) {
        this.onQuestionLinkDialogDismissListener = onQuestionLinkDialogDismissListener;
    }

    public void registeTimeUpdateListener(OnTimeUpdateListener l){
        // indexOf compares with equals, so registering the same listener twice has no effect.
        int index = timeListeners.indexOf(l);
        if(index < 0){
            timeListeners.add(l);
        }
    }

    private void onTimeUpdate() {
        // Elapsed milliseconds since startTime, including any penalty shifts made by onError.
        long duration = System.currentTimeMillis() - startTime;
        for(OnTimeUpdateListener onTimeUpdateListener : timeListeners){
            onTimeUpdateListener.onTimeUpdate(duration);
        }
    }

    /**
     * Shows whole seconds and one tenths digit; e.g. 12345 gives second 12 and 345/100 = 3, so
     * "12.3''". Only a negative time yields a negative tenths digit and reaches the else branch.
     */
    private String formatTime(long time){
        long second = time / 1000;
        long millisecond = time % 1000;
        millisecond = (millisecond / 100);
        if(millisecond >= 0){
            return second + "." + millisecond + "''";
        }
        else{
            return second + ".0''";
        }
    }

    private void showReport() {
        // Rank 1 puts a 12 dp reward icon left of the name with 5 dp padding; any other rank
        // clears the compound drawables.
        if (linkQuestionAnswerResponseData.mine.rank == 1) {
            Drawable drawableBest = ContextCompat.getDrawable(mContext, R.drawable.icon_chatroom_reward);
            drawableBest.setBounds(0, 0, Util.dip2px(12), Util.dip2px(12));
            usernameText.setCompoundDrawablePadding(Util.dip2px(5));
            usernameText.setCompoundDrawables(drawableBest, null, null, null);
        }else{
            usernameText.setCompoundDrawables(null,null,null,null);
        }
        loadingFrame.setVisibility(View.GONE);
        reportLayout.setVisibility(View.VISIBLE);
        // Marks the attempt finished so that a later close notifies the dismiss listener.
        finished = true;
        usernameText.setText(linkQuestionAnswerResponseData.mine.nick);
        timeCostText.setText("用时: " + formatTime(linkQuestionAnswerResponseData.mine.duration));
        rankText.setText("排名: " + linkQuestionAnswerResponseData.mine.rank);
        // Avatar loading failures are only logged, so the rest of the report still fills in.
        try {
            ImageManager.getInstance().fetchImage(avatar, BitmapUtils.formatImageUrl(linkQuestionAnswerResponseData.mine.avatar, Util.dip2px(80)), Util.dip2px(80), R.drawable.avatar_default, false);
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }

        // Flattens every page's words in page order into one list for the review adapter.
        ArrayList<Word> allWords = new ArrayList<Word>();
        for (QuestionLinkPage page:questionLinkPages
             ) {
            for (Word word:page.getWords()
                    ) {
                allWords.add(word);
            }
        }
        wordListAdapter = new QuestionLinkReportWordListAdapter(mContext,allWords);
        partcipantListAdapter = new QuestionLinkReportPartcipantListAdapter(mContext, linkQuestionAnswerResponseData.list);
        // When forced, the leaderboard opens directly and the flag is reset. Otherwise the word
        // review shows first, with a button that switches to the leaderboard.
        if(forceShowPartcipant){
            forceShowPartcipant = false;
            showParticipants();
        }
        else{
            listView.setAdapter(wordListAdapter);
            reviewText.setText("查看排行榜");
            listTitleText.setText("内容回顾");
            reviewText.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    showParticipants();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }

    /**
     * Plays a bundled sound when the last page is done; the player releases itself on completion,
     * and an IOException is only logged.
     */
    private void playFinishVoice() {
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("link_question_all_done.wav");
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            mp.prepare();
            mp.start();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Uses the same endpoint as the report but sends no duration. Only a success updates best and
     * mine, and failures are silent. A null course makes course.id throw inside the try, which is
     * caught, so the request goes out with only questionId.
     */
    private void getBest(){
        PostLinkQuestionAnswerData post = new PostLinkQuestionAnswerData();
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("questionId",questionId);
            jsonObject.put("courseId",course.id);
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
        post.jsonObject = jsonObject;
        RequestManager.getInstance().postQuestionLinkAnswer(post, new BaseRequest.BaseResponseListener<PostLinkQuestionAnswerData.LinkQuestionAnswerResponseData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int errorCode, String errorMessage, BaseResponse<PostLinkQuestionAnswerData.LinkQuestionAnswerResponseData> baseResponse) {
                if(errorCode == 0 && baseResponse.data != null){
                    best=baseResponse.data.best;
                    mine=baseResponse.data.mine;
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * Switches the list to the leaderboard and turns the button into a retry that starts a new
     * attempt.
     */
    private void showParticipants() {
        listTitleText.setText("答题排行榜");
        listView.setAdapter(partcipantListAdapter);
        reviewText.setText("再次冲榜");
        reviewText.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // finished=false with forceShowPartcipant=true opens the new dialog in quiz mode,
                // carrying over the pages, shuffle flag, penalty, best entry and listener.
                QuestionLinkDialog questionLinkDialog = new QuestionLinkDialog(mContext,questionLinkPages,false, android.R.attr.mode,random,questionId,course,true,errorExtra,best);
                questionLinkDialog.setOnQuestionLinkDialogDismissListener(onQuestionLinkDialogDismissListener);
                questionLinkDialog.show();
                // The old dialog closes and stops its timer, then reports a finished answer so the
                // caller can record it before the new attempt ends.
                mPopupWindow.dismiss();
                handler.removeMessages(1);
                if(onQuestionLinkDialogDismissListener != null){
                    Course.Answer answer = new Course.Answer();
                    answer.questionId = questionId;
                    answer.isRight = isRight;
                    onQuestionLinkDialogDismissListener.onDialogDismiss(true, answer, true, best,mine);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    @Override
    public void onError() {
        // Example: with errorExtra 2000 and 5000 ms elapsed, startTime moves back 2000 and
        // listeners get showError(2000), then 7000 at once instead of waiting for the next tick.
        if(errorExtra > 0){
            startTime -= errorExtra;
            long duration = System.currentTimeMillis() - startTime;
            for(OnTimeUpdateListener onTimeUpdateListener : timeListeners){
                onTimeUpdateListener.showError(errorExtra);
                onTimeUpdateListener.onTimeUpdate(duration);
            }
        }
    }

    @Override
    public void onLinkPageFinish() {
        // Advances to the next card until the current one is the adapter's last.
        if(jdxkSlideCardView.getCurrentItem() < questionLinkCardAdapter.getCount() -1){
            jdxkSlideCardView.nextPage();
        }
        else{
            //最后一页
            playFinishVoice();
            loadingFrame.setVisibility(View.VISIBLE);
            // Recorded before the request so the submitted duration is endTime minus the
            // penalty-shifted startTime.
            endTime = System.currentTimeMillis();
            jdxkSlideCardView.setVisibility(View.INVISIBLE);
            reportLayout.setVisibility(View.VISIBLE);
            close.setVisibility(View.VISIBLE);
            // Submits the attempt; the reply either shows the report through message 0 or shows
            // the error frame with its reload link.
            getQuestionGroupReport();
        }
    }
}
