/*
 * Expands a sequence by collecting each child's string list in order and passing those lists
 * together to RegExpanderGenerator.combine.
 */
package net.ia.iawriter.x.stylecheck.expander.expand.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.ia.iawriter.x.stylecheck.expander.expand.generator.GeneratorString;
import net.ia.iawriter.x.stylecheck.expander.expand.generator.RegExpanderGenerator;

/**
 * ExpressionNode represents a sequence of elements (e.g., <code>(abc)def(ghi)</code>).
 */
public class ExpressionNode extends Node {

  private final Node[] nodes;

  public ExpressionNode(String pPattern, Node... nodes) {
    super(pPattern);
    this.nodes = nodes;
  }

  @Override
  public List<GeneratorString> result() {
    List<List<GeneratorString>> lEndResult = new ArrayList<>();
    // The list position of each child result must match the child's position in the sequence, so
    // the loop keeps array order.
    for (int i = 0; i < nodes.length; i++) {
      lEndResult.add(nodes[i].result());
    }

    List<GeneratorString> lCombined = RegExpanderGenerator.combine(lEndResult);
    // distinct drops equal strings and keeps the first one seen, so the output order stays stable.
    return lCombined.stream().distinct().collect(Collectors.toList());
  }

  @Override
  public String toString() {
    return "ExpressionNode" + Arrays.toString(nodes);
  }

  public Node[] getNodes() {
    return nodes;
  }


}
