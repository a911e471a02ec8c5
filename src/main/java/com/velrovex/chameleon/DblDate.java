package com.velrovex.chameleon;

import java.util.Calendar;
import java.util.Date;

public class DblDate extends Date {
  public DblDate(java.util.Date date) {
    super(date.getTime());
  }

  public DblDate() {
    super();
  }

  public  DblDate(long value) {
    super(value);
  }

  /**
   * The implicit super() first sets the current time, which setDblDate then overwrites.
   */
  public DblDate(double mmdateValue) {
    setDblDate(mmdateValue);
  }

  public static DblDate now() {
    return new DblDate(new java.util.Date());
  }
  static {
    System.loadLibrary("chm_java");
    // Days before each month in a common year; index 12 holds 365 and stops the month search.
    rgMonthDays = new int[] {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};
  }

  public void setDblDate(double dbldate) {
    // days from 1/1/0 to 12/30/1899
    final long lOrdinal_1899_12_30 = 693959L;

    int     nOrdinal, nSerial, nSecond, nMinute, nHour, nMonth, nDay, nYear;
    boolean fLeapYear = true;
    long    temp;
    double  frac;
    long lOrdinal;
    long lMinute;
    long lSecond;

    // Moving half a second away from zero makes the later truncation to whole seconds round to the
    // nearest second.
    dbldate += (dbldate > 0.) ? +HALF_SECOND : -HALF_SECOND;

    lOrdinal = (long) dbldate;
    lOrdinal = lOrdinal + lOrdinal_1899_12_30;

    // The fraction is taken from the absolute value, so -1.25 still means six hours into its day.
    frac = Math.abs(dbldate);

    frac -= Math.floor(frac);

    lSecond = (long) (frac * 86400.);

    // split the day count into 400-year, century, 4-year and single-year cycles
    temp = lOrdinal / (365 * 400 + 97);
    nOrdinal = (int) (lOrdinal % (365 * 400 + 97));

    lMinute = (nOrdinal - 1) / (365 * 100 + 24);
    if (0 != lMinute) {
      nOrdinal = (nOrdinal - 1) % (365 * 100 + 24);

      nHour = (nOrdinal + 1) / (365 * 4 + 1);
      if (0 != nHour) {
        nOrdinal = (nOrdinal + 1) % (365 * 4 + 1);
      }
      else {
        fLeapYear = false;
      }
    }
    else {
      nHour = nOrdinal / (365 * 4 + 1);
      nOrdinal = nOrdinal % (365 * 4 + 1);
    }

    if (fLeapYear) {
      nMinute = (nOrdinal - 1) / 365;
      if (0 != nMinute) {
        nOrdinal = (nOrdinal - 1) % 365;
      }
    }
    else {
      nMinute = nOrdinal / 365;
      nOrdinal = nOrdinal % 365;
    }

    nYear = (int) (temp * 400 + lMinute * 100 + nHour * 4 + nMinute);

    // Zero-based day 59 in a leap year is 29 February.
    if ((0 == nMinute) && fLeapYear && (nOrdinal == 59)) {
      nMonth = 2;
      nDay = 29;
    }
    else {
      if ((0 == nMinute) && fLeapYear && (nOrdinal >= 59)) {
        --nOrdinal;
      }
      ++nOrdinal;

      // Dividing by 32 guesses a month that is never past the true one, and the loop moves
      // forward. For 2.5, day 1 gives January 1.
      nMonth = 1 + (nOrdinal >> 5);
      nSerial = nOrdinal;
      nOrdinal = rgMonthDays[nMonth];
      while (nSerial > nOrdinal) {
        ++nMonth;
        nOrdinal = rgMonthDays[nMonth];
      }
      nDay = nSerial - rgMonthDays[nMonth - 1];
    }

    // Zero seconds clears nHour and nMinute, which still hold cycle counts.
    if (0 == lSecond) {
      nSecond = (nHour = (nMinute = 0));
    }
    else {
      nSecond = (int) (lSecond % 60);
      lSecond = lSecond / 60;

      nMinute = (int) (lSecond % 60);
      nHour = (int) (lSecond / 60);
    }
    // A Calendar of this call's own, so threads don't share one, in the default time zone, with a
    // zero-based month. clear() drops the milliseconds that getInstance() takes from the clock.
    Calendar iCalendar = Calendar.getInstance();
    iCalendar.clear();
    iCalendar.set(nYear, nMonth-1, nDay, nHour, nMinute, nSecond);
    this.setTime(iCalendar.getTime().getTime());
  }

  public double toDouble() {
    // days from 1/1/0 to 12/30/1899
    final long lOrdinal_1899_12_30 = 693959L;

    long lOrdinal;
    long lSecond;

    Calendar iCalendar = Calendar.getInstance();
    iCalendar.setTime(this);
    int nYear = iCalendar.get(Calendar.YEAR);
    int nMonth = iCalendar.get(Calendar.MONTH) + 1;
    int  nDay         = iCalendar.get(Calendar.DAY_OF_MONTH);
    int  nHour        = iCalendar.get(Calendar.HOUR_OF_DAY);
    int  nMinute      = iCalendar.get(Calendar.MINUTE);
    int  nSecond      = iCalendar.get(Calendar.SECOND);

    // Gregorian rule: 1900 is not a leap year, 2000 is.
    boolean fLeapYear = ((nYear & 3) == 0)
      && ((nYear % 100 != 0) || (nYear % 400 == 0));

    // For 1 January 1900: 693500 + 460 + 0 + 1 = 693961, and less 693959 gives 2.0.
    lOrdinal = (nYear * 365L) + (nYear / 4) - (nYear / 100) + (nYear / 400)
      + rgMonthDays[nMonth - 1] + nDay;

    // The nYear/4 term counts this year's leap day, which January and February have not reached
    // yet.
    if ((nMonth <= 2) && fLeapYear) {
      --lOrdinal;
    }

    lOrdinal = lOrdinal - lOrdinal_1899_12_30;

    lSecond = (nHour * 3600L) + (nMinute * 60L) + (nSecond);
    // For dates before the base day the time fraction is subtracted, matching setDblDate's use of
    // the absolute value.
    return lOrdinal + ((lOrdinal >= 0L) ? (lSecond / 86400.) : -(lSecond / 86400.));
  }

  static double HALF_SECOND = 1. / (2. * 24. * 3600.);
  static int rgMonthDays[];
}
