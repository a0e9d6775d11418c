/*
 * Feeds word-link question pages to a card scroll view, one card per page. Each card is inflated
 * once. At that point its link view is wired to the shared error and finish listeners, and its
 * timer view is registered with the dialog for time updates. Later binds reuse the view through
 * its ViewHolder tag and refresh only the words, the page counter and the best participant. The
 * best participant is read at bind time, so setBest affects only cards bound after it. A static
 * helper draws pages in random order.
 */
package com.welrovex.jdxkcompoents.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.QuestionLinkDialog;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.QuestionLinkPage;
import com.welrovex.jdxkcompoents.listener.OnLinkAnswerErrorListener;
import com.welrovex.jdxkcompoents.listener.OnLinkPageFinishListener;
import com.welrovex.jdxkcompoents.net.data.PostLinkQuestionAnswerData;
import com.welrovex.jdxkcompoents.widget.QuestionLinkPageTimerView;
import com.welrovex.jdxkcompoents.widget.QuestionLinkView;

import java.util.Random;

public class QuestionLinkCardAdapter extends BaseCardScrollAdapter {
    private Context mContext;
    private QuestionLinkPage[] questionLinkPages;
    private boolean random;
    private PostLinkQuestionAnswerData.QuestionLinkPartcipant best;
    private QuestionLinkDialog questionLinkDialog;
    private OnLinkPageFinishListener finishListener;
    private OnLinkAnswerErrorListener errorListener;
    private FrameLayout.LayoutParams params;

    public QuestionLinkCardAdapter(Context context, QuestionLinkPage[] questionLinkPages, boolean random, QuestionLinkDialog dialog, OnLinkPageFinishListener finishListener,
                                   OnLinkAnswerErrorListener onLinkAnswerErrorListener) {
        this.mContext = context;
        // Shallow copy: the adapter keeps its own slots, so reassigning entries in the caller's
        // array does not change the card order or count, but the page objects themselves are
        // shared.
        this.questionLinkPages = questionLinkPages.clone();
        this.random = random;
        this.questionLinkDialog = dialog;
        this.finishListener = finishListener;
        this.errorListener = onLinkAnswerErrorListener;
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public int getCount() {
        return questionLinkPages.length;
    }

    @Override
    public Object getItem(int position) {
        return questionLinkPages[position];
    }

    @Override
    public View getEmptyView() {
        return new TextView(mContext);
    }

    @Override
    public View bindViewData(View convertView, int position, boolean isCurrentItem) {
        ViewHolder holder;
        if (null == convertView){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.page_question_link,null);
            holder = new ViewHolder();
            holder.questionLinkView = (QuestionLinkView) convertView.findViewById(R.id.questionlinkview);
            holder.timerView = (QuestionLinkPageTimerView) convertView.findViewById(R.id.timer_view);
            holder.questionLinkView.setErrorListener(errorListener);
            holder.questionLinkView.setFinishListener(finishListener);
            holder.pageNumText = (TextView) convertView.findViewById(R.id.text_page_num);
            // Registration happens only in the inflate branch, so each timer view is registered
            // once however often it is rebound.
            questionLinkDialog.registeTimeUpdateListener(holder.timerView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // An out-of-range position returns the recycled view still showing whatever it held
        // before.
        if (position < questionLinkPages.length && position >= 0){
            holder.questionLinkView.setWords(questionLinkPages[position].getWords());
            // The counter is one-based: position 0 of 5 pages reads 第1组 共5组.
            holder.pageNumText.setText("第" + (position + 1) + "组 共" + questionLinkPages.length + "组");
            holder.timerView.setBest(best);
        }
        return convertView;
    }
    
    private class ViewHolder{
        public QuestionLinkView questionLinkView;
        public QuestionLinkPageTimerView timerView;
        public TextView pageNumText;
    }
    
    /**
     * Draws without replacement. Each step picks a slot among the k - j pages not yet drawn and
     * moves the last undrawn page into that slot. With three pages and a first pick of p = 1,
     * newArray[0] gets pages[1], and pages[1] is overwritten by pages[2], leaving slots 0 and 1
     * for the next draw. The caller's array is rewritten along the way. An empty array reaches
     * nextInt(0), which throws IllegalArgumentException.
     */
    public static QuestionLinkPage[] random(QuestionLinkPage[] pages){
        int len = pages.length;
        int j = 0,k = len;
        QuestionLinkPage[] newArray = new QuestionLinkPage[len];
        while (true){
            int p = new Random().nextInt(k - j);
            newArray[j++] = pages[p];
            // move the last still unpicked page into the picked slot
            pages[p] = pages[k - j];
            if (j >= len){
                break;
            }
        }
        return newArray;
    }

    public void setBest(PostLinkQuestionAnswerData.QuestionLinkPartcipant best) {
        this.best = best;
    }
}
