/*
 * Expands a parsed regex Node into concrete strings and fills in group references. combine forms
 * the Cartesian product of lists of GeneratorString, joining texts and merging group maps.
 * generate applies it to the root's result, then replaces each "__N__" and "__name__" marker with
 * the text captured for that group, or with nothing when the group is unfilled.
 */
package net.ia.iawriter.x.stylecheck.expander.expand.generator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.ia.iawriter.x.stylecheck.expander.expand.node.Node;

public class RegExpanderGenerator {

    /**
     * The reduction starts from one empty string, so an empty outer list yields [""] and any empty
     * inner list yields an empty result. For example, [[a,b],[c,d]] gives ac, ad, bc, bd in that
     * order.
     */
    public static List<GeneratorString> combine(List<List<GeneratorString>> arrays) {
        return arrays.stream()
                .reduce(Collections.singletonList(new GeneratorString("")), (acc, curr) -> {
                    List<GeneratorString> list = new ArrayList<>();
                    acc.stream().forEach(a -> {
                        curr.stream().forEach(b -> {
                            list.add(a.concatAndMergeGroups(b));
                        });
                    });
                    return list;

                });
    }

    public List<String> generate(Node root) {

        // Wrapping the root's list in one more list makes combine return fresh copies of each
        // string, each joined to "".
        List<List<GeneratorString>> initialList = Collections.singletonList(root.result());

        List<GeneratorString> list = combine(initialList);

        // Numeric markers are resolved before named ones. replaceAll swaps every occurrence of a
        // marker at once, while the matcher keeps scanning the text it was created on;
        // quoteReplacement keeps '$' and '\' in captured text literal.
        list.stream().forEach(i -> {
                    Pattern p = Pattern.compile("__(\\d+)__");
                    Matcher m = p.matcher(i.getString());

                    while (m.find()) {
                        String match = m.group();
                        String subMatch = match.replace("_", "");
                        GeneratorString value = i.getFilledGroups().get(subMatch);
                        if (value != null) {
                            i.setString(i.getString().replaceAll(match, Matcher.quoteReplacement(value.getString())));
                        } else {
                            i.setString(i.getString().replaceAll(match, ""));
                        }
                    }

                    p = Pattern.compile("__([^0-9]+?)__");
                    m = p.matcher(i.getString());
                    while (m.find()) {
                        String match = m.group();
                        String subMatch = match.replace("_", "");

                        GeneratorString value = i.getFilledGroups().get(subMatch);
                        if (value != null) {
                            i.setString(i.getString().replaceAll(match, Matcher.quoteReplacement(value.getString())));
                        } else {
                            i.setString(i.getString().replaceAll(match, ""));
                        }
                    }
                }
        );

        return list.stream().map(gs -> gs.getString()).collect(Collectors.toList());
    }
}
