package net.ia.iawriter.x.application;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.ia.iawriter.x.buyDialog.BuyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WriterApplicationTest {

    @Test
    public void manifestApplicationBuildsItsParts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WriterApplication);
        WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
        assertSame(app, WriterApplication.getContext());
        assertNotNull(app.mFileManager);
        assertNotNull(app.mStyleCheckManager);
        assertNotNull(app.mCollaborationHelper);

        // The component injects one BillingManager into every screen.
        BuyDialog first = new BuyDialog();
        BuyDialog second = new BuyDialog();
        app.component.inject(first);
        app.component.inject(second);
        assertNotNull(first.billingManager);
        assertSame(first.billingManager, second.billingManager);
    }
}
