/*
 * Adopts a native configuration handle created elsewhere and takes a reference on it, and reads
 * and writes its parser characters: indexed delimiters plus single escape and repeat characters,
 * passed as int codes.
 */
package com.velrovex.chameleon;

public class Config {
  /**
   * The reference added here is the one release() drops, so the handle's creator keeps its own
   * reference.
   */
  public Config(long configHandle) throws ChameleonException {
    m_ConfigHandle = configHandle;
    CHMconfigAddRef(m_ConfigHandle);
  }

  /**
   * This drops the constructor's reference and is also called from finalize. The zero test and the
   * reset make a second call do nothing.
   */
  public void release() throws ChameleonException {
    if (0 != m_ConfigHandle) {
      CHMconfigRelease(m_ConfigHandle);
      m_ConfigHandle = 0;
    }
  }

  protected void finalize() throws ChameleonException {
    release();
  }

  public int countOfDelimiter() throws ChameleonException {
    return CHMconfigCountOfDelimiter(m_ConfigHandle);
  }

  /**
   * Valid indexes follow countOfDelimiter(); the setting is stored in the native object, not in
   * Java.
   */
  public void setDelimiterChar(int index, int value) throws ChameleonException {
    CHMconfigSetDelimiterChar(m_ConfigHandle, index, value);
  }

  public int getDelimiterChar(int index) throws ChameleonException {
    return CHMconfigGetDelimiterChar(m_ConfigHandle, index);
  }

  public void setEscapeCharacter(int c) throws ChameleonException {
    CHMconfigSetEscapeChar(m_ConfigHandle, c);
  }

  public int getEscapeCharacter() throws ChameleonException {
    return CHMconfigGetEscapeChar(m_ConfigHandle);
  }

  public void setRepeatCharacter(int c) throws ChameleonException {
    CHMconfigSetRepeatChar(m_ConfigHandle, c);
  }

  public int getRepeatCharacter() throws ChameleonException {
    return CHMconfigGetRepeatChar(m_ConfigHandle);
  }

  /**
   * Gives the raw handle without adding a reference, so it stays valid only until release() runs.
   */
  public long handle() {
    return m_ConfigHandle;
  }

  private native void CHMconfigAddRef(long handle) throws ChameleonException;
  private native void CHMconfigRelease(long handle) throws ChameleonException;
  private native int CHMconfigCountOfDelimiter(long handle) throws ChameleonException;
  private native void CHMconfigSetDelimiterChar(long handle, int index, int value) throws ChameleonException;
  private native int CHMconfigGetDelimiterChar(long handle, int index) throws ChameleonException;
  private native void CHMconfigSetEscapeChar(long handle, int value) throws ChameleonException;
  private native int CHMconfigGetEscapeChar(long handle) throws ChameleonException;
  private native void CHMconfigSetRepeatChar(long handle, int value) throws ChameleonException;
  private native int CHMconfigGetRepeatChar(long handle) throws ChameleonException;

  private long m_ConfigHandle;

  static {
    System.loadLibrary("chm_java");
  }
}
