/*
 * Expands a quantified node by building a list of slots for RegExpanderGenerator.combine. It uses
 * min slots that hold the child's strings and max minus min optional slots that also allow the
 * empty string. Quantifier nodes start with a null child that must be set through setNode before
 * result is called.
 */
package net.ia.iawriter.x.stylecheck.expander.expand.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.ia.iawriter.x.stylecheck.expander.expand.generator.GeneratorString;
import net.ia.iawriter.x.stylecheck.expander.expand.generator.RegExpanderGenerator;

/**
 * RepeatNode represents a marker to repeat the contained node like
 * <ul>
 *   <li><code>pNode{2,3}</code></li>
 *   <li><code>pNode?</code></li>
 *   <li><code>pNode*</code></li>
 *   <li><code>pNode+</code></li>
 * </ul>
 */
public class RepeatNode extends Node {

  /**
   * Not final because the child is set after construction.
   */
  private Node node;
  private final int min;
  private final int max;

  /**
   * Creates a node repeated at least <code>pRepeats</code> times, bounded to
   * <code>pRepeats + 9</code> repetitions.
   */
  public static RepeatNode minimum(String pPattern, Node pNode, int pRepeats) {
    return new RepeatNode(pPattern, pNode, pRepeats, pRepeats + 9);
  }

  @Override
  public List<GeneratorString> result() {
    List<GeneratorString> result = node.result();
    List<List<GeneratorString>> lFinalList = new ArrayList<>();

    // With min 0 this adds a slot holding only "", so lFinalList is never empty, even for {0,0}.
    if (min == 0) {
      lFinalList.add(Collections.singletonList(new GeneratorString("")));
    }
    // Mandatory repetitions: min slots that each share the same child result list.
    for (int i = 0; i < min; i++) {
      lFinalList.add(result);
    }

    // Optional slot: the child's strings plus "", which allows this repetition to be skipped.
    List<GeneratorString> lIterationList = new ArrayList<>(result);
    lIterationList.add(new GeneratorString(""));
    // For example, a{1,3} with child ["a"] gives the slots [["a"], ["a",""], ["a",""]]. If max is
    // less than or equal to min, no optional slots are added.
    for (int i = 0; i < this.max - this.min; i++) {
      lFinalList.add(lIterationList);
    }

    List<GeneratorString> lCombined = RegExpanderGenerator.combine(lFinalList);
    List<GeneratorString> lUnique = lCombined.stream().distinct().collect(Collectors.toList());
    return lUnique;
  }

  /**
   * Exact count: min and max are both pRepeats, so no optional slots are added.
   */
  public RepeatNode(String pPattern, Node pNode, int pRepeats) {
    this(pPattern, pNode, pRepeats, pRepeats);
  }

  public RepeatNode(String pPattern, Node pNode, int pMin, int pMax) {
    super(pPattern);
    this.node = pNode;
    this.min = pMin;
    this.max = pMax;
  }

  @Override
  public String toString() {
    return "RepeatNode{" + node + ", min=" + min + ", max=" + max + '}';
  }

  public int getMax() {
    return max;
  }

  public int getMin() {
    return min;
  }

  public Node getNode() {
    return node;
  }
  /**
   * The visitor builds quantifier nodes with a null child and fills it in here once the atom has
   * been visited.
   */
  public void setNode(Node pNode) {
    this.node = pNode;
  }
}
