/*
 * Checks DblDate, which turns a Date into a day serial counted from 1899-12-30, with the time of
 * day as the fraction, and back. It covers round trips and conversions running on several threads
 * at once.
 */
package com.velrovex.chameleon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class DblDateTest {

  /**
   * Builds a local-time Date with a 1-based month; clear() zeroes the milliseconds so dates
   * compare exactly.
   */
  private static Date local(int year, int month, int day, int hour, int minute, int second) {
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(year, month - 1, day, hour, minute, second);
    return calendar.getTime();
  }

  @Test
  void serialsReadAsDaysFrom1899_12_30WithTheTimeOfDayAsFraction() {
    // A date with milliseconds converted before leaves none behind in the next serial's date.
    new DblDate(local(2023, 11, 7, 13, 45, 31).getTime() + 123).toDouble();
    // Serial 1.5 is one day after 1899-12-30 plus half a day: noon on the 31st.
    assertEquals(local(1899, 12, 31, 12, 0, 0), new DblDate(1.5));
    // A negative serial still reads its fraction forward from midnight.
    assertEquals(local(1899, 12, 29, 6, 0, 0), new DblDate(-1.25));
    assertEquals(-1.25, new DblDate(local(1899, 12, 29, 6, 0, 0)).toDouble(), 1e-9);
  }

  @Test
  void datesRoundTripThroughTheirSerial() {
    Date leapDay = local(2024, 2, 29, 0, 0, 0);
    assertEquals(leapDay, new DblDate(new DblDate(leapDay).toDouble()));
    Date withTime = local(2023, 11, 7, 13, 45, 31);
    assertEquals(withTime, new DblDate(new DblDate(withTime).toDouble()));
  }

  @Test
  void threadsConvertAtTheSameTime() throws Exception {
    Date[] dates = {local(2024, 2, 29, 0, 0, 0), local(1950, 7, 14, 23, 59, 58)};
    AtomicInteger wrong = new AtomicInteger();
    Thread[] threads = new Thread[dates.length];
    for (int t = 0; t < threads.length; t++) {
      Date date = dates[t];
      // Each thread's expected serial is computed once, before any thread starts.
      double serial = new DblDate(date).toDouble();
      threads[t] = new Thread(() -> {
        for (int i = 0; i < 20000; i++) {
          // Each of the 20000 rounds converts both ways and counts any result that differs from
          // the single-threaded one.
          if (new DblDate(date).toDouble() != serial || !date.equals(new DblDate(serial))) {
            wrong.incrementAndGet();
          }
        }
      });
      threads[t].start();
    }
    for (Thread thread : threads) {
      thread.join();
    }
    assertEquals(0, wrong.get());
  }
}
