/*
 * Shows a ListView of exchange records in two row layouts: coupons (pack type COUPON) as type 1,
 * and every other pack as type 0. A type 0 row is a course row with title, teacher, price, and a
 * date or lesson-count line chosen by pack type. getView keeps a holder on each view under a
 * type-specific tag key and inflates a new view whenever the recycled one has no holder for the
 * needed type. Coupon amounts go through buildAmountText, which shrinks the fractional part.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.PostExchangeData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.text.SimpleDateFormat;

public class ExchangeAdapter extends ItemListAdapter<PostExchangeData.ExchangeData.ListBeanPack> {
    
    /**
     * Formats coupon expiry dates as year.month.day; one instance serves all rows.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ExchangeViewHolder holder = null;
        // The tag key is R.id.eList_view_first plus the type, so a recycled view is reused only if
        // it was built for the same type. getItemViewType returns only 0 or 1, so one of the two
        // branches below always runs and a holder is always stored.
        if (convertView == null || convertView.getTag(R.id.eList_view_first + type) == null) {
            if (type == 0) {
                convertView = View.inflate(parent.getContext(), R.layout.exchanger_item, null);
                holder = new ExchangeViewHolder(convertView, type);
            } else if (type == 1) {
                convertView = View.inflate(parent.getContext(), R.layout.item_exchange_coupon_list, null);
                holder = new ExchangeViewHolder(convertView, type);
                
                // The coupon's use label gets a white rounded background with a 1dp colored
                // stroke, set once when the view is created because it does not depend on the
                // item.
                GradientDrawable drawable = CommonUtils.createCornerDrawable("#ffffff", 30);
                drawable.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#FFAF0A"));
                ViewCompat.setBackground(holder.couponUse, drawable);
            }
            convertView.setTag(R.id.eList_view_first + type, holder);
        } else {
            holder = (ExchangeViewHolder) convertView.getTag(R.id.eList_view_first + type);
        }
        
        PostExchangeData.ExchangeData.ListBeanPack beanPack = getItem(position);
        PostExchangeData.ExchangeData.ListBean item = beanPack.data;
        
        if (type == 0) {
            holder.title.setText(item.title);
            holder.author.setText("授课老师：" + item.author);
            // Prices are in cents and formatted as yuan; the same text goes into the hidden copy
            // that keeps the price aligned.
            holder.price.setText("￥" + CommonUtils.formatCentsToYuan(item.price));
            holder.priceInvisible.setText("￥" + CommonUtils.formatCentsToYuan(item.price));
            
            //保证价格对齐
            if (EmptyUtils.isEmpty(item.author)) {
                holder.authorRoot.setVisibility(View.GONE);
                holder.priceInvisible.setVisibility(View.VISIBLE);
            } else {
                holder.authorRoot.setVisibility(View.VISIBLE);
                holder.priceInvisible.setVisibility(View.GONE);
            }
            
            
            String itemType = beanPack.type;
            // The info line depends on the pack type, compared case-insensitively: lesson count
            // for VIDEO, start date for ALBUM, broadcast date for LIVE.
            if ("VIDEO".equalsIgnoreCase(itemType)) {
                holder.startDate.setText("共" + item.length + "节课");
            } else if ("ALBUM".equalsIgnoreCase(itemType)) {
                holder.startDate.setText("开课时间：" + DateUtils.formatDate(item.startDate, "yyyy-MM-dd"));
            } else if ("LIVE".equalsIgnoreCase(itemType)) {
                holder.startDate.setText("直播时间：" + DateUtils.formatDate(item.startDate, "yyyy-MM-dd"));
            }
        } else if (type == 1) {
            // Percent discounts show the amount through formatTenths with the 折 unit and the
            // any-amount text; every other coupon shows a yuan amount.
            if ("PERCENT_DISCOUNT".equals(item.type)) {
                holder.couponAmount.setText(buildAmountText(CommonUtils.formatTenths(item.amount)));
                holder.couponAmountName.setText("折");
                holder.couponType.setText("任意金额可用");
                
            } else {
                holder.couponAmount.setText(buildAmountText(CommonUtils.formatCentsToYuan(item.amount)));
                holder.couponAmountName.setText("元");
                
                // A minimum-spend line appears only for LIMITED_DISCOUNT with a positive
                // limitedAmount; a zero or negative limit falls back to the any-amount text.
                if ("LIMITED_DISCOUNT".equals(item.type) && item.limitedAmount > 0) {
                    holder.couponType.setText("满" + CommonUtils.formatCentsToYuan(item.limitedAmount) + "元可用");
                } else {
                    holder.couponType.setText("任意金额可用");
                }
            }
            holder.couponTitle.setText(item.title);
            holder.couponLimit.setText(item.limitedDesc);
            holder.couponExpireDate.setText("有效期至" + dateFormat.format(item.expireDate));
            
        }
        return convertView;
    }
    
    /**
     * Sets the text from the decimal point to the end at 12dp, so a value like 12.50 shows .50
     * smaller. No span is added when there is no point (index -1), when the point comes first
     * (index 0), or when it comes last, as in 9., where index equals length - 1.
     */
    private SpannableStringBuilder buildAmountText(String value) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(value);
        
        int index = value.indexOf(".");
        if (index > 0 && index < value.length() - 1) {
            builder.setSpan(new AbsoluteSizeSpan(12, true), index, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Only the exact, case-sensitive pack type COUPON gives a coupon row.
        PostExchangeData.ExchangeData.ListBeanPack item = getItem(position);
        if ("COUPON".equals(item.type)) {
            return 1;
        }
        return 0;
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    /**
     * The constructor fills only the fields for its type and leaves the other set null, so bind
     * code must read only the fields of the row's type.
     */
    private static class ExchangeViewHolder {
        public TextView title;
        public TextView startDate;
        public TextView author;
        public TextView price;
        public TextView priceInvisible;
        public LinearLayout authorRoot;
        public TextView tag;
        
        public TextView couponTitle;
        public TextView couponAmount;
        public TextView couponAmountName;
        public TextView couponType;
        public TextView couponLimit;
        public TextView couponExpireDate;
        public TextView couponUse;
        
        public ExchangeViewHolder(View view, int type) {
            if (type == 0) {
                tag = (TextView) view.findViewById(R.id.ei_tv_tag);
                title = (TextView) view.findViewById(R.id.ei_tv_title);
                startDate = (TextView) view.findViewById(R.id.ei_tv_startDate);
                author = (TextView) view.findViewById(R.id.ei_tv_author);
                price = (TextView) view.findViewById(R.id.ei_tv_price);
                priceInvisible = (TextView) view.findViewById(R.id.ei_tv_price_invisible);
                authorRoot = (LinearLayout) view.findViewById(R.id.ei_author_root);
            } else {
                couponTitle = (TextView) view.findViewById(R.id.tv_coupon_title);
                couponAmount = (TextView) view.findViewById(R.id.tv_coupon_amount);
                couponAmountName = (TextView) view.findViewById(R.id.tv_coupon_amount_name);
                couponType = (TextView) view.findViewById(R.id.tv_coupon_type);
                couponLimit = (TextView) view.findViewById(R.id.tv_coupon_limit);
                couponExpireDate = (TextView) view.findViewById(R.id.tv_coupon_expire_date);
                couponUse = (TextView) view.findViewById(R.id.tv_coupon_use);
            }
        }
    }
}
