/*
 * Tests that the backup agent lists each document under the files folder as a backup key and
 * restores entities in FileBackupHelper's format into the same tree. They also check that restore
 * keys resolving outside that folder write nothing there, and that saving a document calls the
 * backup service's dataChanged with the app's package. The round trip backs up, reads the helper's
 * key list by reflection, builds entities from the tree recorded beforehand, wipes the folder and
 * restores. The helpers write files, snapshot the tree as a sorted map and open a state file
 * beside the files folder.
 */
package net.ia.iawriter.x.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;
import android.app.backup.IBackupManager;
import android.os.ParcelFileDescriptor;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.filesystem.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * The backup service creates the agent, backs up and restores. Under Robolectric the framework's
 * native file writer of FileBackupHelper writes no entities, so the test makes them from the
 * agent's own key list, in the framework's entity format, and restores them through the agent.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    /**
     * The helper's key in the dispatcher's map (looked up below), then a colon, put before each
     * file key of an entity.
     */
    private static final String PREFIX = "writer_files_:";

    @Test
    public void backupAndRestoreKeepTheDocumentTree() throws Exception {
        AppLauncher.launch();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // 3000 bytes, so one file is larger than the short texts; it too must come back byte for
        // byte.
        byte[] big = new byte[3000];
        Arrays.fill(big, (byte) 'x');
        write(files, "a.md", "# A".getBytes());
        write(files, "notes/b.md", "b".getBytes());
        write(files, "notes/deep/c.txt", big);
        // A TreeMap, so its keys come sorted, here "/a.md", "/notes/b.md", "/notes/deep/c.txt",
        // matching the sorted key array below.
        Map<String, byte[]> before = tree(files);

        WriterBackupAgent agent = Robolectric.buildBackupAgent(WriterBackupAgent.class).create().get();
        // No old state is given; the output gets no entities under Robolectric, so the expected
        // keys come from the helper's own list afterwards.
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), state(files));
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        // The key list the agent gave its file helper, sorted to match the TreeMap's order.
        String[] keys = ReflectionHelpers.getField(helpers.get("writer_files_"), "mFiles");
        Arrays.sort(keys);
        assertArrayEquals(before.keySet().toArray(new String[0]), keys);

        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        for (String key : keys) {
            input.addEntity(entity(key, before.get(key)));
        }
        // Empties the folder but keeps it, so the restore has to recreate the subfolders itself.
        wipe(files);
        agent.onRestore(input.build(), 1, state(files));
        Map<String, byte[]> after = tree(files);
        assertEquals(before.keySet(), after.keySet());
        for (String key : keys) {
            assertArrayEquals(key, before.get(key), after.get(key));
        }
    }

    @Test
    public void restoreDropsKeysOutsideTheFilesFolder() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File data = files.getParentFile();
        WriterBackupAgent agent = Robolectric.buildBackupAgent(WriterBackupAgent.class).create().get();
        // The first two keys climb above the files folder, one through a subfolder. The third
        // names a sibling folder whose name begins with the files folder's name, which a plain
        // string-prefix check of paths would let through.
        BackupDataInput input = BackupDataInputBuilder.newBuilder()
                .addEntity(entity("/../out.md", "x".getBytes()))
                .addEntity(entity("/notes/../../out2.md", "x".getBytes()))
                .addEntity(entity("/../" + files.getName() + "2/out3.md", "x".getBytes()))
                .addEntity(entity("/in/ok.md", "ok".getBytes()))
                .build();
        agent.onRestore(input, 1, state(files));
        assertFalse(new File(data, "out.md").exists());
        assertFalse(new File(data, "out2.md").exists());
        assertFalse(new File(data, files.getName() + "2").exists());
        assertArrayEquals("ok".getBytes(), Files.readAllBytes(new File(files, "in/ok.md").toPath()));
    }

    @Test
    public void aSaveAsksTheBackupServiceToBackUpThisApp() throws Exception {
        WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
        List<String> asked = new ArrayList<>();
        // A proxy backup service that records the package name of each dataChanged call; every
        // other call returns null.
        BackupManager.sService = (IBackupManager) Proxy.newProxyInstance(IBackupManager.class.getClassLoader(),
                new Class<?>[]{IBackupManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dataChanged")) asked.add((String) args[0]);
                    return null;
                });
        try {
            app.mFileManager.getFs("documents").save(new FileInfo("documents", "/", "a.md"), "a");
        } finally {
            // Clears the static field even if the save throws, so later tests do not reach the
            // proxy.
            BackupManager.sService = null;
        }
        // Exactly one request, for this app's package.
        assertEquals(Arrays.asList("net.ia.iawriter.x"), asked);
    }

    /** An entity as FileBackupHelper writes it: a 16-byte metadata header, then the file. */
    private static BackupDataEntity entity(String key, byte[] content) {
        ByteBuffer buffer = ByteBuffer.allocate(16 + content.length).order(ByteOrder.LITTLE_ENDIAN);
        // An int 1, the octal mode 0600 and a zero long make 4 + 4 + 8 = 16 header bytes,
        // little-endian, followed by the content.
        buffer.putInt(1).putInt(0600).putLong(0).put(content);
        return BackupDataEntity.create(PREFIX + key, buffer.array());
    }

    private static ParcelFileDescriptor state(File files) throws Exception {
        // Kept in the files folder's parent, so the state file never shows up in the tree being
        // compared.
        return ParcelFileDescriptor.open(new File(files.getParentFile(), "backup.state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
    }

    private static void write(File files, String path, byte[] content) throws Exception {
        File file = new File(files, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** Every file under the folder by "/relative/path", with its content. */
    private static Map<String, byte[]> tree(File files) throws Exception {
        Map<String, byte[]> tree = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(files.toPath())) {
            // The stream's iterator is cast to Iterable for the loop; only regular files are kept,
            // so folders get no entries.
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Keys are "/" plus the relative path, e.g. notes/b.md becomes "/notes/b.md", the
                // form the helper's keys take.
                tree.put("/" + files.toPath().relativize(path), Files.readAllBytes(path));
            }
        }
        return tree;
    }

    private static void wipe(File dir) {
        // A folder's contents are deleted before the folder itself, because File.delete leaves a
        // non-empty folder in place.
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                wipe(file);
            }
            file.delete();
        }
    }
}
