/*
 * Expands a capture group from its single inner node. Each resulting string is recorded under the
 * group's id, which lets group references be matched to what the group produced.
 */
package net.ia.iawriter.x.stylecheck.expander.expand.node;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.ia.iawriter.x.stylecheck.expander.expand.generator.GeneratorString;
import net.ia.iawriter.x.stylecheck.expander.expand.generator.RegExpanderGenerator;

/**
 * GroupNode represents a group capture (e.g., <code>(abc)</code>).
 */
public class GroupNode extends Node {

  private Node aNode;
  private final int aGroupIndex;
  private final String groupName;
  private String groupId;

  public GroupNode(String pPattern, int  pIndex, Node pNode, String pGroupName) {
    super(pPattern);
    aNode = pNode;
    aGroupIndex = pIndex;
    groupName = pGroupName;
    // Index -1 marks a named group, so its id is the name. Otherwise the id is the index as text,
    // e.g. index 2 gives "2".
    if (pIndex == -1) { groupId = pGroupName; } else { groupId = String.valueOf(aGroupIndex); }
  }

  @Override
  public List<GeneratorString> result() {
    List<List<GeneratorString>> lEndResult = new ArrayList<>();
    lEndResult.add(aNode.result());

    List<GeneratorString> lCombined = RegExpanderGenerator.combine(lEndResult);
    List<GeneratorString> lUnique = lCombined.stream().distinct().collect(Collectors.toList());
    // Each unique string registers itself as the filled content of this group under groupId.
    lUnique
        .stream().forEach(iResult -> iResult.addFilledGroup(groupId, iResult));

    return lUnique;
  }

  @Override
  public String toString() {
    // Named groups print index -1 here, because only the name identifies them.
    return "Group[" + aGroupIndex + "]{" + aNode + '}';
  }

  public String getGroupId() {
    return groupId;
  }

  public String getGroupName() {
    return groupName;
  }

  public int getIndex() {
    return aGroupIndex;
  }

  public Node getNode() {
    return aNode;
  }


  /**
   * aNode is not final so the inner node can be swapped after construction.
   */
  public void setNode(Node pNode) {
    this.aNode = pNode;
  }
}
