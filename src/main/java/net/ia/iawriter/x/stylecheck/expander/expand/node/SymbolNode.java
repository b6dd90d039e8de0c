/*
 * Expands fixed text into exactly one string equal to the pattern text, and defines equality by
 * value as well as Node's own equality.
 */
package net.ia.iawriter.x.stylecheck.expander.expand.node;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.ia.iawriter.x.stylecheck.expander.expand.generator.GeneratorString;

/**
 * SymbolNode represents a unit of fixed text.
 */
public class SymbolNode extends Node {

  private String aValue;

  public SymbolNode(String pPattern) {
    super(pPattern);
    this.aValue = pPattern;
  }

  @Override
  public List<GeneratorString> result() {
    return Collections.singletonList(new GeneratorString(aValue));
  }

  @Override
  public boolean equals(Object pO) {
    if (this == pO) return true;
    if (!(pO instanceof SymbolNode)) return false;
    // Both nodes must also be equal as Node instances, not only by their value.
    if (!super.equals(pO)) return false;
    SymbolNode that = (SymbolNode) pO;
    // The hash code check adds Node's hash to the comparison, so equal values in nodes that Node
    // itself tells apart do not match.
    return Objects.equals(aValue, that.aValue) &&
           Objects.equals(this.hashCode(), that.hashCode());
  }

  @Override
  public int hashCode() {
    // Combines Node's hash with the value, so objects that are equal produce equal hashes.
    return Objects.hash(super.hashCode(), aValue);
  }

  @Override
  public String toString() {
    return "SymbolNode{'" + aValue + "'}";
  }

  public String getValue() {
    return aValue;
  }
}
