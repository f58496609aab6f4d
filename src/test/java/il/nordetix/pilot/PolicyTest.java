package il.nordetix.pilot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.usage.UsageEvents.Event;

import org.junit.Test;

public class PolicyTest {
  @Test public void invitationIdsThatFitAUrlPath() {
    assertTrue(Policy.validInvitation("inv_7-A"));
    assertTrue(Policy.validInvitation("a".repeat(64)));
    assertFalse(Policy.validInvitation(null));
    assertFalse(Policy.validInvitation(""));
    assertFalse(Policy.validInvitation("a".repeat(65)));
    assertFalse(Policy.validInvitation("../state"));
  }

  @Test public void morningWindowInItsTimeZone() {
    long at = 1_780_000_000_000L; // 2026-05-28 20:26:40 UTC, 23:26:40 in Jerusalem
    assertTrue(Policy.morningWindow(at, "20:26", "20:27", "UTC"));
    assertFalse(Policy.morningWindow(at, "20:27", "21:00", "UTC"));
    assertFalse(Policy.morningWindow(at, "20:00", "20:26", "UTC"));
    assertTrue(Policy.morningWindow(at, "23:00", "23:30", "Asia/Jerusalem"));
    assertFalse(Policy.morningWindow(at, "", "23:30", "Asia/Jerusalem"));
    assertFalse(Policy.morningWindow(at, "23:00", "late", "Asia/Jerusalem"));
    assertFalse(Policy.morningWindow(at, "23:00", "23:30", ""));
  }

  @Test public void eligibleUsageIsAnotherAppsInteractionSinceUnlock() {
    assertTrue(Policy.eligibleUsage(Event.ACTIVITY_RESUMED, "other", "own", 50, 10, 100, true));
    assertTrue(Policy.eligibleUsage(Event.USER_INTERACTION, "other", "own", 10, 10, 10, true));
    assertFalse(Policy.eligibleUsage(Event.ACTIVITY_RESUMED, "other", "own", 50, 10, 100, false));
    assertFalse(Policy.eligibleUsage(Event.ACTIVITY_PAUSED, "other", "own", 50, 10, 100, true));
    assertFalse(Policy.eligibleUsage(Event.ACTIVITY_RESUMED, null, "own", 50, 10, 100, true));
    assertFalse(Policy.eligibleUsage(Event.ACTIVITY_RESUMED, "own", "own", 50, 10, 100, true));
    assertFalse(Policy.eligibleUsage(Event.ACTIVITY_RESUMED, "other", "own", 9, 10, 100, true));
    assertFalse(Policy.eligibleUsage(Event.ACTIVITY_RESUMED, "other", "own", 101, 10, 100, true));
  }
}
