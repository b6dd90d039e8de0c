/*
 * Counts the characters, words and sentences of a text snapshot on a background thread, then shows
 * the three numbers in the activity's word-count view. The activity is held weakly, and both
 * doInBackground and onPostExecute return early if it has been collected. The counters are filled
 * in doInBackground and read only in onPostExecute, after it finishes.
 */
package net.ia.iawriter.x.editor;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.text.BreakIterator;
import java.util.Locale;

import net.ia.iawriter.x.R;

public class WordCounter extends AsyncTask<Void, Void, Void> {
    private int mCharacters = 0;
    private int mWords = 0;
    private int mSentences = 0;
    private WeakReference<AppCompatActivity> mActivityReference;
    private String mText;

    WordCounter(AppCompatActivity activity, String text) {
        mActivityReference = new WeakReference<>(activity);
        mText = text;
    }

    private Locale getCurrentLocale(AppCompatActivity activity) {
        return activity.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * A one-character token counts only if it is a letter or digit, while a longer token counts
     * unless it is all whitespace; for "Hi, you." the tokens "Hi", ",", " ", "you" and "." give
     * two words.
     */
    private boolean isWord(String str) {
        if (str.length() == 1) {
            return Character.isLetterOrDigit(str.charAt(0));
        } else if (!"".equals(str.trim())) {
            return true;
        }
        return false;
    }

    /**
     * Any span between sentence boundaries that holds a non-whitespace character counts, so blank
     * stretches are not counted as sentences.
     */
    private boolean isSentence(String str) {
        if (!"".equals(str.trim())) {
            return true;
        }
        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AppCompatActivity activity = mActivityReference.get();
        if (activity == null) {
            return null;
        }

        // Count characters
        mCharacters = mText.length();

        // Count words
        BreakIterator wordIterator = BreakIterator.getWordInstance(this.getCurrentLocale(activity));
        wordIterator.setText(mText);
        int start = 0;
        // first() returns 0, so the first token is empty and rejected; each later token runs from
        // the previous boundary to the next.
        int end = wordIterator.first();
        while (end != BreakIterator.DONE) {
            String token = mText.substring(start, end);
            if (isWord(token)) {
                mWords++;
            }
            start = end;
            end = wordIterator.next();
        }

        // Count sentences
        BreakIterator sentenceIterator = BreakIterator.getSentenceInstance(this.getCurrentLocale(activity));
        sentenceIterator.setText(mText);
        start = 0;
        end = sentenceIterator.first();
        while (end != BreakIterator.DONE) {
            String token = mText.substring(start, end);
            if (isSentence(token)) {
                mSentences++;
            }
            start = end;
            end = sentenceIterator.next();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        AppCompatActivity activity = mActivityReference.get();
        if (activity == null) {
            return;
        }
        ActionBar actionBar = activity.getSupportActionBar();
        // Nothing is shown while the action bar is visible, so the counter appears only when the
        // action bar is hidden or absent.
        if (actionBar != null && actionBar.isShowing()) {
            return;
        }
        View toolbar = activity.findViewById(R.id.word_count);
        toolbar.setVisibility(View.VISIBLE);
        String displayText = activity.getString(R.string.word_counter, mCharacters, mWords, mSentences);
        ((TextView)activity.findViewById(R.id.word_count_text)).setText(displayText);
    }
}
