package com.zenlarix.android.tv.cview;

import com.zenlarix.android.tv.cview.launcher.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Test helper: each test runs against the app started through the launcher, and talks to its
 * bridge as the web UI does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    protected Launcher.App app;
    protected Bridge bridge;

    @Before
    public void startApp() throws Exception {
        // A new app and bridge client are started before every test.
        app = Launcher.start();
        bridge = new Bridge(app);
    }

    @After
    public void stopApp() {
        // As an @After method, this stops the app even when the test fails.
        app.stop();
    }
}
