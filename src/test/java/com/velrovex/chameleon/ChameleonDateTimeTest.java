/*
 * Checks ChameleonDateTime, which wraps a DblDate that may be absent. An empty one reports null
 * and formats to empty text, and a filled one formats with date patterns and carries a zone. The
 * text constructor parses with the pattern in the chameleon.date.format system property.
 */
package com.velrovex.chameleon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import org.junit.jupiter.api.Test;

class ChameleonDateTimeTest {

  @Test
  void holdsAndFormatsADblDate() throws Exception {
    ChameleonDateTime empty = new ChameleonDateTime();
    assertTrue(empty.isNull());
    assertEquals("<null>", empty.toString());
    // An empty value formats to an empty string, whatever the pattern.
    assertEquals("", empty.format("yyyyMMdd"));

    DblDate date = new DblDate(new SimpleDateFormat("yyyyMMddHHmmss").parse("20240229071509"));
    ChameleonDateTime dateTime = new ChameleonDateTime(date);
    assertFalse(dateTime.isNull());
    assertEquals(date, dateTime.value());
    assertEquals(date.toString(), dateTime.toString());
    assertEquals("20240229071509", dateTime.format("yyyyMMddHHmmss"));
    assertEquals("24-02-29 at 07h", dateTime.format("yy-MM-dd at HHh"));
    // Serial -1.25 is one day before 1899-12-30 plus a quarter day forward, giving 06:00 on the
    // 29th.
    dateTime.setValue(new DblDate(-1.25));
    assertEquals("1899-12-29 06:00:00", dateTime.format("yyyy-MM-dd HH:mm:ss"));
    dateTime.setZone((short) -300);
    assertEquals(-300, dateTime.zone());
    dateTime.release();

    // now() is only checked to lie within two seconds of the system clock.
    assertTrue(Math.abs(ChameleonDateTime.now().value().getTime() - System.currentTimeMillis()) < 2000);
  }

  @Test
  void readsTextWithThePatternInItsSystemProperty() throws Exception {
    // Without the property, the text constructor throws before parsing anything.
    System.clearProperty("chameleon.date.format");
    ChameleonException e = assertThrows(ChameleonException.class, () -> new ChameleonDateTime("20240229"));
    assertEquals("chameleon.date.format not set!", e.getMessage());
    System.setProperty("chameleon.date.format", "yyyyMMdd HHmm");
    try {
      assertEquals("202402291230", new ChameleonDateTime("20240229 1230").format("yyyyMMddHHmm"));
      assertTrue(assertThrows(ChameleonException.class, () -> new ChameleonDateTime("29.02.2024")).getMessage()
          .startsWith("date parsing error"));
    } finally {
      // Clearing in finally keeps the property from leaking into later tests in the same JVM.
      System.clearProperty("chameleon.date.format");
    }
  }
}
