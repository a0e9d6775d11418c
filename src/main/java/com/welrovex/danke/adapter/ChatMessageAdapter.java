/*
 * Binds chatroom messages to list rows, choosing one of five row layouts for each message from its
 * type string and its JSON body. getItemViewType parses each message to pick a layout code.
 * getView asks for that code, inflates the matching layout and parses the body again to fill the
 * name, time and content views. Text rows have their link spans swapped for X5URLSpan, picture
 * rows load and size an image, course rows show a tappable card, and any other message shows a
 * notice with a link to the app market page. The whole message list is replaced through
 * setMessages, which also tells the list to redraw.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.ImagePagerActivity;
import com.welrovex.danke.bean.ChatroomMessageBody;
import com.welrovex.danke.bean.ImageAttach;
import com.welrovex.danke.im.CourseAttachment;
import com.welrovex.danke.net.data.ChatroomMessageData;
import com.welrovex.danke.other.X5URLSpan;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.HtmlLinkUtils;
import com.welrovex.jdxkcompoents.utils.JSONHelper;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Row layout codes used throughout: 0 plain text, 1 picture, 2 unsupported message, 3 admin text,
 * 4 course card.
 */
public class ChatMessageAdapter extends BaseAdapter {

    /**
     * Formats msgTimestamp, which Date reads as epoch milliseconds, into a 24-hour hour:minute
     * label in the device's default time zone.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private String appPackage = "";
    private String account;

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
        // The position doubles as the id, so an id follows the row's place in the list, not the
        // message itself.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every call parses the message body again; getView calls this once per row before
        // binding.
        String type = messages.get(position).msgType;
        // CUSTOM is matched ignoring case, while TEXT and PICTURE below must match exactly.
        if ("CUSTOM".equalsIgnoreCase(type)) {
            ChatroomMessageBody body = JSONHelper.parseObject(messages.get(position).body, ChatroomMessageBody.class);
            // A body that fails to parse leaves body null, which skips the attachment parse and
            // leaves attach null.
            ChatroomMessageData.CustomAttachment attach = body == null ? null : JSONHelper.parseObject(body.attach, ChatroomMessageData.CustomAttachment.class);
            // Only attachment types 0 to 3 get the course card. For example, type 5 or a missing
            // attachment falls back to 2, the unsupported notice.
            if (attach != null && attach.type >= 0 && attach.type < 4) {
                return 4;
            }
            return 2;
        }
        if ("TEXT".equals(type)) {
            try {
                ChatroomMessageBody body = JSONHelper.parseObject(new JSONObject(messages.get(position).body), ChatroomMessageBody.class);
                // A missing or empty ext marks an ordinary member message, which stays type 0.
                if (body.ext != null && body.ext.length() > 0) {
                    ChatroomMessageBody.ChatroomMessageExt ext = JSONHelper.parseObject(new JSONObject(body.ext), ChatroomMessageBody.ChatroomMessageExt.class);
                    if (ext != null && ext.isAdmin == 1) {
                        return 3;
                    }
                }
                return 0;
            } catch (Exception e) {
                // A TEXT body that is not valid JSON is logged and still shown with the plain-text
                // layout.
                ThrowableExtension.printStackTrace(e);
            }
            return 0;
        }
        if ("PICTURE".equals(type)) {
            return 1;
        }
        return 2;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover codes 0 through 4 returned by getItemViewType.
        return 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder = null;
        View view = convertView;
        // Holders are looked up under a key offset by the view type, R.id.ilcl_tv_name + type, so
        // each layout code has its own key.
        if (convertView != null && convertView.getTag(R.id.ilcl_tv_name + type) != null) {
            holder = (ViewHolder) convertView.getTag(R.id.ilcl_tv_name + type);
        } else {
            holder = new ViewHolder();
            // Plain text and unsupported messages share one layout and differ only in how the
            // content is filled below.
            if (type == 0 || type == 2) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_chat_list, null);
                holder.contentView = (TextView) view.findViewById(R.id.ilcl_tv_content);
                holder.contentFrame = (FrameLayout) view.findViewById(R.id.ilcl_frame_content);
            } else if (type == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_chat_image_list, null);
                holder.imageView = (ImageView) view.findViewById(R.id.ilcl_iv_content);
                // Picture rows have no contentFrame, so the bottom-margin step at the end adjusts
                // imageView for type 1.
                RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#ff6600"));
                holder.indicator = view.findViewById(R.id.ilcl_indicator);
                holder.indicator.setBackground(drawable);
            } else if (type == 3) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manager_live_chat_list, null);
                holder.contentView = (TextView) view.findViewById(R.id.ilcl_tv_content);
                holder.contentFrame = (FrameLayout) view.findViewById(R.id.ilcl_frame_content);
                RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#ff6600"));
                holder.indicator = view.findViewById(R.id.ilcl_indicator);
                holder.indicator.setBackground(drawable);
                // Admin text sits on a translucent orange fill with 8 dp corners, set on the text
                // view itself.
                RoundCornerDrawable drawable1 = new RoundCornerDrawable(Color.parseColor("#1aff6600"));
                drawable1.setType(0);
                drawable1.setCorner(CommonUtils.dpToPx(8));
                holder.contentView.setBackground(drawable1);
            } else if (type == 4) {
                // The course layout has no contentView, and the type 4 binding below never touches
                // it.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manager_live_chat_course_list, null);
                holder.contentFrame = (FrameLayout) view.findViewById(R.id.ilcl_frame_content);
                RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#ff6600"));
                holder.indicator = view.findViewById(R.id.ilcl_indicator);
                holder.indicator.setBackground(drawable);
                holder.courseContainer = (LinearLayout) view.findViewById(R.id.ilcl_ll_content);
                holder.courseCover = (ImageView) view.findViewById(R.id.ilcl_iv_course_cover);
                holder.courseTitle = (TextView) view.findViewById(R.id.ilcl_tv_course_title);
                holder.courseSubtitle = (TextView) view.findViewById(R.id.ilcl_tv_course_subtitle);
                holder.courseLayout = (LinearLayout) view.findViewById(R.id.ilcl_ll_course);
                RoundCornerDrawable drawable1 = new RoundCornerDrawable(Color.parseColor("#f7f7f7"));
                drawable1.setType(0);
                drawable1.setCorner(CommonUtils.dpToPx(8));
                holder.courseContainer.setBackground(drawable1);
            }
            holder.nameView = (TextView) view.findViewById(R.id.ilcl_tv_name);
            holder.timeView = (TextView) view.findViewById(R.id.ilcl_tv_time);
            // Only types 0 and 2 reach this, so the grey indicator does not overwrite the orange
            // one the other layouts set above.
            if (type != 3 && type != 4 && type != 1) {
                holder.indicator = view.findViewById(R.id.ilcl_indicator);
                RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#e3e4e7"));
                holder.indicator.setBackgroundDrawable(drawable);
            }
            view.setTag(holder);

        }
        ChatroomMessageData.ChatroomMessageResponse.ChatroomMessage message = messages.get(position);
        // The name is cleared first so that a body which fails to parse leaves it empty.
        holder.nameView.setText("");
        holder.timeView.setText(timeFormat.format(new Date(message.msgTimestamp)));
        if (type == 3) {
            holder.contentView.setText("");
            try {
                ChatroomMessageBody body = JSONHelper.parseObject(new JSONObject(message.body), ChatroomMessageBody.class);
                // Admin rows take their sender name from ext.adminName instead of fromNick.
                ChatroomMessageBody.ChatroomMessageExt ext = JSONHelper.parseObject(new JSONObject(body.ext), ChatroomMessageBody.ChatroomMessageExt.class);
                holder.nameView.setText(ext.adminName);
                holder.contentView.setText(body.attach);
                // The raw text is set first, then HtmlLinkUtils sets the text again, and the
                // result is read back so that each URLSpan can be replaced over the same range.
                HtmlLinkUtils.setHtmlText(parent.getContext(), holder.contentView, body.attach);
                CharSequence text = holder.contentView.getText();
                if (text instanceof Spannable) {
                    int end = text.length();
                    Spannable sp = (Spannable) text;
                    // The span array is cloned, and start and end are read from the original sp,
                    // because style is a separate copy whose spans change in the loop.
                    URLSpan[] urls = sp.getSpans(0, end, URLSpan.class).clone();
                    SpannableStringBuilder style = new SpannableStringBuilder(text);
                    // This drops every span, including any non-link styling, so only the new
                    // X5URLSpan ranges remain; the plain-text branch below removes only URLSpans.
                    style.clearSpans();// should clear old spans
                    for (URLSpan url : urls) {
                        X5URLSpan myURLSpan = new X5URLSpan(holder.contentView.getContext(), url.getURL());
                        style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.contentView.setText(style);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else if (type == 0) {
            holder.contentView.setText("");
            try {
                ChatroomMessageBody body = JSONHelper.parseObject(new JSONObject(message.body), ChatroomMessageBody.class);
                holder.nameView.setText(body.fromNick);
                holder.contentView.setText(body.attach);
                HtmlLinkUtils.setHtmlText(parent.getContext(), holder.contentView, body.attach);
                CharSequence text = holder.contentView.getText();
                if (text instanceof Spannable) {
                    int end = text.length();
                    Spannable sp = (Spannable) text;
                    URLSpan[] urls = sp.getSpans(0, end, URLSpan.class).clone();
                    SpannableStringBuilder style = new SpannableStringBuilder(text);

                    for (URLSpan url : urls) {
                        // Only the URLSpan is removed, so other spans copied from text are kept on
                        // this row.
                        style.removeSpan(url);
                        X5URLSpan myURLSpan = new X5URLSpan(holder.contentView.getContext(), url.getURL());
                        style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    holder.contentView.setText(style);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else if (type == 1) {
            try {
                ChatroomMessageBody body = JSONHelper.parseObject(new JSONObject(message.body), ChatroomMessageBody.class);
                holder.nameView.setText(body.fromNick);
                // fromNick is shown unless ext marks the sender as an admin, in which case
                // adminName replaces it.
                if (body != null && body.ext != null) {
                    ChatroomMessageBody.ChatroomMessageExt ext = JSONHelper.parseObject(new JSONObject(body.ext), ChatroomMessageBody.ChatroomMessageExt.class);
                    if (ext != null && ext.isAdmin == 1) {
                        holder.nameView.setText(ext.adminName);
                    }
                }

                final ImageAttach attach = JSONHelper.parseObject(new JSONObject(body.attach), ImageAttach.class);
                // The Java literal "\\\\\\" is three backslashes; each run of three is collapsed
                // to one before loading, with a light grey placeholder until the image arrives.
                Glide.with(parent.getContext())
                        .load(attach.url.replace("\\\\\\", "\\"))
                        .placeholder(new ColorDrawable(Color.parseColor("#f5f5f5")))
                        .into(holder.imageView);
                ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                // Without both dimensions above zero, or if computeSize returns zeros, the image
                // keeps its natural size through WRAP_CONTENT.
                if (attach.w > 0 && attach.h > 0) {
                    int[] size = computeSize(attach.w, attach.h);
                    if (size[0] > 0 && size[1] > 0) {
                        params.width = size[0];
                        params.height = size[1];
                    } else {
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                } else {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // The listener captures this row's attach, so a tap opens the pager on a one-item
                // list at index 0.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        ArrayList<String> urls = new ArrayList<String>();
                        urls.add(attach.url);
                        ImagePagerActivity.startImagePagerActivity(parent.getContext(),
                                urls, 0);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else if (type == 4) {
            try {
                // The body string goes straight to parseObject, the same way getItemViewType
                // parsed it when it chose type 4.
                ChatroomMessageBody body = JSONHelper.parseObject(message.body, ChatroomMessageBody.class);
                ChatroomMessageData.CustomAttachment attach = JSONHelper.parseObject(body.attach, ChatroomMessageData.CustomAttachment.class);
                holder.nameView.setText(body.fromNick);
                if (body != null && body.ext != null) {
                    ChatroomMessageBody.ChatroomMessageExt ext = JSONHelper.parseObject(new JSONObject(body.ext), ChatroomMessageBody.ChatroomMessageExt.class);
                    if (ext != null && ext.isAdmin == 1) {
                        holder.nameView.setText(ext.adminName);
                    }
                }
                // The holder's shared clickListener reads customCourse at tap time, so setting it
                // on every bind makes a tap open this row's course.
                holder.customCourse = attach.data;
                holder.courseContainer.setOnClickListener(holder.clickListener);
                Glide.with(parent.getContext())
                        .load(attach.data.cover)
                        .placeholder(new ColorDrawable(Color.parseColor("#f5f5f5")))
                        .into(holder.courseCover);
                holder.courseTitle.setText(attach.data.title);
                // The subtitle is hidden when empty and shown again otherwise, so a view keeps no
                // visibility left over from an earlier bind.
                if (TextUtils.isEmpty(attach.data.subTitle)) {
                    holder.courseSubtitle.setVisibility(View.GONE);
                } else {
                    holder.courseSubtitle.setVisibility(View.VISIBLE);
                    holder.courseSubtitle.setText(attach.data.subTitle);
                }
                // BOOK targets get a 44 by 59 dp portrait cover; anything else gets a 40 dp
                // square. The row's minimum height follows the cover width.
                if ("BOOK".equalsIgnoreCase(attach.data.targetType)) {
                    holder.courseCover.getLayoutParams().width = CommonUtils.dpToPx(44);
                    holder.courseCover.getLayoutParams().height = CommonUtils.dpToPx(59);
                    holder.courseLayout.setMinimumHeight(CommonUtils.dpToPx(44));
                } else {
                    holder.courseCover.getLayoutParams().width = CommonUtils.dpToPx(40);
                    holder.courseCover.getLayoutParams().height = CommonUtils.dpToPx(40);
                    holder.courseLayout.setMinimumHeight(CommonUtils.dpToPx(40));
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else {
            try {
                // Type 2: the sender name is filled if the body parses, and the notice below is
                // shown whatever the parse result.
                ChatroomMessageBody body = JSONHelper.parseObject(new JSONObject(message.body), ChatroomMessageBody.class);
                holder.nameView.setText(body.fromNick);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            String remind = "当前版本不支持查看此消息，";
            SpannableStringBuilder style = new SpannableStringBuilder();
            style.append(remind);
            // start marks where the link phrase begins, so the ClickableSpan covers only that
            // phrase while the colour span covers the whole notice.
            int start = style.length();
            style.append("立即升级版本");
            ClickableSpan hotspan = new ClickableSpan() {

                @Override
                @SensorsDataInstrumented
                public void onClick(View widget) {
                    openMarket(parent.getContext(), "com.welrovex.danke");
                    SensorsDataAutoTrackHelper.trackViewOnClick(widget);
                }

            };
            style.setSpan(hotspan, start, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(Color.parseColor("#FFAF0A")), 0, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod routes touches on the text to the ClickableSpan; without it the
            // link phrase would not respond.
            holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            holder.contentView.setText(style);
        }

        // Only the last row gets a 15 dp bottom margin; every other row is reset to 0. The cast
        // assumes the view's parent is a FrameLayout.
        if (position != getCount() - 1) {
            if (type == 1) {
                ((FrameLayout.LayoutParams) holder.imageView.getLayoutParams()).bottomMargin = 0;
            } else {
                ((FrameLayout.LayoutParams) holder.contentFrame.getLayoutParams()).bottomMargin = 0;
            }
        } else {
            if (type == 1) {
                ((FrameLayout.LayoutParams) holder.imageView.getLayoutParams()).bottomMargin = CommonUtils.dpToPx(15);
            } else {
                ((FrameLayout.LayoutParams) holder.contentFrame.getLayoutParams()).bottomMargin = CommonUtils.dpToPx(15);
            }
        }

        return view;
    }

    /**
     * Holds the views of one inflated row. Which fields are set depends on the layout: contentView
     * is set only for types 0, 2 and 3, imageView only for 1, and the course fields only for 4.
     */
    private class ViewHolder {
        private TextView nameView;
        private TextView timeView;
        private TextView contentView;
        private View indicator;
        private ImageView imageView;
        private FrameLayout contentFrame;

        private LinearLayout courseContainer;
        private ImageView courseCover;
        private TextView courseTitle;
        private TextView courseSubtitle;
        private LinearLayout courseLayout;

        private CourseAttachment.CustomCourse customCourse;
        /**
         * One listener per holder; it navigates with the targetId and targetType of whichever
         * course was bound last, passing an empty extra map.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CommonUtils.navigateByType(courseContainer.getContext(), customCourse.targetId, customCourse.targetType,
                        new HashMap<String, Object>());
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };
    }

    /**
     * Backing list for every adapter method; position indexes straight into it.
     */
    private ArrayList<ChatroomMessageData.ChatroomMessageResponse.ChatroomMessage> messages = new ArrayList<>();
    /**
     * Bounds used by computeSize: the longer side of a picture is scaled to maxWidth, and the
     * shorter side is kept at least minSize.
     */
    private int maxWidth = CommonUtils.dpToPx(150);
    private int minSize = CommonUtils.dpToPx(30);

    /**
     * Copies the given elements into the adapter's own list, so the caller's list can change
     * afterwards without affecting the rows. temp must not be null, since addAll throws on null.
     */
    public void setMessages(ArrayList<ChatroomMessageData.ChatroomMessageResponse.ChatroomMessage> temp) {
        messages.clear();
        messages.addAll(temp);
        notifyDataSetChanged();
    }

    /**
     * Returns {width, height} scaled by one factor, so the aspect ratio is kept. Taking maxWidth
     * as 150 and minSize as 30: 300x200 gives scale 0.5, so 150x100; 100x400 gives 0.375, so
     * 37x150.
     */
    private int[] computeSize(int w, int h) {
        int[] wh = new int[2];
        float scale = 0;
        if (w > h) {
            // When fitting the width would make the height smaller than minSize, the height is
            // scaled up to minSize instead. For example, 600x100 would give a height of 25, so
            // scale is 0.3 and the result is 180x30, wider than maxWidth.
            if (1.0f * maxWidth / w * h < minSize) {
                scale = 1.0f * minSize / h;
            } else {
                scale = 1.0f * maxWidth / w;
            }
        } else {
            // Square images come here too: the height is fitted to maxWidth, then the width is
            // raised to minSize if it falls short.
            scale = 1.0f * maxWidth / h;
            if (1.0f * scale * w < minSize) {
                scale = 1.0f * minSize / w;
            }
        }
        // If scale stays 0, both entries stay 0, which the caller treats as unknown and answers
        // with WRAP_CONTENT.
        if (scale > 0) {
            wh[0] = (int) (w * scale);
            wh[1] = (int) (h * scale);
        }
        return wh;
    }

    /**
     * Opens the market details page for appPkg through an ACTION_VIEW intent. If no app can handle
     * the market URI, the exception is logged and nothing else happens.
     */
    private void openMarket(Context context, String appPkg) {
        try {
            String url = "market://details?id=" + appPkg;
            Intent marketIntent = new Intent(

                    Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(url));
            context.startActivity(marketIntent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
