/*
 * Checks PatternExpanderManager's two outputs. expand gives the literal strings a /regex/ pattern
 * stands for, in the manager's order. generateCompiledStrings turns a plain or /regex/ pattern
 * into semicolon-separated lines.
 */
package net.ia.iawriter.x.stylecheck.expander;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Custom /regex/ patterns expanded through the PCRE grammar and PatternVisitor, then compiled into
 * the line format PatternDecompiler reads.
 */
public class PatternExpanderTest {

    /**
     * Both constructor arguments are null, so the two generate methods used here must work without
     * them.
     */
    private final PatternExpanderManager manager = new PatternExpanderManager(null, null);

    private List<String> expand(String pattern) {
        // The order of this list is part of what each equality check below asserts.
        return manager.generateExpandedStrings(pattern).getExpanded();
    }

    @Test
    public void expandsAlternationGroupsClassesAndQuantifiers() {
        assertEquals(Arrays.asList("a", "b"), expand("/a|b/"));
        assertEquals(Arrays.asList("very good", "very nice"), expand("/very (good|nice)/"));
        // An empty alternative yields the bare suffix c, listed last as written.
        assertEquals(Arrays.asList("ac", "bc", "c"), expand("/(a|b|)c/"));
        assertEquals(Arrays.asList("ab"), expand("/(?>ab)/"));
        // The inline comment and the lookahead add no characters, so the c the lookahead wants is
        // not emitted.
        assertEquals(Arrays.asList("ab"), expand("/a(?#note)b(?=c)/"));
        assertEquals(Arrays.asList("abc"), expand("/(?i)abc/"));
        assertEquals(Arrays.asList("cat", "kat"), expand("/[ck]at/"));
        assertEquals(Arrays.asList("ax", "bx", "cx", "-x"), expand("/[a-c-]x/"));
        assertEquals(Arrays.asList("]", "a"), expand("/[]a]/"));
        // The negated class keeps the printable ASCII characters past the range space through y,
        // which leaves z { | } ~.
        assertEquals(Arrays.asList("xz", "x{", "x|", "x}", "x~"), expand("/x[^ -y]/"));
        assertEquals(Arrays.asList("colour", "color"), expand("/colou?r/"));
        assertEquals(Arrays.asList("aa"), expand("/a{2}/"));
        assertEquals(Arrays.asList("aaa", "aa"), expand("/a{2,3}/"));
        // The lazy ?? gives the same order as the greedy ? above: first with a, then without it.
        assertEquals(Arrays.asList("ab", "b"), expand("/a??b/"));
        assertEquals(10, expand("/ab+/").size());
        assertEquals("abbbbbbbbbb", expand("/ab+/").get(0));
        assertEquals(11, expand("/ab*/").size());
        assertEquals(11, expand("/x{2,}/").size());
        assertEquals(Arrays.asList("what?(a)1.5{x}"), expand("/what\\?\\(a\\)1\\.5{x}/"));
        // \101 is read as octal: 101 octal is 65, the code of A.
        assertEquals(Arrays.asList("A-"), expand("/\\101-/"));
    }

    @Test
    public void expandsBackReferences() {
        // A back-reference repeats the alternative its group took in the same string, which gives
        // two results rather than four.
        assertEquals(Arrays.asList("axa", "bxb"), expand("/(a|b)x\\1/"));
        // Groups are numbered by their opening parenthesis, so group 2 is the inner (a|b).
        assertEquals(Arrays.asList("aca", "bcb"), expand("/((a|b)c)\\2/"));
        // When the optional group 2 is skipped, \2 adds nothing, which leaves a.
        assertEquals(Arrays.asList("abb", "a"), expand("/(a)(b)?\\2/"));
        assertEquals(Arrays.asList("aa"), expand("/(a)\\g{1}/"));
        assertEquals(Arrays.asList("aa"), expand("/(a)\\g1/"));
        assertEquals(Arrays.asList("abb"), expand("/(a)(b)\\g{-1}/"));
        assertEquals(Arrays.asList("aba"), expand("/(a)(b)\\g-2/"));
        assertEquals(Arrays.asList("aa"), expand("/(a)\\k<1>/"));
        assertEquals(Arrays.asList("ab-ab", "cd-cd"), expand("/(?<n>ab|cd)-\\k<n>/"));
        assertEquals(Arrays.asList("aa"), expand("/(?P<n>a)(?P=n)/"));
        assertEquals(Arrays.asList("aa"), expand("/(?'n'a)\\k'n'/"));
    }

    @Test
    public void compilesModeModifiersRangesAndAnchors() {
        // Each line reads sign;field;start,length;anchors;text. The span 0,9 covers all of
        // basically, and each \b is code 6 with its offset: 0 and 9.
        assertEquals(Arrays.asList("+;;0,9;6,0 6,9;basically"), manager.generateCompiledStrings("/\\bbasically\\b/"));
        assertEquals(Arrays.asList("+;;0,4;;very unique", "+;;0,4;;very perfect"),
                manager.generateCompiledStrings("/~~very~~ (unique|perfect)/"));
        assertEquals(Arrays.asList("+;;0,3;0,0;So,"), manager.generateCompiledStrings("/^So,/"));
        assertEquals(Arrays.asList("+;;0,3;1,3;end"), manager.generateCompiledStrings("/end$/"));
        assertEquals(Arrays.asList("+;;0,1;2,0 4,1;a"), manager.generateCompiledStrings("/\\Aa\\z/"));
        // \B is code 7 at offset 1 and \Z is code 3 at 3, while the struck part bc starts at 1 and
        // is 2 long.
        assertEquals(Arrays.asList("+;;1,2;7,1 3,3;abc"), manager.generateCompiledStrings("/a\\B~~bc~~\\Z/"));
        // The leading - sets the sign, and the text after the closing slash, -id, fills the second
        // field.
        assertEquals(Arrays.asList("-;-id;0,7;;not bad"), manager.generateCompiledStrings("-/not (bad)/-id"));
        // Plain patterns: '-' makes an exception, ~~ marks the part to strike.
        assertEquals(Arrays.asList("+;;2,4;;a very big"), manager.generateCompiledStrings("a ~~very~~ big"));
        assertEquals(Arrays.asList("-;;0,7;;not bad"), manager.generateCompiledStrings("-not bad"));
        // A regex the grammar rejects compiles to nothing.
        assertEquals(Collections.emptyList(), manager.generateCompiledStrings("/a(b/"));
    }

    @Test
    public void aSlashInsideTheRegexBodyBelongsToIt() {
        // The escaped slash stays in the body as a plain / and does not close the regex.
        assertEquals(Arrays.asList("+;;0,6;;and/or"), manager.generateCompiledStrings("/and\\/or/"));
    }
}
