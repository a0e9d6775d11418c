/*
 * Binds a list of chat-room messages to row views for a list widget. Each message is sorted into
 * one of five row kinds: plain text, image, a fallback for unsupported messages, admin text, or a
 * course card. getView inflates and caches the layout for that kind, then fills in sender name,
 * time and content. A failed text message can be resent from its row, and that path changes the
 * message status and refreshes the list. The owner sets the account of the current user and the
 * message list; the adapter keeps its own copy of the list.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.ImagePagerActivity;
import com.welrovex.danke.im.CourseAttachment;
import com.welrovex.danke.other.X5URLSpan;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.HtmlLinkUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.UserInfo;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class LiveChatAdapter extends BaseAdapter{
    /**
     * Formats each message time as a 24-hour hour and minute, for example 14:05.
     */
    private SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");
    /**
     * Compared with each message's sender account so that the user's own messages are labelled
     * with a fixed "me" name.
     */
    private String selfAccount="";
    /**
     * The adapter's own list; setMessages refills it, so changes to the caller's list show only
     * after another call.
     */
    private ArrayList<ChatRoomMessage> messages=new ArrayList<ChatRoomMessage>();
    /**
     * Caches the child views of one row; which fields are filled depends on the row kind it was
     * built for.
     */
    private class ViewHolder{
        private TextView contentView;
        private TextView nameView;
        private TextView timeView;
        private ImageView imageView;
        private FrameLayout contentFrame;
        private ImageView failedIcon;
        private ProgressBar progressBar;
        private View indicator;
        private LinearLayout contentLayout;
        private LinearLayout courseLayout;
        private TextView courseTitle;
        private TextView courseSubtitle;
        private ImageView courseCover;
        /**
         * Set on every bind of a course row, so the shared listener below always opens the course
         * currently shown.
         */
        private CourseAttachment.CustomCourse course;
        /**
         * Created once per holder and reads course only at click time, so a recycled row needs no
         * new listener.
         */
        private View.OnClickListener courseClickListener=new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Navigation uses the course's target id and type, with an empty map of extra
                // parameters.
                CommonUtils.navigateByType(contentLayout.getContext(), course.targetId, course.targetType, new HashMap<String, Object>());
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };
    }
    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Must cover every value getItemViewType returns, which are 0 to 4.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * Returns 0 for ordinary text, 1 for image, 2 for the unsupported fallback, 3 for admin text
     * and 4 for a course card.
     */
    @Override
    public int getItemViewType(int position) {
        MsgTypeEnum msgType=messages.get(position).getMsgType();
        if(MsgTypeEnum.custom==msgType){
            // Only custom messages carrying a CourseAttachment become course cards; any other
            // custom message falls back to kind 2.
            if(messages.get(position).getAttachment() instanceof CourseAttachment)return 4;
            return 2;
        }
        if(MsgTypeEnum.text==msgType){
            ChatRoomMessage msg=messages.get(position);
            // A text message counts as admin only when its remote extension holds "isAdmin" as the
            // Integer 1; a missing key, another type or another number leaves it as ordinary text.
            if(null!=msg.getRemoteExtension()&&null!=msg.getRemoteExtension().get("isAdmin")&&msg.getRemoteExtension().get("isAdmin") instanceof Integer&&(Integer)(msg.getRemoteExtension().get("isAdmin"))==1){
                return 3;
            }
            return 0;
        }
        // Every message type not handled above, image included only here, falls through to the
        // unsupported fallback.
        if(MsgTypeEnum.image==msgType)return 1;
        else return 2;
    }

    /**
     * Builds or reuses the row for the message's kind, then fills name, time, content and send
     * state, and finally sets the bottom margin.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view=convertView;
        ViewHolder holder;
        int type=getItemViewType(position);
        // A new holder and layout are built when there is no recycled view or it carries no holder
        // under the keyed tag for this row kind.
        if(null==convertView||null==convertView.getTag(0x7f0b0000+type)){
            holder=new ViewHolder();
            // Ordinary text and the fallback share one layout; the fallback writes its upgrade
            // prompt into the same content view.
            if(type==0||type==2){
                view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_chat_list,null);
                holder.contentView=(TextView)view.findViewById(R.id.ilcl_tv_content);
                holder.failedIcon=(ImageView)view.findViewById(R.id.ilcl_iv_send_failed);
                holder.progressBar=(ProgressBar)view.findViewById(R.id.ilcl_send_progress);
                holder.contentFrame=(FrameLayout)view.findViewById(R.id.ilcl_frame_content);
            }else if(type==3){//管理员消息
                view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manager_live_chat_list,null);
                holder.contentView=(TextView)view.findViewById(R.id.ilcl_tv_content);
                holder.failedIcon=(ImageView)view.findViewById(R.id.ilcl_iv_send_failed);
                holder.progressBar=(ProgressBar)view.findViewById(R.id.ilcl_send_progress);
                holder.contentFrame=(FrameLayout)view.findViewById(R.id.ilcl_frame_content);
                // Admin rows get an orange indicator and a translucent orange rounded background
                // behind the text.
                RoundCornerDrawable indicatorDrawable=new RoundCornerDrawable(Color.parseColor("#ff6600"));
                holder.indicator=view.findViewById(R.id.ilcl_indicator);
                holder.indicator.setBackground(indicatorDrawable);
                RoundCornerDrawable contentBgDrawable=new RoundCornerDrawable(Color.parseColor("#1aff6600"));
                // Rounded background with 8 dp corners; the same style is used for the course card
                // below.
                contentBgDrawable.setType(0);
                contentBgDrawable.setCorner(CommonUtils.dpToPx(8));
                holder.contentView.setBackground(contentBgDrawable);
            }else if(type==1){//图片布局
                view=LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_chat_image_list,null);
                holder.imageView=(ImageView)view.findViewById(R.id.ilcl_iv_content);
                RoundCornerDrawable indicatorDrawable=new RoundCornerDrawable(Color.parseColor("#ff6600"));
                holder.indicator=view.findViewById(R.id.ilcl_indicator);
                holder.indicator.setBackground(indicatorDrawable);
            }else if(type==4){//课程布局
                view=LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manager_live_chat_course_list,null);
                holder.failedIcon=(ImageView)view.findViewById(R.id.ilcl_iv_send_failed);
                holder.progressBar=(ProgressBar)view.findViewById(R.id.ilcl_send_progress);
                holder.contentFrame=(FrameLayout)view.findViewById(R.id.ilcl_frame_content);
                RoundCornerDrawable indicatorDrawable=new RoundCornerDrawable(Color.parseColor("#ff6600"));
                holder.indicator=view.findViewById(R.id.ilcl_indicator);
                holder.indicator.setBackground(indicatorDrawable);
                holder.contentLayout=(LinearLayout)view.findViewById(R.id.ilcl_ll_content);
                holder.courseCover=(ImageView)view.findViewById(R.id.ilcl_iv_course_cover);
                holder.courseTitle=(TextView)view.findViewById(R.id.ilcl_tv_course_title);
                holder.courseSubtitle=(TextView)view.findViewById(R.id.ilcl_tv_course_subtitle);
                holder.courseLayout=(LinearLayout)view.findViewById(R.id.ilcl_ll_course);
                RoundCornerDrawable contentBgDrawable=new RoundCornerDrawable(Color.parseColor("#f7f7f7"));
                contentBgDrawable.setType(0);
                contentBgDrawable.setCorner(CommonUtils.dpToPx(8));
                holder.contentLayout.setBackground(contentBgDrawable);
            }
            // Name and time views exist in every layout, so they are looked up once for all kinds.
            holder.nameView=(TextView)view.findViewById(R.id.ilcl_tv_name);
            holder.timeView=(TextView)view.findViewById(R.id.ilcl_tv_time);
            //设置点点样式
            if (type!=3&&type!=4&&type!=1){
                holder.indicator=view.findViewById(R.id.ilcl_indicator);
                RoundCornerDrawable drawable=new RoundCornerDrawable(Color.parseColor("#e3e4e7"));
                holder.indicator.setBackgroundDrawable(drawable);
            }
            view.setTag(holder);
        }else {
            // Reuses the holder stored on the recycled view under the key for this kind.
            holder=(ViewHolder)convertView.getTag(0x7f0b0000+type);
        }
        final ChatRoomMessage message=messages.get(position);
        // Cleared first so a recycled row never keeps a previous sender's name when no new one is
        // found.
        holder.nameView.setText("");
        // Image, admin and course rows show the "adminName" string from the remote extension
        // instead of the sender's profile name.
        if(type==3||type==4||type==1){
            if (null!=message.getRemoteExtension()&&null!=message.getRemoteExtension().get("adminName")&&message.getRemoteExtension().get("adminName") instanceof String){
                String name=(String)message.getRemoteExtension().get("adminName");
                holder.nameView.setText(name);
            }
        }else {
            // The current user's own messages show the fixed label "我" in the highlight colour.
            if(null!=message.getFromAccount()&&message.getFromAccount().equals(selfAccount)){
                holder.nameView.setText("我");
                holder.nameView.setTextColor(Color.parseColor("#FFAF0A"));
            }else {
                // Uses the locally cached profile; when there is none, the name stays empty and a
                // fetch is started.
                UserInfo userInfo=NIMClient.getService(UserService.class).getUserInfo(message.getFromAccount());
                if(null!=userInfo){
                    holder.nameView.setText(userInfo.getName());
                    holder.nameView.setTextColor(Color.parseColor("#808795"));
                }else {
                    // Fetches the single missing profile; on result code 200 the whole list is
                    // redrawn, and the next bind finds the profile in the cache.
                    ArrayList<String> accountList=new ArrayList<String>();
                    accountList.add(message.getFromAccount());
                    NIMClient.getService(UserService.class).fetchUserInfo(accountList).setCallback(new RequestCallbackWrapper() {
                        @Override
                        public void onResult(int code, Object result, Throwable exception) {
                            if(code==200){
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
        // getTime is in milliseconds since the epoch, as java.util.Date expects.
        holder.timeView.setText(timeFormat.format(new Date(message.getTime())));
        if(type==0||type==3){
            holder.contentView.setText(message.getContent());
            // The helper turns the content into text with links, which replaces the plain text set
            // just before.
            HtmlLinkUtils.setHtmlText(parent.getContext(),holder.contentView,message.getContent());
            CharSequence charSequence = holder.contentView.getText();
            // Only text with spans can carry links, so plain text skips the link swap.
            if(charSequence instanceof Spannable){
                int end = charSequence.length();
                Spannable sp=(Spannable) holder.contentView.getText();
                URLSpan[] urlSpans = sp.getSpans(0, end, URLSpan.class);
                X5URLSpan x5URLSpan;
                SpannableStringBuilder ssb = new SpannableStringBuilder(charSequence);
                // Each standard URLSpan is swapped for an X5URLSpan over the same range, so link
                // taps go to X5URLSpan with the same URL.
                for (URLSpan urlSpan:urlSpans)
                {
                    ssb.removeSpan(urlSpan);
                    x5URLSpan = new X5URLSpan(holder.contentView.getContext(), urlSpan.getURL());
                    // Start and end are read from the original text, whose positions match the
                    // copy because the copy has the same characters.
                    ssb.setSpan(x5URLSpan, sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.contentView.setText(ssb);
            }
            // Failed messages show a retry icon, sending ones show progress, and any other status
            // hides both.
            if(message.getStatus()== MsgStatusEnum.fail){
                holder.progressBar.setVisibility(View.GONE);
                holder.failedIcon.setVisibility(View.VISIBLE);
                // Tapping the failed icon resends this exact message object.
                holder.failedIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        sendMessage2(message);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }else if(message.getStatus()== MsgStatusEnum.sending){
                holder.failedIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
            }else {
                holder.progressBar.setVisibility(View.GONE);
                holder.failedIcon.setVisibility(View.GONE);
            }
        }else if(type==1){
            // Kind 1 is chosen only for image messages, so the cast to ImageAttachment matches.
            final ImageAttachment imageAttachment=(ImageAttachment)message.getAttachment();
            Glide.with(parent.getContext()).load(imageAttachment.getUrl()).placeholder(new ColorDrawable(Color.parseColor("#f5f5f5"))).into(holder.imageView);
            ViewGroup.LayoutParams imageParam=holder.imageView.getLayoutParams();
            // Unknown or zero sizes fall back to WRAP_CONTENT rather than a computed box.
            if(imageAttachment.getWidth()>0&&imageAttachment.getHeight()>0){
                int[] widthAndHeight=computeImageSize(imageAttachment.getWidth(), imageAttachment.getHeight());
                // Both sides must come out positive; computeImageSize returns zeros when it cannot
                // scale.
                if(widthAndHeight[0]>0&&widthAndHeight[1]>0){
                    imageParam.width=widthAndHeight[0];
                    imageParam.height=widthAndHeight[1];
                }else {
                    imageParam.width= ViewGroup.LayoutParams.WRAP_CONTENT;
                    imageParam.height= ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }else {
                imageParam.width= ViewGroup.LayoutParams.WRAP_CONTENT;
                imageParam.height= ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // Opens the image viewer with a one-item list, starting at index 0.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    ArrayList<String> imageList=new ArrayList<String>();
                    imageList.add(imageAttachment.getUrl());
                    ImagePagerActivity.startImagePagerActivity(parent.getContext(),imageList,0);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }else if(type==4){
            // Kind 4 is only chosen when the attachment is a CourseAttachment, so this cast
            // matches.
            final CourseAttachment courseAttachment=(CourseAttachment)message.getAttachment();
            // BOOK targets get a taller 44 by 59 dp cover and a 59 dp minimum row height; anything
            // else, including a missing course, gets a 40 dp square.
            if(null!=courseAttachment.course&&courseAttachment.course.targetType.equalsIgnoreCase("BOOK")){
                holder.courseCover.getLayoutParams().width=CommonUtils.dpToPx(44);
                holder.courseCover.getLayoutParams().height=CommonUtils.dpToPx(59);
                holder.courseLayout.setMinimumHeight(CommonUtils.dpToPx(59));
            }else {
                holder.courseCover.getLayoutParams().width=CommonUtils.dpToPx(40);
                holder.courseCover.getLayoutParams().height=CommonUtils.dpToPx(40);
                holder.courseLayout.setMinimumHeight(CommonUtils.dpToPx(40));
            }
            holder.course=courseAttachment.course;
            // With no course the card gets no click listener, so a stale course from a recycled
            // row cannot be opened.
            holder.contentLayout.setOnClickListener(null!=courseAttachment.course?holder.courseClickListener:null);
            // A null course still goes through Glide, which then shows the grey placeholder.
            Glide.with(parent.getContext()).load(null!=courseAttachment.course?courseAttachment.course.cover:null).placeholder(new ColorDrawable(Color.parseColor("#f5f5f5"))).into(holder.courseCover);
            holder.courseTitle.setText(null!=courseAttachment.course?courseAttachment.course.title:"");
            // The subtitle line is hidden when there is no course or the subtitle is empty, and
            // shown again otherwise so recycled rows recover it.
            if(null==courseAttachment.course||TextUtils.isEmpty(courseAttachment.course.subTitle)){
                holder.courseSubtitle.setVisibility(View.GONE);
            }else {
                holder.courseSubtitle.setVisibility(View.VISIBLE);
                holder.courseSubtitle.setText(courseAttachment.course.subTitle);
            }
        }else {
            // Builds "this version can't show this message, upgrade now", with only the second
            // part clickable.
            SpannableStringBuilder spannableString=new SpannableStringBuilder();
            spannableString.append("当前版本不支持查看此消息，");
            int start=spannableString.length();
            spannableString.append("立即升级版本");
            // The clickable range runs from the end of the first sentence to the end of the text.
            spannableString.setSpan(new ClickableSpan() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View widget) {
                    openMarket(parent.getContext(), "com.welrovex.danke");
                    SensorsDataAutoTrackHelper.trackViewOnClick(widget);
                }
            }, start, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The highlight colour covers the whole prompt, not just the link.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFAF0A")), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the ClickableSpan would not receive taps.
            holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            holder.contentView.setText(spannableString);
            // The fallback never has a send state, so the retry icon is hidden.
            holder.failedIcon.setVisibility(View.GONE);
        }
        // Only the last row gets a 15 dp bottom margin; every other row is reset to 0 because rows
        // are recycled across positions.
        if(position!=getCount()-1){
            if(type==1){
                ((FrameLayout.LayoutParams)holder.imageView.getLayoutParams()).bottomMargin=0;
            }else {
                ((FrameLayout.LayoutParams)holder.contentFrame.getLayoutParams()).bottomMargin=0;
            }
        }else {
            // The margin goes on the image for image rows and on the content frame for every other
            // kind.
            if(type==1){
                ((FrameLayout.LayoutParams)holder.imageView.getLayoutParams()).bottomMargin=CommonUtils.dpToPx(15);
            }else {
                ((FrameLayout.LayoutParams)holder.contentFrame.getLayoutParams()).bottomMargin=CommonUtils.dpToPx(15);
            }
        }
        return view;
    }
    /**
     * Marks the message as sending and redraws at once so the progress bar appears; a failure or
     * exception marks it failed and redraws to show the retry icon again.
     */
    private void sendMessage2(final ChatRoomMessage message){
        message.setStatus(MsgStatusEnum.sending);
        // The second argument is true; the result comes back through the callback below.
        NIMClient.getService(MsgService.class).sendMessage(message, true).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {

            }

            @Override
            public void onFailed(int code) {
                message.setStatus(MsgStatusEnum.fail);
                notifyDataSetChanged();
            }

            @Override
            public void onException(Throwable exception) {
                message.setStatus(MsgStatusEnum.fail);
                notifyDataSetChanged();
            }
        });
        notifyDataSetChanged();
    }
    /**
     * Replaces the contents instead of keeping the caller's list, then redraws every row.
     */
    public void setMessages(ArrayList<ChatRoomMessage> messageList){
        messages.clear();
        messages.addAll(messageList);
        notifyDataSetChanged();
    }
    /**
     * Bounds in pixels for image previews, derived from 150 dp and 30 dp.
     */
    private int maxImageSize=CommonUtils.dpToPx(150);
    private int minImageSize=CommonUtils.dpToPx(30);
    /**
     * Scales an image so its longer side reaches maxImageSize unless the shorter side would fall
     * below minImageSize, in which case the shorter side is set to minImageSize instead; returns
     * {width, height}.
     */
    private int[] computeImageSize(int imageWidth,int imageHeight){
        int[] result=new int[2];
        float zoom=0;
        // Landscape: with max 150 px and min 30 px, a 300 by 200 image gives 100 for the short
        // side, so zoom is 0.5 and the result is 150 by 100; a 600 by 100 image would give 25, so
        // zoom becomes 0.3 and the result is 180 by 30.
        if(imageWidth>imageHeight){
            if(maxImageSize/(float)imageWidth*imageHeight<minImageSize){
                zoom=(float)minImageSize/imageHeight;
            }else {
                zoom=(float)maxImageSize/imageWidth;
            }
        }else {
            // Portrait or square: with the same bounds, a 100 by 1000 image first gets zoom 0.15,
            // which makes the width 15, so zoom becomes 0.3 and the result is 30 by 300.
            zoom=(float)maxImageSize/imageHeight;
            if(zoom*imageWidth<minImageSize){
                zoom=(float)minImageSize/imageWidth;
            }
        }
        // A zero zoom leaves both values 0, which the caller treats as "use WRAP_CONTENT".
        if(zoom>0){
            result[0]=(int)(zoom*imageWidth);
            result[1]=(int)(zoom*imageHeight);
        }
        return result;
    }
    private void openMarket(Context context, String pkgName){
        try {
            String url="market://details?id="+pkgName;
            Intent localIntent = new Intent(Intent.ACTION_VIEW);
            localIntent.setData(Uri.parse(url));
            context.startActivity(localIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Should be set before the list is shown, because names are resolved on every bind.
     */
    public void setSelfAccount(String selfAccount) {
        this.selfAccount = selfAccount;
    }
}
