/*
 * Records one queued remote operation that Cache stores as JSON and the worker replays, with mF1
 * as the target and mF2 as the second file for rename and move.
 */
package net.ia.iawriter.x.filesystem;

public class DelayedFsOperation {
  public static final int OPERATION_SAVE = 1;
  public static final int OPERATION_DELETE = 2;
  public static final int OPERATION_RENAME = 3;
  public static final int OPERATION_MOVE = 4;
  public static final int OPERATION_CREATE_DIRECTORY = 5;

  /**
   * The worker only increments mAttempts while it is below this value, so an operation gets six
   * tries in total, at attempt counts 0 through 5, before it is dropped.
   */
  public static final int MAX_ATTEMPTS = 5;

  public int mOperation;
  public int mAttempts = 0;
  public FileInfo mF1;
  public FileInfo mF2;

  public DelayedFsOperation(int operation, FileInfo f1, FileInfo f2) {
    mOperation = operation;
    mF1 = f1;
    mF2 = f2;
  }

  /**
   * Cache calls it with a DelayedFsOperation argument, so this overload is the one used; revisions
   * and mAttempts are ignored.
   */
  public boolean equals(DelayedFsOperation other) {
    return (mOperation == other.mOperation)
        && ((mF1 == null && other.mF1 == null)
            || (mF1 != null && mF1.equalsIgnoreRevision(other.mF1)))
        && ((mF2 == null && other.mF2 == null)
            || (mF2 != null && mF2.equalsIgnoreRevision(other.mF2)));
  }
}
