/*
 * Holds the form fields for submitting one answer to a question and flattens them into the string
 * map that BaseRequest posts. Which extra fields are sent depends on type. No GET query is added,
 * and the reply's data is parsed as plain BaseResponseData.
 */
package com.welrovex.jdxkcompoents.net.data;

import com.welrovex.jdxkcompoents.net.BaseRequestData;
import com.welrovex.jdxkcompoents.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class PostAnswerQuestionData extends BaseRequestData {

	public long courseId;

	public long questionId;

	public int answer;

	public int type;

	public String url;

	public JSONArray blankAnswers;
	public JSONArray blankAnswersIsRight;

	/**
	 * 改问题是否正确
	 */
	public boolean isRight;

	public String result;
	public double score;

	@Override
	public Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		// Numbers and booleans become strings by concatenation, for example courseId 12 becomes
		// "12" and isRight becomes "true" or "false".
		params.put("courseId", courseId + "");
		params.put("questionId", questionId + "");
		params.put("answer", answer + "");
		params.put("type", type + "");
		if (url != null) {
			params.put("url", url);
		}
		// For type 2 or 4 both blank arrays are sent as JSON text, so they must be set for those
		// types.
		if (type == 2 || type == 4) {
			params.put("blankAnswers", blankAnswers.toString());
			params.put("blankAnswersIsRight", blankAnswersIsRight.toString());
		}
		params.put("isRight", isRight + "");
		// Type 3 always sends score, which as a double gives "85.0" for 85, and adds result only
		// when it is non-null.
		if (type == 3) {
			if (result != null) {
				params.put("result", result);
			}
			params.put("score", score + "");
		}

		return params;
	}

	@Override
	public Class<?> getResponseDataClass() {
		return BaseResponseData.class;
	}

	@Override
	public String getStringParams() {
		return "";
	}
}
