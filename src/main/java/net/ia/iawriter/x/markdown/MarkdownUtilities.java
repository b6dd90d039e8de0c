/*
 * Text helpers for the Markdown parser: htmlFullEscape converts plain text to HTML in one
 * left-to-right pass, turning quotes, hyphen runs and dot runs into typographic entities chosen by
 * quote language, with pending dash, dot, quote and backslash state carried between characters and
 * flushed after the loop; the other methods classify characters and normalize strings.
 */
package net.ia.iawriter.x.markdown;

import android.text.TextUtils;
import android.util.Patterns;

public class MarkdownUtilities {
    // Characters that are escapeable for Markdown syntax, except <
    private static final String ESCAPEABLE_CHARACTERS = "\\`*_{}[]()#+-.!|:=>";
    /**
     * Characters isKeyCharacter allows in a metadata key: ASCII letters, digits, hyphen and
     * underscore.
     */
    private static final String KEY_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_0123456789";

    /**
     * The defaults serve any language name not listed below, including english; a listed name
     * swaps in its own quote entities.
     */
    public static String htmlFullEscape(String str, String quotesLanguage) {
        String openQuote = "&#8220;";
        String closeQuote = "&#8221;";
        String openSingleQuote = "&#8216;";
        String closeSingleQuote = "&#8217;";
        switch (quotesLanguage) {
            case "french":
                openSingleQuote = "&#39;";
                openQuote = "&#171;";
                closeQuote = "&#187;";
                closeSingleQuote = "&#8217;";
                break;
            case "germanguillemets":
                openSingleQuote = "&#8250;";
                openQuote = "&#187;";
                closeSingleQuote = "&#8249;";
                closeQuote = "&#171;";
                break;
            case "german":
                openQuote = "&#8222;";
                closeQuote = "&#8220;";
                openSingleQuote = "&#8218;";
                closeSingleQuote = "&#8216;";
                break;
            case "swedish":
                // The same entity opens and closes, so a quote's position does not change its
                // mark.
                openQuote = closeQuote = "&#8221;";
                openSingleQuote = closeSingleQuote = "&#8217;";
                break;
            case "dutch":
                openQuote = "&#8222;";
                openSingleQuote = "&#8216;";
                closeQuote = "&#8221;";
                closeSingleQuote = "&#8217;";
                break;
        }

        StringBuilder obuf = new StringBuilder();
        char[] buf = str.toCharArray();
        int dash = 0;
        int dot = 0;
        boolean after_white = true;
        boolean escaped = false;
        for (int i = 0; i < buf.length; i++) {
            char c = buf[i];
            // A backslash emits nothing itself and the next character decides: an escapeable one
            // drops it, so \* gives *, while any other character or a second backslash writes one
            // back, so \\ gives a single \ and \a stays \a.
            if (escaped) {
                if (!isEscapeableChar(c) || c == '\\') {
                    obuf.append('\\');
                }
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            }

            // Hyphen runs are emitted when the run breaks, before the breaking character: one
            // stays a hyphen, two become an en-dash entity, three an em-dash entity that restarts
            // the count, so four hyphens give an em dash then a hyphen.
            if (c == '-') {
                dash++;
                if (dash == 3) {
                    obuf.append("&#8212;");
                    dash = 0;
                }
            } else {
                if (dash == 1) {
                    obuf.append("-");
                } else if (dash == 2) {
                    obuf.append("&#8211;");
                }
                dash = 0;
            }

            // Dots follow the same scheme: three make an ellipsis entity, fewer are written as
            // typed.
            if (c == '.') {
                dot++;
                if (dot == 3) {
                    obuf.append("&#8230;");
                    dot = 0;
                }
            } else {
                if (dot == 1) {
                    obuf.append(".");
                } else if (dot == 2) {
                    obuf.append("..");
                }
                dot = 0;
            }

            switch (c) {
                case '>':
                    obuf.append("&gt;");
                    break;
                case '<':
                    obuf.append("&lt;");
                    break;
                case '"':
                    if (after_white) {
                        obuf.append(openQuote);
                    } else {
                        obuf.append(closeQuote);
                    }
                    break;
                case '\'':
                    if (after_white) {
                        obuf.append(openSingleQuote);
                    } else if (i < buf.length - 1 && !Character.isWhitespace(buf[i + 1])) {
                        obuf.append("&#8217;");
                    } else {
                        obuf.append(closeSingleQuote);
                    }
                    break;

                case '&':
                    obuf.append("&amp;");
                    break;

                // backslashes are emitted by the escape handling above
                case '\\':
                    break;

                // Already emitted or held by the run counters above.
                case '-':
                case '.':
                    break;

                default:
                    // Non-ASCII letters and digits are copied as they are; everything else goes
                    // through the surrogate and entity checks, where printable ASCII is also
                    // copied.
                    if (c < 128 || !(Character.isLetter(c) || Character.isDigit(c))) {
                        if (c >= 0xd800 && c <= 0xdfff) {
                            // A high surrogate followed by a low one is combined, e.g. D83D DE00
                            // gives 0x10000 + (0x3D << 10) + 0x200 = 0x1F600; a letter or digit
                            // keeps both chars, anything else becomes a decimal entity, and i++
                            // skips the low half.
                            if (c < 0xdc00 && i + 1 < buf.length) {
                                char d = buf[i + 1];
                                if (d >= 0xdc00 && d <= 0xdfff) {
                                    // if this is a letter or digit then do not escape
                                    int uc = 0x10000 + ((c - 0xd800) << 10) + (d & 0x3ff);
                                    if (Character.isLetter(uc) || Character.isDigit(uc))
                                        obuf.append(c).append(d);
                                    else
                                        obuf.append("&#")
                                                .append(uc)
                                                .append(";");
                                    i++;
                                }
                            }
                        } else if (c > 0x7e && !Character.isLetter(c) && !Character.isDigit(c))
                            obuf.append("&#")
                                    .append((int) c)
                                    .append(";");
                        else
                            obuf.append(c);
                    } else
                        obuf.append(c);
            }
            // Set after the switch, so the next quote opens after whitespace or at text start (it
            // starts true) and closes otherwise.
            after_white = Character.isWhitespace(c);
        }

        // Flush the runs that the end of input cut off, since no later character came to do it.
        if (dash == 1) {
            obuf.append("-");
        } else if (dash == 2) {
            obuf.append("&#8211;");
        }
        if (dot == 1) {
            obuf.append(".");
        } else if (dot == 2) {
            obuf.append("..");
        }

        if (escaped) {
            obuf.append('\\');
        }

        return obuf.toString();
    }

    static boolean isEscapeableChar(char c) {
        return ESCAPEABLE_CHARACTERS.indexOf(c) != -1;
    }

    static boolean isKeyCharacter(char c) {
        return KEY_CHARACTERS.indexOf(c) != -1;
    }

    /**
     * TextUtils.isEmpty also rejects null; the whole string must match the WEB_URL pattern, not
     * merely contain a URL.
     */
    public static boolean isURL(String url) {
        return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Leaves LF as the only line break, so the line scans in the matchers only need to look for
     * '\n'.
     */
    static String removeCr(String s) {
        StringBuilder buf = new StringBuilder();
        for (char c : s.toCharArray())
            if (c != 0x0D) // remove Carriage Returns
                buf.append(c);
        return buf.toString();
    }


    /**
     * Drops whitespace and lowercases, so 'Quotes Language' becomes 'quoteslanguage', the form the
     * parser uses to look up metadata.
     */
    static String toKey(String str) {
        StringBuilder buf = new StringBuilder();
        for (char c : str.toCharArray())
            if (!Character.isWhitespace(c)) {
                buf.append(Character.toLowerCase(c));
            }
        return buf.toString();
    }
}
