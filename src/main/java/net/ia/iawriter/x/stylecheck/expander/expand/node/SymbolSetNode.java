package net.ia.iawriter.x.stylecheck.expander.expand.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.ia.iawriter.x.stylecheck.expander.expand.generator.GeneratorString;

/**
 * SymbolSetNode represents a character class (e.g., <code>[a-cxy]</code>): it expands to each
 * character of its ranges, then each of its single symbols, every character once. A negated class
 * (e.g., <code>[^a-c]</code>) expands to each printable ASCII character, space to '~', that it
 * does not hold.
 */
public class SymbolSetNode extends Node {

  public enum TYPE {
    POSITIVE, NEGATIVE
  }

  private final List<SymbolRange> aRanges;
  private final Character[] aSymbols;
  private final TYPE aType;

  public SymbolSetNode(String pPattern, List<SymbolRange> pRanges, Character[] pSymbols, TYPE pType) {
    super(pPattern);
    aRanges = pRanges;
    aSymbols = pSymbols;
    aType = pType;
  }

  @Override
  public List<GeneratorString> result() {
    Set<Character> lCharacters = new LinkedHashSet<>();
    // A range is inclusive at both ends, e.g. 'a'..'c' gives a, b and c; a reversed range gives
    // nothing.
    for (SymbolRange iRange : aRanges) {
      for (int c = iRange.getFrom(); c <= iRange.getTo(); c++) {
        lCharacters.add((char) c);
      }
    }
    lCharacters.addAll(Arrays.asList(aSymbols));
    if (aType == TYPE.NEGATIVE) {
      Set<Character> lExcluded = lCharacters;
      lCharacters = new LinkedHashSet<>();
      for (char c = ' '; c <= '~'; c++) {
        if (!lExcluded.contains(c)) {
          lCharacters.add(c);
        }
      }
    }

    List<GeneratorString> lResult = new ArrayList<>();
    for (Character iCharacter : lCharacters) {
      lResult.add(new GeneratorString(String.valueOf(iCharacter)));
    }
    return lResult;
  }

  @Override
  public String toString() {
    return "SymbolSetNode{" + aType + ", ranges=" + aRanges + ", symbols=" + Arrays.toString(aSymbols) + '}';
  }

  public Character[] getSymbols() {
    return aSymbols;
  }

  /**
   * Characters from <code>from</code> to <code>to</code>, both included.
   */
  public static class SymbolRange {
    private final char aFrom;
    private final char aTo;

    public SymbolRange(char pFrom, char pTo) {
      aFrom = pFrom;
      aTo = pTo;
    }

    public char getFrom() {
      return aFrom;
    }

    public char getTo() {
      return aTo;
    }

    @Override
    public String toString() {
      return aFrom + "-" + aTo;
    }
  }
}
