/*
 * Loads the image passed to newInstance, stored under the url argument, into a PhotoView with
 * Glide and caps zoom at 3x. The Glide callbacks only hide the spinner and report the outcome. A
 * failure goes through the handler as message 1, which shows the load-fail toast and posts message
 * 2 after 200 ms. Message 2 then performs the exit. Animated images are left unzoomable.
 */
package com.welrovex.danke.fragment;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.WebSaveDialog;
import com.welrovex.danke.widget.PhotoView;
import com.welrovex.danke.widget.PhotoViewAttacher;
import com.welrovex.jdxkcompoents.utils.T;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

/**
 * Full-screen view of one image from a URL. A tap leaves, a long press offers saving, and a failed
 * load shows a message and then leaves if the page is in view.
 */
public class BigImageFragment extends BaseFragment implements MessageHandlerCallback {
    private PhotoView photoView;
    private View progressView;
    private String imageUrl;
    private View rootView;
    /**
     * Passes messages back to handleMessage, which acts only on codes 1 and 2.
     */
    private final Handler handler = new HandlerHolder.WeakHandler(this);

    public static BigImageFragment newInstance(String imageUrl){
        BigImageFragment bigImageFragment = new BigImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", imageUrl);
        bigImageFragment.setArguments(bundle);
        return bigImageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments set, as newInstance does. If the fragment was built another way,
        // getArguments() returns null here.
        imageUrl = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent and kept in rootView for the view lookups in onViewCreated.
        rootView = View.inflate(activity, R.layout.activity_big_image, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoView = (PhotoView) rootView.findViewById(R.id.photoview);
        progressView = rootView.findViewById(R.id.progress);
        photoView.setMaxScale(3);
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view1, float x, float y) {
                // The tap can arrive after the fragment has left its activity, so the activity is
                // checked first.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        photoView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The host must be a BaseActivity for this cast. Returning false leaves the long
                // press unconsumed.
                new WebSaveDialog((BaseActivity) getActivity(), imageUrl).show();
                return false;
            }
        });
        // Both callbacks return false, so Glide still delivers the image or the error to photoView
        // itself.
        Glide.with(activity).load(imageUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressView.setVisibility(View.GONE);
                handler.sendEmptyMessage(1);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressView.setVisibility(View.GONE);
                // animated images are not zoomable
                if (resource instanceof Animatable) {
                    photoView.setZoomable(false);
                }
                return false;
            }
        })
                .into(photoView);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case 1:
                T.showShort(activity, activity.getResources().getString(R.string.load_fail));
                handler.sendEmptyMessageDelayed(2, 200);
                break;
            case 2:
                // The fragment may already be detached when the delayed message arrives. Only
                // the page in view leaves; a page failing off screen stays.
                if (getActivity() != null && getUserVisibleHint()) {
                    getActivity().onBackPressed();
                }
                break;
        }
    }
}
