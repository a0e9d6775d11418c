/*
 * Runs a two-column word-matching board. setWords interleaves each Word's key and value, shuffles
 * them, and shows them in the 14 item views that init creates. Each tap goes through onItemClick,
 * which fills select1 and then select2; checkSelects then tests the pair against words. A matching
 * pair is marked finished, and once every pair is done finishListener fires 300 ms later. A wrong
 * pair vibrates, shakes both items and calls errorListener. onLayout places the items in rows of
 * two that fill the view inside padding.
 */
package com.welrovex.jdxkcompoents.widget;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.Word;
import com.welrovex.jdxkcompoents.listener.OnLinkAnswerErrorListener;
import com.welrovex.jdxkcompoents.listener.OnLinkPageFinishListener;
import com.welrovex.jdxkcompoents.utils.Util;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.IOException;
import java.util.Random;

/**
 * 连连看样式的答题版面
 */

public class QuestionLinkView extends ViewGroup {
    private int verticalPadding = 0;
    private int horizontalPadding = 0;
    private OnLinkAnswerErrorListener errorListener;
    private Word[] words;
    /**
     * Child indices of the first and second tapped items; -1 means the slot is empty, and
     * checkSelects resets both to -1.
     */
    private int select1 = -1;
    private int select2 = -1;
    /**
     * Matched pairs on the current page; it reaches words.length when the page is solved.
     */
    private int finishedCount = 0;
    private OnLinkPageFinishListener finishListener;

    private Animation shakeAnim;

    private boolean isLastPage;

    public QuestionLinkView(Context context) {
        this(context, null);
    }

    public QuestionLinkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuestionLinkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured with the parent's own specs, but its final size is set in
        // onLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for (int index = 0; index < getChildCount(); index++) {
            View view = getChildAt(index);
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (words != null) {
            // count is words.length * 2, which is always even, so rowCount equals words.length; 5
            // words give 10 items in 5 rows.
            int count = words.length * 2;
            int rowCount;
            if (count % 2 == 0) {
                rowCount = count / 2;
            } else {
                rowCount = count / 2 + 1;
            }
            // Two columns share the width after one horizontalPadding gap and padding on both
            // sides; for example (700 - 20 - 2*20) / 2 = 320.
            int itemWidth = (r - l - horizontalPadding - padding * 2) / 2;
            int itemHeight = (b - t - verticalPadding * (rowCount - 1) - padding * 2) / rowCount;
            for (int index = 0; index < count; index++) {
                int row;
                int column;
                //两列
                if (index % 2 == 0) {
                    //第一列
                    row = index / 2;
                    column = 0;
                } else {
                    //第二列
                    row = (index - 1) / 2;
                    column = 1;
                }

                // For example, index 3 is row 1, column 1, so with width 320 and gaps of 20 its
                // left edge is 1*(320+20)+20 = 360.
                int itemLeft = column * (itemWidth + horizontalPadding) + padding;
                int itemTop = row * (itemHeight + verticalPadding) + padding;

                getChildAt(index).layout(itemLeft, itemTop, itemLeft + itemWidth, itemTop + itemHeight);
            }
        }
    }

    private void onItemClick(int index) {
        //选满第二个，移除选中状态
        QuestionLinkItemView itemView = (QuestionLinkItemView) getChildAt(index);
        if (!itemView.isClickAble()) {
            return;
        }
        // The item is highlighted before the slot logic runs, so the same-item branch below has to
        // clear it again.
        itemView.setSelect(true);
        if (select1 < 0) {
            select1 = index;
        } else if (select2 < 0) {
            if (select1 == index) {
                //点选相同的选项，取消选择
                select1 = -1;
                itemView.setSelect(false);
                return;
            }
            select2 = index;
            checkSelects();
        }
    }

    private void playRightVoice() {
        try {
            AssetFileDescriptor afd = getContext().getAssets().openFd("link_quetion_right.wav");
            // A new player is built for each sound, and the completion listener releases it. If
            // the asset fails to open, the error is only logged and nothing plays.
            final MediaPlayer player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void checkSelects() {
        //判断两个选择是否匹配，标注成功或恢复正常状态
        QuestionLinkItemView itemView1 = (QuestionLinkItemView) getChildAt(select1);
        QuestionLinkItemView itemView2 = (QuestionLinkItemView) getChildAt(select2);

        String word1 = itemView1.getContent();
        String word2 = itemView2.getContent();
        // Both items stay marked finished; selection state is cleared at the end for either
        // outcome.
        if (isWordsMatching(word1, word2)) {
            itemView1.setFinished(true);
            itemView2.setFinished(true);
            finishedCount++;
            if (finishedCount == words.length && finishListener != null) {
                // The 300 ms delay lets the last pair's finished state show before the page-finish
                // callback runs.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishListener.onLinkPageFinish();
                    }
                }, 300);
            }

            // The sound is skipped only for the final pair of the last page.
            if (!isLastPage || finishedCount != words.length) {
                playRightVoice();
            }
        } else {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(300);
            itemView1.setSelect(false);
            itemView2.setSelect(false);

            shakeView(itemView1);
            shakeView(itemView2);

            if (errorListener != null) {
                errorListener.onError();
            }
        }
        select1 = -1;
        select2 = -1;
    }

    private boolean isWordsMatching(String word1, String word2) {
        for (Word item : words) {
            // The first Word whose key equals either string decides the result; the other string
            // must equal its value. With ("cat","猫"), tapping "猫" then "cat" matches through the
            // second branch.
            if (item.getKey().equals(word1)) {
                return item.getValue().equals(word2);
            } else if (item.getKey().equals(word2)) {
                return item.getValue().equals(word1);
            }
        }
        return false;
    }

    private void shakeView(View view) {
        view.startAnimation(shakeAnim);
    }

    private void updateContent(String[] questions) {
        // Slots beyond the question count are hidden, so 10 strings leave children 10 to 13 GONE.
        if (questions.length < 14) {
            for (int i = questions.length; i < 14; i++) {
                getChildAt(i).setVisibility(GONE);
            }
        }

        for (int i = 0; i < questions.length; i++) {
            QuestionLinkItemView view = (QuestionLinkItemView) getChildAt(i);
            view.setVisibility(VISIBLE);
            String question = questions[i];
            view.setContent(question);
            // Selection and finished flags are reset, so items reused from the previous page start
            // out plain.
            view.setSelect(false);
            view.setFinished(false);
        }
    }

    private int padding = 0;

    private void init() {
        // padding, verticalPadding and horizontalPadding are pixel values converted from 10 dp.
        padding = Util.dip2px(10);
        shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        verticalPadding = Util.dip2px(10);
        horizontalPadding = Util.dip2px(10);

        //预加载14个View
        for (int i = 0; i < 14; i++) {
            // pos is copied to a final local so each listener reports its own child index; the
            // click is then passed to the analytics helper.
            final int pos = i;
            QuestionLinkItemView view = new QuestionLinkItemView(getContext());
            view.setContent(i + "");
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            addView(view, params);
            view.setLayoutParams(params);
            view.setOnClickListener(new OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    onItemClick(pos);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
    }

    public void setWords(Word[] words) {
        // A null array is ignored and the previous page's state stays in place.
        if (words != null) {
            //清理状态
            finishedCount = 0;
            select1 = -1;
            select2 = -1;
            this.words = words;

            // Keys sit at even slots and values at odd slots before shuffling, so every pair's two
            // strings are both present.
            String[] array = new String[words.length * 2];

            for (int index = 0; index < words.length; index++) {
                final Word word = words[index];
                array[index * 2] = word.getKey();
                array[index * 2 + 1] = word.getValue();
            }
            updateContent(random(array));
        }

    }

    /**
     * Draws a random remaining entry for each output slot and moves the last unused entry into the
     * drawn position. The caller's array is overwritten in the process. An empty array makes
     * nextInt(0) throw IllegalArgumentException.
     */
    public static String[] random(String[] array) {
        String[] random = new String[array.length];
        int length = array.length;
        int index = 0;
        while (true) {
            Random r = new Random();
            int rand = r.nextInt(length - index);
            random[index] = array[rand];
            index++;
            // For example, with ["a","b","c"], drawing 0 stores "a" and turns the array into
            // ["c","b","c"]; the next draw uses only the first two slots.
            array[rand] = array[length - index];
            if (index >= length) {
                break;
            }
        }
        return random;
    }

    public void setErrorListener(OnLinkAnswerErrorListener l) {
        errorListener = l;
    }

    public void setFinishListener(OnLinkPageFinishListener l) {
        finishListener = l;
    }

    /**
     * When true, checkSelects leaves out the success sound for the pair that finishes the page.
     */
    public void setLastPage(boolean isLastPage) {
        this.isLastPage = isLastPage;
    }
}
