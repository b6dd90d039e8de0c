/*
 * Callback contract signalling that the current file system is being left.
 */
package net.ia.iawriter.x.filelist;

interface OnLeaveFileSystemListener {
	void onLeaveFileSystem();
}
