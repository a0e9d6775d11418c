/*
 * Renders a course page's list of components as native views stacked in a vertical container
 * inside a custom scroll view. updateViews clears that container and passes the items to
 * parsePageJson. For each item, parsePageJson reads the type, taken from the item or, when the
 * item has none, from its JSON content, and builds the matching view through CompoentViewUtils.
 * Most components get 20dp side margins, while images span the full width. An unknown type shows
 * an update banner and stops the build, and the scroll view forwards only its auto-scroll
 * callbacks to a listener set through setScrollListener.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.CustomScorollView;
import com.welrovex.jdxkcompoents.widget.RatingBar;
import com.welrovex.jdxkcompoents.widget.video.JdxkVideoView;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.bluejamesbond.text.style.TextAlignment;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleCompoentLayoutWithoutScrollFullImageWidth extends FrameLayout{
	private boolean hideExpand = false;
	private Context mContext;
	private FrameLayout contentLayout;
	private LinearLayout updateView;
	private CustomScorollView scrollView;
	private LinearLayout layout_2;
	/**
	 * External listener that receives the onAutoScroll events relayed from scrollView. It is read
	 * on each event, so it may be set at any time, and while it is null the events are dropped.
	 */
	private CustomScorollView.OnScrollListener onScrollListener;
	public CustomScorollView getScrollView() {
		return scrollView;
	}
	private Course.PageItem[] pageItems;
	public SimpleCompoentLayoutWithoutScrollFullImageWidth(Context context) {
		this(context, null);
	}
	public SimpleCompoentLayoutWithoutScrollFullImageWidth(final Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		// Inflated with attachToRoot true, so contactView is this layout itself and the
		// findViewById lookups below search its inflated children.
		View contactView = LayoutInflater.from(context).inflate(R.layout.layout_compoent_simple_without_scroll, this, true);
		scrollView=(CustomScorollView)contactView.findViewById(R.id.scrollview);
		scrollView.setOnScrollListener(new CustomScorollView.OnScrollListener() {
			@Override
			public void onTop() {
				
			}
			@Override
			public void onBottom() {
			}
			@Override
			public void onAutoScroll(int l, int t, int oldl, int oldt) {
				if(onScrollListener!=null){
					onScrollListener.onAutoScroll(l, t, oldl, oldt);
				}
			}
			@Override
			public void onScroll() {
				
			}
		});
		contentLayout=(FrameLayout)contactView.findViewById(R.id.content_layout);
		layout_2=(LinearLayout)contactView.findViewById(R.id.layout);
		updateView=(LinearLayout)contactView.findViewById(R.id.update);
		// A clickable view consumes the touch events it receives, so taps on empty areas do not
		// fall through to views behind this layout.
		setClickable(true);
	}
	/**
	 * Appends the footer after the current components in layout_2. updateViews removes every child
	 * of that container, so call this after updateViews or the footer is lost.
	 */
	public void addTrySpaceFooter(){
		View v=View.inflate(mContext, R.layout.study_audio_fragment_space_footer, null);
		layout_2.addView(v);
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	public void hideExpand(){
		hideExpand=true;
	}
	/**
	 * Rebuilds from scratch by removing the old components and hiding the update banner before
	 * parsing. This way, a banner raised by an earlier unsupported item does not persist when the
	 * new items are all supported.
	 */
	public void updateViews(Course.PageItem[] pageItems){
		this.pageItems=pageItems;
		layout_2.removeAllViews();
		updateView.setVisibility(View.GONE);
		parsePageJson(pageItems);
	}
	
	private void parseSimplePageJson(Course.PageItem[] pageItems){
		for(int a=0;a<pageItems.length;a++){
			try {
				String type=pageItems[a].type;
				JSONObject jsonObject=new JSONObject(pageItems[a].content);
				if(type==null){
					type=jsonObject.getString("type");
				}
				if(type.equals("text")){
					final JSONArray jsonArray=jsonObject.getJSONArray("data");
					if(jsonArray.length()>0){
						final CollapseTextCompoentView collapseTextCompoentView= CompoentViewUtils.getCollapseTextView(getContext(),jsonArray.optJSONObject(0), com.bluejamesbond.text.style.TextAlignment.LEFT);
						collapseTextCompoentView.setOnExplandClickListener(new CollapseTextCompoentView.OnExplandClickListener() {
							@Override
							public void onExpandClick(View v) {
								findViewById(R.id.scrollview).getLayoutParams().height= FrameLayout.LayoutParams.WRAP_CONTENT;
								contentLayout.removeView(collapseTextCompoentView);
							}
						});
						collapseTextCompoentView.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
						contentLayout.addView(collapseTextCompoentView);
							break;
					}
				}
				if(type.equals("composing")){
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}
	
	/**
	 * Errors are handled at two levels. A JSONException inside one item is logged and only that
	 * item is skipped. Any other exception, for example from a null pageItems array, ends the
	 * whole loop and leaves the views already added.
	 */
	private void parsePageJson(Course.PageItem[] pageItems){
		try {
			for(int a=0;a<pageItems.length;a++){
				try {
					// Fresh params are made for each item, so per-type changes to width, height or
					// margins do not carry into the next component. The defaults are wrap content
					// with 20dp left and right margins.
					LinearLayout.LayoutParams layoutParams_2=new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					// Child count before this item is added. Only the text fallback below uses it,
					// to drop the top margin when the placeholder is the first child.
					int count=layout_2.getChildCount();
					layoutParams_2.leftMargin= Util.dip2px(20);
					layoutParams_2.rightMargin= Util.dip2px(20);
					String type=pageItems[a].type;
					JSONObject jsonObject=new JSONObject(pageItems[a].content);
					// The item's own type wins. The JSON type field is read only when the item has
					// none, and if that field is missing the lookup throws and the item is
					// skipped.
					if(type==null){
						type=jsonObject.getString("type");
					}
					if(type.equals("title")){
						TitleCompoentView titleCompoentView= CompoentViewUtils.getTitleView(mContext,jsonObject);
						if(titleCompoentView!=null){
							titleCompoentView.setLayoutParams(layoutParams_2);
							layout_2.addView(titleCompoentView,layoutParams_2);
						}
					}else if(type.equals("image")){
						ImageCompoentView imageCompoentView= CompoentViewUtils.getImageView(mContext,jsonObject,6,-1,-1,null);
						if(imageCompoentView!=null){
							// Images are the only component that drops the 20dp side margins and
							// fills the whole width.
							layoutParams_2.width = LayoutParams.MATCH_PARENT;
							layoutParams_2.leftMargin=0;
							layoutParams_2.rightMargin=0;
							imageCompoentView.setLayoutParams(layoutParams_2);
							layout_2.addView(imageCompoentView);
						}
					}else if(type.equals("video")){
						JdxkVideoView jdxkVideoView = new JdxkVideoView(mContext);
						if (jdxkVideoView != null) {
							// Width is the screen width minus the 40dp used by the two 20dp
							// margins, and height keeps a 16:9 ratio. For example, a 1080px screen
							// at density 3 gives 1080-120=960px wide and 960*9/16=540px high.
							layoutParams_2.width = Util.getScreenWidthAndSizeInPx()[0] - Util.dip2px( 40);
							layoutParams_2.height = layoutParams_2.width * 9 / 16;
							layoutParams_2.topMargin=Util.dip2px(10);
							layoutParams_2.bottomMargin=Util.dip2px(10);
							jdxkVideoView.setLayoutParams(layoutParams_2);
							layout_2.addView(jdxkVideoView);
							// Both url and previewUrl are required. If either is missing,
							// getString throws JSONException, which the per-item catch logs after
							// the view has already been added.
							jdxkVideoView.assembleVideo(jsonObject.getString("url"),0,jsonObject.getString("previewUrl"));
						}
					}
					else if(type.equals("voice")){
						MediaCompoentView mediaCompoentView= CompoentViewUtils.getVoiceView(mContext,jsonObject,-1);
						if(mediaCompoentView!=null){
							layoutParams_2.topMargin=Util.dip2px(10);
							layoutParams_2.bottomMargin=Util.dip2px(10);
							mediaCompoentView.setLayoutParams(layoutParams_2);
							layout_2.addView(mediaCompoentView);
							// Tags the container with the voice view under voice_tag so it can be
							// looked up there. When there are several voice items, the last one
							// added holds the tag.
							layout_2.setTag(R.id.voice_tag,mediaCompoentView);
						}
					}else if(type.equals("text")){
						JSONArray jsonArray=null;
							TextCompoentView textCompoentView=null;
							try {
								jsonArray=jsonObject.getJSONArray("data");
								// Each entry of data becomes its own text view, with 20dp
								// horizontal padding instead of margins. A spacer goes between
								// consecutive entries but not after the last one.
								for (int j = 0; j < jsonArray.length(); j++) {
									jsonObject=jsonArray.getJSONObject(j);
									textCompoentView= CompoentViewUtils.getTextView(mContext, jsonObject);
									if(textCompoentView!=null){
										FrameLayout.LayoutParams params_tag_textview = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
										textCompoentView.setLayoutParams(params_tag_textview);
										textCompoentView.setPadding(Util.dip2px(20),0,Util.dip2px(20),0);
										layout_2.addView(textCompoentView, params_tag_textview);
										if(j!=jsonArray.length()-1){
											// spacer height follows the average font size of this and the next fragment
											float currentFontSize=CompoentViewUtils.getTextFragmentFontsize(jsonArray.getJSONObject(j+1));
											// Example: with the next fragment at size 30 and this
											// view's multiplier at 50, v=40 and the spacer is
											// (int)(0.8*40)=32px tall. If the next size is 0 or
											// less, the multiplier alone is used.
											float v=currentFontSize>0?(currentFontSize+textCompoentView.getMultiplier())/2:textCompoentView.getMultiplier();
											View lineView=new View(mContext);
											FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(0.8f*v));
											lineView.setLayoutParams(layoutParams);
											layout_2.addView(lineView,layoutParams);
										}
									}
								}
							} catch (Exception e) {
								// Any failure reading the text data, such as a missing data array
								// or a bad entry, adds one empty centered text view as a
								// placeholder. Entries added before the failure remain in the
								// container.
								ErrorLogger.log(e);
								ArrayList<com.welrovex.jdxkcompoents.bean.Text> texts=new ArrayList<>();
								textCompoentView= new TextCompoentView(mContext, texts, com.bluejamesbond.text.style.TextAlignment.CENTER);
								FrameLayout.LayoutParams params_tag_textview = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								// count was taken before this item was processed, so the
								// placeholder gets no top margin only when the container was empty
								// at that point.
								if(count==0){
									params_tag_textview.topMargin=0;
								}else{
									params_tag_textview.topMargin=(int)getResources().getDimension(R.dimen.layout_topmargin);
								}
								params_tag_textview.leftMargin=Util.dip2px(20);
								params_tag_textview.rightMargin=Util.dip2px(20);
								layout_2.addView(textCompoentView, params_tag_textview);
							}
					}else if(type.equals("rectangle")){
						// text_align is optional, and when it is missing or empty the rectangle
						// falls back to center alignment. A missing text field, by contrast, is
						// logged and the item is skipped.
						String textAlign="";
						try {
							textAlign=jsonObject.getString("text_align");
						} catch (JSONException e) {
						}
						try {
							TextView textView= CompoentViewUtils.getRectangleTextView(mContext,jsonObject.getString("text"),(textAlign!=null&&textAlign.length()>0)?textAlign:"center");
							layoutParams_2.width=LayoutParams.MATCH_PARENT;
							textView.setLayoutParams(layoutParams_2);
							layout_2.addView(textView);
						} catch (JSONException e) {
							ErrorLogger.log(e);
						}
					}else if(type.equals("circle")){
						// A missing text field throws JSONException here, which the per-item catch
						// handles.
						View textView= CompoentViewUtils.getCircleTextView(mContext,jsonObject.getString("text"));
						textView.setLayoutParams(layoutParams_2);
						layout_2.addView(textView);
					}
					else if(type.equals("star")){
						RatingBar ratingBar= CompoentViewUtils.getStarView(mContext,jsonObject);
						if(ratingBar!=null){
							layoutParams_2.width=LayoutParams.WRAP_CONTENT;
							layout_2.addView(ratingBar,layoutParams_2);
						}
					}else if(type.equals("dialog")){
						ChatComponentView chatCompoentView= CompoentViewUtils.getChatView(mContext,jsonObject,-1,-1);
						if(chatCompoentView!=null){
							layoutParams_2.width=LayoutParams.MATCH_PARENT;
							layoutParams_2.height=LayoutParams.WRAP_CONTENT;
							chatCompoentView.setLayoutParams(layoutParams_2);
							layout_2.addView(chatCompoentView);
						}
					}
					else if(type.equals("composing")){
						ComposeCompoentView composeCompoentView = CompoentViewUtils.getComposeView(mContext,jsonObject,0,-1,null,null);
						if(composeCompoentView!=null){
							layoutParams_2.width=LayoutParams.MATCH_PARENT;
							composeCompoentView.setLayoutParams(layoutParams_2);
							layout_2.addView(composeCompoentView);
						}
					}
					else{
						// unsupported component type: ask the user to update the app
						setNeedUpdate();
						return;
					}
				} catch (JSONException e) {
					ErrorLogger.log(e);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	/**
	 * Shows the update banner and makes its button open the download page through a view intent.
	 * startActivity throws ActivityNotFoundException if no app can handle that intent.
	 */
	public void setNeedUpdate(){
		updateView.setVisibility(View.VISIBLE);
		findViewById(R.id.button_update).setOnClickListener(new OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View v) {
				Uri uri=Uri.parse("http://touch.courseapp.example/download/origin");
				Intent intent=new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(intent);
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
			}
		});
	}
	public void setScrollListener(CustomScorollView.OnScrollListener onScrollListener){
		this.onScrollListener=onScrollListener;
	}
	/**
	 * Colors only the inner content frame, not this layout's own background.
	 */
	public void setBackColor(int backColor){
		contentLayout.setBackgroundColor(backColor);
	}
}
