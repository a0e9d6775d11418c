/*
 * Shows one picked photo at full size, taken either from a Photo object or from a bare path given
 * to one of the two factories. onCreateView prefers the photo argument and falls back to the path.
 * Glide then loads the path as a URL when it starts with http (https included) and as a local File
 * otherwise.
 */
package com.welrovex.danke.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.bean.Photo;
import com.bumptech.glide.Glide;

import java.io.File;

public class BigPickPhotoFragment extends BaseFragment {
    private ImageView imageView;
    private Photo photo;

    public static BigPickPhotoFragment newInstance(Photo photo){
        BigPickPhotoFragment bigPickPhotoFragment = new BigPickPhotoFragment();
        Bundle data = new Bundle();
        data.putSerializable("photo", photo);
        bigPickPhotoFragment.setArguments(data);
        return bigPickPhotoFragment;
    }

    public static BigPickPhotoFragment newInstance(String path){
        BigPickPhotoFragment bigPickPhotoFragment = new BigPickPhotoFragment();
        Bundle data = new Bundle();
        data.putSerializable("path", path);
        bigPickPhotoFragment.setArguments(data);
        return bigPickPhotoFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_big_pick_photo, null);
        imageView = (ImageView) rootView.findViewById(R.id.image);
        Bundle data = getArguments();
        photo = (Photo) data.getSerializable("photo");
        String imagePath;
        // Each factory fills only one key: the Photo form leaves path absent and the String form
        // leaves photo absent, so a null photo means the path form was used.
        if(photo == null){
            imagePath = data.getString("path");
        }else{
            imagePath = photo.getPath();
        }
        if(imagePath.startsWith("http")){
            Glide.with(activity).load(imagePath).into(imageView);
        }else {
            Glide.with(activity).load(new File(imagePath)).into(imageView);
        }
        return rootView;
    }
}
