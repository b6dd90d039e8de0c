/*
 * Tests how shared texts are rebuilt from the database in key order and how the owner index is
 * listed. Each test writes nodes under the static `CollaborationHelper.mDatabase`, then asks the
 * application's `CollaborationHelper` to rebuild or publish. Callbacks are queued, so
 * `AppLauncher.idle()` runs them before any assertion. `reset` wipes the whole database after
 * every test, so texts and owner entries never carry over between tests.
 */
package net.ia.iawriter.x.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.firebase.CollaborationHelper.FirebaseText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rebuilding a shared text from its checkpoint and history, over the database's key order. */
@RunWith(RobolectricTestRunner.class)
public class CollaborationRulesTest {

    private final CollaborationHelper mHelper =
            ((WriterApplication) RuntimeEnvironment.getApplication()).mCollaborationHelper;
    private final DatabaseReference mTexts = CollaborationHelper.mDatabase.child("texts");

    @After
    public void reset() {
        // Clears the root rather than only `texts`, because `publishText` also writes under
        // `owners`.
        CollaborationHelper.mDatabase.removeValue();
    }

    @Test
    public void theCheckpointStartsTheTextAndLaterHistoryIsAppliedInKeyOrder() {
        // With history ops read as retain n, delete n (when negative) and insert text, the
        // expected result traces as "hello" + c2 (retain 5, insert " world") = "hello world", then
        // c3 (retain 6, delete 5, insert "there") = "hello there".
        mTexts.child("t1/checkpoint").setValue(CollaborationJobsTest.checkpoint("c1", "hello"));
        // Written out of order; c0 lies before the checkpoint and c1 is the checkpoint's own entry.
        history("t1", "c3", 6L, -5L, "there");
        history("t1", "c2", 5L, " world");
        history("t1", "c1", "hello");
        history("t1", "c0", "ignored");
        assertEquals("hello there", rebuild("t1").content);
    }

    @Test
    public void withoutACheckpointTheHistoryBuildsTheTextUntilAnEntryDoesNotCoverIt() {
        // Trace: h1 gives "abc"; h2 keeps "a", inserts "X", drops "b" and keeps "c", giving "aXc".
        // h3 retains only 1 of 3 characters, so rebuilding stops there and h4's "!" never lands.
        history("t2", "h1", "abc");
        history("t2", "h2", 1L, "X", -1L, 1L);
        history("t2", "h3", 1L);
        history("t2", "h4", 3L, "!");
        FirebaseText text = rebuild("t2");
        assertEquals("aXc", text.content);
        // Starting from `changed = true`, false here shows the rebuilt text was marked as matching
        // the database.
        assertFalse(text.changed);

        FirebaseText untouched = new FirebaseText("owner", "documents", "/", "kept");
        untouched.id = "t3";
        untouched.changed = true;
        // Nothing was written under t3, so the same object comes back with its content and its
        // `changed` flag kept.
        FirebaseText same = rebuild(untouched);
        assertSame(untouched, same);
        assertEquals("kept", same.content);
        assertTrue(same.changed);
    }

    @Test
    public void theOwnerIndexListsTextsInPublishOrder() {
        List<String> published = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            published.add(mHelper.publishText(new FirebaseText("owner", "documents", "/", "text " + i)));
        }
        final List<String> listed = new ArrayList<>();
        CollaborationHelper.mDatabase.child("owners/owner").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot entry : snapshot.getChildren()) {
                    // Children arrive in key order, so matching `published` means the index keys
                    // sort in the order the texts were published.
                    listed.add(entry.getValue(String.class));
                }
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs the queued single-value callback; without it `listed` would still be empty.
        AppLauncher.idle();
        assertEquals(published, listed);
        assertEquals(30, mHelper.getUserTextCount());
    }

    private void history(String id, String key, Object... ops) {
        // Stores the ops as a list under texts/<id>/history/<key>/o.
        mTexts.child(id).child("history").child(key).child("o").setValue(Arrays.asList(ops));
    }

    private FirebaseText rebuild(String id) {
        // Stale content and `changed = true` make it visible whether the rebuild overwrote them.
        FirebaseText text = new FirebaseText("owner", "documents", "/", "stale");
        text.id = id;
        text.changed = true;
        return rebuild(text);
    }

    private FirebaseText rebuild(FirebaseText text) {
        // A one-element array lets the lambda store the result. It stays null if the callback
        // never fires.
        final FirebaseText[] result = new FirebaseText[1];
        mHelper.otGetText(text, retrieved -> result[0] = retrieved);
        AppLauncher.idle();
        return result[0];
    }
}
