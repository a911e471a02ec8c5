/*
 * Checks Column.toString, which prints the name and then the type in brackets.
 */
package com.velrovex.chameleon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ColumnTest {

  @Test
  void toStringNamesTheTypeAndUnknownForCode3() {
    assertEquals("age[Integer]", new Column("age", DataType.IntegerType).toString());
    // Code 3 prints as Unknown.
    assertEquals("code[Unknown]", new Column("code", (byte) 3).toString());
  }
}
