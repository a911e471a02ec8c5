/*
 * Checks the static list of translation locales and the current locale; that locale is static
 * state shared by all callers, so the test restores en_US afterwards.
 */
package com.velrovex.chameleon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ChameleonEncodingTest {

  @Test
  void listsAndSetsTheTranslationLocales() throws Exception {
    new ChameleonEncoding().release();
    assertEquals(3, ChameleonEncoding.countOfTranslationLocale());
    assertEquals("de_DE", ChameleonEncoding.translationLocale(1));
    assertEquals("en_US", ChameleonEncoding.getCurrentTranslationLocale());
    try {
      ChameleonEncoding.setCurrentTranslationLocale("fr_FR");
      assertEquals("fr_FR", ChameleonEncoding.getCurrentTranslationLocale());
      // An unknown locale is rejected, named in the Locale parameter, and leaves the current
      // locale unchanged.
      ChameleonException e = assertThrows(ChameleonException.class, () -> ChameleonEncoding.setCurrentTranslationLocale("xx_XX"));
      assertEquals("xx_XX", e.getParameter("Locale"));
      assertEquals("fr_FR", ChameleonEncoding.getCurrentTranslationLocale());
      // With three locales, index 3 is one past the end.
      assertEquals("3", assertThrows(ChameleonException.class, () -> ChameleonEncoding.translationLocale(3)).getParameter("Index"));
    } finally {
      ChameleonEncoding.setCurrentTranslationLocale("en_US");
    }
  }
}
