package il.nordetix.pilot;

import static android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED;
import static android.app.usage.UsageEvents.Event.KEYGUARD_SHOWN;
import static android.app.usage.UsageEvents.Event.USER_INTERACTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageStatsManager;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class MorningTest {
  final Application app = RuntimeEnvironment.getApplication();
  final ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));

  /** A window of 11:00 to 14:00 in a zone where it is now 12 o'clock. */
  static JSONObject privacy() throws Exception {
    String zone = ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour()).getId();
    return new JSONObject().put("paused", false).put("morning_start", "11:00").put("morning_end", "14:00").put("timezone", zone);
  }

  long signal(JSONObject privacy, String pkg, int... types) throws Exception {
    MorningSignal signal = new MorningSignal(app);
    long now = System.currentTimeMillis();
    for (int i = 0; i < types.length; i++) usage.addEvent(pkg, now + 1 + i, types[i]);
    Thread.sleep(10);
    return signal.latestInteraction(privacy, true);
  }

  @Test public void serviceReportsTheNewestInteractionOnce() throws Exception {
    try (PilotHost host = new PilotHost("1")) {
      LaunchTest.pair(host, "1");
      long now;
      // The service's first tick waits for the state while the host is held, so it sees these events.
      synchronized (host) {
        host.privacy = privacy();
        Robolectric.setupService(PilotService.class);
        now = System.currentTimeMillis();
        usage.addEvent("other.app", now + 1, ACTIVITY_RESUMED);
        usage.addEvent("other.app", now + 2, USER_INTERACTION);
        usage.addEvent(app.getPackageName(), now + 3, ACTIVITY_RESUMED);
        Thread.sleep(10);
      }
      LaunchTest.await(() -> !host.mornings.isEmpty());
      assertEquals(List.of(now + 2), host.mornings);
    }
  }

  @Test public void signalIsZeroWhenPausedOutsideTheWindowLockedOwnOrLockedAgain() throws Exception {
    assertTrue(signal(privacy(), "other.app", ACTIVITY_RESUMED) > 0);
    assertEquals(0, signal(privacy().put("paused", true), "other.app", ACTIVITY_RESUMED));
    assertEquals(0, signal(privacy().put("morning_start", "14:00").put("morning_end", "15:00"), "other.app", ACTIVITY_RESUMED));
    assertEquals(0, signal(privacy(), app.getPackageName(), ACTIVITY_RESUMED));
    assertEquals(0, signal(privacy(), "other.app", ACTIVITY_RESUMED, KEYGUARD_SHOWN));
    shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    assertEquals(0, signal(privacy(), "other.app", ACTIVITY_RESUMED));
  }
}
