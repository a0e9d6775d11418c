/*
 * Shows each income record as a list row with its title, payer, trade time and amount.
 */
package com.welrovex.danke.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetTotalIncome;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;

public class IncomeListAdapter2 extends ItemListAdapter<GetTotalIncome.GetTotalIncomeData.ListBean>{
    /**
     * Rows are recycled through the view's plain tag, so any recycled view passed in must carry an
     * IncomeItemHolder from this adapter.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        IncomeItemHolder holder = null;
        if (view != null) {
            holder = (IncomeItemHolder) view.getTag();
        } else {
            view = View.inflate(parent.getContext(), R.layout.item_total_income_list, null);
            holder = new IncomeItemHolder(view);
            view.setTag(holder);
        }
        GetTotalIncome.GetTotalIncomeData.ListBean item = getItem(position);
        holder.titleView.setText(item.title);
        holder.peopleView.setText("付款人：" + item.tradeFrom);
        // The trade time uses a full date-time pattern with seconds, and the amount is the
        // formatCentsToYuan result after "+ ¥".
        holder.descLeftView.setText(DateUtils.formatDate(item.tradeTime, "yyyy-MM-dd HH:mm:ss"));
        holder.descRightView.setText("+ ¥" + CommonUtils.formatCentsToYuan(item.income));

        return view;
    }

    public static class IncomeItemHolder{
        public TextView titleView;
        public TextView peopleView;
        public TextView descLeftView;
        public TextView descRightView;
        public IncomeItemHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.itil_total_income_title);
            peopleView = (TextView)view.findViewById(R.id.itil_income_people);
            descLeftView = (TextView) view.findViewById(R.id.itil_total_income_desc_left);
            descRightView = (TextView) view.findViewById(R.id.itil_total_income_desc_right);
        }
    }
}
