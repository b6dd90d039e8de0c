/*
 * Expands a choice between alternatives into one list holding the strings of every alternative, in
 * the order the alternatives were given.
 */
package net.ia.iawriter.x.stylecheck.expander.expand.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.ia.iawriter.x.stylecheck.expander.expand.generator.GeneratorString;
import net.ia.iawriter.x.stylecheck.expander.expand.generator.RegExpanderGenerator;

/**
 * AlterationNode represents a choice pattern (e.g., <code>a|b</code>).
 */
public class AlterationNode extends Node {

  /**
   * Alternatives in pattern order; the result lists follow this order.
   */
  private final Node[] aNodes;

  public AlterationNode(String pPattern, Node... pNodes) {
    super(pPattern);
    aNodes = pNodes;
  }

  @Override
  public List<GeneratorString> result() {
    List lGeneratorResultArray = new ArrayList();

    // Each alternative is combined and deduplicated on its own, so a string produced by two
    // alternatives, such as "a" in "a|a", still appears twice in the returned list.
    Arrays.asList(aNodes)
        .stream().forEach(iNode ->
        lGeneratorResultArray.addAll(
            RegExpanderGenerator.combine(Collections.singletonList(iNode.result()))
                .stream().distinct().collect(Collectors.toList())));
    return lGeneratorResultArray;
  }

  @Override
  public String toString() {
    return "AlterationNode" + Arrays.toString(aNodes);
  }

  public Node[] getNodes() {
    return aNodes;
  }
}
