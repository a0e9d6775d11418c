/*
 * Shrinks an activity's content view to the area left visible when the soft keyboard opens, and
 * restores it when the keyboard closes. install registers a global-layout listener on the first
 * child of android.R.id.content. That listener holds the instance, compares the window's visible
 * frame with the content height and calls applyHeight. The content child's LayoutParams must be
 * FrameLayout.LayoutParams, or the cast fails.
 */
package com.welrovex.danke.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftKeyboardResizer
{
	private int statusBarHeight = 0;
	private int visibleHeight = 0;
	private View contentChild;
	private FrameLayout.LayoutParams contentParams;
	private int baseOffset = 0;

	public static void install(final Activity activity)
	{
		new SoftKeyboardResizer(activity);
	}

	private SoftKeyboardResizer(final Activity activity)
	{
		statusBarHeight = getStatusBarHeight(activity);
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		contentChild = content.getChildAt(0);
		contentParams = (FrameLayout.LayoutParams) contentChild.getLayoutParams();
		final FrameLayout rlContent = content;
		contentChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{

			@Override
			public void onGlobalLayout()
			{
				int r = rlContent.getRootView().getHeight();
				int h = rlContent.getHeight();
				int visibleHeight = getVisibleHeight();
				// Only a change in visible height triggers a resize, since this listener runs on
				// every layout pass, including passes caused by applyHeight itself.
				if(visibleHeight != SoftKeyboardResizer.this.visibleHeight)
				{
					SoftKeyboardResizer.this.visibleHeight = visibleHeight;
					int diff = h - visibleHeight;
					// In multi-window mode any positive gap is treated as the keyboard. Otherwise
					// the gap must exceed a quarter of the content height, e.g. h = 1800 and a
					// visible height of 1000 give diff 800 > 450.
					if((Build.VERSION.SDK_INT >= 24) && activity.isInMultiWindowMode())
					{
						//分屏时，keyboard位于底部
						//diff>0时，分屏开启时键盘
						//diff<0时，分屏关闭时键盘
						if(diff>0)
						{
							applyHeight(h - diff);
						}
						else
						{
							// -1 is the value of MATCH_PARENT, so the content returns to full
							// height.
							applyHeight(-1);
						}
					}
					else if(diff > h / 4)
					{
						if(Build.VERSION.SDK_INT >= 19)
						{
							// On API 19 and later the status bar height is added back, so the
							// example above with a 72 px bar sets 1072 px.
							applyHeight(h - diff + statusBarHeight);
						}
						else
						{
							applyHeight(h - diff);
						}
					}
					else
					{
						applyHeight(-1);
					}
				}

			}
		});
	}

	private void applyHeight(int height)
	{
		// Skipping equal heights avoids requesting a layout that would fire the listener again.
		if(contentParams.height != height)
		{
			contentParams.height = height;
			contentChild.requestLayout();
		}
	}

	private int getVisibleHeight()
	{
		Rect r = new Rect();
		contentChild.getWindowVisibleDisplayFrame(r);
		return r.bottom - r.top;
	}

	private static int getStatusBarHeight(Context context)
	{
		return getSystemDimen(context, "status_bar_height");
	}

	private static int getSystemDimen(Context context, String _key)
	{
		// Reads the named dimension from the framework "android" package resources, in pixels.
		int id = context.getResources().getIdentifier(_key, "dimen", "android");
		return context.getResources().getDimensionPixelSize(id);
	}
}
