package com.velrovex.chameleon;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ChameleonDateTime {
  /**
   * Creates the native object and takes a reference on it; m_IsOwner lets release() drop that
   * reference later.
   */
  public ChameleonDateTime() throws ChameleonException {
    m_DateTimeHandle = CHMdateTimeCreate();
    m_IsOwner = true;
    CHMdateTimeAddRef(m_DateTimeHandle);
  }

  /**
   * Adopts an existing handle without adding a reference and marks it not owned, so release()
   * leaves it alone.
   */
  public ChameleonDateTime(long handle) throws ChameleonException {
    m_DateTimeHandle = handle;
    m_IsOwner = false;
  }

  /**
   * The same object comes back on every call and its value is overwritten each time, so a caller
   * holding an earlier result sees it change.
   */
  public static ChameleonDateTime now() throws ChameleonException {
    if (null == m_NowDate) {
      m_NowDate = new ChameleonDateTime();
    }
    m_NowDate.setValue(DblDate.now());
    return m_NowDate;
  }

  public void release() throws ChameleonException {
    // Borrowed handles are kept; zeroing the handle makes a second call, for example from
    // finalize, do nothing.
    if ((0 != m_DateTimeHandle) && m_IsOwner) {
      CHMdateTimeRelease(m_DateTimeHandle);
      m_DateTimeHandle = 0;
    }
  }

  protected void finalize() throws ChameleonException {
    release();
  }

  public ChameleonDateTime(DblDate date) throws ChameleonException {
    m_DateTimeHandle = CHMdateTimeCreate();
    m_IsOwner = true;
    CHMdateTimeAddRef(m_DateTimeHandle);
    setValue(date);
  }

  public ChameleonDateTime(String dateText) throws ChameleonException {
    // The owned native object exists before parsing starts, so a missing property or bad text
    // still leaves a handle for release() or finalize.
    this();
    try {
      // The property must hold a SimpleDateFormat pattern; without it the constructor throws
      // instead of guessing a format.
      String pattern = System.getProperty("chameleon.date.format");
      if (null == pattern) {
        throw new ChameleonException("chameleon.date.format not set!");
      }
      SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
      java.util.Date date = dateFormat.parse(dateText);
      setValue(new DblDate(date));
    }
    catch (ParseException e) {
      // Only the parser's message is kept in the new exception.
      throw new ChameleonException("date parsing error: " + e.getMessage());
    }
  }

  public DblDate value() throws ChameleonException {
    return new DblDate(CHMdateTimeGetDATE(m_DateTimeHandle));
  }

  public void setValue(DblDate value) throws ChameleonException {
    CHMdateTimeSetDATE(m_DateTimeHandle, value.toDouble());
  }

  public short zone() throws ChameleonException {
    return CHMdateTimeGetZone(m_DateTimeHandle);
  }

  public void setZone(short zone) throws ChameleonException {
    CHMdateTimeSetZone(m_DateTimeHandle, zone);
  }

  public boolean isNull() throws ChameleonException {
    return CHMdateTimeIsNull(m_DateTimeHandle);
  }

  public String format(String pattern) throws ChameleonException {
    return CHMdateTimeFormat(m_DateTimeHandle, pattern);
  }

  /**
   * Never throws: a native failure is turned into text.
   */
  public String toString() {
    try {
      if (isNull()) {
        return "<null>";
      }
      return value().toString();
    }
    catch (ChameleonException e) {
      return e.toString() + " in ChameleonDateTime.toString()";
    }
  }

  protected long handle() {
    return m_DateTimeHandle;
  }

  private native long CHMdateTimeCreate() throws ChameleonException;
  private native void CHMdateTimeAddRef(long Handle) throws ChameleonException;
  private native void CHMdateTimeRelease(long Handle) throws ChameleonException;
  private native double CHMdateTimeGetDATE(long Handle) throws ChameleonException;
  private native double CHMdateTimeGetSecondFraction(long Handle) throws ChameleonException;
  private native short CHMdateTimeGetZone(long Handle) throws ChameleonException;
  private native void CHMdateTimeSetDATE(long Handle, double Value) throws ChameleonException;
  private native void CHMdateTimeSetSecondFraction(long Handle, double Value) throws ChameleonException;
  private native void CHMdateTimeSetZone(long Handle, short Value) throws ChameleonException;
  private native boolean CHMdateTimeIsNull(long Handle) throws ChameleonException;
  private native String CHMdateTimeFormat(long Handle, String Format) throws ChameleonException;

  private long m_DateTimeHandle;
  private boolean m_IsOwner;
  private static ChameleonDateTime m_NowDate = null;

  static {
    System.loadLibrary("chm_java");
  }
}
