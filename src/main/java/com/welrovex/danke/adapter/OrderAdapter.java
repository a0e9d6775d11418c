/*
 * Renders purchase order rows, each with the title, a price or a "free" label, a payment method
 * label chosen from orderType, and the pay time.
 */
package com.welrovex.danke.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetStudentOrder;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;

public class OrderAdapter extends ItemListAdapter<GetStudentOrder.GetStudentOrderData.DataBean> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderViewHolder holder;
        if (convertView != null) {
            holder = (OrderViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(parent.getContext(), R.layout.item_order_list, null);
            holder = new OrderViewHolder(convertView);
            convertView.setTag(holder);
        }


        GetStudentOrder.GetStudentOrderData.DataBean item = getItem(position);

        // The amount goes to formatCentsToYuan, so it is read as cents. Zero or less is shown as
        // "free".
        if (item.amount <= 0) {
            holder.priceView.setText("免费");
        } else {
            holder.priceView.setText("￥" + CommonUtils.formatCentsToYuan(item.amount));
        }
        holder.nameView.setText(item.title);

        // orderType must be non-null, since equalsIgnoreCase is called on it. The EXCHANGE_CODE
        // branch overwrites the price text set above, so this block must stay after the price
        // step. A value matching no branch leaves the payment label unchanged. SUBSCRIBE is
        // labelled as iOS payment.
        if (item.orderType.equalsIgnoreCase("WECHAT")) {
            holder.payTypeView.setText("支付方式：微信");
        } else if (item.orderType.equalsIgnoreCase("ALIPAY")) {
            holder.payTypeView.setText("支付方式：支付宝");
        } else if (item.orderType.equalsIgnoreCase("BALANCE")) {
            holder.payTypeView.setText("支付方式：余额");
        } else if (item.orderType.equalsIgnoreCase("EXCHANGE_CODE")) {
            holder.payTypeView.setText("支付方式：兑换");
            holder.priceView.setText("兑换");
        } else if (item.orderType.equalsIgnoreCase("SUBSCRIBE")) {
            holder.payTypeView.setText("支付方式：iOS支付");
        }

        // Formats payTime as a full date and time down to the second.
        String time = DateUtils.formatDate(item.payTime, "yyyy-MM-dd HH:mm:ss");
        holder.dateView.setText("支付时间：" + time);
        return convertView;
    }

    public static class OrderViewHolder {
        public TextView payTypeView;//支付类型
        public TextView courseCountView;//课程数量
        public TextView dateView;//支付时间
        public TextView priceView;//花了多少钱
        public TextView nameView;//名字
        public OrderViewHolder(View root) {
            payTypeView = root.findViewById(R.id.pay_type);
            courseCountView = root.findViewById(R.id.course_count);
            dateView = root.findViewById(R.id.data);
            priceView = root.findViewById(R.id.price);
            nameView = root.findViewById(R.id.name);
        }
    }
}
