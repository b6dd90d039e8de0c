/*
 * Holds a text value with optional start and end offsets, and contributes no expanded strings.
 */
package net.ia.iawriter.x.stylecheck.expander.expand.node;

import java.util.List;

public class Strikethrough extends Node {
  private final String aValue;
  private int start;
  private int end;
  public Strikethrough(String pValue, int pStart, int pEnd) {
    super(pValue);
    this.aValue = pValue;
    start = pStart;
    end = pEnd;
  }

  /**
   * start and end stay 0 with this constructor.
   */
  public Strikethrough(String pValue) {
    super(pValue);
    this.aValue = pValue;
  }

  @Override
  public String toString() {
    return "Strikethrough" + aValue + " from: " + start + " to: " + end;
  }

  public String getValue() {
    return aValue;
  }

  @Override
  public List result()
  {
    // Returns null rather than a list, so a caller of result must check for null before iterating.
    return null;
  }

}
