/*
 * Checks that a License starts unlicensed, keeps its proxy setting per instance, and refuses a
 * machine registration without becoming licensed.
 */
package com.velrovex.chameleon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LicenseTest {

  @Test
  void theCopyIsUnlicensedAndARegistrationIsRefused() throws Exception {
    License license = new License();
    assertFalse(license.getIsLicensed());
    license.setProxy("proxy.local:3128");
    assertEquals("proxy.local:3128", license.getProxy());
    // A new License starts with an empty proxy, unaffected by the other instance.
    assertEquals("", new License().getProxy());
    // The refusal names the client text in its Client parameter.
    ChameleonException e = assertThrows(ChameleonException.class, () -> license.registerMachine("ANY-CODE", "Ward 7"));
    assertTrue(e.getMessage().contains("refused"), e.getMessage());
    assertEquals("Ward 7", e.getParameter("Client"));
    assertFalse(license.getIsLicensed());
    license.release();
  }
}
