/*
 * Robolectric tests of the push service messservice and the background service srv against
 * StubServer. A new token must be stored by the server under the current client, a data message
 * must run one myworker job to success, and a notification message must post one notification with
 * its body. A started srv must save an approved status and end its polling thread when destroyed.
 */
package com.zenrotro.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;

public class PushServiceTest extends ServerTest {

    messservice push() {
        return Robolectric.buildService(messservice.class).create().get();
    }

    @Test
    public void newTokenReachesServer() throws Exception {
        GLOB.id_client = "5";
        push().onNewToken("token-5");
        until(() -> "token-5".equals(server.tokens.get("5")));
    }

    @Test
    public void dataMessageRunsWorker() throws Exception {
        // A data map and no body make this a data-only message.
        push().onMessageReceived(new RemoteMessage("server", Map.of("task", "1"), null));
        until(() -> {
            try {
                // Work is looked up by the worker's class-name tag, and exactly one job must reach
                // SUCCEEDED.
                List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(myworker.class.getName()).get();
                return work.size() == 1 && work.get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void notificationMessageIsShown() {
        // Empty data with a body makes this a notification-only message.
        push().onMessageReceived(new RemoteMessage("server", Map.of(), "Новое задание"));
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Новое задание", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void startedServiceRecordsApproval() throws Exception {
        approvedClient("3", "2");
        GLOB.saveText("id_client", "3", app);
        ServiceController<srv> service = Robolectric.buildService(srv.class).create().startCommand(0, 1);
        // Client 3 is approved with status 3 on the server, so the service must save "3" as regapp
        // and copy it into both status fields.
        until(() -> "3".equals(GLOB.loadText("regapp", app)));
        assertEquals(3, (int) srv.status_app);
        assertEquals(3, (int) GLOB.status_app);
        Thread loop = service.get().thr;
        // Waiting until the loop thread sleeps tests destroy while it is between polls; it must
        // then end within 5 seconds.
        until(() -> loop.getState() == Thread.State.TIMED_WAITING);// sleeping until its next poll
        service.destroy();
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
