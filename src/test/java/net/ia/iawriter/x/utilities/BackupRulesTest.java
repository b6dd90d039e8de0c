/*
 * Seeds twelve backup copies of one file at fixed ages, runs BackupHelper's thinning off the main
 * thread, then reads back the ages that remain.
 */
package net.ia.iawriter.x.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.ia.iawriter.x.filesystem.FileInfo;

/** Backup thinning by RemoveRule: the newest copy stays, and each window keeps copies its gap apart. */
@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {

    private static final long MIN = 60_000L;
    private static final long HOUR = 60 * MIN;
    private static final long DAY = 24 * HOUR;

    @Test
    public void thinningKeepsOneCopyPerGapInEachWindowAndAllOlderThanAWeek() throws Exception {
        FileInfo file = new FileInfo("documents", "/rules", "Thin.md");
        // A single clock reading is used both to seed the copies and to turn the kept dates back
        // into exact ages.
        long t = System.currentTimeMillis();
        long[] ages = {0, MIN, 3 * MIN, 4 * MIN, 30 * MIN, 40 * MIN, 5 * HOUR, 6 * HOUR,
                3 * DAY, 3 * DAY + HOUR, 30 * DAY, 30 * DAY + MIN};
        for (long age : ages) {
            BackupRecords.seed(file, "text", t - age);
        }
        BackupRecords.offMain(() -> {
            BackupHelper.backupsToRemoveFromSortedBackups(file);
            return null;
        });
        List<Long> kept = BackupRecords.offMain(() -> BackupHelper.readAllFileInfoBackup(file)).stream()
                .map(backup -> t - backup.getBackupDate()).collect(Collectors.toList());
        // The copies aged 1 min, 4 min, 40 min, 6 h and 3 d 1 h are removed. Both 30-day copies
        // stay, though they are one minute apart. The kept list comes back newest first.
        assertEquals(Arrays.asList(0L, 3 * MIN, 30 * MIN, 5 * HOUR, 3 * DAY, 30 * DAY, 30 * DAY + MIN), kept);
    }
}
