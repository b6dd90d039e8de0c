/*
 * Checks that a list of collaboration texts written to a cache file by one background task comes
 * back whole through another task, and that reading a file never written hands over null. The
 * reader reports through the list fragment's onCacheRead, which the test overrides to keep the
 * list and count the calls. AppLauncher.idle() after each execute lets that task finish before the
 * next step looks at its result.
 */
package net.ia.iawriter.x.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.firebase.CollaborationHelper.FirebaseText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/** The collaboration list's cache file: written by one task, read back by the other. */
@RunWith(RobolectricTestRunner.class)
public class CollaborationCacheTest {

    /**
     * The last list handed to onCacheRead; null after a read of a cache that does not exist.
     */
    private ArrayList<FirebaseText> mRead;
    /**
     * Counts the callbacks, so a null result can be told apart from no callback at all.
     */
    private int mReads;

    private final CollaborationListFragment mList = new CollaborationListFragment() {
        @Override
        public void onCacheRead(ArrayList<FirebaseText> texts) {
            mRead = texts;
            mReads++;
        }
    };

    @Test
    public void aListWrittenIsReadBackWholeAndAMissingCacheReadsAsNull() {
        // Long enough that the many-byte characters cross the reader's 2048-byte buffers.
        String content = String.join("", Collections.nCopies(1500, "é"));
        // The content is 1500 characters at two UTF-8 bytes each, so 3000 bytes, and the id and
        // locked flag are set too, so the read-back checks more than the constructor's fields.
        FirebaseText text = new FirebaseText("owner", "dropbox", "/Notes", content);
        text.id = "t1";
        text.locked = true;
        new WriteCollaborationCacheAsyncTask("u_collab.json", new ArrayList<>(Collections.singletonList(text))).execute();
        AppLauncher.idle();
        new ReadCollaborationCacheAsyncTask(mList, "u_collab.json").execute();
        AppLauncher.idle();
        assertEquals(1, mRead.size());
        FirebaseText read = mRead.get(0);
        assertEquals("t1", read.id);
        assertEquals(content, read.content);
        assertEquals(true, read.locked);
        assertEquals("/Notes", read.getSourceDirectory());

        // No file of this name was written, yet the callback still fires: the count reaches 2 and
        // the list is null.
        new ReadCollaborationCacheAsyncTask(mList, "other_collab.json").execute();
        AppLauncher.idle();
        assertEquals(2, mReads);
        assertNull(mRead);
    }
}
