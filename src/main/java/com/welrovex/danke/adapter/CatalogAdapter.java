/*
 * Fills a list with one row per course catalog entry, drawing on an array that setCatalogs
 * replaces. The array starts empty, so getCount is 0 before any data arrives. getView reuses
 * recycled rows through a tagged view holder and gives each row a two-digit number. It picks the
 * state text and colour from the entry's start time, the learnMode flag and the completed and
 * total counts. Both setters call notifyDataSetChanged, so visible rows are redrawn with the new
 * data or mode.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.net.data.GetAlbumDetailData;
import com.welrovex.danke.net.data.GetAlbumDetailData.Catalogs;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CatalogAdapter extends BaseAdapter {

    private GetAlbumDetailData.Catalogs[] catalogs;
    private Context context;
    private boolean learnMode = false;
    /**
     * One formatter is shared by all rows; it turns startDate into a date in the device's default
     * time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public CatalogAdapter(Context context) {
        this.context = context;
        // Empty rather than null, so getCount and getItem work before setCatalogs is called.
        catalogs = new GetAlbumDetailData.Catalogs[0];
    }

    @Override
    public int getCount() {
        return catalogs.length;
    }

    @Override
    public Object getItem(int position) {
        return catalogs[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CatalogViewHolder holder;
        // A new row is inflated and its views looked up once; the holder is kept in the view's tag
        // so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new CatalogViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_course_catalog_list, null);
            holder.position = (TextView) convertView.findViewById(R.id.tv_pos);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.learnState = (TextView) convertView.findViewById(R.id.tv_learn_state);
            convertView.setTag(holder);
        } else {
            holder = (CatalogViewHolder) convertView.getTag();
        }
        Catalogs catalog = catalogs[position];
        // Positions are zero-based and labels one-based, padded to two digits: position 0 shows
        // 01., position 9 shows 10., position 10 shows 11.
        if (position + 1 < 10) {
            holder.position.setText("0" + (position + 1) + ".");
        } else {
            holder.position.setText((position + 1) + ".");
        }
        holder.catalog = catalog;
        holder.title.setText(catalog.title);
        // startDate is compared with the current epoch milliseconds; a started entry shows a
        // status, otherwise its start date appears in grey.
        if (catalog.startDate < System.currentTimeMillis()) {
            if (!learnMode) {
                holder.learnState.setTextColor(Color.parseColor("#FFAF0A"));
                holder.learnState.setText("已开课");
            } else if (catalog.completedCount <= 0) {
                holder.learnState.setText("待学习");
                holder.learnState.setTextColor(Color.parseColor("#FFAF0A"));
            } else if (catalog.completedCount >= catalog.totalCount) {
                holder.learnState.setText("已学完");
                holder.learnState.setTextColor(Color.parseColor("#999999"));
            } else {
                // Integer percentage rounded down: 3 of 8 done gives 300 / 8 = 37.
                int progress = catalog.completedCount * 100 / catalog.totalCount;
                holder.learnState.setText("已完成：" + progress + "% | 继续学习");
                holder.learnState.setTextColor(Color.parseColor("#FFAF0A"));
            }
        } else {
            holder.learnState.setTextColor(Color.parseColor("#999999"));
            holder.learnState.setText(dateFormat.format(new Date(catalog.startDate)) + " 开课");
        }
        return convertView;
    }

    public void setCatalogs(Catalogs[] catalogs) {
        // A null array is ignored and the rows already shown stay in place.
        if (catalogs != null) {
            this.catalogs = catalogs;
            this.notifyDataSetChanged();
        }
    }

    public void setLearnMode(boolean learnMode) {
        this.learnMode = learnMode;
        notifyDataSetChanged();
    }

    private class CatalogViewHolder {
        Catalogs catalog;
        TextView position;
        TextView title;
        TextView learnState;
    }
}
