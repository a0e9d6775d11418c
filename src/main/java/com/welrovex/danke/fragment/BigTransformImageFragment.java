/*
 * Image-pager page that starts the image from the on-screen bounds it was opened from and shrinks
 * it back on exit. newInstance packs the URL, those bounds and two positions into the arguments,
 * and onCreate unpacks them. onViewCreated hands the bounds to PhotoView, starts the Glide load
 * and wires the gestures. A tap starts transformOut, and when a transform reports status 2 the
 * activity goes back with no window animation. The static firstOpen flag is shared by every
 * instance, so only one page plays transformIn until the flag is set true again.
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
import com.welrovex.danke.activity.ImagePagerActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.WebSaveDialog;
import com.welrovex.danke.widget.PhotoView;
import com.welrovex.danke.widget.PhotoViewAttacher;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

public class BigTransformImageFragment extends BaseFragment implements MessageHandlerCallback {
    private PhotoView photoView;
    private View progressView;
    private ImagePagerActivity.ViewBounds photoBean;
    private String imageUrl;
    private int startPos;
    private int pos;
    private View rootView;
    /**
     * Passes the load-failure messages 1 and 2 back to handleMessage.
     */
    private final Handler handler = new HandlerHolder.WeakHandler(this);
    /**
     * Static, so it outlives any single viewer. This class only clears it and never sets it back
     * to true.
     */
    public static boolean firstOpen = true;

    public static BigTransformImageFragment newInstance(String url, ImagePagerActivity.ViewBounds viewBounds, int startPos, int pos){
        BigTransformImageFragment bigImageFragment = new BigTransformImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putSerializable("photoBean", viewBounds);
        bundle.putInt("startPos", startPos);
        bundle.putInt("pos", pos);
        bigImageFragment.setArguments(bundle);
        return bigImageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        imageUrl = bundle.getString("url");
        // The bounds must be present, because onViewCreated reads their fields without a null
        // check.
        photoBean = (ImagePagerActivity.ViewBounds) bundle.getSerializable("photoBean");
        startPos = bundle.getInt("startPos", 0);
        pos = bundle.getInt("pos", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, using the same layout as the single-image page.
        rootView = View.inflate(activity, R.layout.activity_big_image, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoView = (PhotoView) rootView.findViewById(R.id.photoview);
        progressView = rootView.findViewById(R.id.progress);

        // The origin bounds are set before the enter transform just below is started.
        photoView.setOriginBounds(photoBean.width, photoBean.height, photoBean.left, photoBean.top);
        photoView.setMaxScale(3);
        // only the first opened page plays the enter animation
        if (firstOpen) {
            photoView.transformIn();
            firstOpen = false;
        }
        photoView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The host must be a BaseActivity for this cast. Returning false leaves the long
                // press unconsumed.
                new WebSaveDialog((BaseActivity) getActivity(), imageUrl).show();
                return false;
            }
        });
        photoView.setOnTransformListener(new PhotoView.OnTransformListener() {
            @Override
            public void onTransformComplete(int status) {
                // Only status 2 closes the page; any other status leaves it open.
                // overridePendingTransition(0, 0) right after onBackPressed removes the window
                // animation for this exit.
                if(status == 2){
                    if(EmptyUtils.isEmpty(activity)) return;
                    activity.onBackPressed();
                    activity.overridePendingTransition(0, 0);
                }
            }
        });
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view1, float x, float y) {
                // The tap only starts transformOut. Leaving happens in onTransformComplete, and
                // only for status 2.
                photoView.transformOut();
            }
        });
        // Both callbacks return false, so Glide still delivers the image or the error to photoView
        // itself.
        Glide.with(activity).load(imageUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Failure path: message 1 shows the error, then the page in view leaves 200 ms
                // later through message 2.
                progressView.setVisibility(View.GONE);
                handler.sendEmptyMessage(1);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressView.setVisibility(View.GONE);
                // Animated drawables leave the view unzoomable, the same as in the single-image
                // page.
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
                // Unlike the tap path, this exit skips transformOut and keeps the default window
                // transition. Only the page in view leaves; a page failing off screen stays.
                if(EmptyUtils.isEmpty(activity) || !getUserVisibleHint()) return;
                activity.onBackPressed();
                break;
        }
    }

}
