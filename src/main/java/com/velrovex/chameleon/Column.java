/*
 * Names a table column and its value type as a DataType byte code. toString renders both, so
 * Column("price", DataType.DoubleType) gives "price[Double]", and an unlisted code such as 3 gives
 * "Unknown".
 */
package com.velrovex.chameleon;

public class Column {

  public Column(String name, byte type) {
    m_Name = name;
    m_DataType = type;
  }

  public String name() {
    return m_Name;
  }

  public byte dataType() {
    return m_DataType;
  }

  public final synchronized String toString() {
    String str = m_Name + "[";
    switch(m_DataType) {
      case DataType.DoubleType:
        str += "Double";
        break;
      case DataType.IntegerType:
        str += "Integer";
        break;
      case DataType.StringType:
        str += "String";
        break;
      case DataType.DateType:
        str += "Date";
        break;
      default:
        str += "Unknown";
        break;
    }
    str += "]";
    return str;
  }

  private String m_Name;
  private byte m_DataType;

  static {
    System.loadLibrary("chm_java");
  }
}
