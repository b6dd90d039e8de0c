/*
 * Replays the delayed-operation queue for the file system named by the "fs" input, in queue order,
 * while holding Cache.sListLock so no new operations can be queued mid-run. Successful operations
 * are removed; the first failure that still has attempts left is counted and ends this run, and an
 * operation out of attempts is dropped and replay goes on. The queue is then written back, stale
 * cache entries are expired, and the worker asks for a retry if anything is left.
 */
package net.ia.iawriter.x.filesystem;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Iterator;

import net.ia.iawriter.x.application.WriterApplication;

public class DelayedFsOperationService extends Worker {

  public DelayedFsOperationService(Context appContext, WorkerParameters workerParams) {
    super(appContext, workerParams);
  }

  @Override
  public Result doWork() {
    String fsName = getInputData().getString("fs");
    boolean haveFailures = false;
    FileSystem fs = fsName != null ? ((WriterApplication) getApplicationContext()).mFileManager.
            getFs(fsName) : null;
    // An unknown or missing file-system name returns success without touching the queue or the
    // cache.
    if (fs == null) return Result.success();
    synchronized (Cache.sListLock) {
      ArrayList<DelayedFsOperation> list = Cache.readDelayedList(fsName);
      if (list != null) {
        Iterator<DelayedFsOperation> iterator = list.iterator();
        while (iterator.hasNext()) {
          DelayedFsOperation dop = iterator.next();
          boolean result = false;
          switch (dop.mOperation) {
            case DelayedFsOperation.OPERATION_SAVE:
              String contents = Cache.readBackupFile(dop.mF1);
              if (contents != null) {
                // For "drive", the save is counted as done without calling the file system when
                // DriveFs.getResult() is true, and the backup is then deleted.
                if (fsName.equals("drive")) {
                  result = true;
                  if (!DriveFs.getResult())
                    result = fs.save(dop.mF1, contents);
                } else result = fs.save(dop.mF1, contents);
              }
              else result = false;
              // A missing backup counts as a failure and uses up an attempt.
              if (result) {
                Cache.deleteBackupFile(dop.mF1);
              }
              break;
            case DelayedFsOperation.OPERATION_DELETE:
              result = fs.delete(dop.mF1);
              break;
            case DelayedFsOperation.OPERATION_RENAME:
              result = fs.rename(dop.mF1, dop.mF2);
              break;
            case DelayedFsOperation.OPERATION_MOVE:
              result = fs.move(dop.mF1, dop.mF2);
              break;
            case DelayedFsOperation.OPERATION_CREATE_DIRECTORY:
              result = fs.createDirectory(dop.mF1);
              break;
          }
          if (result) {
            iterator.remove();
          } else if (dop.mAttempts < DelayedFsOperation.MAX_ATTEMPTS) {
            // The increment is saved because the whole list is rewritten below.
            dop.mAttempts++;
            // Retry later; the remaining operations stay queued.
            break;
          } else {
            // A dropped save keeps its backup entry, since only success deletes it.
            iterator.remove();
          }
        }
        // Operations after a stopping failure were never tried and also count here.
        if (list.size() > 0) {
          haveFailures = true;
        }
        Cache.writeDelayedList(fsName, list);
      }
    }
    // Runs after every replay, with or without failures.
    Cache.deprecate(fsName);
    if (haveFailures) {
      return Result.retry();
    } else {
      return Result.success();
    }
  }
}
