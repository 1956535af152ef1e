/*
 * Offers static factories around java.util.Calendar for date arithmetic and comparison. CDate
 * keeps a mutable Calendar and records the year, 1-based month and day once, at construction.
 * setTime, setDate, addDays and addYears change the Calendar and getTime, but not those final
 * fields. DateCheck also records the weekday and clock fields, and builds new instances shifted by
 * a count of fixed millisecond units.
 */
package com.garvalio.util;

import java.util.Calendar;

public class DateUtil extends BaseUtil {

    public static DateCheck getDateCheck(long time) {
        return new DateCheck(time);
    }

    public static DateCheck getDateCheck() {
        return new DateCheck();
    }

    public static CDate getCDate(long time) {
        return new CDate(time);
    }

    public static CDate getCDate() {
        return new CDate();
    }

    /**
     * Calendar.getInstance uses the default time zone and locale, and every constructor here
     * relies on it.
     */
    public static Calendar getCalendar(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal;
    }


    public static class CDate implements Comparable<CDate> {

        public final Calendar cal;

        /**
         * These are snapshots; they go stale once the Calendar is changed through the setters or
         * adders.
         */
        public final int year, month, day;

        public CDate() {
            this(Calendar.getInstance());
        }

        public CDate(long time) {
            this(DateUtil.getCalendar(time));
        }
        public CDate(Calendar cal) {
            this.cal = cal;

            year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so January becomes 1 here.
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DAY_OF_MONTH);
        }

        public long getTime() {
            return cal.getTimeInMillis();
        }

        public void setTime(int hour, int minute, int second) {
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);
            // Milliseconds are zeroed so that two times set to the same clock value compare as
            // equal.
            cal.set(Calendar.MILLISECOND, 0);
        }

        /**
         * A non-positive argument skips that field; for example, setDate(0, 3, 0) sets only the
         * month, stored as Calendar month 2.
         */
        public void setDate(int year, int month, int day) {
            if (year > 0) {
                cal.set(Calendar.YEAR, year);
            }

            if (month > 0) {
                cal.set(Calendar.MONTH, month - 1);
            }

            if (day > 0) {
                cal.set(Calendar.DAY_OF_MONTH, day);
            }
        }

        /**
         * Mutates this instance and returns it for chaining. Calendar.add carries across month and
         * year boundaries.
         */
        public CDate addDays(int day) {

            cal.add(Calendar.DAY_OF_MONTH, day);
            return this;
        }

        public CDate addYears(int year) {
            cal.add(Calendar.YEAR, year);
            return this;
        }

        @Override
        public int compareTo(CDate cdate) {
            // A null argument returns 1, so this instance ranks above null. Otherwise the
            // millisecond times are compared.
            return cdate == null ? 1 : Long.compare(getTime(), cdate.getTime());
        }

        @Override
        public String toString() {
            // Prints a two-digit year, then the month and the day, joined by dashes.
            return String.format("%1$ty-%1$tm-%1$td", cal);
        }
    }


    public static class DateCheck extends CDate {

        public final int dayOfMonth;
        public final int weekday;
        public final int hour, minute, second;
        public DateCheck() {
            this(Calendar.getInstance());
        }

        public DateCheck(long time) {
            this(DateUtil.getCalendar(time));
        }

        public DateCheck(Calendar cal) {
            super(cal);

            dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            // Uses the Calendar constants, so Sunday is 1 and Saturday is 7.
            weekday = cal.get(Calendar.DAY_OF_WEEK);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            second = cal.get(Calendar.SECOND);
        }

        public DateCheck getDays(int days) {
            return getDifference(days, MillisDay);
        }

        public DateCheck getMinutes(int minute) {
            return getDifference(minute, MillisMinute);
        }

        /**
         * Adds times * ms to the millisecond time and wraps the result in a new DateCheck, leaving
         * this one unchanged. For example, getMinutes(-30) moves back 30 * MillisMinute. This is
         * plain millisecond arithmetic, not Calendar.add.
         */
        public DateCheck getDifference(long times, long ms) {
            return DateUtil.getDateCheck(getTime() + times * ms);
        }

    }

}
