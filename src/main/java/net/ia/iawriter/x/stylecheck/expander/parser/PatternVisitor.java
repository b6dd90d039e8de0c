package net.ia.iawriter.x.stylecheck.expander.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ia.iawriter.x.stylecheck.expander.expand.node.AlterationNode;
import net.ia.iawriter.x.stylecheck.expander.expand.node.ExpressionNode;
import net.ia.iawriter.x.stylecheck.expander.expand.node.GroupNode;
import net.ia.iawriter.x.stylecheck.expander.expand.node.GroupReferenceNode;
import net.ia.iawriter.x.stylecheck.expander.expand.node.Node;
import net.ia.iawriter.x.stylecheck.expander.expand.node.OctalCharNode;
import net.ia.iawriter.x.stylecheck.expander.expand.node.RepeatNode;
import net.ia.iawriter.x.stylecheck.expander.expand.node.SymbolNode;
import net.ia.iawriter.x.stylecheck.expander.expand.node.SymbolSetNode;
import net.ia.iawriter.x.stylecheck.expander.parser.antlr4.PCREBaseVisitor;
import net.ia.iawriter.x.stylecheck.expander.parser.antlr4.PCREParser;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Builds a Node tree from a PCRE parse tree. Unbounded quantifiers are capped using MAX.
 */
public class PatternVisitor extends PCREBaseVisitor<Node> {
  public class GroupPosition {
    private int start;
    private int stop;

    public GroupPosition(int start, int stop) {
      this.start = start;
      this.stop = stop;
    }

    public int getStart() {
      return start;
    }

    public int getStop() {
      return stop;
    }
  }

  /**
   * Caps unbounded repeats: "+" gives 1..10, "*" gives 0..10 and "{3,}" gives 3..13.
   */
  private final static int MAX = 10;
  /**
   * Counts capture groups in visit order starting at 1. Named groups also advance it.
   */
  private int actIndex = 0;
  /**
   * Keyed by a group's start and stop column, so revisiting the same capture returns the same
   * GroupNode and index.
   */
  private Map<GroupPosition, GroupNode> visitedGroups = new HashMap<>();

  @Override
  public Node visit(ParseTree tree) {
    // For the root context, the first child is visited directly.
    if (tree.getParent() == null) {
      return super.visit(tree.getChild(0));
    }
    return super.visit(tree);
  }

  /**
   * alternation
   * : expr ('|' expr)*
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitAlternation(PCREParser.AlternationContext pCtx) {
    List<Node> lNodeList = new ArrayList<>();

    for (PCREParser.ExprContext lExprContext : pCtx.expr()) {
      lNodeList.add(visit(lExprContext));
    }

    int realLength = lNodeList.size();

    // A single branch is returned unwrapped.
    if (realLength == 1) {
      return lNodeList.get(0);
    } else {
      // The list has exactly realLength entries, so toArray copies into this array and overwrites
      // every placeholder.
      Node[] lResultNodeArray = new Node[realLength];

      for (int i = 0; i < realLength; i++) {
        if (lResultNodeArray[i] == null) {
          lResultNodeArray[i] = new SymbolNode("");
        }
      }

      return new AlterationNode(pCtx.getText(), lNodeList.toArray(lResultNodeArray));
    }
  }

  /**
   * expr
   * : element*
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitExpr(PCREParser.ExprContext pCtx) {
    List<Node> lNodeList = new ArrayList<>();

    // Children that yield no node contribute null entries.
    for (int c = 0; c < pCtx.getChildCount(); c++) {
      lNodeList.add(visit(pCtx.getChild(c)));
    }

    // Merging nulls out absorbed symbols, so the null removal must come after it. The returned
    // list is not used here.
    mergeFinalSymbols(lNodeList);
    lNodeList.removeAll(Collections.singleton(null));

    // A single element is returned unwrapped. An empty expr yields an ExpressionNode with no
    // nodes.
    if (lNodeList.size() == 1) {
      return lNodeList.get(0);
    } else {
      int realLength = lNodeList.size();
      Node[] lResultNodeArray = new Node[realLength];

      for (int i = 0; i < realLength; i++) {
        if (lResultNodeArray[i] == null) {
          lResultNodeArray[i] = new SymbolNode("");
        }
      }

      return new ExpressionNode("", lNodeList.toArray(lResultNodeArray));
    }
  }

  @Override
  public Node visitElement(PCREParser.ElementContext ctx) {
    Node lNode = super.visitElement(ctx);

    // The default visitor returns the last child's result. With a quantifier, lNode is therefore
    // the RepeatNode built with a null child, and the atom is attached here. A capture visited a
    // second time is found in visitedGroups, so its index is not incremented again.
    if (ctx.quantifier() != null) {
      if (ctx.atom().capture() != null) {
        ((RepeatNode) lNode).setNode(visit(ctx.atom().capture()));
      } else {
        ((RepeatNode) lNode).setNode(visit(ctx.atom()));
      }
    }
    return lNode;
  }

  /**
   * exactlyN
   * : '\\{' number '\\}'
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitExactlyN(PCREParser.ExactlyNContext pCtx) {
    // Exactly n: min and max are both n.
    return new RepeatNode(pCtx.getText(), null, Integer.parseInt(pCtx.number().getText()), Integer.parseInt(pCtx.number().getText()));
  }

  /**
   * nToM
   * : '\\{' number ',' number '\\}'
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitNToM(PCREParser.NToMContext pCtx) {
    // The first number is min and the second is max, e.g. {2,4} gives 2..4.
    return new RepeatNode(pCtx.getText(), null, Integer.parseInt(pCtx.number(0).getText()), Integer.parseInt(pCtx.number(1).getText()));
  }

  /**
   * nOrMore
   * : '\\{' number ',' '\\}'
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitNOrMore(PCREParser.NOrMoreContext pCtx) {
    // Open upper bound capped at n + MAX.
    return new RepeatNode(pCtx.getText(), null, Integer.parseInt(pCtx.number().getText()), Integer.parseInt(pCtx.number().getText()) + MAX);
  }

  /**
   * zeroOrOne
   * : '\\?'
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitZeroOrOne(PCREParser.ZeroOrOneContext pCtx) {
    return new RepeatNode(pCtx.getText(), null, 0, 1);
  }

  /**
   * oneOrMore
   * : '\\+'
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitOneOrMore(PCREParser.OneOrMoreContext pCtx) {
    return new RepeatNode(pCtx.getText(), null, 1, MAX);
  }

  /**
   * zeroOrMore
   * : '\\*'
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitZeroOrMore(PCREParser.ZeroOrMoreContext pCtx) {
    return new RepeatNode(pCtx.getText(), null, 0, MAX);
  }

  /**
   * Letter
   * : {isLetter(_input.LT(1).getText())}? .
   * | SurrogatePair
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitLetter(PCREParser.LetterContext pCtx) {
    String lPattern = pCtx.getText();
    return new SymbolNode(lPattern);
  }

  /**
   * shared_literal
   * : Letter
   * | Escape ( Escaped
   * | octal_char
   * )
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitShared_literal(PCREParser.Shared_literalContext pCtx) {
    // Delegates to the default visit, which ends in visitOctal_char.
    if (pCtx.octal_char() != null) {
      return super.visitShared_literal(pCtx);
    }
    if (pCtx.Quoted() != null) {
      // Only the first backslash of the text is removed.
      return new SymbolNode(pCtx.getText().replaceFirst("\\\\", ""));
    }
    return new SymbolNode(pCtx.getText());
  }

  /**
   * aggregates consecutive symbol nodes into one symbol
   */
  private List<Node> mergeFinalSymbols(List<Node> pNodes) {
    // This is true while inside a run of symbols, so only the first symbol of a run absorbs the
    // rest. For example, [a, b, X, c] becomes ["ab", null, X, c].
    boolean symbolMerged = false;
    List<Node> symbolsToRemove = new ArrayList<>();

    for (int i = 0; i < pNodes.size(); i++) {
      if (pNodes.get(i) instanceof SymbolNode) {
        if (!symbolMerged) {
          SymbolNode symbol = (SymbolNode) pNodes.get(i);
          StringBuilder newValue = new StringBuilder();
          // Merging uses each node's pattern text.
          newValue.append(symbol.getPattern());
          for (int j = i + 1; j < pNodes.size(); j++) {
            if (pNodes.get(j) instanceof SymbolNode) {// merge && remove
              Node iNext = pNodes.get(j);
              pNodes.set(j, null);
              newValue.append(iNext.getPattern());
              symbolsToRemove.add(iNext);
            } else {
              break;
            }
          }
          // A new node replaces the first symbol even when its run has length one.
          pNodes.set(i, new SymbolNode(newValue.toString()));
          symbolMerged = true;
        }
      } else {
        symbolMerged = false;
      }
    }
    return symbolsToRemove;
  }

  /**
   * capture
   * : '(' alternation ')'
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitCapture(PCREParser.CaptureContext pCtx) {
    Optional<GroupPosition> lFound = visitedGroups.keySet().stream().filter(
        aGroupPosition -> aGroupPosition.getStart() == pCtx.start.getCharPositionInLine() && aGroupPosition.getStop() == pCtx.stop.getCharPositionInLine()).findFirst();
    GroupNode lGroupNode;

    if (!lFound.isPresent()) {
      // no group found yet - create it
      int lIndex = ++actIndex;
      Node lNode = visit(pCtx.alternation());
      if (pCtx.name() != null) {
        // Named groups pass -1 so their id is the name, but the counter has still advanced.
        lGroupNode = new GroupNode(pCtx.getText(), -1, lNode, pCtx.name().getText());
      } else {
        lGroupNode = new GroupNode(pCtx.getText(), lIndex, lNode, null);
      }
      // The group is recorded only after its body has been visited.
      visitedGroups.put(new GroupPosition(pCtx.start.getCharPositionInLine(), pCtx.stop.getCharPositionInLine()), lGroupNode);
    } else {
      lGroupNode = visitedGroups.get(lFound.get());
    }
    return lGroupNode;
  }

  /**
   * non_capture
   * : '(' alternation option_flags ')'
   * | '(' alternation ')'
   * | comment
   * | look_around
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitNon_capture(PCREParser.Non_captureContext pCtx) {

    if (pCtx.alternation() != null && pCtx.option_flags() != null) {
      // Non-capturing groups are expanded from their inner alternation. Option flags make no
      // difference.
      return visit(pCtx.alternation());
    } else if (pCtx.alternation() != null) {
      return visit(pCtx.alternation());
    }

    // Comments and lookarounds fall through to their own visit methods.
    return super.visitNon_capture(pCtx);
  }

  @Override
  public Node visitLook_around(PCREParser.Look_aroundContext pCtx) {
    // Lookarounds contribute empty text.
    return new SymbolNode("");
  }

  /**
   * atom
   * : shared_literal
   * | Dot // Any char, by default except line break (CR, LF);
   * // with DOTALL, any char including line break
   * | character_class
   * | Backslash ( Digits                 // Back reference or octal char
   * | Escaped
   * | shared_class )     // References
   * | Infinity
   * | Mark
   * | Literal
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitAtom(PCREParser.AtomContext pCtx) {
    // Anchors and boundaries are kept as their literal pattern text.
    if (pCtx.WordBoundary() != null)
      return new SymbolNode(pCtx.getText());
    if (pCtx.NonWordBoundary() != null)
      return new SymbolNode(pCtx.getText());
    if (pCtx.StartOfSubject() != null)
      return new SymbolNode(pCtx.getText());
    if (pCtx.EndOfSubject() != null)
      return new SymbolNode(pCtx.getText());
    if (pCtx.PreviousMatchInSubject() != null)
      return new SymbolNode(pCtx.getText());
    if (pCtx.EndOfSubjectOrLineEndOfSubject() != null)
      return new SymbolNode(pCtx.getText());
    if (pCtx.EndOfSubjectOrLine() != null)
      return new SymbolNode(pCtx.getText());
    if (pCtx.EndOfSubjectOrLine() != null)
      return new SymbolNode(pCtx.getText());
    if (pCtx.Caret() != null)
      return new SymbolNode(pCtx.getText());
    return super.visitAtom(pCtx);
  }


  /**
   * octal_char
   * : '0' '0'? octal_digit?
   * | '1' ( octal_digit octal_digit? )?
   * | '2' ( octal_digit octal_digit? )?
   * | '3' [0-7] ( octal_digit? | { isOctal2() }? )
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitOctal_char(PCREParser.Octal_charContext pCtx) {
    return new OctalCharNode(pCtx.getText());
  }

  /**
   * backreference
   * : '1'-'9' digit?
   * | 'g' ( '-'? [1-9][0-9]? | '{-'? '0'* [1-9]([0-9]([0-9]?)?)? '}' )
   * | 'g' ( [+-]? [0-9]+ | {this.OnOctal()}? '{+' [0-9]+ '}' ) //Relative
   * | 'k' ( '-'? [1-9][0-9]? | '<-'? '0'* [1-9]([0-9]([0-9]?)?)? '>' )
   * | 'k' ( [+-]? [0-9]+ | {this.OnOctal()}? '<+' [0-9]+ '>' ) //Relative
   * | 'k' ( '{' [a-zA-Z] [0-9A-Za-z]* '}'                      //Python-style reference, .Net
   * | '<' [a-zA-Z][0-9a-zA-Z]* '>' )              //Oniguruma
   * | [Pp] '{' [a-zA-Z][0-9a-zA-Z]* '}'                        //Python
   * | '<' [a-zA-Z][0-9a-zA-Z]* '>'                            //Perl
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitBackreference(PCREParser.BackreferenceContext pCtx) {
    if (pCtx.name() != null) {
      return new GroupReferenceNode(pCtx.getText(), -1, pCtx.name().getText());
    } else {
      // The index is parsed from the digit text, e.g. "\2" gives index 2 and placeholder "__2__".
      // A relative reference counts back from the last group opened, e.g. "\g{-1}" is that group.
      int lIndex = Integer.parseInt(pCtx.backreference_or_octal().digit().getText());
      return new GroupReferenceNode(pCtx.getText(), pCtx.backreference_or_octal().Hyphen() != null ? actIndex + 1 - lIndex : lIndex, null);
    }
  }


  @Override
  public Node visitComment(PCREParser.CommentContext pCtx) {
    // Comments expand to nothing.
    return new SymbolNode("");
  }


  /**
   * character_class
   * : '[' '^'? ']'? cc_atom* ']'
   * ;
   *
   * @param pCtx
   * @return
   */
  @Override
  public Node visitCharacter_class(PCREParser.Character_classContext pCtx) {
    List<SymbolSetNode.SymbolRange> lSymbols = new ArrayList<>();
    List<SymbolSetNode> lMergeNodes = new ArrayList<>();

    for (PCREParser.Cc_atomContext iCcAtomContext : pCtx.cc_atom()) {
      // Two literals form a range such as "a-z" giving 'a'..'z'. A single literal gives a
      // one-character range. Only the first character of each literal's text, after the backslash
      // of a quoted character such as "\\.", is used.
      if (iCcAtomContext.cc_literal().size() > 1) {
        lSymbols.add(new SymbolSetNode.SymbolRange(literalChar(iCcAtomContext.cc_literal(0)), literalChar(iCcAtomContext.cc_literal(1))));
      } else {
        lSymbols.add(new SymbolSetNode.SymbolRange(literalChar(iCcAtomContext.cc_literal(0)), literalChar(iCcAtomContext.cc_literal(0))));
      }
    }

    List<Character> lResultList = new ArrayList<>();
    for (SymbolSetNode lMergeNode : lMergeNodes) {
      lResultList.addAll(Arrays.asList(lMergeNode.getSymbols()));
    }
    // A leading caret makes the set NEGATIVE.
    return new SymbolSetNode("", lSymbols, lResultList.toArray(new Character[0]), pCtx.Caret() != null ? SymbolSetNode.TYPE.NEGATIVE : SymbolSetNode.TYPE.POSITIVE);
  }

  private static char literalChar(PCREParser.Cc_literalContext pCtx) {
    return pCtx.Quoted() != null ? pCtx.getText().charAt(1) : pCtx.getText().charAt(0);
  }
}
