/*
 * Wraps a native encoding object by handle, and gives static access to the process-wide
 * translation locale and the list of locales available. Both constructors take a native reference,
 * including the one that adopts an existing handle, so every instance owns one reference, which
 * release() or finalize drops once.
 */
package com.velrovex.chameleon;

public class ChameleonEncoding {

  public ChameleonEncoding() throws ChameleonException {
    ChameleonEncodingHandle = CHMchameleonEncodingCreate();
    CHMchameleonEncodingAddRef(ChameleonEncodingHandle);
  }

  /**
   * Unlike the date-time wrapper, an adopted handle gets its own reference here, so releasing this
   * object does not free the caller's reference.
   */
  public ChameleonEncoding(long handle) throws ChameleonException {
    ChameleonEncodingHandle = handle;
    CHMchameleonEncodingAddRef(ChameleonEncodingHandle);
  }

  public void release() throws ChameleonException {
    if (0 != ChameleonEncodingHandle) {
      // The second argument is always passed as zero.
      CHMchameleonEncodingRelease(ChameleonEncodingHandle, 0);
      ChameleonEncodingHandle = 0;
    }
  }

  protected void finalize() throws ChameleonException {
    release();
  }

  private long getHandle() {
    return ChameleonEncodingHandle;
  }

  /**
   * Static and needs no instance, since the static block loads the native library when the class
   * is first used.
   */
  public static String getCurrentTranslationLocale() throws ChameleonException {
    return CHMchameleonEncodingGetCurrentTranslationLocale();
  }

  public static void setCurrentTranslationLocale(String Locale) throws ChameleonException {
    CHMchameleonEncodingSetCurrentTranslationLocale(Locale);
  }

  public static int countOfTranslationLocale() throws ChameleonException {
    return CHMchameleonEncodingCountOfTranslationLocale();
  }

  /**
   * Index values pair with the count from countOfTranslationLocale().
   */
  public static String translationLocale(int Index) throws ChameleonException {
    return CHMchameleonEncodingTranslationLocale(Index);
  }

  private native long CHMchameleonEncodingCreate() throws ChameleonException;
  private native void CHMchameleonEncodingAddRef(long handle) throws ChameleonException;
  private native void CHMchameleonEncodingRelease(long handle, long StandardEncoding) throws ChameleonException;
  private static native String CHMchameleonEncodingGetCurrentTranslationLocale() throws ChameleonException;
  private static native void CHMchameleonEncodingSetCurrentTranslationLocale(String value) throws ChameleonException;
  private static native int CHMchameleonEncodingCountOfTranslationLocale() throws ChameleonException;
  private static native String CHMchameleonEncodingTranslationLocale(int Index) throws ChameleonException;

  private long ChameleonEncodingHandle;

  static {
    System.loadLibrary("chm_java");
  }
}
