/*
 * Exposes Engine's parse under another public name, passing message and output table through
 * unchanged.
 */
package com.velrovex.chameleon;

public class DynamicEngine extends Engine {
  public DynamicEngine() throws ChameleonException {
    super();
  }

  public int parseMessageDynamically(String msg, Table outputTable)
    throws ChameleonException {
    return super.parse(msg, outputTable);
  }
}
