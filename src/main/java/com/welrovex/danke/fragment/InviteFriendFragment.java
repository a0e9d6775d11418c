/*
 * Shows one promotion image, chosen by the "index" argument. onCreate requests the image straight
 * away. On success the network listener stores the response and posts message 0 to handler, and
 * handleMessage then decodes the Base64 payload into a bitmap on the rounded image view. A failure
 * posts -1, which handleMessage does not act on.
 */
package com.welrovex.danke.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetUsersPromotionImageData;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;

public class InviteFriendFragment extends BaseFragment implements MessageHandlerCallback {
    private RoundedImageView imageView;
    private int index;
    private GetUsersPromotionImageData.UsersPromotionImageResponse response;
    /**
     * Messages posted here reach handleMessage through the callback passed to WeakHandler.
     */
    private Handler handler = new HandlerHolder.WeakHandler(this);
    private Bitmap bitmap;

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            showPromotionImage();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_invite_friend, null);
        imageView = (RoundedImageView) root.findViewById(R.id.fif_iv_picture);
        // The background is a white rounded shape whose 8 dp corners are converted to pixels for
        // the current screen.
        RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.WHITE);
        roundCornerDrawable.setType(0);
        roundCornerDrawable.setCorner(CommonUtils.dpToPx(8.0F));
        root.findViewById(R.id.fif_iv_bg).setBackground(roundCornerDrawable);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request starts in onCreate, before the view exists, and index is sent as the
        // request's index field. The picture is applied only later, on message 0.
        index = getArguments().getInt("index");
        loadPromotionImage();
    }

    private void showPromotionImage() {
        // DEFAULT decoding accepts standard Base64, including line breaks, and the decoded bitmap
        // is kept in the bitmap field.
        if (EmptyUtils.isNotEmpty(response.base64)) {
            byte[] bytes = Base64.decode(response.base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            imageView.setImageBitmap(bitmap);
        }
    }


    private void loadPromotionImage() {
        GetUsersPromotionImageData promotionImageData = new GetUsersPromotionImageData();
        promotionImageData.index = index;
        RequestApi.getInstance().getPromotionImage(promotionImageData, new BaseRequest.BaseResponseListener<GetUsersPromotionImageData.UsersPromotionImageResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String errorDesc, BaseResponse<GetUsersPromotionImageData.UsersPromotionImageResponse> response) {
                // A response counts as usable only with error code 0 and non-empty data and
                // base64. Only then is it stored for showPromotionImage.
                if (errorCode == 0 && EmptyUtils.isNotEmpty(response.data) && EmptyUtils.isNotEmpty(response.data.base64)) {
                    InviteFriendFragment.this.response = response.data;
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }
}
