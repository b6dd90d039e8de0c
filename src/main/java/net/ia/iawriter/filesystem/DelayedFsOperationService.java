package net.ia.iawriter.filesystem;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import net.ia.iawriter.application.WriterApplication;

import unnamed.DocumentListener;
import unnamed.JobParameters;
import unnamed.PendingOperation;
import unnamed.PendingOperationQueue;
import unnamed.QueuedJobService;

/**
 * Service handling the delayed filesystem operations in the PendingOperationQueue.
 */
public class DelayedFsOperationService extends QueuedJobService {

	@Override
	public int onRunJob(JobParameters jobParameters) {
		Bundle jobData = jobParameters.getExtras();
		// Missing extras, a missing "fs" name or an unknown filesystem all end the job without
		// rescheduling.
		if (jobData == null)
			return 0;

		String fsType = jobData.getString("fs");
		DocumentListener fs = null;
		if (fsType != null) {
			fs = ((WriterApplication) getApplicationContext()).fileSystems.getFileSystem(fsType);
		}
		if (fs == null)
			return 0;

		// Get the queue for this filesystem.
		boolean moreJobsRequired = false;
		// The queue is read, processed and written back under one lock, so no other writer can
		// interleave with this pass.
		synchronized (PendingOperationQueue.LOCK) {
			ArrayList<PendingOperation> fsQueue = PendingOperationQueue.getQueue(fsType);
			if (fsQueue != null) {
				Iterator<PendingOperation> it = fsQueue.iterator();
				while (it.hasNext()) {
					PendingOperation operation = it.next();
					boolean success = false;
					switch (operation.mOperation) {
						case 1: // Save
							// Get the persisted changes.
							String fsDiffJson = PendingOperationQueue.getChanges(operation.mF1);
							// Save the writer's changes.
							if (fsDiffJson != null) {
								// A save with no persisted changes counts as failed and stays
								// queued.
								success = fs.saveChanges(operation.mF1, fsDiffJson);
							}
							// Remove delayed changes from the queue.
							if (success) {
								PendingOperationQueue.removeChanges(operation.mF1);
							}
							break;
						case 2: // Delete
							success = fs.delete(operation.mF1);
							break;
						case 5: // Make directory
							success = fs.createDirectory(operation.mF1);
							break;
						case 3: // Move
							success = fs.move(operation.mF1, operation.mF2);
							break;
						case 4: // Rename
							success = fs.rename(operation.mF1, operation.mF2);
							break;
						// Unknown codes never succeed, so they block the queue until the attempt
						// limit drops them.
						default:
							// Do nothing for now.
							break;
					}

					// Keep or remove operation from the queue?
					if (success || operation.mAttempts >= 5) {
						// (Eventually) handled success or 5th attempt.
						it.remove();
					} else {
						// Keep the item in the queue for another attempt.
						operation.mAttempts++;
						// Don't attempt any further operations to adhere to the queue.
						// Break early.
						break;
					}
				}
				// If the queue still contains items we still have to reschedule.
				if (fsQueue.size() > 0) {
					moreJobsRequired = true;
				}
				// Written back even when nothing succeeded, so the raised attempt counts are kept.
				PendingOperationQueue.setQueue(fsType, fsQueue);
			}
		}

		// Runs outside the lock after every pass that found a filesystem, even when it had no
		// queue.
		PendingOperationQueue.onQueueProcessed(fsType);

		// 1 reschedules the job, 0 finishes it.
		return (moreJobsRequired ? 1 : 0);
	}
}
