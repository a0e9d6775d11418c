/*
 * Shows one image from a URL inside a scroll view and hides the progress indicator once Glide
 * either delivers the image or fails. Scroll direction changes are passed on to the host, but only
 * when it is a `PlayerWindowActivity`. `isTry` adds a spacer view under the image. The URL and
 * flag come from `newInstance` arguments, which `onCreate` reads.
 */
package com.welrovex.danke.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.base.PlayerWindowActivity;
import com.welrovex.danke.widget.CustomScrollView;
import com.welrovex.danke.widget.DynamicImageView;
import com.welrovex.jdxkcompoents.widget.scrollablelayoutlib.ScrollableHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class VideoPPTFragment extends BaseFragment implements ScrollableHelper.ScrollableContainer {
    private DynamicImageView photoView;
    private String url;
    private boolean isTry;
    private View progressView;
    private CustomScrollView scrollView;
    private View rootView;
    private LinearLayout rootLayout;

    /**
     * The fragment has to be created here, because `onCreate` reads both values from the arguments
     * and would fail on a null bundle.
     */
    public static VideoPPTFragment newInstance(String url, boolean isTry) {
        VideoPPTFragment fragment = new VideoPPTFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("isTry", isTry);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("url");
        isTry = getArguments().getBoolean("isTry");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(activity, R.layout.activity_video_ppt, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoView = (DynamicImageView) rootView.findViewById(R.id.photoview);
        progressView = rootView.findViewById(R.id.progress);
        scrollView = (CustomScrollView) rootView.findViewById(R.id.avp_scrollview);
        rootLayout = (LinearLayout) rootView.findViewById(R.id.avp_llroot);
        // In try mode a spacer is added below the content.
        if (isTry) {
            addSpaceFooter();
        }

        // Both callbacks return false, so Glide still sets the image or its failure result on
        // `photoView` after the progress view is hidden.
        Glide.with(activity).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressView.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressView.setVisibility(View.GONE);
                return false;
            }
        }).into(photoView);
         // A falling `y` (for example 300 to 250) calls `onScrollDown`, and a rising `y` calls
         // `onScrollUp`. An unchanged `y`, as with a purely horizontal change, calls neither.
         scrollView.setOnScrollChangedListener(new CustomScrollView.OnScrollChangedListener() {
             @Override
             public void onScrollChanged2(int x, int y, int oldx, int oldy) {
                 if (oldy > y) {// 向下滚动
                     if (activity instanceof PlayerWindowActivity) {
                         ((PlayerWindowActivity) activity).onScrollDown();
                     }
                 } else if (oldy < y) {
                     if (activity instanceof PlayerWindowActivity) {
                         ((PlayerWindowActivity) activity).onScrollUp();
                     }
                 }

             }
         });
    }

    @Override
    public View getScrollableView() {
        // The scroll view, not the image, is what the outer scrollable layout tracks.
        return scrollView;
    }

    /**
     * 在底部添加占位空间
     */
    private void addSpaceFooter() {
        // Appended after the image inside the root linear layout, so it adds space at the very
        // bottom.
        View footerView = View.inflate(activity, R.layout.study_audio_fragment_space_footer, null);
        rootLayout.addView(footerView);
    }
}
