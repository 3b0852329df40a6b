/*
 * Formats millisecond timestamps as text and finds the boundaries of a day. The formatters use the
 * device's default time zone and locale. getStartOfDay and getEndOfDay work in UTC, and getNextDay
 * uses the default zone, so callers that mix them must allow for the zone difference.
 */
package com.bt.voiceapps.core.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil
{

    public static String formatDate( final Context context, long dateTime )
    {
        // The time part follows the device's 12/24 hour setting
        String date;

        if ( android.text.format.DateFormat.is24HourFormat( context ) )
        {
            // For example, 14:07 shows as "Mar 05, 14:07" here and as "Mar 05, 02:07PM" in the
            // 12-hour branch.
            date = android.text.format.DateFormat.format( "MMM dd, kk:mm", dateTime ).toString();
        }
        else
        {
            date = android.text.format.DateFormat.format( "MMM dd, hh:mma", dateTime ).toString();
        }
        return date;
    }

    public static String formatNumericDateOnly( Context context, long timestamp )
    {
        // Gives the short numeric date in the order set by the user's locale and settings.
        java.text.DateFormat formatter = android.text.format.DateFormat.getDateFormat( context );
        String strFormattedDate = formatter.format( new Date( timestamp ) );
        return strFormattedDate;
    }

    public static String formatTimeOnly( long timestamp )
    {
        // The 12-hour hour has no leading zero, e.g. "2:07 PM"; the AM/PM marker follows the
        // default locale.
        SimpleDateFormat sdf = new SimpleDateFormat( "h:mm aa" );
        String strFormattedTime = sdf.format( new Date( timestamp ) );
        return strFormattedTime;
    }

    public static String formatDate( String format, long timestamp )
    {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared.
        SimpleDateFormat sdf = new SimpleDateFormat( format );
        String strFormattedTime = sdf.format( new Date( timestamp ) );
        return strFormattedTime;
    }

    public static long getStartOfDay( long timestamp )
    {
        // Boundaries are UTC days. A time of 01:30 in a UTC+2 zone is 23:30 UTC on the previous
        // day, so the result is that previous day's UTC midnight.
        Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
        cal.setTime( new Date( timestamp ) );
        cal.set( Calendar.HOUR_OF_DAY, 0 );
        cal.set( Calendar.MINUTE, 0 );
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.MILLISECOND, 0 );
        return cal.getTimeInMillis();
    }

    public static long getEndOfDay( long timestamp )
    {
        Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
        cal.setTime( new Date( timestamp ) );
        cal.set( Calendar.HOUR_OF_DAY, 23 );
        cal.set( Calendar.MINUTE, 59 );
        cal.set( Calendar.SECOND, 59 );
        // The last millisecond of the day, so the end is the start plus 86,399,999 and a range
        // from start to end inclusive covers the whole day.
        cal.set( Calendar.MILLISECOND, 999 );
        return cal.getTimeInMillis();
    }

    public static String buildSearchableFormat( final Context context, long dateTime )
    {
        // Packs several renderings into one "||"-joined string: the month name, the year,
        // month-first and day-first dates in two- and four-digit years, and 12- and 24-hour times.
        String date = android.text.format.DateFormat.format( "MMMM||yyyy||MM/dd/yy||dd/MM/yy||MM/dd/yyyy||dd/MM/yyyy||hh:mm a||k:mm", dateTime ).toString();
        return date;
    }

    public static Date getNextDay( Date start )
    {
        Calendar c = Calendar.getInstance();
        c.setTime( start );
        // The lenient Calendar rolls the day past the month's end, so day 31 plus one becomes the
        // 1st of the next month; the time of day is kept.
        c.set( Calendar.DAY_OF_MONTH, c.get( Calendar.DATE ) + 1 );
        return c.getTime();
    }
}
