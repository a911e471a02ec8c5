package com.velrovex.chameleon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Date;
import org.junit.jupiter.api.Test;

class DblDateTest {

  private static Date local(int year, int month, int day, int hour, int minute, int second) {
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(year, month - 1, day, hour, minute, second);
    return calendar.getTime();
  }

  @Test
  void serialsReadAsDaysFrom1899_12_30WithTheTimeOfDayAsFraction() {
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
}
