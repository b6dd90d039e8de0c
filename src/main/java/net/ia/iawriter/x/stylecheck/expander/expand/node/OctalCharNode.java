/*
 * Expands an octal escape into the single character it encodes.
 */
package net.ia.iawriter.x.stylecheck.expander.expand.node;

import java.util.Collections;
import java.util.List;

import net.ia.iawriter.x.stylecheck.expander.expand.generator.GeneratorString;

public class OctalCharNode extends Node {
  private String octalString;
  public OctalCharNode (String pPattern) {
    super(pPattern);
    // Strips backslashes, e.g. "\101" becomes "101".
    octalString = pPattern.replace("\\", "");
  }

  @Override
  public List<GeneratorString> result() {
    // Base-8 parse, e.g. "101" gives 65, which is "A". Non-octal digits make parseInt throw.
    int codePoint = Integer.parseInt(octalString, 8);
    return Collections.singletonList(new GeneratorString(Character.toString((char)codePoint)));
  }
}
