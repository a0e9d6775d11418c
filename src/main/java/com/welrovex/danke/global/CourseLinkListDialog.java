/*
 * Shows a bottom sheet listing the courses of an album, scrolled to the selected course, and lets
 * the user pick one. The dialog and the current instance are static, so only one list is tracked.
 * showCourseLinkList closes any earlier one before registering itself, and refreshList redraws
 * that instance's adapter while it is showing. Picking an unlocked course hands off to the host
 * BrowseActivity and closes the list; a locked one only shows a notice.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.adapter.CourseLinkAdapter;
import com.welrovex.danke.net.data.GetCoursesLinkData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.List;

public class CourseLinkListDialog {

    private CourseLinkAdapter adapter;

    private Activity activity;
    private static AlertDialog dialog;
    private List<GetCoursesLinkData.CourseLinkDataBean> courseLinks;
    private long selectedCourseId;
    private String albumTitle;
    /**
     * Set by the constructor and by showCourseLinkList, and cleared by dismissDialog. refreshList acts only while this and
     * the dialog are both non-null.
     */
    private static CourseLinkListDialog instance;

    public CourseLinkListDialog(Activity activity,List<GetCoursesLinkData.CourseLinkDataBean> courseLinks,long selectedCourseId,String albumTitle) {
        this.activity = activity;
        this.courseLinks = courseLinks;
        this.selectedCourseId = selectedCourseId;
        this.albumTitle = albumTitle;
        instance = this;
    }

    /**
     * Clears instance along with the dialog so refreshList stops touching an adapter that is no
     * longer on screen.
     */
    public static void dismissDialog() {
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing())
            dialog.dismiss();
        instance = null;
        dialog = null;
    }

    //课程列表弹框
    public void showCourseLinkList(){
        dismissDialog();
        // dismissDialog just cleared instance, so it is set again for this dialog.
        instance = this;

        View contentView = View.inflate(activity,R.layout.dialog_course_link_list,null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);

        contentView.findViewById(R.id.ll_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CourseLinkListDialog.dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        ((TextView)contentView.findViewById(R.id.tv_album_name)).setText(albumTitle);
        View v = contentView.findViewById(R.id.dapl_root);
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF",0.0F);
        // The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top corners are rounded at 12 dp, matching a sheet anchored to the bottom edge.
        drawable.setCornerRadii(new float[]{CommonUtils.dpToPx(12.0F),CommonUtils.dpToPx(12.0F),CommonUtils.dpToPx(12.0F),CommonUtils.dpToPx(12.0F),0,0,0,0});
        v.setBackgroundDrawable(drawable);

        final ListView mListView = (ListView) contentView.findViewById(R.id.dapl_lv_playinglist);

        adapter = new CourseLinkAdapter(selectedCourseId);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows shift positions, so the header count is subtracted; positions
                // outside the adapter's items are only tracked and otherwise ignored.
                int index = position - mListView.getHeaderViewsCount();

                if (index < 0 || index > adapter.getCount() - 1) {
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return;
                }

                GetCoursesLinkData.CourseLinkDataBean courseLinkDataBean = (GetCoursesLinkData.CourseLinkDataBean) adapter.getItem(index);
                if (courseLinkDataBean.isOrderLocked) {
                    T.showShort(activity, "本课程为逐节学习模式，您需要依次学习完每一节课程。");
                } else if(activity.getClass() == BrowseActivity.class){
                    BrowseActivity browseActivity = (BrowseActivity) activity;
                    browseActivity.chooseCourseLogic(browseActivity.albumId,courseLinkDataBean.id,browseActivity.albumTitle,courseLinkDataBean.title);
                    CourseLinkListDialog.dismissDialog();
                }

                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });

        //设置数据
        adapter.replaceAllItems(courseLinks);

        // Finds the row to scroll to: with ids 5, 8, 9 and selected 8 it is 1; if no id matches it
        // stays 0, the top.
        int currIndex = 0;
        for (int i = 0; i < courseLinks.size(); i++) {
            if (courseLinks.get(i).id == selectedCourseId) {
                currIndex = i;
                break;
            }
        }

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();

        // Scrolls the list to the row found above so the selected course is visible when the sheet
        // opens.
        mListView.setSelection(currIndex);
        dialog.setContentView(contentView);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0,0, 0, 0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full width and bottom gravity, with the dialogTran animation, make the window a sheet
        // along the bottom edge.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /**
     * 弹框正在显示时刷新列表（参数未使用）
     * @param albumId
     */
    public static void refreshList(long albumId) {
        // Refreshes only when a list is tracked and on screen, redrawing rows from the items the
        // adapter already holds.
        if(dialog != null && dialog.isShowing() && instance != null) {
            instance.adapter.notifyDataSetChanged();
        }
    }

}
