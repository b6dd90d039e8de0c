package net.ia.iawriter.x;

import androidx.core.content.FileProvider;
import androidx.work.impl.WorkManagerImpl;

import net.ia.iawriter.x.filesystem.DriveFs;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * On a device each start of the app is a new process; Robolectric runs every test's Application in
 * one JVM. Before each test's Application is made, this drops WorkManager's process-wide instance,
 * so that the app's first WorkManager.getInstance builds one for that Application (through its
 * Configuration.Provider), FileProvider's cache of roots (each test has other data folders) and
 * DriveFs's Drive service, as in a new process.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        DriveFs.mService = null;
    }
}
