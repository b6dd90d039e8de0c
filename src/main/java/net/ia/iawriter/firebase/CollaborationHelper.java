/*
 * Saves writer texts to a realtime database and rebuilds their content on load. saveText stores a
 * text's metadata under a random key, indexes that key under the owner and increments the owner's
 * profile text count in a transaction. loadText reads the text's checkpoint, syncHistory queries
 * the history from that checkpoint or from the start, and applyHistory replays the edit operations
 * before calling the TextCallback. currentUser holds the profile's count, mirrored to preferences
 * and refreshed by a(FirebaseAuth) when the uid changes.
 */
package net.ia.iawriter.firebase;

import android.content.SharedPreferences;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.x.R;

import unnamed.AuthHost;
import unnamed.DbError;
import unnamed.DbHandle;
import unnamed.DbRef;
import unnamed.Exported;
import unnamed.IgnoreUnknown;
import unnamed.MutableSnapshot;
import unnamed.SecretCipher;
import unnamed.Snapshot;
import unnamed.Tx;
import unnamed.ValueListener;

public class CollaborationHelper implements FirebaseAuth.a {

	public static interface TextCallback {
		public void onTextLoaded(FirebaseText text);
	}
	
	/**
	 * The source file system and directory are stored encrypted by SecretCipher; the getters
	 * decrypt them and pass a null field through as null.
	 */
	@IgnoreUnknown
	public static class FirebaseText {
		public FirebaseText() {}
		public FirebaseText(String owner, String file_system, String source_dir, String content) {
			SecretCipher cipher = new SecretCipher();
			this.owner = owner;
			this.source_fs = cipher.encrypt(file_system);
			this.source_directory = cipher.encrypt(source_dir);
			this.content = content;
		}
		
		@Exported
		public String getSourceDirectory() {
			SecretCipher cipher = new SecretCipher();
			return source_directory == null ? null : cipher.decrypt(source_directory);
		}

		@Exported
		public String getSourceFs() {
			SecretCipher cipher = new SecretCipher();
			return source_fs == null ? null : cipher.decrypt(source_fs);
		}
		public String id;
		public String source_fs;
		public String source_directory;
		public String owner;
		public boolean locked = false;
		public boolean changed = false;
		public String content;
	}
		
	/**
	 * syncHistory uses id as the history key to start from and the first element of o as the
	 * checkpoint text.
	 */
	public static class FirebaseCheckpoint {
		public String id;
		public List<String> o;
		public String a;
	}
	
	public static class FirebaseTransformation {
		public long t;
		public List<Object> o;
		public String a;
	}

	public static class FirebaseUser {
		public FirebaseUser() {}
		public FirebaseUser(int count) {
			this.textCount = count;
		}
		public int textCount = 0;
	}
	
	/**
	 * Returns -1 when nothing is stored, so currentUser starts with a count of -1.
	 */
	private int getTextCountBackup() {
		return this.application.d.getInt("setting.textCountBackup", -1);
	}
	
	private void setTextCountBackup(int count) {
		SharedPreferences.Editor editor = this.application.d.edit();
		editor.putInt("setting.textCountBackup", count);
		editor.apply();		
	}
	
	private final DbRef rootRef;
	private final WriterApplication application;

	private FirebaseUser currentUser;

	/**
	 * Uid of the current profile listener; repeat callbacks for it are skipped, and listeners from
	 * older uids are ignored.
	 */
	private String profileUid;

	public CollaborationHelper(WriterApplication application) {
		DbHandle.getInstance().setPersistenceEnabled(true);
		this.application = application;
		this.rootRef = DbHandle.getInstance().getReference();
		this.currentUser = new FirebaseUser(getTextCountBackup());
		FirebaseAuth.getInstance().a(this);
	}

	public static void startSignIn(WriterApplication application, AuthHost activity) {
		application.o = true;
		activity.startActivityForResult(
			    AuthUI.b().d()
		            .b(application.e() ? R.drawable.ia_logo_night : R.drawable.ia_logo_day)
			            .a(
			                Arrays.asList(
			                        new AuthUI.IdpConfig.b().b(),
			                        new AuthUI.IdpConfig.c().b(),
			                        new AuthUI.IdpConfig.d().b()
			                )
			            )
			            .a(application.e() ? 
			            		application.f() ? R.style.FirebaseUIThemeAbyss : R.style.FirebaseUIThemeNight
			            		: R.style.FirebaseUIThemeDay)
			            .a(),
			    125
			);	    
	}

	private void syncHistory(final FirebaseText doc, final DbRef textRef, final FirebaseCheckpoint checkpoint,
			final TextCallback cb) {

		// A missing, empty or null-headed checkpoint replays the whole history from an empty
		// string.
		if (checkpoint == null || checkpoint.o == null || checkpoint.o.isEmpty() || checkpoint.o.get(0) == null) {
			// No checkpoint for this document, just use all transformations
			textRef.child("history").orderByKey().addValueListener(new ValueListener() {
				@Override
				public void onDataChange(Snapshot snapshot) {
					applyHistory(doc, "", snapshot, false, cb);
				}

				@Override
				public void onCancelled(DbError error) {
					// On cancellation the callback, if given, receives null instead of a text.
					if (cb != null) cb.onTextLoaded(null);
				}
			});
		} else {
			// Start at the given checkpoint
			textRef.child("history").orderByKey().startAt(checkpoint.id).addValueListener(new ValueListener() {
					@Override
					public void onDataChange(Snapshot snapshot) {
						// Start from the checkpoint text and skip the first
						// fetched transformation.
						applyHistory(doc, checkpoint.o.get(0), snapshot, true, cb);
					}

					@Override
					public void onCancelled(DbError error) {
						if (cb != null) cb.onTextLoaded(null);
					}
			});

			
		}
	}
	
	/**
	 * Replays each history entry onto content. A positive Long advances the cursor, a String is
	 * inserted at the cursor and advances it by its length, and a zero or negative Long deletes
	 * that many characters after the cursor without moving it. For example, base "hello" with [2,
	 * "X", -1, 2] becomes "heXllo", then "heXlo", and ends with the cursor at 5, the text's
	 * length.
	 */
	private void applyHistory(FirebaseText doc, String content, Snapshot transformations, boolean skipFirst, TextCallback callback) {
		// With nothing to skip and no history, doc is delivered with its content unchanged.
		if (skipFirst == false && transformations.exists() == false) {
			callback.onTextLoaded(doc);
			return;
		}

		boolean skip = skipFirst;
		StringBuilder builder = new StringBuilder(content);
		for (Snapshot t : transformations.children()) {
			FirebaseTransformation transformation = t.getValue(FirebaseTransformation.class);

			// Apply the retain, delete and insert operations of each transformation
			if (transformation != null && transformation.o != null && skip == false) {
				long pos = 0;
				for (int i = 0; i < transformation.o.size(); i++) {
					long add;
					Object op = transformation.o.get(i);
					if (op == null) continue;
					if (op.getClass() == Long.class) {
						long count = (Long) op;
						if (count <= 0) {
							// For -5 at cursor 3 on a length-4 builder, end is clamped to the
							// length, so only one character is deleted.
							if (pos < 0 || pos > builder.length()) continue;
							long end = count < pos - builder.length() ? builder.length() : pos - count;
							builder.delete((int) pos, (int) end);
							continue;
						}
						add = count;
					} else if (op.getClass() == String.class) {
						String text = (String) op;
						if (pos < 0 || pos > builder.length()) continue;

						builder.insert((int) pos, text);
						add = text.length();
					} else {
						continue;
					}
					pos += add;
				}

				// An entry that does not end exactly at the text's end stops the replay; the text
				// built so far is still delivered.
				if (pos != builder.length()) break;
			}
			// Cleared after every entry, so only the first fetched entry is skipped.
			skip = false;
		}

		doc.content = builder.toString();
		doc.changed = false;
		callback.onTextLoaded(doc);
	}

	public String saveText(FirebaseText file) {
		// The key is returned without waiting for the writes below.
		String publicKey = UUID.randomUUID().toString();
		DbRef textsRef = this.rootRef.child("texts");
		textsRef.child(publicKey).child("metadata").setValue(file);
		DbRef ownersRef = this.rootRef.child("owners");
		String ownerKey = ownersRef.child(file.owner).push().getKey();
		ownersRef.child(file.owner).child(ownerKey).setValue(publicKey);

		// Update metadata on user
		DbRef profileRef = this.rootRef.child("profiles").child(file.owner);
		profileRef.runTransaction(new Tx.Handler() {
			@Override
			public Tx.Result doTransaction(MutableSnapshot snapshot) {
				// A profile that does not exist yet starts from zero, so the first save gives a
				// count of 1.
				FirebaseUser person = snapshot.getValue(FirebaseUser.class);
				if (person == null) person = new FirebaseUser();
				person.textCount += 1;
				currentUser = person;
				setTextCountBackup(person.textCount);
				snapshot.setValue(person);
				return Tx.success(snapshot);
			}
			@Override
			public void onComplete(DbError dbError, boolean committed, Snapshot snap) {}
		});
		
		return publicKey;
	}

	@Override
	public void a(FirebaseAuth auth) {
		final String uid = auth.a() != null ? auth.a().a() : null;
		// Skipping a repeated uid avoids adding a second profile listener for it.
		if (uid != null && uid.equals(profileUid)) return;
		profileUid = uid;
		if (uid != null) {
			DbRef ref = this.rootRef.child("profiles").child(uid);
			ref.addValueListener(new ValueListener() {
				public void onDataChange(Snapshot snapshot) {
					FirebaseUser user = snapshot.getValue(FirebaseUser.class);
					// A listener from an earlier uid, say A after a switch to B, no longer updates
					// currentUser.
					if (user != null && uid.equals(profileUid)) {
						currentUser = user;
						setTextCountBackup(currentUser.textCount);
					}
				}
				public void onCancelled(DbError error) {}
			});
		} 
	}

	public void loadText(final FirebaseText text, final TextCallback callback) {
		// text.id must be set; it selects the stored text.
		final DbRef ref = this.rootRef.child("texts").child(text.id);
		DbRef checkRef = ref.child("checkpoint");
		checkRef.addValueListener(new ValueListener() {
			@Override
			public void onDataChange(Snapshot snapshot) {
				syncHistory(text, ref, snapshot.getValue(FirebaseCheckpoint.class), callback);
			}
			@Override
			public void onCancelled(DbError error) {
				if (callback != null) callback.onTextLoaded(null);
			}
		});
	}
}
