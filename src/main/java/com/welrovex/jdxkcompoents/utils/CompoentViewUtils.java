/*
 * Static helpers that turn one component's JSON object into a ready Android view for a course
 * page. They read fields with org.json getters, fill beans such as Text, Question,
 * BlankSelectQuestion, FlipCard and Message, and hand them to the matching view constructor.
 * Required keys use get* calls, so a missing or mistyped key throws, the stack trace is printed
 * and the factory returns null; callers must null-check every result. The three text builders
 * share the same text_align mapping and fragment parsing, and the two blank-select builders share
 * the same answer and font parsing, so a change to one copy has to be repeated in the others. The
 * class holds no state; besides the factories it offers an sp-to-pixel conversion, a font size
 * measurement and a random reorder of Word arrays.
 */
package com.welrovex.jdxkcompoents.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.BlankAnswer;
import com.welrovex.jdxkcompoents.bean.BlankQuestion;
import com.welrovex.jdxkcompoents.bean.BlankSelectQuestion;
import com.welrovex.jdxkcompoents.bean.CheckpointPage;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.bean.FlipCard;
import com.welrovex.jdxkcompoents.bean.Message;
import com.welrovex.jdxkcompoents.bean.Question;
import com.welrovex.jdxkcompoents.bean.Text;
import com.welrovex.jdxkcompoents.compoentview.BlankQuestionAnswersView;
import com.welrovex.jdxkcompoents.compoentview.BlankQuestionCompoentView;
import com.welrovex.jdxkcompoents.compoentview.BlankSelectCompoentView;
import com.welrovex.jdxkcompoents.compoentview.ChatComponentView;
import com.welrovex.jdxkcompoents.compoentview.ChoiceCompoentView;
import com.welrovex.jdxkcompoents.compoentview.CollapseTextCompoentView;
import com.welrovex.jdxkcompoents.compoentview.ComposeCompoentView;
import com.welrovex.jdxkcompoents.compoentview.FlipCardCompoentView;
import com.welrovex.jdxkcompoents.compoentview.GroupCompoentView;
import com.welrovex.jdxkcompoents.compoentview.ImageCompoentView;
import com.welrovex.jdxkcompoents.compoentview.MediaCompoentView;
import com.welrovex.jdxkcompoents.compoentview.QuestionGroupBlankSelectCompoentView;
import com.welrovex.jdxkcompoents.compoentview.RecommendImageView;
import com.welrovex.jdxkcompoents.compoentview.RecommendTextCompoentView;
import com.welrovex.jdxkcompoents.compoentview.TextCompoentView;
import com.welrovex.jdxkcompoents.compoentview.TitleCompoentView;
import com.welrovex.jdxkcompoents.constant.AnswerState;
import com.welrovex.jdxkcompoents.listener.InputBlandListener;
import com.welrovex.jdxkcompoents.listener.OnChildHoldingListener;
import com.welrovex.jdxkcompoents.listener.OnQuestionGroupItemFinishListener;
import com.welrovex.jdxkcompoents.listener.OnTagDisSelectListener;
import com.welrovex.jdxkcompoents.utils.iflytek.bean.Word;
import com.welrovex.jdxkcompoents.widget.CustomScorollView;
import com.welrovex.jdxkcompoents.widget.RatingBar;
import com.welrovex.jdxkcompoents.widget.answertext.AnswerTextView;
import com.welrovex.jdxkcompoents.widget.answertext.FlipCardView;
import com.bluejamesbond.text.DocumentView;
import com.bluejamesbond.text.style.TextAlignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建组件view的辅助类型
 */
public class CompoentViewUtils {

    /**
     * Inflates text_rectangle without a parent, so its root must itself be a TextView (the cast
     * fails otherwise) and the root's layout_ attributes are not applied until a caller adds it to
     * a container.
     */
    public static TextView getRectangleTextView(Context context, String text, String alignment) {
        View view = LayoutInflater.from(context).inflate(R.layout.text_rectangle, null);
        TextView textView = (TextView) view;
        // Only the exact lowercase strings "left" and "right" change the gravity; null, empty,
        // "center" and any other value, including "Left" because equals is case-sensitive, all end
        // up centered.
        if (alignment != null && alignment.length() > 0 && !alignment.equals("center")) {
            if (alignment.equals("left")) {
                textView.setGravity(Gravity.LEFT);
            } else if (alignment.equals("right")) {
                textView.setGravity(Gravity.RIGHT);
            } else {
                textView.setGravity(Gravity.CENTER);
            }
        } else {
            textView.setGravity(Gravity.CENTER);
        }
        textView.setText(text);
        return textView;
    }

    /**
     * Unlike the rectangle variant, the text goes into the child with id text and the whole
     * inflated layout is returned, so callers get the circle wrapper rather than the TextView
     * itself.
     */
    public static View getCircleTextView(Context context, String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.text_circle, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(text);
        return view;
    }

    /**
     * 根据组件信息得到主次标题view
     */
    public static TitleCompoentView getTitleView(Context context, JSONObject jsonObject) {
        try {
            // Both titles are required; if either key is absent the JSONException is logged and
            // null is returned instead of a view with a single title.
            String mainTitle = jsonObject.getString("main_title");
            String secondTitle = jsonObject.getString("second_title");
            return new TitleCompoentView(context, mainTitle, secondTitle);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    /**
     * 得到星星评分view
     */
    public static RatingBar getStarView(Context context, JSONObject jsonObject) {
        try {
            // level is required; when it is missing or not numeric no bar is built and the method
            // returns null.
            int level = jsonObject.getInt("level");
            RatingBar bar = new RatingBar(context);
            bar.setStar(level, false);
            return bar;
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    /**
     * 得到图片view
     */
    public static ImageCompoentView getImageView(Context context, JSONObject jsonObject, int pageNo, long pageId, long courseId) {
        try {
            // This overload reads preview_url with getString, so it is required here, and it
            // passes no scroll listener; the overload below makes preview_url optional.
            String pre_url = jsonObject.getString("preview_url");
            String url = jsonObject.getString("img_url");
            // cut_data must be a nested object holding integer width and height; a missing or
            // non-numeric size makes the whole view null.
            JSONObject dataObject = jsonObject.getJSONObject("cut_data");
            int width = dataObject.getInt("width");
            int height = dataObject.getInt("height");
            return new ImageCompoentView(context, pre_url, url, width, height, pageNo, pageId, courseId, null);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    /**
     * 得到图片view
     */
    public static ImageCompoentView getImageView(Context context, JSONObject jsonObject, int pageNo, long pageId, long courseId, CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener) {
        try {
            // optString yields an empty string when preview_url is absent, which the check below
            // turns into a fallback to img_url: for {img_url: "a.jpg", cut_data: {...}} a.jpg is
            // used as both preview and full image.
            String pre_url = jsonObject.optString("preview_url");
            String url = jsonObject.getString("img_url");
            JSONObject dataObject = jsonObject.getJSONObject("cut_data");
            int width = dataObject.getInt("width");
            int height = dataObject.getInt("height");
            String previewUrl = url;
            if (pre_url != null && pre_url.length() > 0) {
                previewUrl = pre_url;
            }
            return new ImageCompoentView(context, previewUrl, url, width, height, pageNo, pageId, courseId, onScrollOutTouchListener);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    /**
     * 得到图片链接view
     */
    public static ImageCompoentView getImageLinkView(Context context, JSONObject jsonObject, int pageNo, long pageId, long courseId, CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener) {
        try {
            // Both lookups read the same url key, and getString has already thrown if it is
            // absent, so whenever this method returns a view the preview and full image addresses
            // are the same string.
            String preUrl = jsonObject.optString("url");
            String url = jsonObject.getString("url");
            JSONObject dataObject = jsonObject.getJSONObject("cut_data");
            int width = dataObject.getInt("width");
            int height = dataObject.getInt("height");
            String previewUrl = url;
            if (preUrl != null && preUrl.length() > 0) {
                previewUrl = preUrl;
            }
            return new ImageCompoentView(context, previewUrl, url, width, height, pageNo, pageId, courseId, onScrollOutTouchListener);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    /**
     * 得到图片view
     */
    public static RecommendImageView getRecommendImageView(Context context, JSONObject jsonObject) {
        try {
            String pre_url = jsonObject.optString("preview_url");
            // img_url and the cut_data width and height are required and are what setUpImageView
            // receives; preview_url is optional here.
            String url = jsonObject.getString("img_url");
            JSONObject dataObject = jsonObject.getJSONObject("cut_data");
            int width = dataObject.getInt("width");
            int height = dataObject.getInt("height");
            String previewUrl = url;
            if (pre_url != null && pre_url.length() > 0) {
                previewUrl = pre_url;
            }
            RecommendImageView imageView = new RecommendImageView(context);
            imageView.setUpImageView(url, width, height);
            return imageView;
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    /**
     * 得到语音view
     */
    public static MediaCompoentView getVoiceView(Context context, JSONObject jsonObject, long pageId) {
        try {
            // url and description are required; duration is optional and stays 0 when absent.
            String url = jsonObject.getString("url");
            String description = jsonObject.getString("description");
            long duration = 0;
            if (jsonObject.has("duration")) {
                // optLong returns 0 for a value that is present but not numeric, so a bad duration
                // does not stop this overload from building the view.
                duration = jsonObject.optLong("duration");
            }

            MediaCompoentView mediaCompoentView = new MediaCompoentView(context);
            mediaCompoentView.setDescription(description);
            // The duration is multiplied by 1000 before it reaches the view, so a JSON duration of
            // 12 is passed as 12000.
            mediaCompoentView.setUrl(url, pageId, duration * 1000);
            return mediaCompoentView;
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    /**
     * 得到语音view
     */
    public static MediaCompoentView getVoiceView(Context context, JSONObject jsonObject, long pageId,boolean isRight) {
        try {
            String url = jsonObject.getString("url");
            String description = jsonObject.getString("description");
            long duration = 0;
            if (jsonObject.has("duration")) {
                // Unlike the overload above, getLong throws on a non-numeric duration, which sends
                // control to the catch block and makes this overload return null.
                duration = jsonObject.getLong("duration");
            }
            MediaCompoentView mediaCompoentView = new MediaCompoentView(context);
            // The cache flag is set before setUrl, so it is already in place when the URL is
            // handed to the view.
            mediaCompoentView.setGetCache(isRight);
            mediaCompoentView.setDescription(description);
            mediaCompoentView.setUrl(url, pageId, duration * 1000);
            return mediaCompoentView;
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    /**
     * 得到文字view
     */
    public static TextCompoentView getTextView(Context context, JSONObject jsonObject) {
        // LEFT is only the fallback; a recognised text_align value in the JSON replaces it.
        return getTextView(context, jsonObject, TextAlignment.LEFT);
    }

    /**
     * 得到文字view
     */
    public static TextCompoentView getTextView(Context context, JSONObject jsonObject, TextAlignment alignment) {
        ArrayList<Text> textArrayList = new ArrayList<>();
        try {
            // Alignment reading sits in its own try so a problem there is only logged and the
            // fragments are still parsed; an unrecognised value such as "middle" keeps the
            // alignment passed in.
            try {
                if (jsonObject.has("text_align")) {
                    String temp = jsonObject.getString("text_align");
                    if (temp.equalsIgnoreCase("left")) {
                        alignment = TextAlignment.LEFT;
                    } else if (temp.equalsIgnoreCase("right")) {
                        alignment = TextAlignment.RIGHT;
                    } else if (temp.equalsIgnoreCase("center")) {
                        alignment = TextAlignment.CENTER;
                    } else if (temp.equalsIgnoreCase("justify")) {
                        alignment = TextAlignment.JUSTIFIED;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // fragments and each fragment's text are required; one fragment without text aborts
            // the loop and the whole method returns null rather than a view with the readable
            // fragments.
            JSONArray textArray = jsonObject.getJSONArray("fragments");
            for (int i = 0; i < textArray.length(); i++) {
                JSONObject jsonObjectText = textArray.getJSONObject(i);
                String content = jsonObjectText.getString("text");
                Text text = new Text();
                // 0 is the size a fragment keeps when font_size is missing or unreadable;
                // setUpTextView uses 22 instead.
                int fontSize = 0;
                if (jsonObjectText.has("font_size")) {
                    try {
                        fontSize = jsonObjectText.getInt("font_size");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (jsonObjectText.has("color")) {
                    // When color exists but getString fails, setColor still runs, with null.
                    String color = null;
                    try {
                        color = jsonObjectText.getString("color");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    text.setColor(color);
                }

                boolean bold = false;
                if (jsonObjectText.has("bold")) {
                    try {
                        bold = jsonObjectText.getBoolean("bold");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (jsonObjectText.has("italic")) {
                    try {
                        text.italic = jsonObjectText.getBoolean("italic");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                text.setFontSize(fontSize);
                text.setContent(content);
                text.setBold(bold);
                //空白内容不保留样式
                if (text.content == null || ((text.content.length() >= 0) && (text.content.trim().length() > 0))) {

                } else {
                    // Reached only when content is non-null but empty or whitespace-only, e.g. "
                    // "; such a fragment loses color, italic and bold but keeps its font size. The
                    // test above reads the content field that setContent filled just before it.
                    text.color = null;
                    text.italic = false;
                    text.bold = false;
                }
                // Fragments are kept in JSON order, blank ones included, so spacing fragments
                // still reach the view.
                textArrayList.add(text);
            }
            return new TextCompoentView(context, textArrayList, alignment);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    /**
     * 设置文字view的内容
     */
    public static void setUpTextView(RecommendTextCompoentView textCompoentView, JSONObject jsonObject) {
        // Fills an existing view instead of creating one: alignment defaults to CENTER and a
        // fragment's font size to 22. On a JSONException setUpText is never called, so the view
        // keeps whatever it showed before.
        ArrayList<Text> textArrayList = new ArrayList<>();
        TextAlignment alignment = TextAlignment.CENTER;
        try {
            try {
                if (jsonObject.has("text_align")) {
                    String temp = jsonObject.getString("text_align");
                    if (temp.equalsIgnoreCase("left")) {
                        alignment = TextAlignment.LEFT;
                    } else if (temp.equalsIgnoreCase("right")) {
                        alignment = TextAlignment.RIGHT;
                    } else if (temp.equalsIgnoreCase("center")) {
                        alignment = TextAlignment.CENTER;
                    } else if (temp.equalsIgnoreCase("justify")) {
                        alignment = TextAlignment.JUSTIFIED;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONArray textArray = jsonObject.getJSONArray("fragments");
            for (int i = 0; i < textArray.length(); i++) {
                JSONObject jsonObjectText = textArray.getJSONObject(i);
                String content = jsonObjectText.getString("text");
                // 22 here, not 0 as in getTextView, is the size a fragment gets when font_size is
                // missing or unreadable.
                int fontSize = 22;
                Text text = new Text();
                if (jsonObjectText.has("font_size")) {
                    try {
                        fontSize = jsonObjectText.getInt("font_size");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (jsonObjectText.has("color")) {
                    String color = null;
                    try {
                        color = jsonObjectText.getString("color");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    text.setColor(color);
                }

                boolean bold = false;
                if (jsonObjectText.has("bold")) {
                    try {
                        bold = jsonObjectText.getBoolean("bold");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (jsonObjectText.has("italic")) {
                    try {
                        text.italic = jsonObjectText.getBoolean("italic");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                text.setFontSize(fontSize);
                text.setContent(content);
                text.setBold(bold);
                //空白内容不保留样式
                if (text.content == null || ((text.content.length() >= 0) && (text.content.trim().length() > 0))) {

                } else {
                    // Same blank-content rule as getTextView: empty or whitespace-only fragments
                    // drop color, italic and bold.
                    text.color = null;
                    text.italic = false;
                    text.bold = false;
                }
                textArrayList.add(text);
            }
            // Only reached when every fragment parsed; the whole list and the alignment are handed
            // over in one call.
            textCompoentView.setUpText(textArrayList, alignment);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Parses exactly like getTextView, with the caller's alignment as fallback and 0 as the
     * default font size, but builds a CollapseTextCompoentView; any required-key failure returns
     * null.
     */
    public static CollapseTextCompoentView getCollapseTextView(Context context, JSONObject jsonObject, TextAlignment alignment) {
        ArrayList<Text> textArrayList = new ArrayList<>();
        try {
            try {
                if (jsonObject.has("text_align")) {
                    String temp = jsonObject.getString("text_align");
                    if (temp.equalsIgnoreCase("left")) {
                        alignment = TextAlignment.LEFT;
                    } else if (temp.equalsIgnoreCase("right")) {
                        alignment = TextAlignment.RIGHT;
                    } else if (temp.equalsIgnoreCase("center")) {
                        alignment = TextAlignment.CENTER;
                    } else if (temp.equalsIgnoreCase("justify")) {
                        alignment = TextAlignment.JUSTIFIED;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONArray textArray = jsonObject.getJSONArray("fragments");
            for (int i = 0; i < textArray.length(); i++) {
                JSONObject jsonObjectText = textArray.getJSONObject(i);
                String content = jsonObjectText.getString("text");
                Text text = new Text();
                int fontSize = 0;
                if (jsonObjectText.has("font_size")) {
                    try {
                        fontSize = jsonObjectText.getInt("font_size");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (jsonObjectText.has("color")) {
                    String color = null;
                    try {
                        color = jsonObjectText.getString("color");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    text.setColor(color);
                }

                boolean bold = false;
                if (jsonObjectText.has("bold")) {
                    try {
                        bold = jsonObjectText.getBoolean("bold");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (jsonObjectText.has("italic")) {
                    try {
                        text.italic = jsonObjectText.getBoolean("italic");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                text.setFontSize(fontSize);
                text.setContent(content);
                text.setBold(bold);
                //空白内容不保留样式
                if (text.content == null || ((text.content.length() >= 0) && (text.content.trim().length() > 0))) {

                } else {
                    // Same blank-content rule as the other text builders: empty or whitespace-only
                    // fragments drop color, italic and bold.
                    text.color = null;
                    text.italic = false;
                    text.bold = false;
                }
                textArrayList.add(text);
            }
            return new CollapseTextCompoentView(context, textArrayList, alignment);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    /**
     * 获取最后一个文字片段的字号对应的字体尺寸
     */
    public static float getTextFragmentFontsize(JSONObject jsonObject){
        // Measures the text size for the last fragment only: its font_size (22 when absent), with
        // sizes below 12 replaced by 22, is set on a throwaway DocumentView and the resulting
        // paint size is returned. For example font_size 10 is measured as 22 and 30 as 30. The
        // result is -1 when fragments is empty, the size is 0 or less, or anything throws,
        // including a last entry that is not an object, since optJSONObject then returns null.
        try {
            JSONArray textArray = jsonObject.getJSONArray("fragments");
            if (textArray != null && textArray.length() > 0) {
                JSONObject jsonObjectText = textArray.optJSONObject(textArray.length() - 1);
                int fontSize = jsonObjectText.optInt("font_size", 22);
                if (fontSize > 0) {
                    // The DocumentView is local and never returned; it is created only to turn the
                    // size into a paint text size through its own layout parameters.
                    DocumentView documentView = new DocumentView(null);
                    documentView.getDocumentLayoutParams().setTextSize(2, fontSize < 12 ? 22.0F : fontSize);
                    float textSize = documentView.getPaint().getTextSize();
                    return textSize;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Every entry in data needs align, text, icon and nick; a single incomplete message makes the
     * whole chat view null. Messages keep their JSON order.
     */
    public static ChatComponentView getChatView(Context context, JSONObject jsonObject, long pageId, long courseId) {
        ArrayList<Message> messageArrayList = new ArrayList<Message>();
        try {
            JSONArray data = jsonObject.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.getJSONObject(i);
                String align = object.getString("align");
                String text = object.getString("text");
                String icon = object.getString("icon");
                String nick = object.getString("nick");

                Message message = new Message();
                message.setAlign(align);
                message.setText(text);
                message.setIcon(icon);
                message.setNick(nick);

                messageArrayList.add(message);
            }

            return new ChatComponentView(context, messageArrayList, pageId, courseId);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return null;
    }

    /**
     * 构建选择题view
     */
    public static ChoiceCompoentView getChoiceView(Context context, JSONObject jsonObject, int pageno, long courseId) {
        // Builds the same view with a null Course.
        return getChoiceView(context, jsonObject, pageno, courseId, null);
    }

    public static ChoiceCompoentView getChoiceView(Context context, JSONObject jsonObject, int pageno, long courseId, Course course) {
        try {
            Question question = new Question();
            // id is optional and becomes 0 when missing, while the question text is required.
            int id = jsonObject.optInt("id");
            String _question = jsonObject.getString("question");
            JSONArray optionsArray = jsonObject.getJSONArray("options");
            String[] options = new String[optionsArray.length()];
            for (int i = 0; i < optionsArray.length(); i++) {
                // Each option may be an object with a text field or a plain string; if the object
                // read fails the string read is tried, and if both fail that slot stays null while
                // the remaining options are still read.
                try {
                    JSONObject object = optionsArray.getJSONObject(i);
                    options[i] = object.getString("text");
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        options[i] = optionsArray.getString(i);
                    } catch (Exception e2) {
                        e.printStackTrace();
                    }
                }
            }
            // correct_answer is an array of integers copied in order; the separate integer key
            // correctAnswer read below is required too and stored through setAnswer.
            JSONArray correctAnswerArray = jsonObject.getJSONArray("correct_answer");
            int[] correctAnswers = new int[correctAnswerArray.length()];
            for (int i = 0; i < correctAnswerArray.length(); i++) {
                correctAnswers[i] = correctAnswerArray.getInt(i);
            }
            // tip, correct_feedback and error_feedback must all be arrays; they are stored as
            // JSONArray without further parsing.
            JSONArray help = jsonObject.getJSONArray("tip");
            JSONArray correctFeedback = jsonObject.getJSONArray("correct_feedback");
            JSONArray errorFeedback = jsonObject.getJSONArray("error_feedback");
            int answer = jsonObject.getInt("correctAnswer");
            String shape = "vertical";
            // shape is the one field with a silent fallback: a missing value keeps "vertical"
            // without logging.
            try {
                shape = jsonObject.getString("shape");
            } catch (Exception e) {
            }
            question.setQuestionId(id);
            question.setQuestion(_question);
            question.setOptions(options);
            question.setCorrcetAnswer(correctAnswers);
            question.setHelp(help);
            question.setCorrectFeedback(correctFeedback);
            question.setErrorFeedback(errorFeedback);
            question.setAnswer(answer);
            question.setShape(shape);

            return new ChoiceCompoentView(context, question, pageno, courseId, course);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    /**
     * 构建填空题view
     */
    public static BlankQuestionCompoentView getBlankCompoentView(Context context, JSONObject jsonObject, int pageno, long courseId, InputBlandListener inputBlandListener) {
        // Builds the same view with a null Course.
        return getBlankCompoentView(context, jsonObject, pageno, courseId, inputBlandListener, null);
    }

    public static BlankQuestionCompoentView getBlankCompoentView(Context context, JSONObject jsonObject, int pageno, long courseId, InputBlandListener inputBlandListener, Course course) {
        try {
            BlankQuestion question = new BlankQuestion();
            // Unlike the choice builder, id and shape are both required here, and every entry of
            // answers must be readable as a string.
            int id = jsonObject.getInt("id");
            JSONArray _answers = jsonObject.getJSONArray("answers");
            String[] answers = new String[_answers.length()];
            for (int i = 0; i < _answers.length(); i++) {
                answers[i] = _answers.getString(i);
            }
            JSONArray help = jsonObject.getJSONArray("tip");
            JSONArray correctFeedback = jsonObject.getJSONArray("correct_feedback");
            JSONArray errorFeedback = jsonObject.getJSONArray("error_feedback");
            String shape = jsonObject.getString("shape");

            question.setQuestionId(id);
            question.setHelp(help);
            question.setCorrectFeedback(correctFeedback);
            question.setErrorFeedback(errorFeedback);
            question.setAnswers(answers);
            question.setShape(shape);

            return new BlankQuestionCompoentView(context, question, pageno, courseId, inputBlandListener, course);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    /**
     * 得到填空题答案view
     */
    public static BlankQuestionAnswersView getBlankQuestionAnswersView(Context context, String[] answers) {
        // No parsing happens here; the answers array goes straight to the view.
        return new BlankQuestionAnswersView(context, answers);
    }

    /**
     * 获取分组view
     */
    public static GroupCompoentView getGroupCompoentView(Context context, JSONObject jsonObject) {
        try {
            // groupId, groupName and category are all required; because the catch takes any
            // Exception, every failure here returns null.
            long id = jsonObject.getLong("groupId");
            String name = jsonObject.getString("groupName");
            String category = jsonObject.getString("category");
            return new GroupCompoentView(context, id, name, category);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构建新填空题view
     */
    public static BlankSelectCompoentView getBlankSelectQuestion(Context context, JSONObject jsonObject, int pageNo, long courseId, Course course, OnChildHoldingListener onChildHoldingListener, AnswerTextView.OnTagClickListener onTagClickListener, OnTagDisSelectListener onTagDisSelectListener) {
        // Catches any Exception rather than only JSONException, so runtime failures while parsing,
        // including inside CompoentUtils.parseBlankItems, also turn into a null result.
        try {
            BlankSelectQuestion question = new BlankSelectQuestion();
            long id = jsonObject.getLong("id");
            question.setQuestionId(id);
            JSONArray jsonArray = jsonObject.getJSONArray("show_answers");
            ArrayList<BlankAnswer> blankAnswers = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String answerContent = object.getString("answer");
                // Empty answers are replaced by a single space so every BlankAnswer carries
                // non-empty content; all answers start unselected.
                if (answerContent == null || answerContent.length() <= 0) {
                    answerContent = " ";
                }
                BlankAnswer blankAnswer = new BlankAnswer();
                blankAnswer.setContent(answerContent);
                blankAnswer.setState(AnswerState.unselect);
                blankAnswers.add(blankAnswer);
            }
            question.setBlankAnswers(blankAnswers);
            JSONObject questionobject = jsonObject.getJSONObject("question");
            String _question = questionobject.getString("text");
            try {
                // appFontSize is converted with getDesityPx; when it is absent or unreadable 22 is
                // converted instead, e.g. 22 at a scaledDensity of 3.0 gives 66 pixels.
                int fontSize = questionobject.getInt("appFontSize");
                question.setFontSize(getDesityPx(context, fontSize));
            } catch (Exception e) {
                question.setFontSize(getDesityPx(context, 22F));
                e.printStackTrace();
            }
            // The question text is split into blank items by CompoentUtils.parseBlankItems; the
            // raw jsonObject is also given to the view constructor below.
            question.setBlankItems(CompoentUtils.parseBlankItems(_question));

            return new BlankSelectCompoentView(context, question, pageNo, courseId, course, onChildHoldingListener, jsonObject, onTagClickListener, onTagDisSelectListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构建题组中的新填空题view
     */
    public static QuestionGroupBlankSelectCompoentView getQuestionGroupBlankSelectCompoentView(Context context, JSONObject jsonObject, int pageNo, long courseId, CheckpointPage checkpointPage, OnChildHoldingListener onChildHoldingListener, AnswerTextView.OnTagClickListener onTagClickListener, OnTagDisSelectListener onTagDisSelectListener, OnQuestionGroupItemFinishListener onQuestionGroupItemFinishListener) {
        // Same parsing as getBlankSelectQuestion, step for step, but the result goes to a view
        // tied to a CheckpointPage and a group-finish listener; any change to the parsing must be
        // made in both methods.
        try {
            BlankSelectQuestion question = new BlankSelectQuestion();
            long id = jsonObject.getLong("id");
            question.setQuestionId(id);
            JSONArray jsonArray = jsonObject.getJSONArray("show_answers");
            ArrayList<BlankAnswer> blankAnswers = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String answerContent = object.getString("answer");
                if (answerContent == null || answerContent.length() <= 0) {
                    answerContent = " ";
                }
                BlankAnswer blankAnswer = new BlankAnswer();
                blankAnswer.setContent(answerContent);
                blankAnswer.setState(AnswerState.unselect);
                blankAnswers.add(blankAnswer);
            }
            question.setBlankAnswers(blankAnswers);
            JSONObject questionobject = jsonObject.getJSONObject("question");
            String _question = questionobject.getString("text");
            try {
                int fontSize = questionobject.getInt("appFontSize");
                question.setFontSize(getDesityPx(context, fontSize));
            } catch (Exception e) {
                question.setFontSize(getDesityPx(context, 22F));
                e.printStackTrace();
            }
            question.setBlankItems(CompoentUtils.parseBlankItems(_question));

            return new QuestionGroupBlankSelectCompoentView(context, question, pageNo, courseId, checkpointPage, onChildHoldingListener, jsonObject, onTagClickListener, onTagDisSelectListener, onQuestionGroupItemFinishListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Multiplies by scaledDensity, which includes the user's font scale, and truncates toward
     * zero: 22 at 2.625 gives 57.75, returned as 57.
     */
    public static int getDesityPx(Context context, float sp) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * fontScale);
    }

    /**
     * 得到翻页view
     */
    public static FlipCardCompoentView getFlipCardView(Context context, JSONObject object, HashMap<Long, Course.CoursePage> pageHashMap, FlipCardView.OnTagClickListener onTagClickListener) {
        try {
            // sub_pages and each card's text and pages are required; align is optional, defaults
            // to "left" and only logs when missing.
            JSONArray subPages = object.getJSONArray("sub_pages");
            ArrayList<FlipCard> flipCards = new ArrayList<>();
            String align = "left";
            try {
                align = object.getString("align");
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i = 0; i < subPages.length(); i++) {
                FlipCard flipCard = new FlipCard();
                JSONObject flipCardJsonObject = subPages.getJSONObject(i);
                String content = flipCardJsonObject.getString("text");
                flipCard.setContent(content);
                JSONArray pageJsonArray = flipCardJsonObject.getJSONArray("pages");
                ArrayList<Course.CoursePage> coursePageArrayList = new ArrayList<>();
                for (int j = 0; j < pageJsonArray.length(); j++) {
                    // Page ids are looked up in pageHashMap with the long boxed to a Long key; ids
                    // with no entry, or a null map, are skipped silently, so pages [5, 9] with
                    // only 5 mapped give a card with one page, and a card may end up with none.
                    long pageId = pageJsonArray.getLong(j);
                    if (pageHashMap != null && pageHashMap.get(pageId) != null) {
                        coursePageArrayList.add(pageHashMap.get(pageId));
                    }
                }
                flipCard.setCoursePages(coursePageArrayList);
                flipCards.add(flipCard);
            }
            // Cards keep sub_pages order, and align is passed on as the raw string rather than
            // mapped like text_align.
            return new FlipCardCompoentView(context, flipCards, onTagClickListener, align);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构建组合view
     */
    public static ComposeCompoentView getComposeView(Context context, JSONObject jsonObject, int pageno, long courseId, Course.CoursePage coursePage, CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener) {
        // No parsing happens here; the view reads the JSON itself in setWidgetJson, so this method
        // never returns null.
        ComposeCompoentView choiceCompoentView = new ComposeCompoentView(context);
        choiceCompoentView.setWidgetJson(jsonObject, pageno, courseId, coursePage, onScrollOutTouchListener);
        return choiceCompoentView;
    }

    /**
     * 讯飞单词随机
     */
    public static Word[] random(Word[] originals) {
        // Returns the words in random order by drawing without replacement. The input array is
        // overwritten during the draw and afterwards holds duplicates, so callers must not reuse
        // it; an empty array gives an empty result.
        Word[] modified = new Word[originals.length];
        Random rand = new Random();
        for (int i = 0, n = originals.length, m; i < n; ++i) {
            // m picks among the n - i entries still in play, which always sit at the front of
            // originals.
            m = rand.nextInt(n - i);
            modified[i] = originals[m];
            // The drawn slot is refilled with the last entry still in play, shrinking the pool
            // from the end. Example with [A, B, C]: m = 1 takes B and leaves [A, C, C]; m = 0 then
            // takes A and leaves [C, C, C]; the last draw takes C, giving [B, A, C].
            originals[m] = originals[n - 1 - i];
        }
        return modified;
    }
}
