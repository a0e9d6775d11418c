package com.welrovex.danke.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.ImagePagerActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.bean.ClassworkAnswerBean;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.WebSaveDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.SubmitHomeworkAnswerData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.MultiImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableLayout;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementing ScrollableContainer lets the scrollable layout ask getScrollableView for its inner
 * scroll target, which here is the WebView.
 */
public class ClassworkAnswerFragment extends BaseFragment implements MessageHandlerCallback, ScrollableHelper.ScrollableContainer {
    private ClassworkAnswerBean answerBean;
    private LinearLayout correctionLayout;
    private TextView versionText;
    private TextView descText;
    private TextView correctTimeText;
    private TextView correctContentText;
    private TextView commitText;
    private TextView answerTipText;
    private ImageView excellentImage;
    private MultiImageView imagesView;

    private EmptyView emptyView;

    private WebView webView;
    private ScrollableLayout scrollableLayout;
    private long classworkId;
    private int answerCount;
    private boolean editReady;

    /**
     * Has no year, so a time on 5 March at 14:07 renders as 03月05日 14:07; it is shared by the
     * correction time and every status line.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");

    /**
     * Puts the answer, classwork id and answer count into the arguments so they survive fragment
     * re-creation; onViewCreated reads them back under the same three keys.
     */
    public static ClassworkAnswerFragment newInstance(ClassworkAnswerBean answerBean, long classworkId, int answerCount) {
        ClassworkAnswerFragment fragment = new ClassworkAnswerFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("answer", answerBean);
        arg.putLong("classworkId", classworkId);
        arg.putInt("answerCount", answerCount);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Receives this fragment as its callback; handleMessage handles the codes 1, 102 and -102 that
     * this class posts.
     */
    private final Handler handler = new HandlerHolder.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // Code 1 is the paste poll started by startPasteAnswerContent, and 102 and -102 are posted
        // by the submit response listener.
        switch (msg.what) {
            case 1:
                // wait until the editor page reports it is ready
                if (editReady) {
                    pasteAnswerContent();
                } else{
                    handler.sendEmptyMessageDelayed(1, 300);
                }
                break;
            case 102:
                T.showShort(getActivity(), "提交成功");
                Intent intent = new Intent();
                // Sent only after a successful submit, carrying the classwork id so any receiver
                // registered for this action can tell which classwork changed.
                intent.setAction("com.welrovex.danke.homeworkanswerupdate");
                intent.putExtra("classworkId", classworkId);
                getActivity().sendBroadcast(intent);
                break;
            case -102:
                T.showShort(getActivity(), "提交失败");
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_classwork_answer, null);

        correctionLayout = (LinearLayout) view.findViewById(R.id.fca_ll_correction);
        versionText = (TextView) view.findViewById(R.id.fca_tv_answer_version);
        descText = (TextView) view.findViewById(R.id.fca_tv_answer_desc);
        answerTipText = (TextView) view.findViewById(R.id.fca_tv_answer_tip);
        correctTimeText = (TextView) view.findViewById(R.id.fca_tv_correct_time);
        correctContentText = (TextView) view.findViewById(R.id.fca_tv_correct_content);
        commitText = (TextView) view.findViewById(R.id.fca_tv_answer_commit);
        RoundCornerDrawable yellowDrawable = new RoundCornerDrawable(Color.parseColor("#26ffaf0a"));
        commitText.setBackground(yellowDrawable);
        excellentImage = (ImageView) view.findViewById(R.id.fca_iv_excellent);
        imagesView = (MultiImageView) view.findViewById(R.id.multiImagView);
        imagesView.setPxImagePadding(CommonUtils.dpToPx(4.0F));
        // setMaxWidth is called on the class rather than on imagesView. The limit is the screen
        // width minus 40 dp, so if dpToPx(40) gives 120 on a 1080 px wide screen, the limit is 960
        // px.
        MultiImageView.setMaxWidth(CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(40.0F));
        webView = (WebView) view.findViewById(R.id.fca_webview);
        scrollableLayout = (ScrollableLayout) view.findViewById(R.id.fca_scrollable_layout);
        // Registers this fragment as the current container, so the layout hands inner scrolling to
        // the WebView returned by getScrollableView.
        scrollableLayout.getHelper().setCurrentScrollableContainer(this);

        // The EmptyView wraps the root frame, and onViewCreated later sets its state according to
        // whether an answer was passed.
        emptyView = new EmptyView(getActivity());
        emptyView.emptyType = 12;
        emptyView.setEmptyBgColor(Color.WHITE);
        emptyView.wrapView(view.findViewById(R.id.fca_fl_root));

        // Starts loading the editor page before onViewCreated queues the paste, so the page load
        // and the rest of the setup run side by side.
        initWebView();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // answerBean may be null; in that case the empty state is shown and no content or paste is
        // set up.
        answerBean = (ClassworkAnswerBean) getArguments().getSerializable("answer");
        classworkId = getArguments().getLong("classworkId");
        answerCount = getArguments().getInt("answerCount");

        if(answerBean != null) {
            emptyView.setState(2);
            // The whole correction block is hidden when there is no correction object, or when it
            // has neither pictures nor text; otherwise the text, pictures and badge are each
            // toggled on their own.
            if (answerBean.correction == null
                    || (answerBean.correction.getPicturesInfo().size() <= 0 && TextUtils.isEmpty(answerBean.correction.text))) {//如果没有批改内容，就隐藏批改layout
                correctionLayout.setVisibility(View.GONE);
            } else {
                correctionLayout.setVisibility(View.VISIBLE);
                if (answerBean.isExcellent) {
                    excellentImage.setVisibility(View.VISIBLE);
                } else {
                    excellentImage.setVisibility(View.GONE);
                }

                // correctTime is read as epoch milliseconds through Date.
                correctTimeText.setText("批改时间：" + dateFormat.format(new Date(answerBean.correctTime)));

                if (TextUtils.isEmpty(answerBean.correction.text)) {
                    correctContentText.setVisibility(View.GONE);
                } else {
                    correctContentText.setVisibility(View.VISIBLE);
                    correctContentText.setText(answerBean.correction.text);
                }

                if (answerBean.correction.getPicturesInfo().size() <= 0) {
                    imagesView.setVisibility(View.GONE);
                } else {
                    imagesView.setVisibility(View.VISIBLE);
                    imagesView.setList(answerBean.correction.getPicturesInfo());
                    imagesView.setOnItemClickListener(new MultiImageView.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // Opens the pager at the tapped index over the correction's picture
                            // URLs and passes imagesView along.
                            ImagePagerActivity.startImagePagerActivity(view.getContext(), answerBean.correction.getPicUrl(), position, imagesView);
                        }
                    });
                }
            }

            // The status checks ignore case. SAVED and SUBMITTED_SAVED show the submit button,
            // CORRECTED gets a green status, and any other status, including null, falls into the
            // last branch showing submitted and awaiting correction.
            if ("SAVED".equalsIgnoreCase(answerBean.status) || "SUBMITTED_SAVED".equalsIgnoreCase(answerBean.status)) {
                commitText.setVisibility(View.VISIBLE);
                commitText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        submitAnswer();//提交作答
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });

                SpannableStringBuilder st = new SpannableStringBuilder();
                // In this state the status line uses submitTime for the earlier submission, and
                // the extra tip line uses modifyTime for the later, unsubmitted edit.
                if ("SUBMITTED_SAVED".equalsIgnoreCase(answerBean.status)) {
                    st.append("原内容已于" + dateFormat.format(answerBean.submitTime) + "提交 | ");
                    // Takes the offset before the status word is appended, so the color span
                    // covers only that word; with a 20-char prefix and a 3-char word, the span
                    // runs from 20 to 23.
                    int length = st.length();
                    st.append("待批改");
                    st.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5a32")), length, st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    answerTipText.setVisibility(View.VISIBLE);
                    // A separate pattern with no space between date and time, used only for the
                    // tip line.
                    SimpleDateFormat format = new SimpleDateFormat("MM月dd日HH:mm");
                    answerTipText.setText("当前内容已于" + format.format(answerBean.modifyTime) + "修改，未提交");
                } else {
                    st.append("已于" + dateFormat.format(answerBean.modifyTime) + "修改 | ");
                    int length = st.length();
                    st.append("未提交");
                    st.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5a32")), length, st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    answerTipText.setVisibility(View.GONE);
                }
                descText.setText(st);
            } else if ("CORRECTED".equalsIgnoreCase(answerBean.status)) {
                answerTipText.setVisibility(View.GONE);
                commitText.setVisibility(View.GONE);
                SpannableStringBuilder st = new SpannableStringBuilder();
                st.append("于" + dateFormat.format(answerBean.submitTime) + "提交 | ");
                int length = st.length();
                st.append("已批改");
                st.setSpan(new ForegroundColorSpan(Color.parseColor("#00cc33")), length, st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                descText.setText(st);
            } else {
                answerTipText.setVisibility(View.GONE);
                commitText.setVisibility(View.GONE);
                SpannableStringBuilder st = new SpannableStringBuilder();
                st.append("已于" + dateFormat.format(answerBean.submitTime) + "提交 | ");
                int length = st.length();
                st.append("待批改");
                st.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5a32")), length, st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                descText.setText(st);
            }

            // With more than one answer the heading names this answer's version; with one answer,
            // or a count of zero, a fixed heading is used.
            if (answerCount > 1) {
                versionText.setText("第" + answerBean.version + "版作答内容");
            } else {
                versionText.setText("我的作答内容");
            }
            // Only queues message 1; the paste itself waits until the editor page has reported
            // ready.
            startPasteAnswerContent();
        }else{
            emptyView.setState(5);
        }
    }

    /**
     * Runs from the handler only once editReady is true, and does nothing when the content is
     * empty. The escaped content is wrapped in single quotes as the argument to the page's
     * pasteHTML function.
     */
    private void pasteAnswerContent() {
        if(EmptyUtils.isNotEmpty(answerBean.content)) {
            evaluateScript("pasteHTML('" + escapeJsString(answerBean.content) + "')");
        }
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void startPasteAnswerContent(){
        handler.sendEmptyMessage(1);
    }

    private void initWebView() {
        // Reset so scripts are dropped until the freshly loaded page reports ready again.
        editReady = false;
        CommonUtils.initWebSettings(webView);

        // Both overloads route through shouldInterceptUrl: the String one, and the
        // WebResourceRequest one that exists from API 21.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (shouldInterceptUrl(view, Uri.parse(url))) return true;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (shouldInterceptUrl(view, request.getUrl())) return true;
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on a plain or linked image opens a save dialog for its URL and
                // consumes the event; any other hit type returns false, so default handling
                // continues.
                WebView.HitTestResult result = webView.getHitTestResult();

                switch (result.getType()) {
                    case WebView.HitTestResult.IMAGE_TYPE:
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        String imgUrl = result.getExtra();

                        //弹出保存图片的对话框
                        WebSaveDialog dialog = new WebSaveDialog((BaseActivity) getActivity(), imgUrl);
                        dialog.show();

                        return true;
                }
                return false;
            }
        });

        // Loads the bundled editor page, and the following call reports the same URL to the
        // analytics helper.
        webView.loadUrl("file:///android_asset/index.html");
        SensorsDataAutoTrackHelper.loadUrl2(webView, "file:///android_asset/index.html");
    }


    /**
     * 判断是否拦截该URL的加载
     */
    private boolean shouldInterceptUrl(WebView view, Uri uri) {
        if(EmptyUtils.isEmpty(uri)) return false;

        String url = uri.toString();

        if(url.startsWith("edit-ready://")) {
            try{
                setEditReady();
                return true;
            }catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }
        }

        return false;
    }

    private void setEditReady(){
        editReady = true;
    }

    /**
     * Drops scripts silently until the page is ready. On API 19+ it uses evaluateJavascript with
     * no result callback; older versions load a javascript: URL, which is also reported to
     * analytics.
     */
    public void evaluateScript(String script){
        if(!editReady) return;
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript("javascript:" + script, null);
        } else {
            webView.loadUrl("javascript:" + script);
            SensorsDataAutoTrackHelper.loadUrl2(webView, "javascript:" + script);
        }
    }

    @Override
    public View getScrollableView() {
        return webView;
    }

    /**
     * Reachable only from the submit button, which is shown for the SAVED and SUBMITTED_SAVED
     * states. Only the answer id is sent, and the listener reports back through handler codes
     * rather than touching views itself.
     */
    private void submitAnswer() {
        SubmitHomeworkAnswerData data = new SubmitHomeworkAnswerData();
        data.answerId = answerBean.id;
        data.toParams();

        addJsonRequest(RequestApi.getInstance().submitHomeworkAnswer(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData baseData, int errorCode, String errorMessage, BaseResponse<BaseResponseData> response) {
                if (errorCode == 0) {   //成功
                    // The local draft is removed before success is posted, so the draft for this
                    // classwork and version is not reused.
                    deleteLocalEditFile();//删除本地记录文件，避免重复
                    handler.sendEmptyMessage(102);
                } else {  //失败
                    handler.sendEmptyMessage(-102);
                }
            }
        }));
    }

    /**
     * Finds the draft by classwork id and answer version. A missing file is a no-op, and the
     * result of delete is ignored.
     */
    public void deleteLocalEditFile() {
        File file = FileStorage.getUserEditFile(classworkId, answerBean.version);
        if(file.exists()) {
            file.delete();
        }
    }
}
