/*
 * Shows the result of a spoken-answer assessment: the total score from the "score" extra and the
 * read text from "content", with each assessed word coloured by its score. Word scores come from
 * the XML in the "result" extra, parsed by XmlResultParser into sentences and words. One button
 * just closes; the other returns result code 900 with "nextpage" set to true, so the caller can
 * move on. Like the help dialog, it tags the shared media manager as HELP and stops playback on
 * destroy only if that tag is unchanged.
 */
package com.welrovex.jdxkcompoents.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CompoentMediaManager;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.utils.iflytek.XmlResultParser;
import com.welrovex.jdxkcompoents.utils.iflytek.bean.Sentence;
import com.welrovex.jdxkcompoents.utils.iflytek.bean.Word;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

/**
 * 口语反馈
 *
 */
public class SpeechFeedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speech_feed);
        CompoentMediaManager.getInstance().setTag(CompoentMediaManager.MEDIA.HELP);
        String content = getIntent().getStringExtra("content");
        String result = getIntent().getStringExtra("result");
        int score = getIntent().getIntExtra("score", 0);
        ((TextView) findViewById(R.id.score)).setText("综合得分: " + score);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("nextpage", true);
                // Result code 900 with the "nextpage" flag tells the caller to advance; the plain
                // close button sets no result.
                setResult(900, intent);
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        XmlResultParser parse = new XmlResultParser();
        ArrayList<Sentence> list = parse.parse(result).sentences;
        if (list != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(content);
            String temp = content.toLowerCase();
            // Search start for the next word, so that words are matched left to right and a
            // repeated word maps to its next occurrence rather than the first.
            int tempLength = 0;
            for (int i = 0; i < list.size(); i++) {
                ArrayList<Word> words = list.get(i).words;
                if (words != null) {
                    for (int j = 0; j < words.size(); j++) {
                        Word word = words.get(j);
                        if (word != null && word.content != null) {
                            // The check covers the whole text, but the search starts at
                            // tempLength; if the word occurs only earlier, indexOf returns -1,
                            // setSpan throws, and the exception is logged.
                            if (temp.contains(word.content)) {
                                int index = temp.indexOf(word.content, tempLength);
                                // Scores above 4 stay black, scores from 2 through 4 turn amber,
                                // and lower scores turn red; for example, total_score 3 gives
                                // #FFB800.
                                String color = word.total_score > 4 ? "#000000" : (word.total_score >= 2 ? "#FFB800" : "#FF7A75");
                                tempLength = index + word.content.length();
                                try {
                                    // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text
                                    // inserted at either edge is not coloured.
                                    builder.setSpan(new ForegroundColorSpan(Color.parseColor(color)), index, index + word.content.length(), 33);
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        }
                    }
                }
            }
            ((TextView) findViewById(R.id.content)).setText(builder);
        }
    }

    @Override
    protected void onDestroy() {
        if (CompoentMediaManager.getInstance().getTag() == CompoentMediaManager.MEDIA.HELP) {
            CompoentMediaManager.getInstance().stop();
        }
        super.onDestroy();
    }
}
