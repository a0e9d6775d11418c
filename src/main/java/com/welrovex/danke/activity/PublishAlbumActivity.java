/*
 * Lets the user choose how an album's courses are published and then submits those choices to the
 * server. The choices are a start date, the weekdays on which courses are released, and how many
 * courses to release. onCreate reads the album id, course count and start date from the launch
 * intent and sets defaults: all seven weekdays, and a count of 0 meaning every course. It then
 * wires the three pickers and the publish button, draws the defaults and asks the server for saved
 * settings, which replace the defaults when present. Network callbacks store results in fields and
 * post all view updates through the shared handler.
 */
package com.welrovex.danke.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.global.PublishCountDialog;
import com.welrovex.danke.global.WeekdayPickerDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetPublishSettingData;
import com.welrovex.danke.net.data.PublishAlbumData;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PublishAlbumActivity extends BaseActivity {
    /**
     * Start date in epoch milliseconds, as taken from the intent, the date picker or the server,
     * and shown through format.
     */
    private long startDate;
    /**
     * Total courses in the album; it bounds the count dialog and is sent as the count when
     * periodCount is 0.
     */
    private int courseCount;
    /**
     * Weekday indices into weekNames, from 0 to 6; the list is replaced whole by the weekday
     * dialog or the server, and a size of 7 is shown as daily.
     */
    private ArrayList<Integer> period = new ArrayList<>();
    /**
     * Number of courses to release; 0 stands for all of them and is turned into courseCount only
     * when publishing.
     */
    private int periodCount;
    private long albumId;

    /**
     * Indexed by the values in period, so each stored value must stay within 0 to 6 or showPeriod
     * throws.
     */
    private String[] weekNames = new String[] { "一", "二", "三", "四", "五", "六", "日" };
    /**
     * Formats in the device's default time zone, matching the local midnight built by the date
     * picker.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Built without a looper argument, so it binds to the thread that constructs the activity, the
     * main thread, and lets network callbacks touch views.
     */
    private Handler handler = new Handler();

    private LinearLayout dateLayout;
    private TextView dateText;
    private LinearLayout periodLayout;
    private TextView periodText;
    private LinearLayout countLayout;
    private TextView countText;

    /**
     * The caller passes requestCode so its onActivityResult receives RESULT_OK after a successful
     * publish.
     */
    public static void startPublishAlbumActivity(Activity activity, long albumId, int courseCount, long startDate, int requestCode) {
        Intent intent = new Intent(activity, PublishAlbumActivity.class);
        intent.putExtra("albumId", albumId);
        intent.putExtra("courseCount", courseCount);
        intent.putExtra("startDate", startDate);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_album);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("发布课程");

        // Missing extras fall back to now, zero courses and album id -1.
        startDate = getIntent().getLongExtra("startDate", System.currentTimeMillis());
        courseCount = getIntent().getIntExtra("courseCount", 0);
        albumId = getIntent().getLongExtra("albumId", -1);

        // Defaults before any server reply: every weekday selected and the count meaning all
        // courses.
        periodCount = 0;
        for (int i = 0; i < 7; i++) {
            period.add(i);
        }

        dateLayout = (LinearLayout) findViewById(R.id.apa_ll_date);
        dateText = (TextView) findViewById(R.id.apa_tv_date);
        periodLayout = (LinearLayout) findViewById(R.id.apa_ll_peroid);
        periodText = (TextView) findViewById(R.id.apa_tv_peroid);
        countLayout = (LinearLayout) findViewById(R.id.apa_ll_count);
        countText = (TextView) findViewById(R.id.apa_tv_count);
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The dialog opens on today's date, not on the current startDate.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog mDialog = new DatePickerDialog(PublishAlbumActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        StringBuffer sb = new StringBuffer("");
                        sb.append(year + "-" + (month + 1) + "-" + day + " ");

                        // This constructor takes the year minus 1900 and a 0-based month, the same
                        // month base DatePicker reports, and yields local midnight of the chosen
                        // day.
                        Date ddd = new Date(year - 1900, month, day);
                        startDate = ddd.getTime();
                        showStartDate();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                mDialog.setTitle("请选择日期");
                mDialog.show();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        periodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The selected list replaces period by reference, and showPeriod redraws the
                // summary from it.
                new WeekdayPickerDialog(PublishAlbumActivity.this, period, new WeekdayPickerDialog.WeekdaySelectListener() {
                    @Override
                    public void onSelected(ArrayList<Integer> selected) {

                        period = selected;
                        showPeriod();
                    }
                }).show();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        countLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                new PublishCountDialog(PublishAlbumActivity.this, courseCount, new PublishCountDialog.CountSelectListener() {
                    @Override
                    public void onSelected(int i) {
                        // A selection of 0 means all courses; for example 3 stores periodCount 3
                        // and shows "3节". This matches showPeriodCount's text.
                        if (i == 0) {
                            periodCount = 0;
                            countText.setText("全部发出");
                        } else {
                            periodCount = i;
                            countText.setText(periodCount + "节");
                        }

                    }
                }).show();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        findViewById(R.id.apa_tv_publish).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                publishAlbum();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // Draws the intent and default values at once, so the screen is filled before
        // loadPublishSetting replies.
        showPeriodCount();
        showPeriod();
        showStartDate();

        loadPublishSetting();
    }

    /**
     * Asks the server for settings already saved for albumId. The fields are written on the
     * callback's thread, and only the redraw is posted to the handler.
     */
    private void loadPublishSetting() {
        GetPublishSettingData data = new GetPublishSettingData();
        data.albumId = albumId;
        RequestApi.getInstance().getPublishSetting(data, new BaseRequest.BaseResponseListener<GetPublishSettingData.PublishSettingResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int success, String error, BaseResponse<GetPublishSettingData.PublishSettingResponse> response) {
                // Saved settings apply only on success code 0 with a non-null body and a positive
                // periodCount; otherwise the defaults stay.
                if (success == 0 && response.data != null && response.data.periodCount > 0) {
                    period = response.data.period;
                    periodCount = response.data.periodCount;
                    startDate = response.data.startDate;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPeriod();
                            showPeriodCount();
                            showStartDate();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the current selection for albumId. The request fields are filled and toParams is
     * called before the request is handed to RequestApi.
     */
    private void publishAlbum() {
        PublishAlbumData data = new PublishAlbumData();
        data.id = albumId;
        data.startDate = startDate;
        data.period = period;
        // a period count of 0 means all courses are published
        if (periodCount == 0) {
            data.periodCount = courseCount;
        } else {
            data.periodCount = periodCount;
        }
        data.toParams();

        RequestApi.getInstance().publishAlbum(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {

            @Override
            public void onResponse(BaseRequestData requestData, int success, String error, BaseResponse<BaseResponseData> response) {

                // Code 0 is success; any other code shows the server's error text.
                if (success == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // setResult must precede finish so the launching activity sees
                            // RESULT_OK. The broadcast carries albumId so listeners can refresh
                            // that album, and the poster screen opens before this one closes.
                            setResult(RESULT_OK);
                            T.showShort(PublishAlbumActivity.this, "发布成功");
                            Intent intent = new Intent();
                            intent.putExtra("albumId", albumId);
                            intent.setAction("com.welrovex.danke.refreshcreatedcourseaction");
                            sendBroadcast(intent);
                            CoursePosterActivity.actionToCoursePosterActivity(PublishAlbumActivity.this, albumId);
                            finish();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Falls back to a generic failure message when the server sends a null
                            // or empty error.
                            String msg = error;
                            if (TextUtils.isEmpty(msg)) {
                                msg = "发布失败";
                            }
                            T.showShort(PublishAlbumActivity.this, msg);
                        }
                    });

                }
            }

        });
    }

    /**
     * Uses the same wording as the count dialog callback, so both paths show identical text.
     */
    private void showPeriodCount() {
        if (periodCount == 0) {
            countText.setText("全部发出");
        } else {
            countText.setText(periodCount + "节");
        }
    }

    private void showPeriod() {
        // Any list of seven entries is shown as daily. Otherwise the names are joined with a
        // separator in list order; for example, [0, 2, 4] gives 每周一、三、五0点更新.
        if (period.size() == 7) {
            periodText.setText("每天0点更新");
        } else {
            SpannableStringBuilder s = new SpannableStringBuilder();
            s.append("每周");
            for (int i = 0; i < period.size(); i++) {
                s.append(weekNames[period.get(i)]);
                if (i != period.size() - 1) {
                    s.append("、");
                }
            }
            s.append("0点更新");
            periodText.setText(s);
        }

    }

    /**
     * Shows only the date part of startDate, in the local time zone.
     */
    private void showStartDate() {
        dateText.setText(format.format(new Date(startDate)));
    }
}
