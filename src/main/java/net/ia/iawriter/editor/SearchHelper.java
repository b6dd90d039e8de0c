package net.ia.iawriter.editor;

import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.widget.Toast;

import java.util.Locale;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.x.R;

import unnamed.AuthHost;

/**
 * Search is case-insensitive: the query and a copy of the text are both lower-cased with the
 * default locale, and indices from the copy are used on the editor text.
 */
class SearchHelper {

    private WriterEditText editor;
    private WriterScrollView scrollView;
    private WriterApplication application;

    private String query;
    private BackgroundColorSpan highlightSpan;

    /**
     * Starts true and is reset to true on every match, so only the first failed search after a
     * match shows the toast; repeated misses stay silent.
     */
    private boolean notFoundPending;

    SearchHelper(WriterApplication application, AuthHost host) {
        this.application = application;
        this.editor = host.findViewById(R.id.editor);
        this.scrollView = host.findViewById(R.id.editor_scroll_view);
        this.query = "";
        this.highlightSpan = new BackgroundColorSpan(WriterApplication.getThemeColor(R.attr.selection));
        notFoundPending = true;
    }

    // Highlight a match and scroll it into the middle of the page
    private void highlightMatch(int startIndex) {

        // Order matters: all matches are marked first, then the secondary spans inside the current
        // match are removed so the single highlightSpan is not covered by them.
        Spannable content = editor.getText();

        // We set the newly selected match as the highlight span
        notFoundPending = true;
        highlightAllMatches();
        MDBackgroundColorSpan[] matches = content.getSpans(startIndex,
                startIndex + query.length(), MDBackgroundColorSpan.class);
        for (MDBackgroundColorSpan span : matches) {
            content.removeSpan(span);
        }
        // The same highlightSpan instance is reused, so setting it moves the current highlight
        // instead of adding another one.
        content.setSpan(highlightSpan, startIndex,
                startIndex + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //Also set it for the selection
        editor.setSelection(startIndex, startIndex + query.length());

        // Scroll the scrollView so that the match is in the middle
        final int y = ((int) ((editor.getLayout().getLineForOffset(startIndex) + 0.5)
                * editor.getLineHeight())) - (scrollView.getHeight() / 2);
        scrollView.smoothScrollTo(0, y);
    }

    /**
     * Only MDBackgroundColorSpan is removed, so the current highlightSpan and any other
     * BackgroundColorSpan in the text survive.
     */
    private void clearMatchHighlights() {
        Spannable content = editor.getText();
        MDBackgroundColorSpan[] oldSpans = content.getSpans(0, content.length(),
                MDBackgroundColorSpan.class);
        for (MDBackgroundColorSpan s : oldSpans) {
            content.removeSpan(s);
        }
    }

    private void highlightAllMatches() {
        clearMatchHighlights();
        //All matches are only highlighted for texts under 10 kiB
        //or for queries of at least two characters
        if (editor.getText().length() < 10240 || query.length() >= 2) {
            Spannable content = editor.getText();
            String contentLC = content.toString().toLowerCase(Locale.getDefault());
            int indexOf = contentLC.indexOf(query);
            while (indexOf != -1) {
                content.setSpan(
                        new MDBackgroundColorSpan(WriterApplication.getThemeColor(R.attr.secondary_selection)),
                        indexOf,
                        indexOf + query.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching resumes after the end of the match, so overlapping matches are not
                // marked: "aa" in "aaa" gives one span at 0.
                indexOf = contentLC.indexOf(query, indexOf + query.length());
            }
        }
    }

    private void reportNotFound() {
        clearSearch();
        if(notFoundPending)
            application.showToast(R.string.search_nothing_found, Toast.LENGTH_SHORT);
        notFoundPending = false;
    }

    void findNext() {
        if (query.length() < 1)
            return;
        String content = editor.getText().toString().toLowerCase(Locale.getDefault());
        // Starts at the selection end so the currently selected match is skipped; search() starts
        // at the selection start so the current match stays selected as the query grows.
        int matchStartAt = content.indexOf(query, editor.getSelectionEnd());
        // If nothing was found, we try from the beginning
        if (matchStartAt < 0) {
            matchStartAt = content.indexOf(query, 0);
            if (matchStartAt < 0) {
                reportNotFound();
                return;
            }
        }
        highlightMatch(matchStartAt);
    }

    void search(String s) {
        query = s.toLowerCase(Locale.getDefault());
        // An empty query clears everything, and findNext and findPrevious then return at once.
        if (query.length() < 1) {
            clearSearch();
            return;
        }
        String content = editor.getText().toString().toLowerCase(Locale.getDefault());
        int matchStartAt = content.indexOf(query, editor.getSelectionStart());
        // If nothing was found, we try from the beginning
        if (matchStartAt < 0) {
            matchStartAt = content.indexOf(query, 0);
            if (matchStartAt < 0) {
                reportNotFound();
                return;
            }
        }
        highlightMatch(matchStartAt);
    }

    void findPrevious() {
        if (query.length() < 1)
            return;
        String content = editor.getText().toString().toLowerCase(Locale.getDefault());
        // Starting one before the selection skips the current match. At position 0 this is −1,
        // lastIndexOf returns −1 and the search wraps to the end.
        int matchStartAt = content.lastIndexOf(query, editor.getSelectionStart() - 1);
        // If nothing was found, we try from the end
        if (matchStartAt < 0) {
            matchStartAt = content.lastIndexOf(query, editor.length());
            if (matchStartAt < 0) {
                reportNotFound();
                return;
            }
        }
        highlightMatch(matchStartAt);
    }

    /**
     * Clears all the search highlights in the EditText
     */
    void clearSearch() {
        //Clear current highlight if there is a match
        clearMatchHighlights();
        // highlightSpan is not an MDBackgroundColorSpan, so it has to be removed on its own.
        editor.getText().removeSpan(highlightSpan);
    }

    // This class has no added functionality but needs to exist
    // so that we can find Md spans and remove them.
    class MDBackgroundColorSpan extends BackgroundColorSpan {

        MDBackgroundColorSpan(int color) {
            super(color);
        }
    }
}
