/*
 * Feeds a GridView of local photos that can be preceded by a text tile and a camera tile, and in
 * mode 1 lets the user pick photos up to a limit. getItemViewType and getCount shift positions by
 * the leading tiles. getView builds or reuses a square cell for each type, sets its click handlers
 * and loads the image with Glide. The selection is held in selectedPaths, an ordered list of file
 * paths whose order gives each picked photo's badge number, and each change is reported through
 * OnPhotoSelectListener. setMode(1) or setSelectedPaths must supply that list before selection is
 * used.
 */
package com.welrovex.danke.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.bean.Photo;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {

    /**
     * Called for tile events. type 0 is the text tile and 1 the camera tile, both with fixed
     * counts and positions. 2 is a photo tap and 3 a selection toggle, both with the current
     * number of picked photos and the photo's index in the list.
     */
    public interface OnPhotoSelectListener{
        void onSelectChanged(int selectCount, int type, int pos);
    }

    private Context context;

    private ArrayList<String> selectedPaths;
    private List<Photo> photos;

    private View.OnClickListener clickListener;
    private OnPhotoSelectListener photoSelectListener;

    private int padding;
    private int itemSize;

    private boolean showCamera = false;
    private boolean showText = false;

    /**
     * Any other value hides the selection overlay and gives photo taps no handler.
     */
    private int mode = 0;  // 1为多选模式
    private int maxCount = 9;  // 最大可选数量
    /**
     * Counted against maxCount together with selectedPaths. With maxCount 9 and 3 existing, only 6
     * new photos can be picked.
     */
    private int existingCount = 0; // 之前已经存在附件数目

    public PhotoGridAdapter(Context mContext, List<Photo> mList) {
        photos = mList;
        context = mContext;
        // Sizes are taken once from the screen width. itemSize is a quarter of it, so a 1080-pixel
        // screen gives 270-pixel square cells.
        int width = CommonUtils.getScreenSize()[0];
        padding = width / 8;
        itemSize = width / 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the text tile, which is first whenever it is shown. Type 1 is the camera tile,
        // at position 0 or 1 depending on the text tile. Everything else is a photo. With both
        // tiles shown, positions 0 and 1 are tiles and position 2 is the first photo.
        if (showText && position == 0) {
            return 0;
        } else if ((!showText && showCamera && position == 0) || (showText && showCamera && position == 1)) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getCount() {
        // One extra slot for each leading tile, so 5 photos with both tiles shown give 7 cells.
        int count = photos.size();
        if (showText)
            count = count + 1;
        if (showCamera) {
            count = count + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than a Photo.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void setShowCamera(boolean showCamera) {
        // Takes effect on the next redraw; no notifyDataSetChanged is issued here or in
        // setShowText.
        this.showCamera = showCamera;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    /**
     * 设置最大可选数量
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    public void setSelectedPaths(ArrayList<String> selectedPaths) {
        // Keeps the caller's list by reference, so later selections add to and remove from that
        // same list. The redraw makes the badges match it.
        this.selectedPaths = selectedPaths;
        notifyDataSetChanged();
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Only mode 1 starts a fresh empty selection, dropping any earlier one. Switching to
        // another mode leaves the old list in place.
        if (this.mode == 1) initClickListener();
    }

    private void initClickListener() {
        selectedPaths = new ArrayList<>();
        clickListener = new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                // Reads back the path that getView stores as a tag on the photo view.
                String path = v.findViewById(R.id.photo).getTag(R.drawable.photo_select_bg).toString();
                if (null != photoSelectListener)
                    photoSelectListener.onSelectChanged(selectedPaths.size(), 2, photos.indexOf(path));
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        };
    }

    /**
     * 设置之前已经存在的图片数目
     */
    public void setExistingCount(int count) {
        existingCount = count;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null until one of the branches below inflates or reuses a view, so it is always
        // set by the return.
        View convernView = null;
        GridViewHolder holder;
        int type = getItemViewType(position);
        // 每种条目类型使用单独的tag key保存holder
        if (convertView != null) {
            // A recycled view with no holder under this type's key was built for a different type.
            // A new view is inflated in its place, and the recycled one is not used.
            if (convertView.getTag(2131427328 + type) != null){
                holder = (GridViewHolder) convertView.getTag(2131427328 + type);
                convernView = convertView;
            }else{
                holder = new GridViewHolder();
                if (type == 0 || type == 1) {
                    // Inflated without a parent, which is why explicit AbsListView params are
                    // needed to fix the cell size.
                    convernView = LayoutInflater.from(context).inflate(R.layout.item_photo_grid_other, null);
                    //这一行是设置view的宽高的
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemSize, itemSize);
                    convernView.setLayoutParams(lp);
                    holder.channelImage = (ImageView) convernView.findViewById(R.id.channel_image);
                    holder.channelText = (TextView) convernView.findViewById(R.id.channel_text);
                    holder.rootView = (FrameLayout) convernView.findViewById(R.id.root_view);
                } else {
                    convernView = LayoutInflater.from(context).inflate(R.layout.item_photo_grid, null);
                    //这一行是设置view的宽高的
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemSize, itemSize);
                    convernView.setLayoutParams(lp);
                    holder.photoView = (ImageView) convernView.findViewById(R.id.photo);
                    holder.selectTagView = (TextView) convernView.findViewById(R.id.select_tag);
                    holder.rootView = (FrameLayout) convernView.findViewById(R.id.root_view);
                    holder.selectLayout = (FrameLayout) convernView.findViewById(R.id.layout_select);
                }
                // Stores the holder under a key offset by the type, so a view is reused only for
                // the type it was built for.
                convernView.setTag(2131427328 + type, holder);

            }
        } else {
            holder = new GridViewHolder();
            if (type == 0 || type == 1) {  // 文字or相机
                convernView = LayoutInflater.from(context).inflate(R.layout.item_photo_grid_other, null);
                //这一行是设置view的宽高的
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemSize, itemSize);
                convernView.setLayoutParams(lp);
                holder.channelImage = (ImageView) convernView.findViewById(R.id.channel_image);
                holder.channelText = (TextView) convernView.findViewById(R.id.channel_text);
                holder.rootView = (FrameLayout) convernView.findViewById(R.id.root_view);
            } else {
                convernView = LayoutInflater.from(context).inflate(R.layout.item_photo_grid, null);
                //这一行是设置view的宽高的
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemSize, itemSize);
                convernView.setLayoutParams(lp);
                holder.photoView = (ImageView) convernView.findViewById(R.id.photo);
                holder.selectTagView = (TextView) convernView.findViewById(R.id.select_tag);
                holder.rootView = (FrameLayout) convernView.findViewById(R.id.root_view);
                holder.selectLayout = (FrameLayout) convernView.findViewById(R.id.layout_select);
            }
            convernView.setTag(2131427328 + type, holder);
        }

        if (type == 0) {
            holder.channelImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_text_icon));
            holder.channelText.setText("文字");
            // Listeners are set on every bind because a reused cell still carries those of its
            // last position.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @SensorsDataInstrumented
                @Override
                public void onClick(View v) {
                    if (null != photoSelectListener)
                        photoSelectListener.onSelectChanged(0, 0, 0);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);

                }
            });
        } else if (type == 1) {
            holder.channelImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_camera_icon));
            holder.channelText.setText("拍照");
            // The camera tile always reports position 1, even when no text tile is shown.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @SensorsDataInstrumented
                @Override
                public void onClick(View v) {
                    if (null != photoSelectListener)
                        photoSelectListener.onSelectChanged(0, 1, 1);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            //减去文字和相机条目带来的position影响
            if (showText) position--;
            if (showCamera) position--;
            // Captured as final for the click handlers below. With both tiles shown, grid position
            // 4 gives photo index 2.
            final int index = position;
            final Photo photo = photos.get(position);
            if (mode == 1) {
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View v) {
                        if (null != photoSelectListener)
                            photoSelectListener.onSelectChanged(selectedPaths.size(), 2, index);
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
                holder.selectLayout.setVisibility(View.VISIBLE);
                // The path is stored under a resource-id tag key, which is where the mode-1
                // clickListener reads it back.
                holder.photoView.setTag(R.drawable.photo_select_bg, photo.getPath());
                if (selectedPaths != null && selectedPaths.contains(photo.getPath())) {
                    // The badge shows the 1-based order of selection, so the third path picked
                    // shows 3.
                    int num = 1 + selectedPaths.indexOf(photo.getPath());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.selectTagView.setBackground(ContextCompat.getDrawable(context, R.drawable.photo_select_bg));
                    } else {
                        holder.selectTagView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_bg));
                    }
                    holder.selectTagView.setText(num + "");
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.selectTagView.setBackground(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
                    } else {
                        holder.selectTagView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
                    }
                    holder.selectTagView.setText("");
                }
                holder.selectLayout.setOnClickListener(new View.OnClickListener() {
                    @SensorsDataInstrumented
                    @Override
                    public void onClick(View view) {
                        // Deselecting removes the path and redraws the whole grid, because every
                        // photo picked after it moves down one number.
                        if (selectedPaths.contains(photo.getPath())) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                view.findViewById(R.id.select_tag).setBackground(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
                            } else {
                                view.findViewById(R.id.select_tag).setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.photo_disselect_bg));
                            }
                            selectedPaths.remove(photo.getPath());
                            if (null != photoSelectListener)
                                photoSelectListener.onSelectChanged(selectedPaths.size(), 3, index);
                            notifyDataSetChanged();
                        } else {
                            // The limit includes photos that were already attached. At the limit
                            // only a short message is shown and the selection stays as it is.
                            if ((selectedPaths.size() + existingCount) >= maxCount) {
                                T.showShort(context, "最多可选" + maxCount + "张照片");
                            } else {
                                // Only this cell's badge is updated. Its number is the new list
                                // size because the path was appended last, so no full redraw is
                                // needed.
                                selectedPaths.add(photo.getPath());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    view.findViewById(R.id.select_tag).setBackground(ContextCompat.getDrawable(context, R.drawable.photo_select_bg));
                                } else {
                                    view.findViewById(R.id.select_tag).setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.photo_select_bg));
                                }
                                ((TextView) view.findViewById(R.id.select_tag)).setText(selectedPaths.size() + "");
                                if (null != photoSelectListener)
                                    photoSelectListener.onSelectChanged(selectedPaths.size(), 3, index);
                            }
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    }
                });
            } else {
                // INVISIBLE keeps the overlay's space in the layout while hiding it.
                holder.selectLayout.setVisibility(View.INVISIBLE);
            }
            try {
                // Loads the thumbnail file when there is one and the full image otherwise. Load
                // errors are printed rather than thrown, so one bad file does not stop the grid
                // from drawing.
                if (null != photo.getThumbPath()) {
                    ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(context).load(new File(photo.getThumbPath())).dontAnimate()).into(holder.photoView);
                } else {
                    ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(context).load(new File(photo.getPath())).dontAnimate()).into(holder.photoView);
                }
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
        return convernView;
    }

    public void setOnPhotoSelectListener(OnPhotoSelectListener listener) {
        photoSelectListener = listener;
    }

    /**
     * Only the fields for its own cell type are filled and the rest stay null, which is why each
     * type keeps its holder under a separate tag key.
     */
    private class GridViewHolder {
        private ImageView photoView;
        private TextView selectTagView;
        private ImageView channelImage;
        private TextView channelText;
        private FrameLayout rootView;
        private FrameLayout selectLayout;
    }
}
