/*
 * Lists cash-out records with the tag-holder row reuse of ItemListAdapter. Each row shows the
 * withdrawn amount and the withheld tax, both passed through CommonUtils.formatCentsToYuan. It
 * also shows the creation time as a full date and time, and a coloured status label taken from the
 * record's status string.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.bean.CashOutBean;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;

public class CashOutAdapter extends ItemListAdapter<CashOutBean> {
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CashOutHolder holder;
        if (view != null) {
            holder = (CashOutHolder) view.getTag();
        } else {
            view = View.inflate(viewGroup.getContext(), R.layout.item_cash_out_list, null);
            holder = new CashOutHolder(view);
            view.setTag(holder);
        }
        CashOutBean item = getItem(i);
        holder.amountView.setText("提现 ¥" + CommonUtils.formatCentsToYuan(item.withdraw));
        String date = DateUtils.formatDate(item.createTime, "yyyy-MM-dd HH:mm:ss");
        holder.dateView.setText(date);

        // Status strings are compared case-insensitively: AUDITING shows in progress, SUCCESS
        // shows done and FAIL shows withdrawal failed, each in its own colour.
        if ("AUDITING".equalsIgnoreCase(item.status)) {
            holder.statusView.setText("处理中");
            holder.statusView.setTextColor(Color.parseColor("#ffaf0a"));
        } else if ("SUCCESS".equalsIgnoreCase(item.status)) {
            holder.statusView.setText("完成");
            holder.statusView.setTextColor(Color.parseColor("#00B953"));
        } else if ("FAIL".equalsIgnoreCase(item.status)) {
            holder.statusView.setText("提现失败");
            holder.statusView.setTextColor(Color.parseColor("#FF5A32"));
        }
        holder.taxesView.setText("代扣税费：¥" + CommonUtils.formatCentsToYuan(item.tax));
        return view;
    }

    /**
     * Caches the four text views of a row and is stored as the row view's tag.
     */
    public static class CashOutHolder {
        public TextView amountView;
        public TextView dateView;
        public TextView statusView;
        public TextView taxesView;

        public CashOutHolder(View view) {
            amountView = (TextView) view.findViewById(R.id.icol_tv_amount);
            dateView = (TextView) view.findViewById(R.id.icol_tv_date);
            statusView = (TextView) view.findViewById(R.id.icol_tv_status);
            taxesView = (TextView) view.findViewById(R.id.icol_tv_taxes);
        }
    }
}
