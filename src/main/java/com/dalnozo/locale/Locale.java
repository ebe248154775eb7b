/*
 * Static helpers that report the device's locale preferences as bit flags and format Unix-second
 * timestamps using the platform's locale-aware date and time styles. They also convert UTC
 * timestamp strings into another time zone and build a language-country tag. The methods share no
 * state; FormatDateTime uses the FMDT_ constants to choose a style for each part.
 */
package com.dalnozo.locale;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Locale extends DateUtils
{
	// NLS codes for dates
	static final int FMDT_NONE = 0x00;
	/**
	 * Each length option is a single bit, and FormatDateTime matches the masked value against
	 * exactly one of them, so a combined value such as 0x03 matches no case and keeps the FULL
	 * default.
	 */
	static final int FMDT_SHORT = 0x01;
	static final int FMDT_MEDIUM = 0x02;
	static final int FMDT_LONG = 0x04;
	static final int FMDT_FULL = 0x08;
	// mask selecting the length option bits
	static final int FMDT_LENGTH_MASK = 0x0F;

	/**
	 * Packs two locale preferences into bits: 0x01 when the week starts on Monday and 0x02 when
	 * the device uses a 12-hour clock, so a Monday-first week with a 24-hour clock returns 0x01.
	 */
	public static int GetLocaleInfo(Context context)
	{
		final boolean bMonday = Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY;
		final boolean b12h = !DateFormat.is24HourFormat(context);

		int nFlags;
		nFlags = bMonday ? 0x01 : 0x00;
		nFlags |= b12h ? 0x02 : 0x00;
		return nFlags;
	}

	public static String FormatDateTime(Context context, int nUnixTime, int nDateOptions, int nTimeOptions)
	{
		// Seconds are widened to long before multiplying, so 1,700,000,000 seconds becomes
		// 1,700,000,000,000 ms instead of overflowing an int.
		long nTimeLong = nUnixTime * 1000L; //input is in unix time
		java.text.DateFormat dateFormatter;
		Date date;

		String strResult = "";

		// format time
		if((nTimeOptions & FMDT_LENGTH_MASK) != 0)
		{
			int nTimeFormat = java.text.DateFormat.FULL;
			// Time styles are one step shorter than requested: SHORT and MEDIUM both give SHORT,
			// and LONG and FULL both give MEDIUM.
			switch(nTimeOptions & FMDT_LENGTH_MASK)
			{
				case FMDT_SHORT:
				case FMDT_MEDIUM:
					nTimeFormat = java.text.DateFormat.SHORT;
					break;
				case FMDT_LONG:
				case FMDT_FULL:
					nTimeFormat = java.text.DateFormat.MEDIUM;
					break;
			}

			// init the java class
			dateFormatter = SimpleDateFormat.getTimeInstance(nTimeFormat);

			if(dateFormatter != null)
			{
				date = new Date(nTimeLong);
				strResult += dateFormatter.format(date);
			}
		}

		// format date
		if((nDateOptions & FMDT_LENGTH_MASK) != 0)
		{
			int dateFormat = java.text.DateFormat.FULL;
			switch(nDateOptions & FMDT_LENGTH_MASK)
			{
				case FMDT_SHORT:
					dateFormat = java.text.DateFormat.SHORT;
					break;
				case FMDT_MEDIUM:
					dateFormat = java.text.DateFormat.MEDIUM;
					break;
				case FMDT_LONG:
					dateFormat = java.text.DateFormat.LONG;
					break;
				case FMDT_FULL:
					dateFormat = java.text.DateFormat.FULL;
					break;
			}
			// init the java class
			dateFormatter = SimpleDateFormat.getDateInstance(dateFormat);
			if(dateFormatter != null)
			{
				date = new Date(nTimeLong);
				// When a time is present it comes first, followed by a single space and the date;
				// if neither option has length bits, the result stays empty.
				strResult = (strResult.isEmpty() ? "" : strResult+ " ") + dateFormatter.format(date);
			}
		}

		return strResult;
	}

	/**
	 * Parses the input as yyyy-MM-dd HH:mm:ss in UTC and prints the same instant in the same
	 * pattern in the target zone. A parse failure or any other exception yields an empty string,
	 * and an unrecognised zone ID makes TimeZone.getTimeZone fall back to GMT.
	 */
	public static String ConvertToTimeZone(String strUTC, String strTimeZone)
	{
		String res = "";
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			TimeZone tz = TimeZone.getTimeZone(strTimeZone);
			SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			destFormat.setTimeZone(tz);

			res = destFormat.format(sdf.parse(strUTC));
		}
		catch (Exception e)
		{
			// Nothing to do on error
		}
		return res;
	}


	public static String GetCountryCode(Context context)
	{
		java.util.Locale locale = context.getResources().getConfiguration().locale;
		// Joins language and country with a hyphen, for example en-US; when no country is set, the
		// result ends in the hyphen, as in en-.
		return locale.getLanguage() + "-" + locale.getCountry();
	}
}
