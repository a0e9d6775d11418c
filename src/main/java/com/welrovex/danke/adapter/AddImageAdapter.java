/*
 * Shows picked photos in a RecyclerView followed by one trailing add-image cell. replaceImages
 * swaps the whole photo list and redraws. Binding treats any position below the photo count as a
 * photo and the position equal to it as the add cell.
 */
package com.welrovex.danke.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseRecyclerAdapter;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.util.ArrayList;

public class AddImageAdapter extends BaseRecyclerAdapter<String> {

    // one extra slot for the add-image button
    @Override
    public int getItemCount() {
        // The extra position is the add cell. With 3 photos the view shows 4 items, and position 3
        // is the add cell.
        return super.getItemCount() + 1;
    }

    public AddImageAdapter(int mode){
        super(mode);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.item_list_add_image, null);
        RecyclerView.ViewHolder viewHolder = new AddImageHolder(view);
        return viewHolder;
    }

    /**
     * Clearing first means a null or empty list leaves only the add cell.
     */
    public void replaceImages(ArrayList<String> photos){
        getItems().clear();
        if(EmptyUtils.isNotEmpty(photos)){
            getItems().addAll(photos);
        }
        notifyDataSetChanged();
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        AddImageHolder addImageHolder = (AddImageHolder) holder;
        // This is the trailing add cell. The photo view is hidden, and the picker is shown unless
        // nine photos already exist.
        if(position == getDataCount()) {
            if(getDataCount() == 9) {
                // INVISIBLE rather than GONE keeps the cell's space in the grid while hiding the
                // picker at the nine-photo limit.
                addImageHolder.selectImage.setVisibility(View.INVISIBLE);
            }else {
                addImageHolder.selectImage.setVisibility(View.VISIBLE);
            }

            addImageHolder.imageView.setVisibility(View.GONE);
        }
        else if(position < getDataCount()) {
            String photo = getItem(position);
            // A path starting with "http" is loaded by Glide as a remote URL; anything else is
            // read as a local file path.
            if(photo.startsWith("http")){
                ((RequestBuilder) Glide.with(addImageHolder.itemView.getContext()).load(photo).dontAnimate()).into(addImageHolder.imageView);
            }else{
                ((RequestBuilder) Glide.with(addImageHolder.itemView.getContext()).load(new File(photo)).dontAnimate()).into(addImageHolder.imageView);
            }
            // Both visibilities are set on every bind because a recycled holder may last have
            // shown the add cell.
            addImageHolder.imageView.setVisibility(View.VISIBLE);
            addImageHolder.selectImage.setVisibility(View.GONE);
        }
    }

    private static class AddImageHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView selectImage;

        public AddImageHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            selectImage = (ImageView) itemView.findViewById(R.id.select_image);
        }
    }
}
