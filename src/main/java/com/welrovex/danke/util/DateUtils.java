/*
 * Converts epoch-millisecond timestamps and durations into display strings, mostly Chinese
 * relative labels such as today, yesterday or N days ago, and shifts the current time toward GMT+8
 * when the device zone differs. formatTimeAgo uses getDayDifference to count calendar days.
 * isToday uses getCorrectedTime, which in turn calls isGmt8Default and convertTimeZone. The
 * duration formatters work on millisecond spans rather than instants. All methods are static and
 * share no state.
 */
package com.welrovex.danke.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils
{
    public static String formatDate(long value ,String type)
    {
        // A new SimpleDateFormat is built on each call, so the pattern is applied in the default
        // time zone and locale and no formatter instance outlives the call.
        SimpleDateFormat sdf = new SimpleDateFormat(type);
        Date d = new Date(value);
        sdf.format(d);
        return sdf.format(d);
    }

    /**
     * The same for epoch milliseconds held as a number (the beans' createTime).
     */
    public static String formatPublishTime(long time)
    {
        // Goes through the string form, so a negative or far-future number gets the same fallback
        // label as an unparsable string.
        return formatPublishTime(String.valueOf(time));
    }

    public static String formatPublishTime(String strDate)
    {
        try
        {
            // Any value that does not parse as a long lands in the catch below and yields the
            // fallback label "暂无".
            long time = Long.parseLong(strDate);
            long now = System.currentTimeMillis();
            // Whole days elapsed, truncated toward zero. A time less than a day in the future also
            // gives 0 and counts as today, while one further ahead gives a negative count and the
            // fallback.
            long days = (now - time) / (1000 * 60 * 60 * 24);
            if(time > 0 && days >= 0)
            {
                if(days == 0)
                {
                    return "今天";
                }
                else
                {
                    if(days < 30)
                    {
                        return days + "天前";
                    }
                    else
                    {
                        // Months are counted as 30-day blocks, e.g. 45 days gives 45 / 30 = 1 and
                        // "1月前", and 75 days gives "2月前".
                        return (days / 30) + "月前";
                    }
                }
            }
            else
            {
                return "暂无";
            }
        }
        catch(Exception e)
        {
            return "暂无";
        }

    }

    public static long getCorrectedTime()
    {
        Calendar calendar = Calendar.getInstance();
        long time = calendar.getTimeInMillis();
        // The millisecond value is shifted only when the default zone is judged different from
        // GMT+8. The shift moves it by the offset difference, so reading it in the default zone
        // shows GMT+8 wall-clock time.
        if(!isGmt8Default())
        {
            Date date = new Date(time);
            Date dGMT8 = convertTimeZone(date, TimeZone.getDefault(),
                    TimeZone.getTimeZone("GMT+08"));
            if(dGMT8 != null)
            {
                time = dGMT8.getTime();
            }
        }
        return time;
    }

    public static boolean isGmt8Default()
    {
        TimeZone timeZoneGmt8 = TimeZone.getTimeZone("GMT+08");
        TimeZone timeZoneDefault = TimeZone.getDefault();
        if(timeZoneDefault == timeZoneGmt8) //时区一致，直接返回
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static Date convertTimeZone(Date d, TimeZone timezone1, TimeZone timezone2)
    {
        Date dateRet = null;
        if(d != null)
        {
            // Offsets are taken at the given instant so daylight-saving rules apply. For example,
            // from UTC (offset 0) to GMT+8 (28800000 ms) diff is -28800000, and the result lies
            // eight hours later.
            int diff =
                    timezone1.getOffset(d.getTime()) - timezone2.getOffset(d.getTime());
            dateRet = new Date(d.getTime() - diff);
        }
        return dateRet;
    }
    //计算两个calendar之间相差多少天，默认calendarAfter日期位于calendarBefore之后
    public static int getDayDifference(Calendar calendarBefore, Calendar calendarAfter)
    {
        int dayDifference = 0;
        // Same-year dates subtract day-of-year, and consecutive years add what remains of the
        // earlier year, e.g. day 365 of a 365-day year to day 1 gives 1 + 365 - 365 = 1. Wider
        // gaps fall back to whole 24-hour periods, which ignores calendar boundaries.
        if(calendarBefore.get(Calendar.YEAR)==calendarAfter.get(Calendar.YEAR))
        {
            dayDifference = calendarAfter.get(Calendar.DAY_OF_YEAR) -  calendarBefore.get(Calendar.DAY_OF_YEAR);
        }
        else if((calendarAfter.get(Calendar.YEAR) - calendarBefore.get(Calendar.YEAR))==1)
        {
            dayDifference = calendarAfter.get(Calendar.DAY_OF_YEAR) + calendarBefore.getActualMaximum(Calendar.DAY_OF_YEAR) -  calendarBefore.get(Calendar.DAY_OF_YEAR);
        }
        else
        {
            dayDifference = (int) ((calendarAfter.getTimeInMillis() - calendarBefore.getTimeInMillis()) / (1000 * 60 * 60 * 24));
        }
        return dayDifference;
    }

    /**
     * Compares now with miliseconds by calendar day, then within the same day by
     * truncated hours and minutes.
     */
    public static String formatTimeAgo(long miliseconds)
    {
        String timeAgo;     //几小时前/几分钟前/刚刚/xxxx-xx-xx/昨天/前天/x天前
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        Calendar calendarDuration = Calendar.getInstance();
        calendarDuration.setTimeInMillis(miliseconds);

        // The arguments are ordered earlier-then-later, so a past timestamp gives a positive
        // count. A future timestamp in another day gives a negative count and falls through to the
        // formatted date.
        int dayDifference = getDayDifference(calendarDuration, calendar);

        if(dayDifference == 0)
        {
            //刚刚/xx分钟前/x小时前
            int hours = (int) ((calendar.getTimeInMillis() - miliseconds) / (1000 * 60 * 60));
            // Within the same calendar day the label comes from truncated elapsed time: under one
            // minute gives "刚刚", and 125 minutes gives hours = 2 and "2小时前".
            if(hours == 0)
            {
                int minutes = (int) ((calendar.getTimeInMillis() - miliseconds) / (1000 * 60));
                if(minutes ==0)
                {
                    timeAgo = "刚刚";
                }
                else
                {
                    timeAgo = Math.max(((calendar.getTimeInMillis() - miliseconds) / (1000 * 60)), 1) + "分钟前";
                }
            }
            else
            {
                timeAgo = hours + "小时前";
            }
        }
        else if(dayDifference == 1)
        {
            // 昨天
            timeAgo = "昨天";
        }
        else if (dayDifference == 2)
        {
            timeAgo = "前天 ";
        }
        else if (dayDifference>2&&dayDifference<8)
        {
            timeAgo = dayDifference + "天前";
        }
        else
        {
            // More than seven days, or a negative difference, shows the absolute date in the
            // default time zone.
            timeAgo = formatDate(miliseconds, "yyyy-MM-dd");
        }
        return timeAgo;
    }

    /**
     * 是否是今天
     */
    public static boolean isToday(long miliseconds)
    {
        boolean status = false;
        Calendar calendarCurrent = Calendar.getInstance();
        // "Now" here comes from getCorrectedTime, unlike in formatTimeAgo, while the timestamp is
        // read unshifted. Both are split into year and day-of-year in the default zone.
        calendarCurrent.setTimeInMillis(getCorrectedTime());

        Calendar calendarDuration = Calendar.getInstance();
        calendarDuration.setTimeInMillis(miliseconds);

        // A different year always gives false, even for adjacent days across New Year.
        if(calendarDuration.get(Calendar.YEAR)==calendarCurrent.get(Calendar.YEAR))
        {
            status = calendarDuration.get(Calendar.DAY_OF_YEAR) -  calendarCurrent.get(Calendar.DAY_OF_YEAR)==0;
        }
        return status;
    }

    public static String formatDurationShort(long duration)
    {
        // Only spans greater than zero and shorter than one day are formatted; zero, negative and
        // longer spans show "0:00". For example, 3725000 ms becomes 3725 s, then 1 h, 2 min and 5
        // s, giving "1:02:05", and 65000 ms gives "1:05".
        if (duration > 0 && duration < 24 * 60 * 60 * 1000)
        {
            // Milliseconds are truncated to whole seconds before the split.
            duration /= 1000L;
            long seconds = duration % 60;
            long minutes = duration / 60 % 60;
            long hours = duration / 3600;
            StringBuilder stringBuilder = new StringBuilder();
            Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
            if (hours > 0L)
            {
                return formatter.format("%d:%02d:%02d", new Object[]{Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds)}).toString();
            }
            else
            {
                return formatter.format("%d:%02d", new Object[]{Long.valueOf(minutes), Long.valueOf(seconds)}).toString();
            }
        }
        else
        {
            return "0:00";
        }
    }

    public static String formatDurationPadded(long duration)
    {
        // Uses the same range rule and arithmetic as formatDurationShort, but the leading field is
        // also zero-padded: 3725000 ms gives "01:02:05", 65000 ms gives "01:05", and out-of-range
        // input gives "00:00".
        if (duration > 0 && duration < 24 * 60 * 60 * 1000)
        {
            duration /= 1000L;
            long seconds = duration % 60;
            long minutes = duration / 60 % 60;
            long hours = duration / 3600;
            StringBuilder stringBuilder = new StringBuilder();
            Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
            if (hours > 0L)
            {
                return formatter.format("%02d:%02d:%02d", new Object[]{Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds)}).toString();
            }
            else
            {
                return formatter.format("%02d:%02d", new Object[]{Long.valueOf(minutes), Long.valueOf(seconds)}).toString();
            }
        }
        else
        {
            return "00:00";
        }
    }

    public static String formatElapsed(long elapsedTime)
    {
        StringBuilder sb = new StringBuilder();
        // Splits the span into days, hours within the day, minutes and seconds by division and
        // modulo, e.g. 90061000 ms gives "1 天 1 时 1 分 1 秒". Each part is truncated and cast to
        // int.
        sb.append((int) (elapsedTime/(24*60*60*1000)) + " ")
                .append("天 ")
                .append((int) (elapsedTime%(24*60*60*1000)/(60*60*1000)) + " ")
                .append("时 ")
                .append((int) (elapsedTime%(60*60*1000)/(60*1000)) + " ")
                .append("分 ")
                .append((int) (elapsedTime%(60*1000)/1000) + " ")
                .append("秒");
        return sb.toString();
    }

    /*
    * 格式化连续时长显示（天 时 分），精确到分钟
    * */
    public static String formatDaysHoursMinutes(long elapsedTime)
    {
        StringBuilder sb = new StringBuilder();
        // Spans under one minute, including zero and negatives, are shown as one minute so the
        // display never reads zero minutes.
        if(elapsedTime<1000 * 60)      //1分钟
        {
            sb.append(0 + " ")
                    .append("天 ")
                    .append(0 + " ")
                    .append("时 ")
                    .append(1 + " ")
                    .append("分");
        }
        else
        {
            // Longer spans drop the seconds by truncation, e.g. 3659000 ms gives "0 天 1 时 0 分".
            sb.append((int) (elapsedTime/(24*60*60*1000)) + " ")
                    .append("天 ")
                    .append((int) (elapsedTime%(24*60*60*1000)/(60*60*1000)) + " ")
                    .append("时 ")
                    .append((int) (elapsedTime%(60*60*1000)/(60*1000)) + " ")
                    .append("分");
        }
        return sb.toString();
    }
}
