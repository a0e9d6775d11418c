/*
 * Renders coupon rows from the items held by ItemListAdapter, which supplies getItem. getView
 * reuses a tagged CouponViewHolder and applies either the greyed palette or the normal one,
 * according to the dimmed flag. It then fills the amount, unit and usage label according to
 * coupon.type, and sets the title, limit text and expiry date. formatAmount builds the amount
 * text, putting a size span on the part from the decimal point onward.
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
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetCouponsData.GetCouponsResponse.Coupon;
import com.welrovex.danke.util.CommonUtils;

import java.text.SimpleDateFormat;

public class CouponAdapter extends ItemListAdapter<Coupon> {

    /**
     * Expiry dates are printed with this pattern, and one instance is shared by all rows.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * When true, rows are drawn in grey and the use button is hidden.
     */
    private boolean dimmed = false;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CouponViewHolder holder;
        if (convertView != null) {
            holder = (CouponViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.item_coupon_list, null);
            holder = new CouponViewHolder(convertView);
            GradientDrawable drawable = CommonUtils.createCornerDrawable("#ffffff", 30);
            drawable.setStroke(CommonUtils.dpToPx(1), Color.parseColor("#FFAF0A"));
            ViewCompat.setBackground(holder.useButton, drawable);
            convertView.setTag(holder);
        }
        Coupon coupon = getItem(position);
        // Both branches set all six colours and the button visibility, because a recycled row may
        // still carry the other palette.
        if (dimmed) {
            holder.useButton.setVisibility(View.GONE);
            holder.amount.setTextColor(Color.parseColor("#BBBBBB"));
            holder.amountUnit.setTextColor(Color.parseColor("#BBBBBB"));
            holder.title.setTextColor(Color.parseColor("#BBBBBB"));
            holder.typeLabel.setTextColor(Color.parseColor("#BBBBBB"));
            holder.limitLabel.setTextColor(Color.parseColor("#BBBBBB"));
            holder.expireDate.setTextColor(Color.parseColor("#BBBBBB"));
        } else {
            holder.useButton.setVisibility(View.VISIBLE);
            holder.amount.setTextColor(Color.parseColor("#A9ADB7"));
            holder.amountUnit.setTextColor(Color.parseColor("#A9ADB7"));
            holder.title.setTextColor(Color.parseColor("#333333"));
            holder.typeLabel.setTextColor(Color.parseColor("#999999"));
            holder.limitLabel.setTextColor(Color.parseColor("#999999"));
            holder.expireDate.setTextColor(Color.parseColor("#999999"));
        }
        // Only the exact type string PERCENT_DISCOUNT takes the CommonUtils.formatTenths path.
        // Every other type, including null, is formatted with formatCentsToYuan and shown with the
        // yuan unit.
        if ("PERCENT_DISCOUNT".equals(coupon.type)) {
            holder.amount.setText("" + formatAmount(CommonUtils.formatTenths(coupon.amount)));
            holder.amountUnit.setText("折");
            holder.typeLabel.setText("任意金额可用");
        } else {
            holder.amount.setText("" + formatAmount(CommonUtils.formatCentsToYuan(coupon.amount)));
            holder.amountUnit.setText("元");
            // The threshold label appears only for LIMITED_DISCOUNT coupons with a positive
            // limitedAmount; a zero or negative limit falls back to the any-amount label.
            if ("LIMITED_DISCOUNT".equals(coupon.type) && coupon.limitedAmount > 0) {
                holder.typeLabel.setText("满" + CommonUtils.formatCentsToYuan(coupon.limitedAmount) + "元可用");
            } else {
                holder.typeLabel.setText("任意金额可用");
            }
        }
        holder.title.setText(coupon.title);
        holder.limitLabel.setText(coupon.limitedDesc);
        holder.expireDate.setText("有效期至" + dateFormat.format(coupon.expireDate));
        return convertView;
    }

    /**
     * Applies a 12dp AbsoluteSizeSpan (the true argument selects dip units) from the first dot to
     * the end. For example, in 12.50 the dot is at index 2 and the length is 5, so .50 is spanned.
     * Neither 12. nor .5 gets a span, because there the dot is last or first, and text with no dot
     * is returned without spans.
     */
    private SpannableStringBuilder formatAmount(String amount) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(amount);
        int dotPos = amount.indexOf(".");
        if (dotPos > 0 && dotPos < amount.length() - 1) {
            ssb.setSpan(new AbsoluteSizeSpan(12, true), dotPos, amount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * Looks up each row view once, in the constructor, so getView only sets text, colours and
     * visibility.
     */
    public class CouponViewHolder {
        public TextView title;
        public TextView amount;
        public TextView amountUnit;
        public TextView typeLabel;
        public TextView limitLabel;
        public TextView expireDate;
        public TextView useButton;

        public CouponViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.tv_coupon_title);
            amount = (TextView) view.findViewById(R.id.tv_coupon_amount);
            amountUnit = (TextView) view.findViewById(R.id.tv_coupon_amount_name);
            typeLabel = (TextView) view.findViewById(R.id.tv_coupon_type);
            limitLabel = (TextView) view.findViewById(R.id.tv_coupon_limit);
            expireDate = (TextView) view.findViewById(R.id.tv_coupon_expire_date);
            useButton = (TextView) view.findViewById(R.id.tv_coupon_use);
        }
    }

    /**
     * Only stores the flag and does not call notifyDataSetChanged, so rows already on screen keep
     * their look until they are next bound.
     */
    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }
}
