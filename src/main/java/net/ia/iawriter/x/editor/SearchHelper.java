/*
 * Finds a query in the editor's text, highlights matches with background spans, selects and
 * scrolls to the current one, and replaces one or all matches. Two paths share the editor and span
 * state. updateQuery, toNext and toPrevious search a lowercased copy of the text for the
 * lowercased query. updateQueryReplace, toNextQuery, toPreviousQuery, updateText and updateTextAll
 * search valueEditText, a snapshot that convertTypeMatches builds from typeMatch and the case
 * setting. Modes 2, 3 and 4 require a boundary on both sides, before only, or after only the
 * query: a space, a newline or a character from charactersWords. convertTypeMatches must run
 * before any count or replace-mode lookup, since it sets mSearchQueryOrigin and valueEditText.
 */
package net.ia.iawriter.x.editor;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds one editor, its scroll view and the current query; the constructor looks both views up in
 * the activity, and updateEditText repeats the editor lookup.
 */
class SearchHelper {
    private WriterEditText mEditText;
    private WriterScrollView mScrollView;
    private WriterApplication mApplication;
    /**
     * The text actually searched for: the lowercased query on the plain path, or on the replace
     * path the query padded with spaces by mode and lowercased unless case must match. Its length
     * sets the width of the selection and of the spans.
     */
    private String mSearchQuery;
    /**
     * Cleared after one not-found toast so that repeated misses stay silent; set again whenever a
     * match is marked.
     */
    private boolean mNotFoundDoWarn;
    /**
     * One shared span for the current match; setting it again moves it to the new range instead of
     * adding a second highlight.
     */
    private BackgroundColorSpan mSearchSpan;
    private AppCompatActivity appCompatActivity;
    /**
     * Match mode: 2 pads the query with a space on both sides, 3 before it only, 4 after it only;
     * any other value searches the query as typed.
     */
    private Integer typeMatch;
    /**
     * The raw replace-mode query, before padding or lowercasing; null until convertTypeMatches
     * first runs, which countMatches checks for.
     */
    private String mSearchQueryOrigin;
    private Boolean isMatchingTextCase;
    /**
     * Each entry gives an opening character (index 0) and a closing character (index 1) that may
     * stand in for the space boundary. For "cat" and the entry "[]", mode 2 also accepts "[cat]",
     * mode 3 "[cat" and mode 4 "cat]".
     */
    private List<String> charactersWords = Arrays.asList("**", "~~", "==", "[]", "()", "^]");
    /**
     * Snapshot of the editor text, lowercased when case is ignored, taken by convertTypeMatches.
     * Replace-mode lookups and counts read it, so after an edit it is stale until
     * convertTypeMatches runs again.
     */
    private String valueEditText;

    /**
     * The query starts empty, so the plain-path length checks return early until updateQuery runs;
     * the theme's selection colour fills the current-match span.
     */
    SearchHelper(final WriterApplication application, AppCompatActivity appCompatActivity, Integer typeMatch, Boolean isMatchingTextCase) {
        mApplication = application;
        this.appCompatActivity = appCompatActivity;

        mEditText = appCompatActivity.findViewById(R.id.editor);
        mScrollView = appCompatActivity.findViewById(R.id.editor_scroll_view);
        this.typeMatch = typeMatch;
        this.isMatchingTextCase = isMatchingTextCase;
        mSearchQuery = "";

        mSearchSpan = new BackgroundColorSpan(WriterApplication.getThemeColor(R.attr.selection));
        mNotFoundDoWarn = true;
    }

    /**
     * Looks the editor view up again and rebuilds mSearchQuery and the snapshot from its text;
     * mSearchQueryOrigin must already be set.
     */
    void updateEditText() {
        mEditText = appCompatActivity.findViewById(R.id.editor);
        convertTypeMatches(mSearchQueryOrigin);
    }

    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    private void markItemAt(final int position) {
        // Re-armed so that a later miss warns again.
        mNotFoundDoWarn = true;
        // Repaints every secondary marker first, so the next step can drop the ones under the
        // current match and leave only the primary span there.
        updateMarkers();
        Spannable text = mEditText.getText();

        // Delete any occurences of this class

        MDBackgroundColorSpan[] spans = text.getSpans(position, position + mSearchQuery.length(), MDBackgroundColorSpan.class);
        for (MDBackgroundColorSpan span : spans) {
            text.removeSpan(span);
        }

        // Set new
        markCurrentMatch(typeMatch, text, position);

        // Selects the whole match, so toNext resumes searching from its end and toPrevious from
        // its start.
        mEditText.setSelection(position, position + mSearchQuery.length());
        // Scroll so that the matched line is centered vertically
        int Y = (int) ( ( mEditText.getLayout().getLineForOffset( position ) + 0.5 ) * mEditText.getLineHeight() );
        mScrollView.smoothScrollTo(0, Y - mScrollView.getHeight() / 2);
    }

    /**
     * Highlight the next match
     */
    void toNext() {
        // An empty query would match at every offset, so nothing happens.
        if (mSearchQuery.length() < 1) return;
        // Starting at the selection end skips the match already selected; the text is lowercased
        // to agree with the lowercased query that updateQuery stores.
        int position = mEditText.getText().toString().toLowerCase( Locale.getDefault() )
                .indexOf(mSearchQuery, mEditText.getSelectionEnd());
        int lastPosition = 0;
        // No match after the selection: wrap round and search from offset 0, warning only if the
        // query is absent everywhere.
        if (position < 0) {
            position =  mEditText.getText().toString().toLowerCase( Locale.getDefault() )
                    .indexOf(mSearchQuery, lastPosition);
            if ( position >= 0) markItemAt(position);
            else notFound();
        } else {
            markItemAt(position);
        }
    }

    /**
     * Highlight the previous match
     */
    void toPrevious() {
        if (mSearchQuery.length() < 1) return;
        // Searching back from one before the selection start skips a match that begins there: a
        // selection starting at 12 looks only at matches starting at 11 or earlier.
        int position =  mEditText.getText().toString().toLowerCase( Locale.getDefault() )
                .lastIndexOf(mSearchQuery, mEditText.getSelectionStart() - 1);
        int lastPosition = 0;
        // Nothing earlier, so wrap to the last match in the whole text.
        if (position < 0) {
            position =  mEditText.getText().toString().toLowerCase( Locale.getDefault() )
                    .lastIndexOf(mSearchQuery, mEditText.length());
            if ( position >= lastPosition) markItemAt(position);
            else notFound();
        } else {
            markItemAt(position);
        }
    }

    //searchNext
    void toNextQuery() {
        // Refreshes mSearchQuery and the snapshot from the current text before searching;
        // mSearchQueryOrigin must be non-null here.
        convertTypeMatches(mSearchQueryOrigin);
        if (mSearchQueryOrigin.length() <= 0)
            return;

        if (mSearchQuery.length() < 1) return;

        // getIndexOf returns the offset of the leading boundary, so starting at the selection end
        // skips the selected match.
        int position = getIndexOf(mEditText.getSelectionEnd());
        int lastPosition = 0;
        // Wrap round to the first match in the text, or warn when there is none.
        if (position < 0 ) {
            position = getIndexOf(lastPosition);
            if ( position >= lastPosition) {
                markItemAtReplace(position);
            } else {
                notFound();
            }
        } else {
            markItemAtReplace(position);
        }
    }

    //searchPrevious
    void toPreviousQuery() {
        convertTypeMatches(mSearchQueryOrigin);
        if (mSearchQueryOrigin.length() <= 0)
            return;

        if (mSearchQuery.length() < 1) return;

        // Backing off by the padded query length steps over the selected match. Example: mode 2
        // with "cat" gives " cat " of length 5, so a selection starting at 20 searches back from
        // 15.
        int position = getLastIndexOf(mEditText.getSelectionStart() - mSearchQuery.length());
        int lastPosition = 0;
        if (position < 0) {
            // Nothing earlier: collect every forward match to find the last one, then look back
            // from it so that getLastIndexOf also weighs the boundary variants.
            int positionSearch = getIndexOf(lastPosition);
            List<Integer> positionList = new ArrayList<Integer>();
            while (positionSearch != -1) {
                positionList.add(positionSearch);
                positionSearch = getIndexOf(positionSearch + mSearchQuery.length());
            }
            int lastItemList = positionList.size() > 0 ? positionList.get(positionList.size() - 1) : lastPosition;

            position = getLastIndexOf(lastItemList);

            if (position >= lastPosition) {
                markItemAtReplace(position);
            } else {
                // Last fallback: search back from the end of the text.
                position = getLastIndexOf(mEditText.length());
                if ( position >= lastPosition) {
                    markItemAtReplace(position);
                } else {
                    notFound();
                }
            }
        } else {
            markItemAtReplace(position);
        }
    }

     /**
      * Plain-path entry point for a changed query; searching from the selection start rather than
      * its end keeps the current match selected while it still matches as the query grows.
      */
     void updateQuery(final String query) {
        mSearchQuery = query.toLowerCase( Locale.getDefault() );

        // An empty query removes every highlight instead of searching.
        if (mSearchQuery.length() < 1) {
            cleanup();
            return;
        }
        int position =  mEditText.getText().toString().toLowerCase( Locale.getDefault() )
                .indexOf(mSearchQuery, mEditText.getSelectionStart());
        int lastPosition = 0;
        if (position < 0) {
            position =  mEditText.getText().toString().toLowerCase( Locale.getDefault() )
                    .indexOf(mSearchQuery, lastPosition);
            if ( position >= lastPosition) markItemAt(position);
            else notFound();
        } else {
            markItemAt(position);
        }

    }

    /**
     * Replaces the selected match with replaceQuery and returns the count that remains. The count
     * comes from the snapshot, so convertTypeMatches must have run on the current text.
     */
    int updateText(String replaceQuery) {
        int countResultsR = countMatches();
        if (mSearchQueryOrigin.length() > 0) {
            if (countResultsR > 0) {
                int start = mEditText.getSelectionStart();
                int end = mEditText.getSelectionEnd();
                // The selection covers mSearchQuery with its boundary characters, so it is
                // narrowed to the query itself. Example: mode 2 with a selection of 10..15 over "
                // cat " becomes 11..14.
                switch (typeMatch) {
                    case 2: {
                        start += 1;
                        end -= 1;
                    }
                    break;
                    case 3: {
                        start += 1;
                    }
                    break;
                    case 4: {
                        end -= 1;
                    }
                    break;
                }
                StringBuffer sb = new StringBuffer(mEditText.getText().toString());
                sb.replace(start, end, replaceQuery);
                // Setting the whole text drops every span; the replacement is then selected so
                // that toNext searches on from its end.
                mEditText.setText(sb.toString());
                mEditText.setSelection(start, start + replaceQuery.length());

                toNext();
                countResultsR = countMatches();
            }
        }
        return countResultsR;
    }

    /**
     * Replaces every match with replaceQuery and returns 0 whatever the count was.
     */
    int updateTextAll(String replaceQuery) {
        int countResultsR = countMatches();
        if (mSearchQueryOrigin.length() > 0) {
            if (countResultsR > 0 && mSearchQuery.length() > 0) {
                StringBuffer sb = new StringBuffer(mEditText.getText().toString());
                // Offsets are all collected before any edit, each search resuming just past the
                // previous padded match so that matches don't overlap.
                int position = getIndexOf(0);
                List<Integer> positionList = new ArrayList<Integer>();
                while (position != -1) {
                    positionList.add(position);
                    position = getIndexOf(position + mSearchQuery.length());
                }

                // From the last match to the first, so the earlier positions stay right.
                for (int i = positionList.size() - 1; i >= 0; i--) {
                    // In mode 4 and the plain mode the offset is where the query itself starts, so
                    // the replaced range begins there and any trailing boundary character is kept.
                    if (typeMatch != 2 && typeMatch != 3)
                        sb.replace(positionList.get(i), positionList.get(i)+ mSearchQueryOrigin.length(), replaceQuery);
                    else {
                        // In modes 2 and 3 the leading boundary character is skipped, so only the
                        // query text is replaced.
                        sb.replace(positionList.get(i) + 1, positionList.get(i) + 1 + mSearchQueryOrigin.length(), replaceQuery);
                    }
                    // The editor is rewritten after every replacement; the last write holds all of
                    // them.
                    mEditText.setText(sb.toString());
                }
                // Clears the highlights, whose offsets belonged to the old text.
                cleanup();
            }
        }
        return 0;
    }

    /**
     * Replace-path counterpart of markItemAt: it does not repaint secondary markers, so it only
     * removes those overlapping the new match before setting the current-match span.
     */
    private void markItemAtReplace(final int position) {
        mNotFoundDoWarn = true;
        Spannable text = mEditText.getText();
        MDBackgroundColorSpan[] spans = text.getSpans(position, position + mSearchQuery.length(), MDBackgroundColorSpan.class);
        for (MDBackgroundColorSpan span : spans) {
            text.removeSpan(span);
        }
        markCurrentMatch(typeMatch, text, position);
        mEditText.setSelection(position, position + mSearchQuery.length());
        int Y = (int) ( ( mEditText.getLayout().getLineForOffset( position ) + 0.5 ) * mEditText.getLineHeight() );
        mScrollView.smoothScrollTo(0, Y - mScrollView.getHeight() / 2);
    }

    /**
     * Narrows the highlight to the query without its boundary characters. Example: "cat" at offset
     * 10 gives 11..14 in mode 3 (" cat") and 10..13 in mode 4, where trim drops the trailing space
     * of "cat ".
     */
    private void markCurrentMatch(Integer typeMatch, Spannable text, int position) {
        switch (typeMatch) {
            case 2: {
                text.setSpan(mSearchSpan, position + 1, position + mSearchQuery.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            break;
            case 3: {
                text.setSpan(mSearchSpan, position + 1, position + mSearchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            break;
            case 4: {
                text.setSpan(mSearchSpan, position, position + mSearchQuery.trim().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            break;
            default: {
                text.setSpan(mSearchSpan, position, position + mSearchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            break;
        }
    }

    /**
     * Sets mSearchQueryOrigin and rebuilds mSearchQuery and the snapshot together, so that both
     * follow one case rule: when case is ignored, query and text are lowercased with the default
     * locale. Example: mode 2 with "Cat", ignoring case, gives " cat ".
     */
    void convertTypeMatches(String query) {
        mSearchQueryOrigin = query;
        switch (typeMatch) {
            case 2: {
                if (isMatchingTextCase) {
                    mSearchQuery = " " + query + " ";
                    valueEditText = mEditText.getText().toString();
                } else {
                    mSearchQuery = " " + query.toLowerCase(Locale.getDefault()) + " ";
                    valueEditText =  mEditText.getText().toString().toLowerCase( Locale.getDefault() );;
                }
            }
            break;
            case 3: {
                if (isMatchingTextCase) {
                    mSearchQuery = " " + query;
                    valueEditText = mEditText.getText().toString();
                } else {
                    mSearchQuery = " " + query.toLowerCase(Locale.getDefault());
                    valueEditText =  mEditText.getText().toString().toLowerCase( Locale.getDefault() );;
                }
            }
            break;
            case 4: {
                if (isMatchingTextCase) {
                    mSearchQuery = query + " ";
                    valueEditText = mEditText.getText().toString();
                } else {
                    mSearchQuery = query.toLowerCase(Locale.getDefault()) + " ";
                    valueEditText =  mEditText.getText().toString().toLowerCase( Locale.getDefault() );;
                }
            }
            break;
            default: {
                if (isMatchingTextCase) {
                    mSearchQuery = query;
                    valueEditText = mEditText.getText().toString();
                } else {
                    mSearchQuery = query.toLowerCase(Locale.getDefault());
                    valueEditText =  mEditText.getText().toString().toLowerCase( Locale.getDefault() );;
                }
            }
            break;
        }
    }

    /**
     * Replace-path entry point: counts all matches in a fresh snapshot, then marks the first match
     * at or after the selection start, wrapping to the start of the text. An empty query clears
     * the highlights and returns 0.
     */
    int updateQueryReplace(final String query) {
        convertTypeMatches(query);
        int countResults = countMatches();
        if (query.length() > 0 && (mSearchQuery.length() > 0)) {
            int position = getIndexOf(mEditText.getSelectionStart());
            int lastPosition = 0;
            if (position < 0) {
                position = getIndexOf(lastPosition);
                if ( position >= lastPosition) {
                    markItemAtReplace(position);
                } else {
                    notFound();
                }
            } else {
                markItemAtReplace(position);
            }
        } else {
            cleanup();
        }

        return countResults;
    }

    /**
     * Puts the raw query in the snapshot's case, so that the boundary variants built from it line
     * up with valueEditText.
     */
    private String queryOriginForSnapshot() {
        return isMatchingTextCase ? mSearchQueryOrigin : mSearchQueryOrigin.toLowerCase(Locale.getDefault());
    }

    /**
     * Counts the matches where characters from charactersWords take the place of spaces: the
     * opener before the query in mode 3, the closer after it in mode 4, and both in mode 2.
     */
    private Integer countMatchesWord() {
        Integer counts = 0;
        String origin = queryOriginForSnapshot();
        for (String word: charactersWords) {
            if (typeMatch == 3) {
                counts += StringUtils.countMatches(valueEditText, word.substring(0,1) + origin);
            } else if (typeMatch == 4) {
                // Closers repeat: "]" ends both "[]" and "^]". Only the first entry with a given
                // closer counts, so "cat]" is counted once and not twice.
                if (charactersWords.stream().filter(w -> w.endsWith(word.substring(1,2))).findFirst().get().equals(word))
                    counts += StringUtils.countMatches(valueEditText, origin + word.substring(1,2));
            } else if (typeMatch == 2) {
                counts += StringUtils.countMatches(valueEditText,  word.substring(0,1) + origin + word.substring(1,2));
            }
        }
        return counts;
    }

    /**
     * Counts the padded query plus each boundary variant of the mode; returns 0 until
     * convertTypeMatches has set a non-empty query.
     */
    private Integer countMatches() {
        Integer counts = 0;
        if (mSearchQueryOrigin == null ) {
            return 0;
        }
        if (mSearchQueryOrigin != null && mSearchQueryOrigin.length() > 0) {
            counts = StringUtils.countMatches(valueEditText, mSearchQuery) ;
            String origin = queryOriginForSnapshot();

            switch (typeMatch) {
                case 2: {
                    // Mode 2 also accepts a newline on either side or on both: "\ncat\n", "\ncat "
                    // and " cat\n".
                    counts +=  StringUtils.countMatches(valueEditText, "\n" + origin + "\n") +  StringUtils.countMatches(valueEditText, "\n" + origin + " ")
                            + StringUtils.countMatches(valueEditText, " " + origin + "\n");
                    counts += countMatchesWord(); }
                break;
                case 3: {
                    counts +=  StringUtils.countMatches(valueEditText, "\n" + origin);
                    counts += countMatchesWord(); }
                break;
                case 4: {
                    counts +=  StringUtils.countMatches(valueEditText, origin + "\n");
                    counts += countMatchesWord(); }
                break;
                default:  break;
            }

            return counts;
        }

        return  counts;
    }

    /**
     * Returns the earliest offset from start of any charactersWords variant, merged with
     * foundIndex; a foundIndex of 0 or below is left out of that minimum. Example: variants at 30
     * and 18 with foundIndex 25 give 18; with no variant, foundIndex comes back unchanged, even
     * -1.
     */
    Integer getIndexOfWord(int start, Integer foundIndex ) {
        List<Integer> indexs = new ArrayList<Integer>();
        String origin = queryOriginForSnapshot();
        for (String word: charactersWords) {
            Integer indexWord = -1;
            if (typeMatch == 3) {
                indexWord = valueEditText.indexOf(word.substring(0,1) + origin, start);
            } else if (typeMatch == 4) {
                indexWord = valueEditText.indexOf(origin + word.substring(1,2), start);
            } else if (typeMatch == 2) {
                indexWord = valueEditText.indexOf(word.substring(0,1) + origin + word.substring(1,2), start);
            }
            if (indexWord != -1) {
                indexs.add(indexWord);
            }
        }

        if (indexs.size() > 0) {
            if (foundIndex > 0) {
                indexs.add(foundIndex);
            }
            return indexs.stream().reduce(Integer::min).get();
        }

        return  foundIndex;
    }

    /**
     * Backward mirror of getIndexOfWord: the latest variant at or before lastIndex, merged with a
     * positive foundIndex by maximum.
     */
    Integer getLastIndexOfWord(int lastIndex, Integer foundIndex) {
        List<Integer> indexs = new ArrayList<Integer>();
        String origin = queryOriginForSnapshot();
        for (String word: charactersWords) {
            Integer indexWord = -1;
            if (typeMatch == 3) {
                indexWord = valueEditText.lastIndexOf(word.substring(0,1) + origin, lastIndex);
            } else if (typeMatch == 4) {
                indexWord = valueEditText.lastIndexOf(origin + word.substring(1,2), lastIndex);
            } else if (typeMatch == 2) {
                indexWord = valueEditText.lastIndexOf(word.substring(0,1) + origin + word.substring(1,2), lastIndex);
            }
            if (indexWord != -1) {
                indexs.add(indexWord);
            }
        }

        if (indexs.size() > 0) {
            if (foundIndex > 0) {
                indexs.add(foundIndex);
            }
            return indexs.stream().reduce(Integer::max).get();
        }

        return foundIndex;
    }

    /**
     * Finds the first replace-mode match at or after start, as the offset of its leading boundary
     * in modes 2 and 3. It rebuilds the snapshot first, so the search reflects the current editor
     * text.
     */
    private Integer getIndexOf(int start) {
        convertTypeMatches(mSearchQueryOrigin);
        Integer lastIndex = valueEditText.indexOf(mSearchQuery, start);
        Integer index = -1;
        String origin = queryOriginForSnapshot();
        switch (typeMatch) {
            case 2: {
                Integer indexNewLBS = valueEditText.indexOf("\n" + origin + "\n", start);
                Integer indexNewSBS = valueEditText.indexOf("\n" + origin + " ", start);
                Integer indexBSNewL = valueEditText.indexOf(" " + origin + "\n", start);
                List<Integer> array = new ArrayList<Integer>();
                array.add(indexNewLBS);
                array.add(indexNewSBS);
                array.add(indexBSNewL);
                // Earliest of the newline variants that were found, or -1 when there are none.
                Integer tmpIndex = array.stream().filter(e -> e != -1).collect(Collectors.toList()).size() > 0
                        ? array.stream().filter(e -> e != -1).collect(Collectors.toList()).stream().reduce(Integer::min).get() : -1;
                index = getIndexOfWord(start, tmpIndex);
                // This groups as (variant found and earlier than the space match) or no space
                // match at all. So with no space match the variant result wins, even -1; otherwise
                // the earlier of the two does. Example: a space match at 40 and "[cat]" at 12 give
                // 12.
                if (index != -1 && index < lastIndex || lastIndex == -1) {
                    return index;
                }
            }
            break;
            case 3: {
                index = getIndexOfWord(start, valueEditText.indexOf("\n" + origin, start));
                if (index != -1 && index < lastIndex || lastIndex == -1) {
                    return index;
                }
            }
            break;
            case 4: {
                index = getIndexOfWord(start, valueEditText.indexOf(origin + "\n", start));
                if (index != -1 && index < lastIndex || lastIndex == -1) {
                    return index;
                }
            }
            break;
            default: {
                return lastIndex;
            }
        }
        return lastIndex;
    }

    /**
     * Backward mirror of getIndexOf that takes the latest match at or before start; unlike
     * getIndexOf it does not rebuild the snapshot, so callers must do that first.
     */
    private Integer getLastIndexOf(int start) {
        Integer lastIndex = valueEditText.lastIndexOf(mSearchQuery, start);
        Integer index = -1;
        String origin = queryOriginForSnapshot();
        switch (typeMatch) {
            case 2: {
                Integer indexNewLBS = valueEditText.lastIndexOf("\n" + origin + "\n", start);
                Integer indexNewSBS = valueEditText.lastIndexOf("\n" + origin + " ", start);
                Integer indexBSNewL = valueEditText.lastIndexOf(" " + origin + "\n", start);

                List<Integer> array = new ArrayList<Integer>();
                array.add(indexNewLBS);
                array.add(indexNewSBS);
                array.add(indexBSNewL);
                Integer tmpIndex = array.stream().filter(e -> e != -1).collect(Collectors.toList()).size() > 0
                        ? array.stream().filter(e -> e != -1).collect(Collectors.toList()).stream().reduce(Integer::max).get() : -1;
                index = getLastIndexOfWord(start, tmpIndex);
                if (index != -1 && index > lastIndex || lastIndex == -1) {
                    return index;
                }
            }
            break;
            case 3: {
                index = getLastIndexOfWord(start, valueEditText.lastIndexOf("\n" + origin, start));
                if (index != -1 && index > lastIndex || lastIndex == -1) {
                    return index;
                } }
            break;
            case 4: {
                index = getLastIndexOfWord(start, valueEditText.lastIndexOf(origin + "\n", start));
                if (index != -1 && index > lastIndex || lastIndex == -1) {
                    return index;
                }
            }
            break;
            default: {
                return lastIndex;
            }
        }
        return lastIndex;
    }

    private void removeMarkers() {
        Spannable spannable = mEditText.getText();
        for(MDBackgroundColorSpan span: spannable.getSpans(0, spannable.length(), MDBackgroundColorSpan.class)) {
            spannable.removeSpan(span);
        }
    }

    private void updateMarkers() {
        removeMarkers();
        // In a text of 10240 characters or more, a query shorter than 2 characters gets no
        // secondary markers.
        if (mEditText.getText().length() >= 10240 && mSearchQuery.length() < 2) {
            return;
        }

        Spannable spannable = mEditText.getText();
        String query = spannable.toString().toLowerCase( Locale.getDefault() );
        int start = query.indexOf(mSearchQuery);
        while (start != -1) {
            // Each occurrence gets its own span; the search resumes after the match, so "aa" in
            // "aaa" is marked once.
            spannable.setSpan(new MDBackgroundColorSpan(WriterApplication.getThemeColor(R.attr.secondary_selection)), start, start + mSearchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = query.indexOf(mSearchQuery, start + mSearchQuery.length());
        }
    }

    /**
     * Removes both kinds of highlight and leaves the selection as it is.
     */
    void cleanup() {
        removeMarkers();
        Spannable spannable = mEditText.getText();
        spannable.removeSpan(mSearchSpan);
    }

    /**
     * Clears the highlights, and toasts only on the first miss since a match was last marked.
     */
    private void notFound() {
        cleanup();

        if (mNotFoundDoWarn)
            mApplication.toast(R.string.search_nothing_found, Toast.LENGTH_SHORT);

        mNotFoundDoWarn = false;
    }

    /**
     * Private subclass used as a tag: removing spans by this class touches only the secondary
     * markers, never mSearchSpan or other background spans in the text.
     */
    private class MDBackgroundColorSpan extends BackgroundColorSpan {
        MDBackgroundColorSpan(int color) {
            super(color);
        }
    }
}
