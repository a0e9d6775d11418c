/*
 * Renders a list of chat messages as a vertical stack of items, inflating a left or right item
 * layout for each message and filling its avatar, nickname and text. courseId and queryId are only
 * passed on to the image loader when fetching each avatar.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.Message;
import com.welrovex.jdxkcompoents.imageloader.CourseImageManager;
import com.welrovex.jdxkcompoents.utils.Util;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import java.util.ArrayList;

public class ChatComponentView extends LinearLayout {

	private Context context;
	private ArrayList<Message> messages;
	private LinearLayout chatLayout;

	public ChatComponentView(Context context, ArrayList<Message> messages, long courseId, long queryId) {
		this(context, null, messages, courseId, queryId);
	}

	public ChatComponentView(Context context, AttributeSet attrs,
			ArrayList<Message> messages, long courseId, long queryId) {
		super(context, attrs);
		this.context = context;
		this.messages = messages;
		// Inflating with attachToRoot true adds the layout under this view, where the chatLayout
		// container is then found.
		View view = LayoutInflater.from(context).inflate(R.layout.compoent_chat_view, this, true);
		chatLayout = (LinearLayout) view.findViewById(R.id.chatLayout);
		for (int i = 0; i < this.messages.size(); i++) {
			Message msg = this.messages.get(i);
			View chatItem = null;
			// Only an exact "left" value picks the left layout; any other align value gets the
			// right one.
			if (msg.getAlign().equals("left")) {
				chatItem = LayoutInflater.from(context).inflate(R.layout.chat_item_left, null);
			} else {
				chatItem = LayoutInflater.from(context).inflate(R.layout.chat_item_right, null);
			}
			ImageView avatar = (ImageView) chatItem.findViewById(R.id.avatar);
			// An avatar load failure is logged and the loop goes on, so one bad icon does not stop
			// the other messages from showing.
			try {
				CourseImageManager.getInstance().fetchCourseImage(avatar, msg.getIcon(), 150, R.drawable.chat_avatar_bg, courseId, queryId, null);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}

			TextView name = (TextView) chatItem.findViewById(R.id.nickname);
			name.setText(msg.getNick());
			TextView content = (TextView) chatItem.findViewById(R.id.content);
			content.setText(msg.getText());
			// Adds 10 px of extra space per line on top of a 1.1 line height multiplier.
			content.setLineSpacing(10, 1.1f);
			LinearLayout.LayoutParams chatItemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			chatItemLayoutParams.topMargin = Util.dip2px(30);
			chatLayout.addView(chatItem);
		}
	}
	
}
