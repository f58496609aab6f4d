package il.nordetix.pilot;

import static il.nordetix.pilot.LaunchTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class InvitationTest {
  @Test public void serviceRingsAndTheDeclineActionReachesTheServer() throws Exception {
    ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    PilotService service;
    PendingIntent decline;
    try (PilotHost host = new PilotHost("1")) {
      LaunchTest.pair(host, "1");
      host.invitations.add("inv-1");
      service = Robolectric.setupService(PilotService.class);
      await(() -> notifications.getNotification(2) != null);
      decline = notifications.getNotification(2).actions[0].actionIntent;
      decline.send();
      await(() -> "decline".equals(host.responses.get("inv-1")));
      assertNull(notifications.getNotification(2));
    }
    // With the server gone, the failed decline is the status that the service's notification shows.
    decline.send();
    await(() -> PilotService.lastStatus.contains("\u05d3\u05d7\u05d9\u05d9\u05d4"));
    service.onDestroy();
    String failed = PilotService.lastStatus;
    Notification status = shadowOf(Robolectric.setupService(PilotService.class)).getLastForegroundNotification();
    assertEquals(failed, status.extras.getString(Notification.EXTRA_TITLE));
  }
}
