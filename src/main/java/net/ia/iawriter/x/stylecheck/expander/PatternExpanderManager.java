package net.ia.iawriter.x.stylecheck.expander;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ia.iawriter.x.stylecheck.expander.expand.ExpandedPattern;
import net.ia.iawriter.x.stylecheck.expander.expand.generator.RegExpanderGenerator;
import net.ia.iawriter.x.stylecheck.expander.expand.node.Node;
import net.ia.iawriter.x.stylecheck.expander.parser.PatternVisitor;
import net.ia.iawriter.x.stylecheck.expander.parser.antlr4.PCRELexer;
import net.ia.iawriter.x.stylecheck.expander.parser.antlr4.PCREParser;
import net.ia.iawriter.x.stylecheck.pattern.PatternDecompiler;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

public class PatternExpanderManager {

    Context context;
    SharedPreferences sharedPref;
    PatternDecompiler patternDecompiler;
    /**
     * Cache returned by generateAllCustomPatternEntity; it stays null until the first build.
     */
    private List<PatternEntity> generatedCustomPatterns;

    public PatternExpanderManager(Context context, SharedPreferences sharedPref) {
        this.context = context;
        this.sharedPref = sharedPref;
        this.patternDecompiler = new PatternDecompiler();
        // generateAllCustomCompiledStrings reads sharedPref without a null check, so the cache is
        // only built here when preferences were given.
        if (sharedPref != null) {
            generateAllCustomPatternEntity(true);
        }
    }

    public List<PatternEntity> generateAllCustomPatternEntity(boolean forceRegenerate) {
        // Rebuilds only when nothing is cached or forceRegenerate is true; otherwise the same list
        // instance is returned.
        if (generatedCustomPatterns == null || forceRegenerate) {
            List<String> compiledExpressions = generateAllCustomCompiledStrings();
            if (compiledExpressions.isEmpty()) {
                return generatedCustomPatterns = new ArrayList<>();
            }
            generatedCustomPatterns = patternDecompiler.decompile(compiledExpressions, PatternEntity.PatternCategory.CUSTOM, PatternEntity.PatternLanguage.CUSTOM);
        }
        return generatedCustomPatterns;
    }

    public List<String> generateAllCustomCompiledStrings() {
        List<String> compiledExpressions = new ArrayList<>();

        Gson gson = new Gson();
        // A missing key reads as "[]", which yields an empty list of compiled strings.
        String sValue = sharedPref.getString("CUSTOM_PATTERNS_KEY", "[]");
        String[] patterns = gson.fromJson(sValue, String[].class);
        List<String> patternList = new ArrayList<>(Arrays.asList(patterns));
        patternList.stream().forEach(p -> {
            compiledExpressions.addAll(generateCompiledStrings(p));
        });

        return compiledExpressions;
    }


    public List<String> generateCompiledStrings(String patternStr) {
        ExpandedPattern expandedPattern = generateExpandedStrings(patternStr);
        return generateCompiledStrings(expandedPattern);

    }

    /**
     * The unchanged pattern becomes the single original entry, so PatternCompiler can read its
     * sign and modifiers from it.
     */
    ExpandedPattern generateExpandedStrings(String patternStr) {
        List<String> expandedPatterns = new ArrayList<>();

        if (isRegex(patternStr)) {
            // Text between the first and the closing slash, e.g. "+/ab?c/i" gives "ab?c".
            String matchString = getRegexValue(patternStr);
            // The regex body is parsed with the ANTLR PCRE grammar, turned into a Node tree by
            // PatternVisitor and expanded into strings by RegExpanderGenerator. Any exception
            // leaves the expanded list empty, so that pattern compiles to nothing.
            try {
                PatternVisitor visitor = new PatternVisitor();
                PCRELexer lexer = new PCRELexer(CharStreams.fromString(matchString));
                CommonTokenStream tokens = new CommonTokenStream(lexer);
                PCREParser parser = new PCREParser(tokens);
                ParseTree tree = parser.parse();

                Node n = visitor.visit(tree);
                RegExpanderGenerator regexExpander = new RegExpanderGenerator();
                expandedPatterns.addAll(regexExpander.generate(n));
            } catch (Exception ex) {
                System.out.println("PARSE ERROR: " + patternStr);
            }
        } else {
            expandedPatterns.add(patternStr);
        }

        return new ExpandedPattern(expandedPatterns, Collections.singletonList(patternStr));
    }

    List<String> generateCompiledStrings(ExpandedPattern expandedPattern) {
        PatternCompiler compiler = new PatternCompiler();
        return compiler.compile(expandedPattern);
    }

    /**
     * Uses find rather than matches, so any string holding two slashes counts, e.g. "+/ab?c/i" or
     * "text/a/b". Group 2 accepts up to three runs of the l, i and d flags, each optionally
     * negated with '-', and it may be empty.
     */
    public static boolean isRegex(String s) {
        String regex = "[+-]?\\/(.*)\\/((([-]?l)?([-]?i)?([-]?d)?){0,3})";
        Pattern p = Pattern.compile(regex);

        Matcher m = p.matcher(s);
        if (m.find()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Group 1 is greedy and runs to the last slash, so "+/a/b/i" gives "a/b"; returns null
     * whenever isRegex would return false.
     */
    public static String getRegexValue(String s) {
        String regex = "[+-]?\\/(.*)\\/((([-]?l)?([-]?i)?([-]?d)?){0,3})";
        Pattern pt = Pattern.compile(regex);

        Matcher matcher = pt.matcher(s);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Returns group 2, e.g. "i" for "+/ab?c/i", or "" when no flags follow the closing slash.
     */
    public static String getRegexModifiers(String s) {
        String regex = "[+-]?\\/(.*)\\/((([-]?l)?([-]?i)?([-]?d)?){0,3})";
        Pattern pt = Pattern.compile(regex);

        Matcher matcher = pt.matcher(s);
        if (matcher.find()) {
            return matcher.group(2);
        } else {
            return null;
        }
    }

}
