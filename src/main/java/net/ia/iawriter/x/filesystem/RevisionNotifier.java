package net.ia.iawriter.x.filesystem;

/**
 * Runs on the handler thread. It rechecks the listener, which may be removed after posting.
 */
class RevisionNotifier implements Runnable {
    final RevisionLoader task;
    RevisionNotifier(final RevisionLoader task) { this.task = task; }
    @Override
    public void run() {
        //Notify listeners again if file has been updated in cloud
        if (task.wrapper.mFileListener != null) task.wrapper.mFileListener.onChange();
    }
}
