/*
 * Lists courses for an invite-a-friend picker and accepts three course bean types, showing each
 * one's title, a selection check mark and an invite description. Descriptions come from a map of
 * share beans keyed by course id, which setShareBeans fills. setSelectedPosition marks one row and
 * redraws the list. When a description holds an amount in braces and the share is still INVITING,
 * the braces are removed and the amount is shown in orange.
 */
package com.welrovex.danke.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.ItemListAdapter;
import com.welrovex.danke.net.data.GetAudioAlbumContentData;
import com.welrovex.danke.net.data.GetShareListData;
import com.welrovex.danke.net.data.GetVideoAudioDetailData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import java.util.HashMap;

public class InviteFriendAdapter<T> extends ItemListAdapter<T> {
    /**
     * -1 matches no position, so no row starts selected.
     */
    private int selectedPosition = -1;
    /**
     * Keyed by course id. A row with no entry shows an empty description.
     */
    private HashMap<Long, GetShareListData.ShareListBean> shareBeanMap = new HashMap<>();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InviteFriendHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite_friend_list, null);
            holder = new InviteFriendHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.iifl_tv_title);
            holder.inviteInfoView = (TextView) convertView.findViewById(R.id.iifl_tv_invite_info);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.iifl_iv_select);
            holder.dividerView = convertView.findViewById(R.id.iifl_divider);
            convertView.setTag(holder);
        } else {
            holder = (InviteFriendHolder) convertView.getTag();
        }
        long courseId = 0;
        GetShareListData.ShareListBean shareBean = null;
        Object object = getItem(position);
        // The generic item is checked against each supported course type in turn. Each branch
        // reads the item's id and title and looks up the share bean by that id.
        if (object instanceof GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean) {
            GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean textCoursesBean = (GetAudioAlbumContentData.AudioAlbumContentData.TextCoursesBean) object;
            courseId = textCoursesBean.id;
            holder.titleView.setText(textCoursesBean.title);
            shareBean = shareBeanMap.get(courseId);
        } else if (object instanceof GetVideoAudioDetailData.AudioVideoCourse) {
            GetVideoAudioDetailData.AudioVideoCourse audioVideoCourse = (GetVideoAudioDetailData.AudioVideoCourse) object;
            courseId = audioVideoCourse.id;
            shareBean = shareBeanMap.get(courseId);
            holder.titleView.setText(audioVideoCourse.title);
        } else if (object instanceof GetVideoDetailData.VideoDetail.ListBean) {
            GetVideoDetailData.VideoDetail.ListBean videoBean = (GetVideoDetailData.VideoDetail.ListBean) object;
            courseId = videoBean.id;
            holder.titleView.setText(videoBean.title);
            shareBean = shareBeanMap.get(courseId);
        }

        // Both branches set the image and the alpha, so a recycled row never keeps the previous
        // row's check state.
        if (selectedPosition == position) {
            holder.selectIcon.setImageResource(R.drawable.pay_check_true);
            holder.selectIcon.setAlpha(1f);
        } else {
            holder.selectIcon.setImageResource(R.drawable.pay_check_false);
            holder.selectIcon.setAlpha(0.4f);
        }

        // The divider is hidden only under the last row.
        if (position == getCount() - 1) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }
        if (shareBean != null) {
            int moneyNotGet = 0;
            SpannableStringBuilder inviteDesc = new SpannableStringBuilder();
            String desc = shareBean.shareDesc;
            inviteDesc.append(desc);
            // the amount is wrapped in braces; strip them and highlight the enclosed text
            int start = desc.indexOf("{");
            // Example: "Earn {5} yuan" gives start 5. Removing "{" gives "Earn 5} yuan", where end
            // is 6. Removing "}" gives "Earn 5 yuan", so substring 5 to 6 is "5" and the span
            // covers that digit. start stays valid after the first removal because the amount
            // begins where "{" was.
            if (start >= 0) {
                desc = desc.replace("{", "");
                int end = desc.indexOf("}");
                desc = desc.replace("}", "");
                if (end > start) {
                    String moneyText = desc.substring(start, end);
                    // A non-numeric amount is logged and leaves moneyNotGet at 0, which later
                    // sends this row to a branch that shows the plain description.
                    try {
                        moneyNotGet = Integer.parseInt(moneyText);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ff6600"));
                    inviteDesc.clear();
                    inviteDesc.append(desc);
                    inviteDesc.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The highlighted text is used only for an INVITING share with a positive amount.
            // Otherwise the unmodified shareDesc is shown. EXHAUSTED rows also fade the check icon
            // to 0.2, which overrides the alpha set above.
            if (moneyNotGet > 0 && "INVITING".equals(shareBean.shareReceiveType)) {
                holder.inviteInfoView.setText(inviteDesc);
            } else if("EXHAUSTED".equals(shareBean.shareReceiveType)){
                holder.inviteInfoView.setText(shareBean.shareDesc);
                holder.selectIcon.setAlpha(0.2f);
            }else{
                holder.inviteInfoView.setText(shareBean.shareDesc);
            }
        } else {
            holder.inviteInfoView.setText("");
        }
        return convertView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Calls notifyDataSetChanged so the old and new selected rows redraw.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Replaces the map contents on non-null input and keeps the old entries on null. It does not
     * refresh the list, so new descriptions appear on the next getView pass.
     */
    public void setShareBeans(HashMap<Long, GetShareListData.ShareListBean> shareBeans) {
        if (shareBeans != null) {
            shareBeanMap.clear();
            shareBeanMap.putAll(shareBeans);
        }
    }

    private class InviteFriendHolder {
        private TextView titleView;
        private TextView inviteInfoView;
        private ImageView selectIcon;
        private View dividerView;
    }
}
