package net.ia.iawriter.x;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The README's start command: starts the app, saves target/start.png and prints the texts shown
 * (the library's, then those of any dialog over it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startShowsTheLibrary() throws Exception {
        Activity activity = AppLauncher.launch().get();
        AppLauncher.savePng(activity, new File("target/start.png"));
        List<String> texts = AppLauncher.texts(activity.getWindow().getDecorView());
        System.out.println("Screen texts: " + texts);
        for (Dialog dialog : AppLauncher.dialogs()) {
            System.out.println("Dialog texts: " + AppLauncher.texts(dialog.getWindow().getDecorView()));
        }
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.internal_fs_name)));
    }
}
