/*
 * Lays out a list of photos as rounded image views. A single photo is sized from its own
 * dimensions, and several photos form a grid of equal squares in rows of three, or two columns for
 * exactly four. Sizes derive from maxWidth, a static width shared by every instance. While it is
 * 0, buildItems adds a blank placeholder, and onMeasure later records an exact width and rebuilds.
 * Each image loads through Glide and reports taps with its list position.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.danke.bean.PhotoInfo;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.List;

/**
 * Description :图片组合
 */
public class MultiImageView extends LinearLayout {

    /**
     * Grid width set in buildItems to 3, or 2 for four photos; createImageView reads it to pick
     * first-column params.
     */
    private int columnCount = 3;
    /**
     * Side of each grid square, and the minimum width of a single photo.
     */
    private int imageSize = 0;
    private int pxImagePadding = CommonUtils.dpToPx(4);

    private LayoutParams wrapParams;
    private LayoutParams firstColumnParams;
    private LayoutParams imageParamsWithMargin;
    private LayoutParams rowParams;

    /**
     * Static, so a width measured or set by one instance applies to all instances.
     */
    public static int maxWidth = 0;
    private int maxImageWidth;
    private OnItemClickListener itemClickListener;
    private int lastImageWidth ;
    private List<PhotoInfo> photos;

    public MultiImageView(Context context) {
        super(context);

    }

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setList(List<PhotoInfo> lists) throws IllegalArgumentException {
        // A null list is rejected; an empty list just clears the view.
        if (lists == null) {
            throw new IllegalArgumentException("imageList is null...");
        }
        photos = lists;
        if (maxWidth > 0) {
            // Three squares and two gaps fill the width: with maxWidth 300 and padding 4,
            // imageSize is (300 - 8) / 3 = 97, and a single photo may be up to 300 * 2 / 3 = 200
            // wide.
            imageSize = (maxWidth - pxImagePadding * 2) / 3;
            maxImageWidth = maxWidth * 2 / 3;
            initLayoutParams();
        }
        buildItems();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only while no width is stored does measuring record one, and it then reruns setList so
        // the grid is built with real sizes.
        if(maxWidth==0){

            int width = getSpecSize(widthMeasureSpec);

            if(width>0){
                maxWidth = width;
                if(photos!=null && photos.size()>0) {
                    setList(photos);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns the size only for an EXACTLY spec; the other two modes give 0 here, so onMeasure
     * records no width for them.
     */
    private int getSpecSize(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST:// wrap_content
                result = Math.min(result, specSize);
                break;
            case MeasureSpec.EXACTLY:// match_parent
                result = specSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }
        return result;
    }

    private void initLayoutParams() {
        wrapParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The first image in a row has no left margin and the rest get pxImagePadding on the left,
        // so gaps fall only between images.
        firstColumnParams = new LayoutParams(imageSize, imageSize);

        imageParamsWithMargin = new LayoutParams(imageSize, imageSize);
        imageParamsWithMargin.setMargins(pxImagePadding, 0, 0, 0);

        rowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void buildItems() {
        setOrientation(LinearLayout.VERTICAL);
        removeAllViews();
        // A blank child stands in until a width is known.
        if (maxWidth == 0) {
            addView(new View(getContext()));
            return;
        }
        if (photos == null || photos.size() == 0) {
            return;
        }
        final int count = photos.size();
        // One photo is sized by createImageView from its own width and height; two or more form
        // the grid.
        if (count == 1) {
            final ImageView imageView = createImageView(0, false);
            addView(imageView);
        } else {
            columnCount = 3;
            int res = 0;
            if (count == 4) {
                columnCount = 2;
            }
            // Rows round up: 5 photos in 3 columns give 5 / 3 + 1 = 2 rows, 6 photos give 2, and 4
            // photos in 2 columns give 2.
            res = count % columnCount > 0 ? 1 : 0;

            int totalRow = count / columnCount + res;

            int columnCount;
            int index;

            for (int i = 0; i < totalRow; i++) {
                final LinearLayout rowLayout = new LinearLayout(getContext());
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setLayoutParams(rowParams);
                if (i != 0) {//不是第一行需要设置padding index的算法:不是第一行都需要往上面填充一个imagePadding距离
                    rowLayout.setPadding(0, pxImagePadding, 0, 0);
                }
                // The local columnCount is this row's image count, while this.columnCount is the
                // grid width; the last row holds the remainder, or a full row when the count
                // divides evenly, so 5 photos leave 2 and 6 leave 3.
                columnCount = columnCount = count % this.columnCount == 0 ? this.columnCount : count % this.columnCount;
                if (i != totalRow - 1) {// 如果不是最后一行 列数为满列
                    columnCount = this.columnCount;
                }
                addView(rowLayout);
                // Row i starts at photo i times the grid width, so with 3 columns row 1 holds
                // indices 3, 4 and 5.
                int rowOffset = i * this.columnCount;
                for (int j = 0; j < columnCount; j++) {
                    index = j + rowOffset;
                    final ImageView imageView = createImageView(index, true);
                    rowLayout.addView(imageView);
                }
            }

        }
    }

    private ImageView createImageView(int position, boolean isMultiImage) {
        final PhotoInfo photoInfo = photos.get(position);

        int width;
        int height;

        RoundedImageView imageView = new RoundedImageView(getContext());

        if (isMultiImage) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Positions divisible by the grid width start a row, such as 0 and 3 with three
            // columns, and take the margin-free params.
            imageView.setLayoutParams(position % columnCount == 0 ? firstColumnParams : imageParamsWithMargin);
        } else {
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            width = photoInfo.w;
            height = photoInfo.h;

            if (width == 0 || height == 0) {//图片的宽或者高为0 则使用wrapParams
                lastImageWidth = width;
                imageView.setLayoutParams(wrapParams);
            } else {
                // Keeps the aspect ratio while clamping width between imageSize and maxImageWidth.
                // With 97 and 200, a 400 x 300 photo becomes 200 x 150, a 50 x 100 photo becomes
                // 97 x 194, and a 100 x 50 photo stays as it is.
                float perHeightPerWidth = height / (float) width;
                if (width > maxImageWidth) {
                    width = maxImageWidth;
                    height = (int) (width * (perHeightPerWidth));
                } else if (width < imageSize) {
                    width = imageSize;
                    height = (int) (width * (perHeightPerWidth));
                }

                imageView.setLayoutParams(new LayoutParams(width, height));
                lastImageWidth = width;
            }
        }
        // The id is the absolute hash of the photo URL, so the same URL always gets the same id.
        imageView.setId(Math.abs(photoInfo.url.hashCode()));
        imageView.setOnClickListener(new ImageClickListener(position));
        imageView.setBackgroundColor(Color.parseColor("#F5F5F5"));
        imageView.setBorderWidth(1f);
        imageView.setBorderColor(Color.parseColor("#EEEEEE"));
        imageView.oval = true;
        // dontAnimate makes Glide show the image without its default transition.
        Glide.with(getContext()).load(photoInfo.url).dontAnimate().into(imageView);

        return imageView;
    }

    public void setPxImagePadding(int pxImagePadding){
        this.pxImagePadding =  pxImagePadding;
    }

    /**
     * Changes the width shared by every instance; the new sizes apply from the next setList.
     */
    public static void setMaxWidth(int width){
        maxWidth = width;
    }

    /**
     * Each image gets its own listener holding its list position, which is passed to the outer
     * listener on tap.
     */
    private class ImageClickListener implements OnClickListener {
        private int position;

        public ImageClickListener(int position) {
            this.position = position;
        }

        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            if(itemClickListener != null) {
                itemClickListener.onItemClick(v, position);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
