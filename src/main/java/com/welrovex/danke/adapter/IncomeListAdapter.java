/*
 * Shows income records as list rows, each with the payer, the trade time formatted as yyyy-MM-dd
 * HH:mm:ss, and the amount passed through formatCentsToYuan and prefixed with "+ ¥". Row views are
 * recycled through a holder stored in each view's tag.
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

public class IncomeListAdapter extends ItemListAdapter<GetTotalIncome.GetTotalIncomeData.ListBean> {

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        IncomeViewHolder viewHolder;
        // A reused row already holds its IncomeViewHolder in the tag, so no lookups run again.
        if (view != null) {
            viewHolder = (IncomeViewHolder) view.getTag();
        } else {
            view = View.inflate(viewGroup.getContext(), R.layout.item_course_income_list, null);
            viewHolder = new IncomeViewHolder(view);
            view.setTag(viewHolder);
        }
        GetTotalIncome.GetTotalIncomeData.ListBean item = getItem(i);
        // All three fields are rewritten on each call, so a recycled row never keeps the previous
        // record's text.
        viewHolder.payerView.setText("付款人：" + item.tradeFrom);
        viewHolder.timeView.setText(DateUtils.formatDate(item.tradeTime, "yyyy-MM-dd HH:mm:ss"));
        viewHolder.incomeView.setText("+ ¥" + CommonUtils.formatCentsToYuan(item.income));

        return view;
    }

    /**
     * Caches the three text views of a row so getView does not search the layout on each call.
     */
    public static class IncomeViewHolder {
        public TextView payerView;
        public TextView timeView;
        public TextView incomeView;

        public IncomeViewHolder(View itemView) {
            payerView = (TextView) itemView.findViewById(R.id.itil_income_people);
            timeView = (TextView) itemView.findViewById(R.id.itil_total_income_desc_left);
            incomeView = (TextView) itemView.findViewById(R.id.itil_total_income_desc_right);
        }
    }
}
