/*
 * Byte codes for column value types; the value 3 is not assigned.
 */
package com.velrovex.chameleon;

public class DataType {
  public final static byte StringType  = 0;
  public final static byte IntegerType = 1;
  public final static byte DoubleType  = 2;
  public final static byte DateType    = 4;

}
