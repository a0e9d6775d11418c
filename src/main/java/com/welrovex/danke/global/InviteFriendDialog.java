/*
 * Bottom-sheet share picker that lists course items of type T through an InviteFriendAdapter, lets
 * the user pick one, and shares it through ShareHelper. Each item is matched to a share bean in
 * shareMap by its id. A click moves the adapter's selection only when that bean exists and is not
 * EXHAUSTED. show() preselects the row for selectedId, and the two share buttons call shareAt()
 * with channel 1 or 0. shareAt() reads the adapter's selection, builds a ShareHelper for that
 * item's kind and closes the dialog.
 */
package com.welrovex.danke.global;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.net.data.GetAudioAlbumContentData;
import com.welrovex.danke.net.data.GetShareListData;
import com.welrovex.danke.net.data.GetVideoAudioDetailData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;
import java.util.List;

public class InviteFriendDialog<T> {
  private com.welrovex.danke.adapter.InviteFriendAdapter adapter;
  /**
   * Also read by shareAt(), which indexes it with the adapter's selected position.
   */
  private List<T> items;
  /**
   * An item id for text and audio-video courses, but a list position for video entries.
   */
  private long selectedId;
  /**
   * Static, so shared by every instance whatever T is; show() closes the previous one.
   */
  private static AlertDialog dialog;
  private BaseActivity activity;
  private String shareFrom;
  private long shareOwnerId;
  private String sourceTitle;
  private String shareType;
  private HashMap<Long, GetShareListData.ShareListBean> shareMap;
  private String sourceName;
  private String sourceType;

  /**
   * Sets sourceName and sourceType and leaves shareType null; the text-course branch of shareAt()
   * passes sourceType to ShareHelper.
   */
  public InviteFriendDialog(BaseActivity activity, List<T> items,HashMap<Long, GetShareListData.ShareListBean> shareMap, long selectedId,
                            String shareFrom, long shareOwnerId, String sourceTitle, String sourceName,String sourceType) {
    this.activity = activity;
    this.items = items;
    this.selectedId = selectedId;
    this.shareFrom = shareFrom;
    this.shareOwnerId = shareOwnerId;
    this.sourceTitle = sourceTitle;
    this.shareMap = shareMap;
    this.sourceName = sourceName;
    this.sourceType = sourceType;
  }

  /**
   * Sets shareType and leaves sourceName and sourceType null; the audio-video and video branches
   * of shareAt() pass shareType on.
   */
  public InviteFriendDialog(BaseActivity activity,List<T> items,HashMap<Long, GetShareListData.ShareListBean> shareMap,long selectedId,
                            String shareFrom,long shareOwnerId,String sourceTitle,String shareType) {
    this.activity = activity;
    this.items = items;
    this.selectedId = selectedId;
    this.shareFrom = shareFrom;
    this.shareOwnerId = shareOwnerId;
    this.sourceTitle = sourceTitle;
    this.shareType = shareType;
    this.shareMap = shareMap;
  }

  public static void dismissDialog() {
    if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) dialog.dismiss();
    dialog = null;
  }

  public void show() {
    dismissDialog();
    View view = View.inflate(activity, R.layout.dialog_invite_friend, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    view.findViewById(R.id.ll_close).setOnClickListener(new View.OnClickListener() {
      @Override
      @SensorsDataInstrumented
      public void onClick(View v) {
        dismissDialog();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
      }
    });
    View root = view.findViewById(R.id.dapl_root);
    GradientDrawable background = CommonUtils.createCornerDrawable("#FFFFFF", 0);
    // Only the top-left and top-right corners get a 12dp radius; the bottom pairs are 0.
    background.setCornerRadii(
        new float[]{CommonUtils.dpToPx(12), CommonUtils.dpToPx(12), CommonUtils.dpToPx(12), CommonUtils.dpToPx(12), 0, 0, 0, 0});
    root.setBackgroundDrawable(background);

    //微信朋友圈
    view.findViewById(R.id.weixin_moment).setOnClickListener(new View.OnClickListener() {
      @Override
      @SensorsDataInstrumented
      public void onClick(View v) {
        shareAt(1);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
      }
    });

    //微信好友
    view.findViewById(R.id.weixin_friends).setOnClickListener(new View.OnClickListener() {
      @Override
      @SensorsDataInstrumented
      public void onClick(View v) {
        shareAt(0);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
      }
    });

    View shadowView = view.findViewById(R.id.shadow_bottom);
    // The two colors share the same RGB and differ only in alpha, 0x00 and 0x06.
    int startColor = Color.parseColor("#0015213C");
    int middleColor = Color.parseColor("#0615213C");
    ShaderDrawable shapeDrawable = new ShaderDrawable(startColor, middleColor, 0);
    shadowView.setBackgroundDrawable(shapeDrawable);

    ListView listView = (ListView) view.findViewById(R.id.dapl_lv_playinglist);
    adapter = new com.welrovex.danke.adapter.InviteFriendAdapter();
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      @SensorsDataInstrumented
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks up the clicked item's share bean by its id. Items of any other type, or with no
        // bean in shareMap, leave the selection unchanged.
        Object courseItem = adapter.getItem( position );
        GetShareListData.ShareListBean shareBean = null;
        if( courseItem instanceof GetVideoAudioDetailData.AudioVideoCourse) {
          GetVideoAudioDetailData.AudioVideoCourse course = (GetVideoAudioDetailData.AudioVideoCourse) courseItem;
          shareBean = shareMap.get( course.id );
        }else if( courseItem instanceof GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean) {
          GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean tv = (GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean) courseItem;
          shareBean = shareMap.get( tv.id );
        }else if( courseItem instanceof GetVideoDetailData.VideoDetail.ListBean){
          GetVideoDetailData.VideoDetail.ListBean video = (GetVideoDetailData.VideoDetail.ListBean)courseItem;
          shareBean = shareMap.get( video.id );
        }
        if( shareBean != null ) {
          // An EXHAUSTED share record blocks selecting the row; any other value, including null,
          // allows it.
          if (!"EXHAUSTED".equals(shareBean.shareReceiveType)) {
            adapter.setSelectedPosition(position);
          }
        }
        SensorsDataAutoTrackHelper.trackListView(parent,view,position);
      }
    });
    adapter.setShareBeans( shareMap );
    adapter.replaceAllItems(items);
    // Finds the initial row. It takes the first text or audio-video course whose id equals
    // selectedId, or, at the first video entry met, uses selectedId directly as the position. For
    // example, selectedId 3 over a video list gives index 3 whatever the ids are. No match leaves
    // -1, and shareAt() then does nothing until the user picks a row.
    int index = -1;
    for(int i = 0 ; i < items.size() ; i ++ ) {
      T item = items.get( i );
      if( item instanceof GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean) {
        if( ((GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean)item).id == selectedId ) {
          index = i;
          break;
        }
      }else if( item instanceof GetVideoAudioDetailData.AudioVideoCourse) {
        if( ((GetVideoAudioDetailData.AudioVideoCourse)item).id == selectedId ) {
          index = i;
          break;
        }
      }else if( item instanceof GetVideoDetailData.VideoDetail.ListBean){
        // for video lists the selected value is the position itself
        index = (int)selectedId;
        break;
      }
    }
    adapter.setSelectedPosition(index);
    if( index >= 0 ) {
      listView.setSelection( index );
    }
    dialog = builder.create();
    dialog.setCancelable(true);
    dialog.show();
    if( index >= 0 ) {
      listView.setSelection( index );
      listView.setSelection( index );
    }
    // Comes after show() because AlertDialog installs its own layout when first shown and would
    // replace an earlier view.
    dialog.setContentView(view);
    Window window = dialog.getWindow();
    window.getDecorView().setPadding(0, 0, 0, 0);
    window.getDecorView().setPaddingRelative(0, 0, 0, 0);
    window.setWindowAnimations(R.style.dialogTran);
    WindowManager.LayoutParams wl = window.getAttributes();
    // Only the width is set to fill the screen; the sheet is anchored at the bottom.
    wl.width = WindowManager.LayoutParams.MATCH_PARENT;
    wl.gravity = Gravity.BOTTOM;
    window.setAttributes(wl);
    window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
  }

  /**
   * channel goes unchanged to ShareHelper.shareToChannel: 1 from the moment button, 0 from the
   * friends button. Nothing happens unless the adapter's selected position lies inside items. When
   * it does, the dialog closes afterwards, even if the item matches none of the three kinds.
   */
  private void shareAt(int channel) {
    if ((adapter.getSelectedPosition()>=0) && adapter.getSelectedPosition() < items.size()){
      T item = items.get(adapter.getSelectedPosition());
      if( item instanceof GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean){  //音频（文本）
        GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean text = ( GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean )item;
        GetShareListData.ShareListBean shareBean = shareMap.get( text.id );
        // For a text course, the title, description and hash come from its share bean, and
        // setShareParams gets the labels COURSE and AUDIO.
        ShareHelper shareHelper = new ShareHelper( activity , 12, shareFrom, shareBean.shareTitle,
                text.id,sourceType,sourceTitle, text.title );
        shareHelper.setShareParams(shareBean.shareDesc,shareBean.shareHash,"COURSE","AUDIO",shareOwnerId);
        shareHelper.setCategory( "视频内容" );
        shareHelper.setSourceId( 1 );
        shareHelper.shareToChannel(channel);
      }else if( item instanceof GetVideoAudioDetailData.AudioVideoCourse) {
        GetVideoAudioDetailData.AudioVideoCourse video = (GetVideoAudioDetailData.AudioVideoCourse)item;
        GetShareListData.ShareListBean shareBean = shareMap.get( video.id );
        // For an audio-video course, the title and description come from the course itself, while
        // setShareParams takes the bean's description and hash with MIXED and shareType.
        ShareHelper shareHelper = new ShareHelper( activity, 12, shareFrom, video.shareTitle,
                video.id, video.shareDesc, sourceTitle, video.title );
        shareHelper.setShareParams( shareBean.shareDesc, shareBean.shareHash,"MIXED", shareType, shareOwnerId );
        shareHelper.setCategory( "视频内容" );
        shareHelper.setSourceId( 1 );
        shareHelper.shareToChannel(channel);
      }else if( item instanceof GetVideoDetailData.VideoDetail.ListBean) {
        GetVideoDetailData.VideoDetail.ListBean video = (GetVideoDetailData.VideoDetail.ListBean) item;
        GetShareListData.ShareListBean shareBean = shareMap.get( video.id );
        // A video entry whose bean has no shareHash is shared with 5 as the first argument and
        // shareOwnerId where the other branches pass an item id. It also sets the bean's
        // description as share text and source id 2.
        if( EmptyUtils.isEmpty( shareBean.shareHash ) ) {
          ShareHelper shareHelper = new ShareHelper(activity, 5, shareFrom, video.shareTitle,
                  shareOwnerId, shareBean.shareSubTitle,sourceTitle, video.title );
          shareHelper.setCategory( "视频内容" );
          shareHelper.setShareText( shareBean.shareDesc );
          shareHelper.setSourceId( 2 );
          shareHelper.shareToChannel(channel);
        }else {
          // Otherwise the video entry uses -1 where the item id goes, VIDEO as label and the
          // selected position passed to setIndex.
          ShareHelper shareHelper = new ShareHelper( activity, 12, shareFrom, video.shareTitle,
                  -1l, shareBean.shareSubTitle,sourceTitle , video.title );
          shareHelper.setShareParams( shareBean.shareDesc, shareBean.shareHash, "VIDEO" ,shareType, shareOwnerId );
          shareHelper.setIndex(adapter.getSelectedPosition());
          shareHelper.setCategory( "视频内容" );
          shareHelper.setSourceId( 1 );
          shareHelper.shareToChannel(channel);
        }
      }
      dismissDialog();
    }
  }
}
