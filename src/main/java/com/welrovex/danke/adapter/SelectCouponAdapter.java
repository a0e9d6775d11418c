/*
 * Shows a list of coupons to pick from, where the first row also carries a "no coupon" option,
 * unavailable coupons are greyed out beneath a heading shown once, and at most one coupon is
 * marked as chosen. The choice lives in selectedPosition, with -1 meaning "no coupon"; the click
 * listener inside each view holder writes it, refreshes the whole list and then notifies the
 * OnCouponSelectListener, while getView reads it to pick colours and check icons.
 * firstUnavailablePosition is found during binding and decides which unavailable row shows the
 * heading.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetCouponsData;
import com.welrovex.danke.util.CommonUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.SimpleDateFormat;

public class SelectCouponAdapter extends ItemListAdapter<GetCouponsData.GetCouponsResponse.Coupon> {
    /**
     * Formats each coupon's expiry date as year.month.day for the expiry label.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    private OnCouponSelectListener listener;
    /**
     * Lowest position bound so far that holds an unavailable coupon, -1 until one is bound; it
     * only ever moves to a smaller position.
     */
    private int firstUnavailablePosition = -1;
    /**
     * -1 means the "no coupon" option is chosen; otherwise it is the chosen coupon's position.
     */
    private int selectedPosition = -1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CouponViewHolder holder = null;
        if (convertView != null) {
            holder = (CouponViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.item_select_coupon_list, null);
            holder = new CouponViewHolder(convertView);

            convertView.setTag(holder);
        }

        // The holder tracks its current row so its click listener acts on the item now shown, not
        // the one the view was first built for.
        holder.position = position;

        // Only the first row shows the "no coupon" option above its coupon.
        if (position == 0) {
            holder.uncouponLayout.setVisibility(View.VISIBLE);
        } else {
            holder.uncouponLayout.setVisibility(View.GONE);
        }

        GetCouponsData.GetCouponsResponse.Coupon item = getItem(position);
        // Example: if rows 3 and 5 are unavailable and row 5 binds first, the value becomes 5 and
        // row 5 shows the heading; once row 3 binds it becomes 3, and row 5 hides the heading on
        // its next bind.
        if (!item.isAvailable() && (firstUnavailablePosition < 0 || firstUnavailablePosition > position)) {
            firstUnavailablePosition = position;
        }
        if (!item.isAvailable() && firstUnavailablePosition == position) {
            holder.unavailableTitleView.setVisibility(View.VISIBLE);
        } else {
            holder.unavailableTitleView.setVisibility(View.GONE);
        }
        // The unlock tip shows whenever it is non-empty, whether or not the coupon is available.
        if (item.unlockTip != null && item.unlockTip.length() > 0) {
            holder.unavailableDescView.setVisibility(View.VISIBLE);
            holder.unavailableDescView.setText(item.unlockTip);
        } else {
            holder.unavailableDescView.setVisibility(View.GONE);
        }
        // An available coupon is drawn in full colour when "no coupon" is chosen or it is the
        // chosen one; every other row is grey, so with row 2 chosen an available coupon at row 4
        // turns grey.
        if (item.isAvailable() && (selectedPosition < 0 || position == selectedPosition)) {
            holder.amountView.setTextColor(Color.parseColor("#ff5a32"));
            holder.amountUnitView.setTextColor(Color.parseColor("#ff5a32"));
            holder.titleView.setTextColor(Color.parseColor("#333333"));
        } else {
            holder.amountView.setTextColor(Color.parseColor("#CCCCCC"));
            holder.amountUnitView.setTextColor(Color.parseColor("#CCCCCC"));
            holder.titleView.setTextColor(Color.parseColor("#CCCCCC"));
        }

        // PERCENT_DISCOUNT shows its amount through formatTenths with a discount unit and the
        // any-amount label; every other type shows its amount through formatCentsToYuan with a
        // yuan unit.
        if ("PERCENT_DISCOUNT".equals(item.type)) {
            holder.amountView.setText(CommonUtils.formatTenths(item.amount) + "");
            holder.amountUnitView.setText("折");
            holder.typeView.setText("任意金额可用");
        } else {
            holder.amountView.setText(CommonUtils.formatCentsToYuan((double) item.amount) + "");
            holder.amountUnitView.setText("元");
            // A spending threshold label is built only for LIMITED_DISCOUNT with a positive
            // limitedAmount.
            if ("LIMITED_DISCOUNT".equals(item.type) && item.limitedAmount > 0) {
                holder.typeView.setText("满" + CommonUtils.formatCentsToYuan((double) item.limitedAmount) + "元可用");
            } else {
                holder.typeView.setText("任意金额可用");
            }
        }
        holder.titleView.setText(item.title);
        holder.limitView.setText(item.limitedDesc);
        holder.expireView.setText("有效期至" + dateFormat.format(item.expireDate));

        // The "no coupon" icon is checked only on row 0 while selectedPosition is -1.
        if (selectedPosition == -1 && position == 0) {
            holder.uncouponIcon.setImageDrawable(ContextCompat.getDrawable(parent.getContext(),
                    R.drawable.icon_coupon_select));
        } else {
            holder.uncouponIcon.setImageDrawable(ContextCompat.getDrawable(parent.getContext(),
                    R.drawable.icon_coupon_unselect));
        }

        // Unavailable coupons hide their check icon but keep its space.
        if (!item.isAvailable()) {
            holder.couponIcon.setVisibility(View.INVISIBLE);
        } else if (selectedPosition == position) {
            holder.couponIcon.setVisibility(View.VISIBLE);
            holder.couponIcon.setImageDrawable(ContextCompat.getDrawable(parent.getContext(),
                    R.drawable.icon_coupon_select));
        } else {
            holder.couponIcon.setVisibility(View.VISIBLE);
            holder.couponIcon.setImageDrawable(ContextCompat.getDrawable(parent.getContext(),
                    R.drawable.icon_coupon_unselect));
        }

        return convertView;
    }

    public void setSelectedPosition(int selectedPosition) {
        // Does not refresh the list, so a caller setting it outside the click path must call
        // notifyDataSetChanged itself.
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setOnSelectListener(OnCouponSelectListener l) {
        this.listener = l;
    }

    public class CouponViewHolder {
        public TextView titleView;
        public TextView amountView;
        public TextView amountUnitView;
        public TextView typeView;
        public TextView limitView;
        public TextView expireView;
        private TextView unavailableDescView;
        private TextView unavailableTitleView;
        private LinearLayout uncouponLayout;
        private LinearLayout couponLayout;
        private ImageView couponIcon;
        private ImageView uncouponIcon;
        private int position;
        /**
         * One listener per holder serves both the "no coupon" layout and the coupon layout,
         * telling them apart by view id.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Clicks are acted on only when the coupon in this holder's row is available;
                // otherwise only the click tracking runs.
                if (getItem(position).isAvailable()) {
                    if (v.getId() == R.id.ll_uncoupon) {
                        setSelectedPosition(-1);
                    } else if (v.getId() == R.id.ll_coupon) {
                        setSelectedPosition(position);
                    }
                    // Redraws every row so the previous choice's colours and icons are cleared
                    // before the listener is told.
                    notifyDataSetChanged();

                    if (listener != null) {
                        listener.onChanged();
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };

        public CouponViewHolder(View itemView) {
            titleView = (TextView) itemView.findViewById(R.id.tv_coupon_title);
            amountView = (TextView) itemView.findViewById(R.id.tv_coupon_amount);
            amountUnitView = (TextView) itemView.findViewById(R.id.tv_coupon_amount_name);
            typeView = (TextView) itemView.findViewById(R.id.tv_coupon_type);
            limitView = (TextView) itemView.findViewById(R.id.tv_coupon_limit);
            expireView = (TextView) itemView.findViewById(R.id.tv_coupon_expire_date);
            uncouponLayout = (LinearLayout) itemView.findViewById(R.id.ll_uncoupon);
            couponLayout = (LinearLayout) itemView.findViewById(R.id.ll_coupon);
            unavailableDescView = (TextView) itemView.findViewById(R.id.tv_unavailable_desc);
            unavailableTitleView = (TextView) itemView.findViewById(R.id.tv_unavailable_title);
            couponIcon = (ImageView) itemView.findViewById(R.id.iv_coupon_select);
            uncouponIcon = (ImageView) itemView.findViewById(R.id.iv_uncoupon_select);
            couponLayout.setOnClickListener(clickListener);
            uncouponLayout.setOnClickListener(clickListener);
        }
    }

    /**
     * Called after each accepted click, once selectedPosition has been updated and the list
     * refreshed.
     */
    public interface OnCouponSelectListener {
        public void onChanged();
    }
}
