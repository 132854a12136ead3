/*
 * Formats times for display using Chinese date and unit characters. Epoch milliseconds and Date
 * values go through SimpleDateFormat patterns. Twelve-character strings laid out as yyMMddHHmmss
 * are sliced by substring position instead of being parsed. Durations are built either from
 * milliseconds or from two timestamps parsed with a pattern. They come out as zero-padded H:mm:ss
 * text or as day/hour/minute/second unit text. Most Date overloads treat null as the current time,
 * but getTimeFormat returns null for it.
 */
package com.talvolia.scanner.util;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class BCDateFormat {
	/**
	 * All duration arithmetic in this class is in milliseconds, and these constants are the unit
	 * sizes.
	 */
	private static final long ONE_SECONDS = 1000;
	private static final long ONE_MINUTES = 60 * ONE_SECONDS;
	private static final long ONE_HOURS = 60 * ONE_MINUTES;
	private static final long ONE_DAY = 24 * ONE_HOURS;

	public static String getClockFormat(long date) {
		return getClockFormat(new Date(date));
	}

	public static String getClockFormat(Date currentdate) {
		// A null date falls back to the current time.
		Date date = currentdate != null ? currentdate : new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		return formatter.format(date);
	}

	public static String getClockFormatByBCD6(String bcdtime) {
		// Any input that is not exactly 12 characters, including null, is returned unchanged. For
		// example, "240315093045" gives "09:30".
		if (bcdtime != null && bcdtime.length() == 12) {
			String hh = bcdtime.substring(6, 8);
			String mm = bcdtime.substring(8, 10);
			return hh + ":" + mm;
		}
		return bcdtime;
	}

	public static String getDateFormat(long date) {
		return getDateFormat(new Date(date));
	}

	public static String getDateFormat(Date currentdate) {
		Date date = currentdate != null ? currentdate : new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
		return formatter.format(date);
	}

	public static String getDateFormatByBCD6(String bcdtime) {
		if (bcdtime != null && bcdtime.length() == 12) {
			// The two-digit year is always placed in the 2000s, so "24" becomes "2024年".
			String yy = "20" + bcdtime.substring(0, 2) + "年";
			String mm = bcdtime.substring(2, 4) + "月";
			String dd = bcdtime.substring(4, 6) + "日";
			return yy + mm + dd;
		}
		return bcdtime;
	}

	public static String getDateFormatWithoutYear(long date) {
		return getDateFormatWithoutYear(new Date(date));
	}

	public static String getDateFormatWithoutYear(Date currentdate) {
		Date date = currentdate != null ? currentdate : new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日");
		return formatter.format(date);
	}

	public static String getDateFormatWithoutYearByBCD6(String bcdtime) {
		if (bcdtime != null && bcdtime.length() == 12) {
			String mm = bcdtime.substring(2, 4) + "月";
			String dd = bcdtime.substring(4, 6) + "日";
			return mm + dd;
		}
		return bcdtime;
	}

	public static String getDurationTimeFormat(long duration) {
		// Zero and negative durations both give "0秒".
		if (duration <= 0) {
			return "0秒";
		}
		String durationString = "";
		// Days, hours and minutes are peeled off in turn, and each one subtracts its share. For
		// example, 90061000 ms leaves 3661000 after one day, 61000 after one hour, and 1000 after
		// one minute, giving "1天1小时1分钟". Zero-valued units are left out, so 3600000 gives "1小时".
		int days = (int) (duration / ONE_DAY);
		if (days > 0) {
			duration = duration - (days * ONE_DAY);
			durationString += days + "天";
		}
		int hours = (int) (duration / ONE_HOURS);
		if (hours > 0) {
			duration = duration - (hours * ONE_HOURS);
			durationString += hours + "小时";
		}
		int mins = (int) (duration / ONE_MINUTES);
		if (mins > 0) {
			duration = duration - (mins * ONE_MINUTES);
			durationString += mins + "分钟";
		}
		// Seconds appear only when the whole duration is under a minute. So 45000 gives "45秒", and
		// 500 gives "0秒".
		if (days <= 0 && hours <= 0 && mins <= 0) {
			int seconds = (int) (duration / ONE_SECONDS);
			durationString += seconds + "秒";
		}
		return durationString;
	}

	public static String getDurationTimeFormat(String bcdastarttime) {
		// Expects the same 12-character layout with at least 10 characters. Everything from index
		// 10 onward becomes the seconds field, so "240315093045" gives "09:30:45".
		String hh = bcdastarttime.substring(6, 8);
		String mm = bcdastarttime.substring(8, 10);
		String ss = bcdastarttime.substring(10);
		return hh + ":" + mm + ":" + ss;

	}

	public static String getDurationTimeFormat(String time1, String time2) {
		// Uses the clock-style output (style 0) and the default pattern yyyyMMddHHmmss.
		return getDurationTimeFormat(time1, time2, 0);
	}
	
	public static String getDurationTimeFormat(String time1, String time2,int style) {
		return getDurationTimeFormat(time1, time2, "yyyyMMddHHmmss",style);
	}

	public static String getDurationTimeFormat(String time1, String time2,String sDateFormat) {
		return getDurationTimeFormat(time1, time2, sDateFormat,0);
	}
	
	/**
	 * The order of the two times does not matter. style 0 gives "HH:mm:ss"; any other value gives
	 * the unit text form. A string that fails to parse leaves the duration at zero.
	 */
	public static String getDurationTimeFormat(String time1, String time2,String sDateFormat,int style) {
		long duration = 0;
		SimpleDateFormat dateFormat = new SimpleDateFormat(sDateFormat);
		try {
			Date date1 = dateFormat.parse(time1);
			Date date2 = dateFormat.parse(time2);
			// For example, with the default pattern, "20240315080000" and "20240315093045" are
			// 5445000 ms apart, which style 0 shows as "01:30:45".
			duration = Math.abs(date2.getTime() - date1.getTime());
		} catch (ParseException e) {
		}
		if(style == 0){
			return getDurationTimeFormat2(duration);
		}
		return getDurationTimeFormat(duration);
	}

	public static String getDurationTimeFormat2(long duration) {
		if (duration <= 0) {
			return "00:00:00";
		}
		String durationString = "";
		// Hours are not capped at 24, so days fold into hours: 90000000 ms gives "25:00:00". Hours
		// above 99 widen the field beyond two digits.
		int hours = (int) (duration / ONE_HOURS);
		if (hours > 0) {
			duration = duration - (hours * ONE_HOURS);
			if (hours < 10) {
				durationString += "0"+hours+":";
			} else {
				durationString += hours+":";
			}
			
		}else{
			durationString += "00:";
		}
		int mins = (int) (duration / ONE_MINUTES);
		if (mins > 0) {
			duration = duration - (mins * ONE_MINUTES);
			if (mins < 10) {
				durationString += "0"+mins+":";
			} else {
				durationString += mins+":";
			}
		}else{
			durationString += "00:";
		}
		// Any leftover under one second is truncated, so 1999 ms gives "00:00:01".
		int seconds = (int) (duration / ONE_SECONDS);
		if(seconds < 10){
			durationString += "0"+seconds;
		}else{
			durationString += seconds;
		}
		return durationString;
	}

	public static String getTimeFormat(long date) {
		return getTimeFormat(new Date(date));
	}
	public static String getTimeFormat(Context ctx,long date,String timeformat) {
		return getTimeFormat(ctx, new Date(date),timeformat);
	}

	public static String getTimeFormat(Context ctx,Date currentdate,String timeformat) {
		// Unlike the other Date overloads, a null date returns null here instead of the current
		// time.
		if (currentdate != null) {
			// The pattern can be any SimpleDateFormat pattern; an invalid one makes the
			// constructor throw IllegalArgumentException.
			SimpleDateFormat formatter = new SimpleDateFormat(timeformat);
			return formatter.format(currentdate);
		} else {
			return null;
		}
	}
	
	public static String getTimeFormat(Date currentdate) {
		if (currentdate != null) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
			return formatter.format(currentdate);
		} else {
			return null;
		}
	}

	public static String getTimeFormatByBCD6(String bcdtime) {
		// For example, "240315093045" gives "2024年03月15日 09:30". The seconds digits are ignored.
		if (bcdtime != null && bcdtime.length() == 12) {
			String yy = "20" + bcdtime.substring(0, 2) + "年";
			String mm = bcdtime.substring(2, 4) + "月";
			String dd = bcdtime.substring(4, 6) + "日";
			String hh = bcdtime.substring(6, 8);
			String mi = bcdtime.substring(8, 10);
			return yy + mm + dd + " " + hh + ":" + mi;
		}
		return bcdtime;
	}

	public static String getTimeFormatWithoutYear(long date) {
		return getTimeFormatWithoutYear(new Date(date));
	}

	public static String getTimeFormatWithoutYear(Date currentdate) {
		Date date = currentdate != null ? currentdate : new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日 HH:mm");
		return formatter.format(date);
	}

	public static String getTimeFormatWithoutYearByBCD6(String bcdtime) {
		if (bcdtime != null && bcdtime.length() == 12) {
			String mm = bcdtime.substring(2, 4) + "月";
			String dd = bcdtime.substring(4, 6) + "日";
			String hh = bcdtime.substring(6, 8);
			String mi = bcdtime.substring(8, 10);
			return mm + dd + " " + hh + ":" + mi;
		}
		return bcdtime;
	}
	
	public static int getWeekFormat(Date date){
		Date currentdate = date != null ? date : new Date();
		Calendar c =Calendar.getInstance();
		c.setTime(currentdate);
		// Returns the Calendar constant for the weekday in the default time zone, from 1 (Sunday)
		// to 7 (Saturday).
		return c.get(Calendar.DAY_OF_WEEK);
	}
}
