/*
 * Static helpers that read fields of the current date in the default time zone, and parse, format,
 * compare and shift date strings with SimpleDateFormat, each call building its own formatter.
 * Parse failures are swallowed: depending on the method the result is 0, null, the input string or
 * the current time, and monthLabel builds on parseCalendar's fallback.
 */
package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtil {

	public static String formatNow(String pat) {
		java.util.Date date = new java.util.Date();
		SimpleDateFormat sdf=new SimpleDateFormat(pat, Locale.getDefault());
		return sdf.format(date);
	}

	public static int getWeekOfMonth() {
		Calendar c = Calendar.getInstance();
		// Calendar counts weeks of the month from 1, so subtracting 1 makes the first week 0.
		return c.get(Calendar.WEEK_OF_MONTH) - 1;
	}

	public static int getDayOfWeek() {
		Calendar c = Calendar.getInstance();
		int weekday = c.get(Calendar.DAY_OF_WEEK);
		// Calendar numbers Sunday 1 through Saturday 7; this remaps to Monday 1 through Sunday 7,
		// so Monday's 2 becomes 1 and Sunday's 1 becomes 7.
		if (weekday == 1) {
			weekday = 7;
		} else {
			weekday = weekday - 1;
		}
		return weekday;
	}

	public static int getYear() {
		return GregorianCalendar.getInstance().get(GregorianCalendar.YEAR);
	}

	public static int getMonth() {
		// Zero-based, as in Calendar: January is 0.
		return GregorianCalendar.getInstance().get(GregorianCalendar.MONTH);
	}

	public static int getDayOfMonth() {
		return GregorianCalendar.getInstance().get(GregorianCalendar.DAY_OF_MONTH);
	}

	/**
	 * Returns 1 if date1 is later, -1 if earlier, and 0 when they are equal or when either string
	 * fails to parse.
	 */
	public static int compareDates(String date1, String date2, String pattern) {
		DateFormat sdf=new SimpleDateFormat(pattern, Locale.getDefault());

		try {
			Date d1 = sdf.parse(date1);
			Date d2 = sdf.parse(date2);
			if(d1.getTime() > d2.getTime()) {
				return  1;
			}
			if(d1.getTime() < d2.getTime()) {
				return -1;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}

	public static String addDays(String date, int days) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			Date inputDate = sdf.parse(date);
			// The long cast on days keeps the millisecond product in long arithmetic; in int, 25
			// days would already pass Integer.MAX_VALUE (25 × 86,400,000 = 2,160,000,000).
			inputDate.setTime(inputDate.getTime()+(long)days*24*60*60*1000);
			return sdf.format(inputDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	//日期格式化为对应的字符串
	public static String formatObject(Object date,String pat) {
		return new SimpleDateFormat(pat, Locale.getDefault()).format(date);
	}

	/**
	 * 按给定格式解析日期字符串,再以同一格式重新格式化
	 * @param date 转换的日期
	 * @param newPatten 日期格式
	 * @return 格式化后的字符串
	 */
	public static String reformat(String date, String newPatten){
		if(StringUtils.isBlank(date)){
			return "";
		}
		Date oldDate = null;
		SimpleDateFormat sdf = new SimpleDateFormat(newPatten);
		try {
			oldDate = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return date;
		}

		sdf = new SimpleDateFormat(newPatten);
		return sdf.format(oldDate);
	}

	/**
	 * 以"yyyy-MM-dd HH:mm:ss"的格式解析字符串为日期
	 * @param date yyyy-MM-dd HH:mm:ss格式字符串
	 * @return 日期
	 */
	public static final Date parseDate(String date){
		final String pattern = "yyyy-MM-dd HH:mm:ss";
		return parseDateWithPattern(pattern, date);
	}

	public static final Date parseDateWithPattern(String pattern, String date){
		if(StringUtils.isBlank(pattern) || StringUtils.isBlank(date)){
			// A blank pattern or input, like a parse failure below, yields the current time rather
			// than null.
			return new Date();
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		try {
			return sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return new Date();
		}
	}

	/**
	 * 将日期格式化成新的字符串
	 * @param pattern 日期字符串的格式
	 * @param date 日期
	 * @return 新的字符串
	 */
	public static final String formatDate(String pattern, Date date){
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(date);
	}


	public static Calendar parseCalendar(String datetime) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// parse(String) need not consume the whole string, so a yyyy-MM-dd HH:mm:ss value
			// still yields its date. Anything unparsable falls back to the current time.
			Date date = sdf.parse(datetime);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			return c;
		} catch (Exception e) {
			return GregorianCalendar.getInstance();
		}
	}

	/**
	 * The section label of a record's date: 本月 for the current month, 3月 for another month of
	 * this year, 2025年3月 for a month of another year.
	 */
	public static String monthLabel(String datetime) {
		Calendar time = parseCalendar(datetime);
		Calendar now = Calendar.getInstance();
		int month = time.get(Calendar.MONTH);
		int year = time.get(Calendar.YEAR);
		// The year check comes first so that the same month of another year is not labelled 本月; an
		// unparsable string reads as now and so gets 本月.
		if (year != now.get(Calendar.YEAR)) {
			return year + "年" + (month + 1) + "月";
		} else if (month == now.get(Calendar.MONTH)) {
			return "本月";
		} else {
			return (month + 1) + "月";
		}
	}
}
