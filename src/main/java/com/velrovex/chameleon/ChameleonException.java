/*
 * Carries a native error object, either wrapping one the library returned or creating one from a
 * Java message. Each constructor takes a native reference, finalize drops it, and named parameters
 * and their keys are read from the native object through the handle.
 */
package com.velrovex.chameleon;

public class ChameleonException extends Exception {

  public ChameleonException(long error) throws ChameleonException {
    // The superclass gets an empty message; getMessage() is overridden to return the text read
    // from the native error instead.
    super("");
    m_ErrorHandle = error;
    CHMchameleonExceptionAddRef(m_ErrorHandle);
    m_Message = CHMchameleonExceptionGetMessage(m_ErrorHandle);
  }

  public ChameleonException(String message) throws ChameleonException {
    super(message);
    m_Message = message;
    m_ErrorHandle = CHMchameleonExceptionCreate(message);
    CHMchameleonExceptionAddRef(m_ErrorHandle);
  }

  /**
   * The zero test and the reset keep a second run from releasing the handle again.
   */
  protected void finalize() throws ChameleonException {
    if (0 != m_ErrorHandle) {
      CHMchameleonExceptionRelease(m_ErrorHandle);
      m_ErrorHandle = 0;
    }
  }

  public String getMessage() {
    return m_Message;
  }

  /**
   * Parameters are read from the native error on each call, not copied at construction.
   */
  public String getParameter(String name) {
    return CHMchameleonExceptionGetParameter(m_ErrorHandle, name);
  }

  public int countOfParameter() {
    return CHMchameleonExceptionGetCountOfParameter(m_ErrorHandle);
  }

  public String getParameterKey(int index) {
    return CHMchameleonExceptionGetKey(m_ErrorHandle, index);
  }

  private native String CHMchameleonExceptionGetMessage(long error);
  private native long CHMchameleonExceptionCreate(String message);
  private native void CHMchameleonExceptionAddRef(long error);
  private native void CHMchameleonExceptionRelease(long error);
  private native String CHMchameleonExceptionGetParameter(long error, String name);
  private native int CHMchameleonExceptionGetCountOfParameter(long error);
  private native String CHMchameleonExceptionGetKey(long error, int index);

  private String m_Message;
  private long m_ErrorHandle;

  static {
    System.loadLibrary("chm_java");
  }
}
