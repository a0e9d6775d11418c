/*
 * Shows a full-screen event popup built from a GetEventPopupResponse passed in the arguments under
 * "popup". Once created with arguments, it sends a consume request for the popup id and ignores
 * the reply. The view shows the popup picture from the image cache. Tapping the picture navigates
 * to the popup's target, while tapping the background or the close button only dismisses. The
 * dialog reference that all three click handlers use is taken in onStart, and the lifecycle
 * overrides at the end only forward events to Sensors analytics.
 */
package com.welrovex.danke.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.welrovex.danke.R;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.ConsumePopupData;
import com.welrovex.danke.net.data.GetEventPopupData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.imageloader.ImageManager;
import com.welrovex.jdxkcompoents.utils.BitmapUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.HashMap;

/**
 * 活动提示Fragment
 */
public class EventDialogFragment extends DialogFragment {
    /**
     * Captured in onCreate and used as the context for inflation and for Glide.
     */
    private FragmentActivity activity;
    /**
     * Stays null until onStart, so each click handler checks it before dismissing.
     */
    private Dialog dialog;
    private RoundedImageView coverImage;
    private ImageView closeButton;
    GetEventPopupData.GetEventPopupResponse popupData;//弹窗请求接口返回数据


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Dialog);
        activity = getActivity();
        Bundle bundle = getArguments();
        // Without arguments no popup is read and no consume request is sent, and the view later
        // shows no picture.
        if (bundle == null || bundle.isEmpty()) return;
        popupData = (GetEventPopupData.GetEventPopupResponse) bundle.getSerializable("popup");
        consumePopup();//回执推送
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView =  View.inflate(activity, R.layout.event_dialog_layout, null);;

        coverImage = (RoundedImageView) contentView.findViewById(R.id.dei_cover);
        closeButton = (ImageView) contentView.findViewById(R.id.dei_close);

        if (popupData != null){
            String imageUrl = popupData.pic;
            // The URL is sized for the screen width minus 76dp; on a 1080px-wide screen with
            // density 3 that is 1080 - 228 = 852 pixels.
            imageUrl = BitmapUtils.formatImageUrl(imageUrl, CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(76.0F));
            // The picture is loaded from the cache file for the sized URL, not fetched by URL
            // here.
            File file = ImageManager.getInstance().getCacheFile(imageUrl);
            Glide.with(activity).load(file).into(coverImage);
        }

        // Tapping the full-screen root dismisses the popup.
        contentView.findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        coverImage.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                // With no popup data, or target type "NONE" or empty, the tap is only tracked and
                // the dialog stays open.
                if (popupData == null || "NONE".equals(popupData.targetType) || TextUtils.isEmpty(popupData.targetType)){
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }

                // Only targetName and title travel in the map; the target id and type are passed
                // to navigateByType directly.
                HashMap<String, Object> args = new HashMap<>();
                args.put("targetName", popupData.targetName);
                args.put("title", popupData.title);

                CommonUtils.navigateByType(getContext(), popupData.targetId, popupData.targetType, args);

                // The dialog closes only after navigation has been started.
                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The reference is taken, and the window styled, each time the fragment starts.
        dialog = getDialog();
        if (dialog != null){
            Window window = dialog.getWindow();
            if (window != null){
                // A transparent background, scale animation, 30% dim and match-parent size let the
                // layout itself draw the whole popup over a lightly dimmed screen.
                window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_100)));
                window.setWindowAnimations(R.style.dialogScale);
                window.setDimAmount(0.3f);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Called only from onCreate after popupData is read; the listener body is empty, so success or
     * failure changes nothing here.
     */
    private void consumePopup(){
        ConsumePopupData data = new ConsumePopupData();
        data.id = popupData.id;
        RequestApi.getInstance().getConsumePopup(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String errorInfo, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    /**
     * These overrides call super and then pass the event to SensorsDataAutoTrackHelper.
     */
    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        SensorsDataAutoTrackHelper.trackFragmentResume(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }
}
