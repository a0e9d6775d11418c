/*
 * ListView adapter that shows suggested words, colours the first occurrence of the current keyword
 * in each, and passes the tapped word to a listener. setWords replaces the list with a copy and
 * refreshes the view. setKeyword only stores the keyword, so the new highlight appears the next
 * time rows are bound. Each row's holder also serves as that row's click listener.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class SuggestWordAdapter2 extends BaseAdapter {
    /**
     * With an empty keyword, getView skips highlighting entirely.
     */
    private String keyword = "";

    public interface OnWordClickListener {
        void onWordClick(String word);
    }

    /**
     * The holder reads the word from its TextView at click time, so it always reports the word
     * currently bound to the row. toString drops any highlight span.
     */
    private class WordViewHolder implements View.OnClickListener {
        ImageView dividerView;
        TextView wordView;

        @SensorsDataInstrumented
        @Override
        public void onClick(View v) {
            // With no listener set, a tap only reaches the analytics call.
            if (listener != null) {
                listener.onWordClick(wordView.getText().toString());
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }

    private Context context;
    private String[] words;
    private OnWordClickListener listener;

    public SuggestWordAdapter2(Context context) {
        this.context = context;
        // Starting with an empty array makes getCount return 0 until setWords is called.
        this.words = new String[0];
    }

    @Override
    public int getCount() {
        return words.length;
    }

    @Override
    public Object getItem(int position) {
        return words[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WordViewHolder holder;
        // A new row is inflated and its holder stored as the view tag; a recycled row gets its
        // holder back from that tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_suggest_word_list, null);
            holder = new WordViewHolder();
            holder.dividerView = (ImageView) convertView.findViewById(R.id.image_divider_line);
            holder.wordView = (TextView) convertView.findViewById(R.id.text_suggest_word);
            convertView.setTag(holder);
        } else {
            holder = (WordViewHolder) convertView.getTag();
        }

        // 是否有关键字
        String word = words[position];
        // Only the first match is coloured. For example, keyword "ab" in "xabab" gives index 1, so
        // the span covers characters 1 to 3 and the second "ab" stays plain. A null keyword also
        // counts as empty here.
        if (!TextUtils.isEmpty(keyword) && word.indexOf(keyword) >= 0) {
            int index = word.indexOf(keyword);
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            spannable.append(word);
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFAF0A")), index, index
                    + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.wordView.setText(spannable);
        } else {
            holder.wordView.setText(words[position]);
        }

        // The holder is attached again on every bind, so a reused row keeps working as its own
        // click listener.
        holder.wordView.setOnClickListener(holder);
        return convertView;
    }

    public void setWords(String[] words) {
        if (words != null) {
            // The array is cloned so later changes to the caller's array do not change the rows. A
            // null argument becomes an empty list.
            this.words = words.clone();
        } else {
            this.words = new String[0];
        }
        notifyDataSetChanged();
    }

    public void setOnWordClickListener(OnWordClickListener listener) {
        this.listener = listener;
    }

    public void setKeyword(String keyword) {
        // There is no notifyDataSetChanged here, so rows already on screen keep their old
        // highlight until the list redraws them.
        this.keyword = keyword;
    }
}
