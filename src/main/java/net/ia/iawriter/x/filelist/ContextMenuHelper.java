/*
 * Enables and shows context-menu actions for the selected files, based on each file's permissions
 * and on the active file system. Rename, delete and move are enabled only for a non-empty
 * selection in which every file allows that action. Copy and backup actions are shown only for a
 * non-empty selection without folders. In the trash, copy, move, rename and backup are hidden and
 * restore is shown.
 */
package net.ia.iawriter.x.filelist;

import android.view.Menu;

import java.util.List;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileManager;

public final class ContextMenuHelper {

	private ContextMenuHelper() {}

	public static void setContextMenuItemsVisibility(Menu menu, List<FileInfo> files, FileManager fileManager) {
		// These flags start true only for a non-empty list, and once a file turns one false the
		// guard stops further checks. The result is true only if every file allows the action. An
		// empty selection leaves all three false.
		boolean allFilesEnabledToRename = !files.isEmpty();
		boolean allFilesEnabledToDelete = !files.isEmpty();
		boolean allFilesEnabledToMove = !files.isEmpty();
		// This starts true for an empty list, so an empty selection hides the copy and backup
		// actions just as folders do. Once a folder is seen it stays true; for a file, a folder
		// and a file it becomes true at the second entry.
		boolean hasDirs = files.isEmpty();
		for (FileInfo f : files) {
			if (allFilesEnabledToRename) {
				allFilesEnabledToRename = f.canRename();
			}
			if (allFilesEnabledToDelete) {
				allFilesEnabledToDelete = f.canDelete();
			}
			if (allFilesEnabledToMove) {
				allFilesEnabledToMove = f.canMove();
			}
			if (!hasDirs) {
				hasDirs = f.isDirectory();
			}
		}
		menu.findItem(R.id.action_rename).setEnabled(allFilesEnabledToRename);
		menu.findItem(R.id.action_delete).setEnabled(allFilesEnabledToDelete);
		menu.findItem(R.id.action_move).setEnabled(allFilesEnabledToMove);

		// Delete is not hidden here, so it stays visible in the trash and follows only its enabled
		// flag.
		if (fileManager.getCurrentFsID().equals("trash")) {
			menu.findItem(R.id.action_copy_documents).setVisible(false);
			menu.findItem(R.id.action_copy_dropbox).setVisible(false);
			menu.findItem(R.id.action_copy_drive).setVisible(false);
			menu.findItem(R.id.action_restore).setVisible(true);

			menu.findItem(R.id.action_move).setVisible(false);
			menu.findItem(R.id.action_rename).setVisible(false);
			menu.findItem(R.id.action_backup).setVisible(false);

		} else {
			// Copy to documents is hidden when documents is already the current file system.
			menu.findItem(R.id.action_copy_documents).setVisible(!files.isEmpty()
					&& !hasDirs
					&& !fileManager.getCurrentFsID().equals("documents"));
			// Dropbox and Drive targets also need the account to be linked and to have synced at
			// least once, as reported by that file system.
			menu.findItem(R.id.action_copy_dropbox).setVisible(!files.isEmpty()
					&& !hasDirs
					&& !fileManager.getCurrentFsID().equals("dropbox")
					&& fileManager.getFs("dropbox").isLinked()
					&& fileManager.getFs("dropbox").hasSynced());
			menu.findItem(R.id.action_copy_drive).setVisible(!files.isEmpty()
					&& !hasDirs
					&& !fileManager.getCurrentFsID().equals("drive")
					&& fileManager.getFs("drive").isLinked()
					&& fileManager.getFs("drive").hasSynced());
			menu.findItem(R.id.action_backup).setVisible((!files.isEmpty() && !hasDirs));

		}
	}

}
