/*
 * Gives each Robolectric test a fresh StubServer and resets the static GLOB and srv fields that
 * would otherwise carry over between tests. After each test it stops the server and clears
 * WorkManager's static instances by reflection, so the next test's App can initialize WorkManager
 * again. approvedClient seeds a registered, approved client, and until waits for asynchronous work
 * by running main-looper tasks.
 */
package com.zenrotro.inspector;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import server.StubServer;

/** Runs each test against the server stand-in, at the address the test configuration gives GLOB.url_server. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    StubServer server;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // The port comes from url_server so the app's requests reach this server; "1.13" is the
        // version it treats as current.
        server = new StubServer(URI.create(GLOB.url_server).getPort(), "1.13");
        GLOB.ServiceAPP = 0;
        GLOB.status_app = srv.status_app = 0;
        GLOB.userRoles = "";
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // WorkManager.initialize throws when an instance already exists, so both static instance
        // fields are set back to null.
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A client registered on the stand-in and approved there by the administrator. */
    void approvedClient(String id, String role) {
        server.clients.put(id, new ConcurrentHashMap<>(Map.of("userF", "Иванов", "userI", "Иван", "userO", "Иванович",
                "userDepo", "D1", "status", "1")));
        // Approval sets the client's status to 3 and gives it the role.
        server.approve(id, role);
    }

    /**
     * Up to 500 rounds of running pending main-looper tasks and sleeping 10 ms, about 5 seconds,
     * stopping once the condition holds; the final assert fails the test on timeout.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(TextView view) {
        return view.getText().toString();
    }
}
