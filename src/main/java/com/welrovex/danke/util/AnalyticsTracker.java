/*
 * Builds property objects for analytics events and hands them to the shared SensorsDataAPI
 * instance, with one static method per event. Each method creates a fresh JSONObject, fills it
 * from its arguments, then calls track. The two timed events instead call trackTimerBegin or
 * trackTimerEnd. Numeric ids are added only when positive, and many strings only when non-empty,
 * so absent values are left out rather than sent as zero or blank. Except for the timer start in
 * trackVideoPlayTime, all building and sending sits in a try block whose exceptions go to
 * ErrorLogger.log, so callers see no failure.
 */
package com.welrovex.danke.util;

import android.content.Context;
import android.text.TextUtils;

import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import org.json.JSONObject;

/**
 * Holds no fields, so methods share no state; only the videoPlayTime timer needs a begin call
 * before its end call.
 */
public class AnalyticsTracker {

	/**
	 * 尝试去学习某个课程
     */
	public static void trackTryToLearnCourse(long albumId, long seriesId,
			long packageId, String albumName) {
		// The > 0 guards treat zero and negative ids as absent; e.g. albumId 12, seriesId 0,
		// packageId -1 yields only {"albumId":12} plus albumName if EmptyUtils.isNotEmpty accepts
		// it.
		try {
			JSONObject jsonObject = new JSONObject();
			if (albumId > 0) {
				jsonObject.put("albumId", albumId);
			}
			if (seriesId > 0) {
				jsonObject.put("seriesId", seriesId);
			}
			if (packageId > 0) {
				jsonObject.put("packageId", packageId);
			}
			if (EmptyUtils.isNotEmpty(albumName)) {
				jsonObject.put("albumName", albumName);
			}
			// The same event name is also sent by trackCourseLearnOrTry when its isStudy flag is
			// true, with a courseId key that this method never sets.
			SensorsDataAPI.sharedInstance().track("tryToLearnCourse",
					jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 开始去学习某个课程
     */
	public static void trackLearnCourse(long albumId, long seriesId,
			long packageId, long lessonId, String albumName) {
		// Same guard pattern as trackTryToLearnCourse, plus the lesson id.
		try {
			JSONObject jsonObject = new JSONObject();
			if (albumId > 0) {
				jsonObject.put("albumId", albumId);
			}
			if (packageId > 0) {
				jsonObject.put("packageId", packageId);
			}
			if (seriesId > 0) {
				jsonObject.put("seriesId", seriesId);
			}
			if (lessonId > 0) {
				// The lesson id is sent under the key "courseId", so consumers of learnCourse must
				// read that key rather than a lessonId key.
				jsonObject.put("courseId", lessonId);
			}
			if (EmptyUtils.isNotEmpty(albumName)) {
				jsonObject.put("albumName", albumName);
			}
			SensorsDataAPI.sharedInstance()
					.track("learnCourse", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 课程学习时长打点
     */
	public static void trackLessonStudyTime(String type, String albumName,
			String lessonName, String link_position) {
		try {
			// The keys do not follow the parameter names: type goes under "content" and
			// link_position under "type".
			JSONObject jsonObject = new JSONObject();
			if (EmptyUtils.isNotEmpty(type)) {
				jsonObject.put("content", type);
			}
			if (EmptyUtils.isNotEmpty(albumName)) {
				jsonObject.put("album_name", albumName);
			}
			if (EmptyUtils.isNotEmpty(lessonName)) {
				jsonObject.put("lesson_name", lessonName);
			}
			if (EmptyUtils.isNotEmpty(link_position)) {
				jsonObject.put("type", link_position);
			}
			// trackTimerEnd closes the SDK timer named "lessonStudyTime", and the SDK measures
			// duration from a timer started under the same name; this class only ends it.
			SensorsDataAPI.sharedInstance().trackTimerEnd("lessonStudyTime",
                    jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 书籍是否过期打点
	 */
	public static void trackBookExpireStatus(boolean isValid, String strSku) {
		try {
			JSONObject jsonObject = new JSONObject();
			// bookExpire always gets one of two fixed literals chosen by isValid, and strSku is
			// sent under the key "popup" when present.
			if (isValid) {
				jsonObject.put("bookExpire", "有效");
			} else {
				jsonObject.put("bookExpire", "过期");
			}
			if (EmptyUtils.isNotEmpty(strSku)) {
				jsonObject.put("popup", strSku);
			}

			SensorsDataAPI.sharedInstance()
					.track("userStatusHome", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 入口_用户点击书籍的-更多-以及播放音频打点 点击“听好书”
	 */
	public static void trackClickListenBook(boolean hasMore,
			boolean hasPlayAudio) {
		try {
			JSONObject jsonObject = new JSONObject();
			// position names the home section that was tapped; moreButton and playAudio carry the
			// literal 是 or 否 from the two flags.
			jsonObject.put("position", "听好书");
			jsonObject.put("moreButton", hasMore ? "是" : "否");
			jsonObject.put("playAudio", hasPlayAudio ? "是" : "否");
			SensorsDataAPI.sharedInstance().track("clickHome", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	/**
	 * 入口_用户点击书籍的-更多-以及播放音频打点 点击“会员专区”
	 */
	public static void trackClickMemberZone(boolean hasMore,
			boolean hasPlayAudio) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("position", "会员专区");
			jsonObject.put("moreButton", hasMore ? "是" : "否");
			jsonObject.put("playAudio", hasPlayAudio ? "是" : "否");
			// Same property layout as trackClickListenBook, but the event name is clickBookHome
			// instead of clickHome.
			SensorsDataAPI.sharedInstance().track("clickBookHome", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 入口_用户点击书籍的-更多-以及播放音频打点 点击“分类推荐”
     */
	public static void trackClickCategoryRecommend(Context mContext, boolean hasMore) {
		// Sends only position and moreButton, with no playAudio property; mContext is not read.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("position", "分类推荐");
			jsonObject.put("moreButton", hasMore ? "是" : "否");
			SensorsDataAPI.sharedInstance().track("clickHome", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 入口_用户点击书籍的-更多-以及播放音频打点 点击“免费公开课”
     */
	public static void trackClickFreeCourses(boolean hasMore) {
		// Same layout as trackClickCategoryRecommend with a different position literal.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("position", "免费公开课");
			jsonObject.put("moreButton", hasMore ? "是" : "否");
			SensorsDataAPI.sharedInstance().track("clickHome", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 入口_用户点击书籍的-更多-以及播放音频打点 点击“免费专栏”
	 */
	public static void trackClickFreeColumn(boolean hasMore,
			boolean hasPlayAudio) {
		// Same three-property layout as trackClickListenBook under clickHome, with its own
		// position literal.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("position", "免费专栏");
			jsonObject.put("moreButton", hasMore ? "是" : "否");
			jsonObject.put("playAudio", hasPlayAudio ? "是" : "否");
			SensorsDataAPI.sharedInstance().track("clickHome", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 入口_分享统计打点
	 */
	public static void trackShare(String platform, String key, String source,
			int price, String albumName, String lessonName, int freeFlag) {
		try {
			JSONObject jsonObject = new JSONObject();
			// target and share_name are put without checks; org.json's put with a null value
			// removes the key, so a null platform or key is simply absent.
			jsonObject.put("target", platform);
			jsonObject.put("share_name", key);
			if (EmptyUtils.isNotEmpty(source)) {
				jsonObject.put("share_source", source);
			}
			// price goes under "discount" only when positive, so a price of 0 sends no discount
			// key.
			if (price > 0) {
				jsonObject.put("discount", price);
			}
			if (EmptyUtils.isNotEmpty(albumName)) {
				jsonObject.put("album_name", albumName);
			}
			if (EmptyUtils.isNotEmpty(lessonName)) {
				jsonObject.put("lesson_name", lessonName);
			}
			// -1 means "omit"; 1 sends 是 and any other value, e.g. 0 or 2, sends 否.
			if (freeFlag != -1) {
				jsonObject.put("free", freeFlag == 1 ? "是" : "否");
			}
			SensorsDataAPI.sharedInstance().track("clickShare", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 入口_统计点击读课操作打点
	 */
	public static void trackVisitBook(String app_level, String album_name,
                                      String lesson_id) {
		try {
			JSONObject jsonObject = new JSONObject();
			// level is put unconditionally, while the two names use TextUtils.isEmpty, which skips
			// both null and "". lesson_id is sent under "lesson_name".
			jsonObject.put("level", app_level);
			if (!TextUtils.isEmpty(album_name)) {
					jsonObject.put("album_name", album_name);
			}
			if (!TextUtils.isEmpty(lesson_id)) {
				jsonObject.put("lesson_name", lesson_id);
			}
			SensorsDataAPI.sharedInstance().track("visitBook", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 入口_统计课程学习页-课程简介打点
	 * @param album_name 课程名称
	 * @param lesson_name 课件名称
	 */
	public static void trackVisitLessonContent(String album_name, String lesson_name, String type) {
		try {
			JSONObject jsonObject = new JSONObject();
			// All three values are put without checks, so a null argument just leaves its key out
			// of the event.
			jsonObject.put("album_name", album_name);
			jsonObject.put("lesson_name", lesson_name);
			jsonObject.put("type", type);
			SensorsDataAPI.sharedInstance().track("visitLessonContent", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Sends visitBookShare with album_name and source as given, with no emptiness checks.
	 */
	public static void trackVisitBookShare(String album_name, String source) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("album_name", album_name);
			jsonObject.put("source", source);
			SensorsDataAPI.sharedInstance().track("visitBookShare", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 入口_用户访问某节课-评论区域点位打点
     */
	public static void trackVisitLessonComment(String album_name,
			String lesson_name) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("album_name", album_name);
			jsonObject.put("lesson_name", lesson_name);
			SensorsDataAPI.sharedInstance().track("visitLessonComment",
					jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 入口_用户访问直播内容点位打点
     */
	public static void trackVisitLiveContent(String album_name,
			String lesson_name) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("album_name", album_name);
			jsonObject.put("lesson_name", lesson_name);
			SensorsDataAPI.sharedInstance().track("visitLiveContent",
					jsonObject);
		} catch (Exception e){
			ErrorLogger.log(e);
		}
	}

	/**
	 *  入口_用户点击查看课程学习详情打点
     */
	public static void trackCourseLearnOrTry(long albumId, long seriesId,
			long packageId, long lessonId, String albumName, boolean isStudy) {
		try {
			JSONObject jsonObject = new JSONObject();
			// Builds the same properties as trackLearnCourse, including courseId for the lesson
			// id.
			if (albumId > 0) {
				jsonObject.put("albumId", albumId);
			}
			if (packageId > 0) {
				jsonObject.put("packageId", packageId);
			}
			if (seriesId > 0) {
				jsonObject.put("seriesId", seriesId);
			}
			if (lessonId > 0) {
				jsonObject.put("courseId", lessonId);
			}
			if (EmptyUtils.isNotEmpty(albumName)) {
				jsonObject.put("albumName", albumName);
			}
			// isStudy true sends tryToLearnCourse and false sends learnCourse, both with the
			// properties built above.
			if (isStudy) {
				SensorsDataAPI.sharedInstance().track("tryToLearnCourse",
						jsonObject);
			} else {
				SensorsDataAPI.sharedInstance().track("learnCourse",
						jsonObject);
			}
		} catch (Exception e){
			ErrorLogger.log(e);
		}
	}

	/**
	 * 视频播放、暂停时间打点
     */
	public static void trackVideoPlayTime(boolean begin, String type,
			String albumName, String lesson) {
		// The begin branch starts the SDK timer with no properties and sits outside the try block,
		// so an exception from it reaches the caller. A later call with begin false ends the same
		// timer and attaches content, album_name and lesson_name.
		if (begin) {
			SensorsDataAPI.sharedInstance().trackTimerBegin("videoPlayTime");
		} else {
			try{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("content", type);
				jsonObject.put("album_name", albumName);
				jsonObject.put("lesson_name", lesson);
				SensorsDataAPI.sharedInstance().trackTimerEnd("videoPlayTime",
                        jsonObject);
			}catch (Exception e){
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * 视频播放打点
     */
	public static void trackVideoPlay(String type, String albumName,
			String lesson) {
		try {
			JSONObject jsonObject = new JSONObject();
			// No emptiness checks here: every property is put as given.
			jsonObject.put("content", type);
			jsonObject.put("album_name", albumName);
			jsonObject.put("lesson_name", lesson);
			SensorsDataAPI.sharedInstance().track("videoPlay", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 视频结束的时候
     */
	public static void trackVideoEnd(String type, String albumName,
			String lesson) {
		try{
			JSONObject jsonObject = new JSONObject();
			// Same three properties as trackVideoPlay under the videoEnd event.
			jsonObject.put("content", type);
			jsonObject.put("album_name", albumName);
			jsonObject.put("lesson_name", lesson);
			SensorsDataAPI.sharedInstance().track("videoEnd", jsonObject);
		}catch (Exception e){
			ErrorLogger.log(e);
		}
	}

    /**
     * 视频快进快退时
     */
    public static void trackVideoFastForward(String type, String album_name, String lesson_name, long position, String direction) {
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("content", type);
            jsonObject.put("album_name", album_name);
            jsonObject.put("lesson_name", lesson_name);
            // position is sent as a raw long and direction as given, under the short event name
            // "videoFF".
            jsonObject.put("position", position);
            jsonObject.put("direction", direction);
            SensorsDataAPI.sharedInstance().track("videoFF", jsonObject);
        }catch (Exception e){
            ErrorLogger.log(e);
        }
    }

	/**
	 * 课程学习页下载打点
     */
	public static void trackClickLessonDownload(String album, String lesson, String type) {
		try {
			JSONObject jsonObject = new JSONObject();
			// album and lesson are always put; only type is optional.
			jsonObject.put("album_name", album);
			jsonObject.put("lesson_name", lesson);
			if (EmptyUtils.isNotEmpty(type)) {
				jsonObject.put("type", type);
			}
			SensorsDataAPI.sharedInstance().track("clickLessonDownload", jsonObject);
		}catch (Exception e){
			ErrorLogger.log(e);
		}
	}

	/**
	 * 获取点击类型打点
     */
	public static void trackClickByType(String eventName, String type, String name) {
		try {
			// A null or empty type or name sends nothing at all; the early return skips the event
			// entirely.
			if (EmptyUtils.isEmpty(type) || EmptyUtils.isEmpty(name)) {
				return;
			}
			JSONObject jsonObject = new JSONObject();
			// Type matching ignores case and picks the property key; e.g. "series" puts
			// series_name. An unknown type such as "BOOK" falls through and still sends eventName
			// with an empty property object.
			if ("ALBUM".equalsIgnoreCase(type)) {
				jsonObject.put("album_name", name);
			} else if ("PROJECT".equalsIgnoreCase(type)
					|| "SERIES".equalsIgnoreCase(type)) {
				jsonObject.put("series_name", name);
			} else if ("LIVE".equalsIgnoreCase(type)
					|| "VIDEO".equalsIgnoreCase(type)) {
				jsonObject.put("live_name", name);
			} else if ("URL".equalsIgnoreCase(type)) {
				jsonObject.put("url_name", name);
			} else if ("REC".equalsIgnoreCase(type)) {
				jsonObject.put("recommend_name", name);
			}
			// The event name comes from the caller, unlike every other method here.
			SensorsDataAPI.sharedInstance().track(eventName, jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 赠书购买点击打点
	 *
	 * @param place place 位置
	 * @param album album_name
     */
	public static void trackClickBuyGift(String place , String album) {
		try {
			JSONObject jsonObject = new JSONObject();
			// place goes under the key "position", and both values are put without checks.
			jsonObject.put("position", place);
			jsonObject.put("album_name", album);
			SensorsDataAPI.sharedInstance().track("clickBuyGift", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 内容栏点击打点
	 * @param type 点击位置
	 * @param albumName 书名
	 * @param lesson 课程名称
     */
	public static void trackClickContentBar(String type, String albumName, String lesson) {
		try {
			JSONObject jsonObject = new JSONObject();
			// position is always put, while albumName and lesson are skipped when null or "".
			jsonObject.put("position", type);
			if (!TextUtils.isEmpty(albumName)) {
				jsonObject.put("album_name", albumName);
			}
			if (!TextUtils.isEmpty(lesson)) {
				jsonObject.put("lesson_name", lesson);
			}
			SensorsDataAPI.sharedInstance().track("clickContentBar", jsonObject);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
