/*
 * Connects the app to Firebase Realtime Database and Auth for shared texts. The constructor
 * enables offline persistence, opens the shared root reference and registers as auth listener. On
 * sign-in, that listener loads the user's profile into mUser and mirrors its text count in shared
 * preferences. publishText writes a new text under a random key, indexes it under its owner and
 * raises the owner's count in a transaction. otGetText rebuilds a text by reading its checkpoint,
 * then replaying history entries as retain, delete and insert operations, and startSignIn launches
 * the themed FirebaseUI sign-in screen.
 */
package net.ia.iawriter.x.firebase;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.security.WriterObfuscator;

public class CollaborationHelper implements FirebaseAuth.AuthStateListener {
    /**
     * Request code handed to startActivityForResult in startSignIn, so the calling activity's
     * onActivityResult can recognise the sign-in result.
     */
    public static final int REQUEST_SIGN_IN = 125;
    public static final String COLLABORATION_BASE_URL = "https://editor.iawriter.com";
    public static final int MAX_FREE_TEXTS = 1;
    private final WriterApplication mApplication;
    /**
     * Static, so every instance shares it, and each construction reassigns it to the database
     * root.
     */
    public static DatabaseReference mDatabase;
    /**
     * Latest known profile; it is replaced when the profile loads on sign-in and inside
     * publishText's transaction, and read by getUserTextCount.
     */
    private FirebaseUser mUser;

    public CollaborationHelper(WriterApplication application) {
        // Firebase requires persistence to be set before the database instance is otherwise used,
        // so this call comes before getReference.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        mApplication = application;

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Starts from the count saved in preferences, so a value exists before the profile loads;
        // that is -1 if none was ever saved.
        mUser = new FirebaseUser(getBackupTextCount());

        // Firebase also calls onAuthStateChanged right after registration, so an already signed-in
        // user's profile is read at startup.
        FirebaseAuth.getInstance().addAuthStateListener(this);
    }

    private void backupTextCount(int count) {
        SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
        editor.putInt("setting.textCountBackup", count);
        editor.apply();
    }

    private int getBackupTextCount() {
        return mApplication.mSharedPref.getInt("setting.textCountBackup", -1);
    }

    public int getUserTextCount() {
        return mUser.textCount;
    }

    @Override
    public void onAuthStateChanged(@NonNull final FirebaseAuth firebaseAuth) {
        // Signing out leaves mUser and the backup as they were; only a signed-in user triggers a
        // one-time read of profiles/<uid>.
        if (firebaseAuth.getCurrentUser() != null) {
            mDatabase.child("profiles").child(firebaseAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) {
                    FirebaseUser currentUser = dataSnapshot.getValue(FirebaseUser.class);
                    // A missing profile maps to null, which keeps the previous user and backup.
                    if(currentUser != null) {
                        mUser = currentUser;
                        backupTextCount(mUser.textCount);
                    }
                }
                public void onCancelled(DatabaseError dbe) {}
            });
        }
    }

    public String publishText(FirebaseText text) {
        // The random UUID names the text node and is returned, so the caller can refer to the
        // published text.
        String key = UUID.randomUUID().toString();

        mDatabase.child("texts")
                .child(key)
                .child("metadata")
                .setValue(text);

        // push() only generates a unique, time-ordered child key locally; the next statement
        // writes the text key under it.
        final String idxKey = mDatabase.child("owners")
                .child(text.owner)
                .push()
                .getKey();

        mDatabase.child("owners")
                .child(text.owner)
                .child(idxKey)
                .setValue(key);

        mDatabase.child("profiles")
                .child(text.owner)
                .runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                        FirebaseUser u = mutableData.getValue(FirebaseUser.class);
                        // No stored profile yet: counting starts from zero, so the first text
                        // gives a count of 1.
                        if(u == null) {
                            u = new FirebaseUser();
                        }

                        u.textCount++;
                        mUser = u;

                        backupTextCount(u.textCount);
                        mutableData.setValue(u);

                        return Transaction.success(mutableData);
                    }
                    public void onComplete(DatabaseError dbe, boolean b, DataSnapshot dataSnapshot) {}
                });

        // Returned at once; the writes above finish asynchronously, or are queued while offline
        // through persistence.
        return key;
    }

    /**
     * Two chained asynchronous reads, the checkpoint node and then the history; the listener gets
     * the rebuilt text, or null if either read is cancelled.
     */
    public void otGetText(final FirebaseText text, final GetTextListener listener) {
        final DatabaseReference textRef = mDatabase.child("texts")
                .child(text.id);

        textRef.child("checkpoint")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        otGetTextFromCheckpoint(text, textRef, dataSnapshot.getValue(FirebaseCheckpoint.class), listener);
                    }
                    public void onCancelled(DatabaseError dbe) { if(listener != null) listener.onTextRetrieved(null); }
                });
    }

    private void otGetTextFromCheckpoint(final FirebaseText text, DatabaseReference textRef, final FirebaseCheckpoint checkpoint, final GetTextListener listener) {
        // A checkpoint is used only when its o list has a non-null first element, which becomes
        // the starting text.
        if(checkpoint != null && checkpoint.o != null && !checkpoint.o.isEmpty() && checkpoint.o.get(0) != null) {
            // startAt is inclusive, so the history entry keyed by the checkpoint id comes back
            // first; passing true makes otTransformText drop it rather than replay it onto the
            // checkpoint text.
            textRef.child("history")
                    .orderByKey()
                    .startAt(checkpoint.id)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        public void onDataChange(final DataSnapshot dataSnapshot) {
                            otTransformText(text,
                                    checkpoint.o.get(0),
                                    dataSnapshot,
                                    true,
                                    listener);
                        }

                        public void onCancelled(DatabaseError dbe) {
                            if (listener != null) listener.onTextRetrieved(null);
                        }
                    });
        } else { // No checkpoint, use only changes
            // Without a usable checkpoint, the whole history is replayed onto an empty string.
            textRef.child("history")
                    .orderByKey()
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        public void onDataChange(final DataSnapshot dataSnapshot) {
                            otTransformText(text,
                                    "",
                                    dataSnapshot,
                                    false,
                                    listener);
                        }
                        public void onCancelled(DatabaseError dbe) {
                            if(listener != null) listener.onTextRetrieved(null);
                        }
                    });
        }
    }

    private void otTransformText(FirebaseText fbText, String base, DataSnapshot transformDataset, boolean skipCheckpointEntry, GetTextListener listener) {
        // With no checkpoint and no history, the text is handed back untouched, content and
        // changed included; with a checkpoint, an empty history still yields the checkpoint text
        // below.
        if(!skipCheckpointEntry && !transformDataset.exists()) {
            listener.onTextRetrieved(fbText);
            return;
        }

        StringBuilder strBuild = new StringBuilder(base);

        // Iterate every transformation
        for (DataSnapshot td : transformDataset.getChildren()) {
            FirebaseTransformation tr = td.getValue(FirebaseTransformation.class);

            // Entries that fail to map or lack operations, and the first entry when skipping, fall
            // to the else branch and change nothing.
            if(tr != null && tr.o != null && !skipCheckpointEntry) {
                // Cursor into strBuild; the operations of each entry must together walk across the
                // whole string.
                long offset = 0;
                for (int i = 0; i < tr.o.size(); i++) {
                    Object op = tr.o.get(i);
                    if (op == null) {
                        continue;
                    }
                    // Firebase delivers whole numbers as Long; other numeric types match neither
                    // branch and are ignored.
                    if (op.getClass() == Long.class) {
                        long x = (long) op;
                        // A non-positive number deletes -x characters at the cursor without moving
                        // it: "hello", offset 1, x=-2 gives end=min(5, 1-max(-2,-5))=3, removing
                        // "el" to leave "hlo". Zero deletes nothing, and the clamps keep end
                        // inside the string.
                        if (x <= 0) { // Remove
                            if (offset >= 0 && offset <= strBuild.length()) {
                                long length = strBuild.length();
                                long end = Math.min(length, offset - Math.max(x, -length));
                                strBuild.delete((int) offset, (int) end);
                            }
                            continue;
                        }

                        // A positive number retains, moving the cursor past x unchanged
                        // characters.
                        offset += x;
                    } else if (op.getClass() == String.class) {
                        // A string is inserted at the cursor, which moves past it; "abc" with [1,
                        // "X", 2] reaches offset 1, inserts to get "aXbc" at offset 2, then
                        // retains 2 to end at offset 4, equal to the length.
                        String s = (String) op;
                        // An insert whose cursor lies outside the string is skipped, and the
                        // cursor does not move.
                        if (offset >= 0 && offset <= strBuild.length()) {
                            strBuild.insert((int) offset, s);
                            offset += s.length();
                        }
                    }
                }

                // A cursor that ends anywhere but the end means the entry does not fit the text;
                // replay stops and returns the text built so far, including that entry's partial
                // edits.
                if(offset != strBuild.length()) { // Corrupt entry: stop
                    fbText.content = strBuild.toString();
                    fbText.changed = false;

                    listener.onTextRetrieved(fbText);
                    return;
                }
            } else {
                // Clearing the flag means at most one entry, the first one returned, is skipped.
                skipCheckpointEntry = false;
            }
        }

        // Content just rebuilt from the database is marked as unchanged.
        fbText.content = strBuild.toString();
        fbText.changed = false;

        listener.onTextRetrieved(fbText);
    }

    public static void startSignIn(WriterApplication application, AppCompatActivity activity) {
        application.mOutOfJailTicket = true;

        // The result reaches the activity's onActivityResult with REQUEST_SIGN_IN; the logo
        // follows night mode, and the theme is Abyss or Night in night mode and Day otherwise,
        // with email, Google and Twitter as providers.
        activity.startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setLogo(application.isNightMode() ? R.drawable.ia_logo_night : R.drawable.ia_logo_day)
                        .setAvailableProviders(Arrays.asList(
                                new AuthUI.IdpConfig.EmailBuilder().build(),
                                new AuthUI.IdpConfig.GoogleBuilder().build(),
                                new AuthUI.IdpConfig.TwitterBuilder().build()
                        ))
                        .setTheme(application.isNightMode() ?
                                (application.isNightModeAbyssSelected() ? R.style.FirebaseUIThemeAbyss : R.style.FirebaseUIThemeNight) :
                                R.style.FirebaseUIThemeDay)
                        .build(),
                REQUEST_SIGN_IN
        );
    }

    /**
     * Receives the rebuilt text, or null when a database read is cancelled.
     */
    public interface GetTextListener {
        void onTextRetrieved(FirebaseText retrievedText);
    }

    /**
     * Maps to the texts/<key>/metadata node; its public fields become stored keys, and stored keys
     * with no matching field are ignored on read.
     */
    @IgnoreExtraProperties
    public static class FirebaseText {
        public String id;
        public String owner;
        public boolean locked = false;
        public boolean changed = false;
        public String content;

        public String source_fs;
        public String source_directory;

        /**
         * Firebase needs this no-argument constructor to map snapshots into the class.
         */
        public FirebaseText() {}

        @Exclude
        public String getSourceFs() {
            WriterObfuscator obfuscator = new WriterObfuscator();
            return this.source_fs == null ? null : obfuscator.deobfuscate(this.source_fs);
        }

        @Exclude
        public String getSourceDirectory() {
            WriterObfuscator obfuscator = new WriterObfuscator();
            return this.source_directory == null ? null : obfuscator.deobfuscate(this.source_directory);
        }

        public FirebaseText(String owner, String sourceFs, String sourceDirectory, String content) {
            WriterObfuscator obfuscator = new WriterObfuscator();
            this.owner = owner;

            this.source_fs = obfuscator.obfuscate(sourceFs);
            this.source_directory = obfuscator.obfuscate(sourceDirectory);
            this.content = content;
        }
    }

    // Field names are the keys stored in the database
    public static class FirebaseCheckpoint {
        /**
         * History key at which the checkpoint was taken, used as the inclusive start of the
         * history query.
         */
        public String id;
        public String a;
        /**
         * Only the first element is read, as the text at the checkpoint.
         */
        public List<String> o;
    }

    // Field names are the keys stored in the database
    public static class FirebaseTransformation {
        /**
         * Operations replayed in order: a positive Long retains, a non-positive Long deletes, and
         * a String inserts.
         */
        public List<Object> o;
        public String a;
        public long t;
    }

    public static class FirebaseUser {
        /**
         * Number of texts published, mirrored to the preference backup whenever a new value is
         * loaded or counted.
         */
        public int textCount = 0;

        /**
         * Used by Firebase deserialization and, in publishText, for a profile that does not exist
         * yet.
         */
        public FirebaseUser() {}
        public FirebaseUser(int tCount) {
            textCount = tCount;
        }
    }
}
