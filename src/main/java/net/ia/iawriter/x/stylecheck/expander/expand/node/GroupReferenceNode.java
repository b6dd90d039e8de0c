/*
 * Expands a back reference into a single placeholder string built from the group id, which stands
 * in for the referenced group's text.
 */
package net.ia.iawriter.x.stylecheck.expander.expand.node;

import java.util.Collections;
import java.util.List;

import net.ia.iawriter.x.stylecheck.expander.expand.generator.GeneratorString;

/**
 * GroupReferenceNode represents numeric or named group references (e.g., <code>\0</code>, <code>\1</code> or <code>\g-1</code>, <code>k<-1></code>).
 */
public class GroupReferenceNode extends Node {

  private final int aIndex;
  private final String name;
  private String groupId;

  public GroupReferenceNode(String pPattern, int pIndex, String pName) {
    super(pPattern);
    aIndex = pIndex;
    name = pName;
    // Uses the same id rule as GroupNode, so reference index 2 and group index 2 both use id "2",
    // and a named reference uses its name.
    if(pIndex == -1) { groupId = pName; } else { groupId = String.valueOf(aIndex); }

  }

  @Override
  public List<GeneratorString> result() {
    // placeholder "__<groupId>__" standing for the referenced group's content
    if (name != null) {
      // Named and numbered references yield the same form, e.g. name "word" gives "__word__" and
      // index 2 gives "__2__".
      return Collections.singletonList(new GeneratorString("__" + groupId + "__"));
    }

    return Collections.singletonList(new GeneratorString("__" + groupId + "__"));
  }

  @Override
  public String toString() {
    return "GroupReference{" + aIndex + '}';
  }

  public String getGroupId() {
    return groupId;
  }

  public int getIndex() {
    return aIndex;
  }

  public String getName() {
    return name;
  }
}
