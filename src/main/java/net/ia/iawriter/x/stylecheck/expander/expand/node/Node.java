package net.ia.iawriter.x.stylecheck.expander.expand.node;

import java.util.List;
import java.util.Objects;

import net.ia.iawriter.x.stylecheck.expander.expand.generator.GeneratorString;

/**
 * Node is one element of the tree PatternVisitor builds from a regular expression. It keeps the
 * pattern text it was built from and expands to every string it stands for.
 */
public abstract class Node {

  private final String aPattern;

  public Node(String pPattern) {
    aPattern = pPattern;
  }

  /**
   * The strings this node expands to, each with the group values filled on its way.
   */
  public abstract List<GeneratorString> result();

  @Override
  public boolean equals(Object pO) {
    if (this == pO) return true;
    if (!(pO instanceof Node)) return false;
    Node that = (Node) pO;
    return Objects.equals(aPattern, that.aPattern);
  }

  @Override
  public int hashCode() {
    return Objects.hash(aPattern);
  }

  public String getPattern() {
    return aPattern;
  }
}
