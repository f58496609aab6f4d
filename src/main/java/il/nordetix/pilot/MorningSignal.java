/*
 * Reports the newest eligible usage-event time inside the morning window, or 0. Each
 * latestInteraction call scans events since the previous call, at most 15 seconds back. Unlock
 * state is kept across calls in cursor, unlockedAt and wasUnlocked, so only events after the
 * current unlock count. Usage-stats access must be allowed through AppOpsManager.
 */
package il.nordetix.pilot;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.PowerManager;

import org.json.JSONObject;

final class MorningSignal {
  private final Context context;
  private long cursor = System.currentTimeMillis();
  private long unlockedAt = cursor;
  private boolean wasUnlocked;

  MorningSignal(Context context) { this.context = context; wasUnlocked = unlocked(context); }

  static boolean granted(Context context) {
    AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
    return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
  }

  static boolean unlocked(Context context) {
    PowerManager power = context.getSystemService(PowerManager.class);
    KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
    return power != null && keyguard != null && power.isInteractive() && !keyguard.isKeyguardLocked();
  }

  long latestInteraction(JSONObject privacy, boolean activeForeground) {
    long now = System.currentTimeMillis();
    // Calls 40 s apart scan only the last 15,000 ms, while calls 5 s apart scan from the previous
    // call. The cursor advances even when 0 is returned early.
    long from = Math.max(cursor, now - 15_000);
    cursor = now;
    if (!unlocked(context)) { wasUnlocked = false; return 0; }
    if (!wasUnlocked) { wasUnlocked = true; unlockedAt = now; }
    // A missing paused key defaults to true, so absent privacy settings disable detection.
    if (!activeForeground || !granted(context) || privacy.optBoolean("paused", true) || privacy.optBoolean("morning_done_today", false)
        || !Policy.morningWindow(now, privacy.optString("morning_start"), privacy.optString("morning_end"), privacy.optString("timezone"))) return 0;
    UsageStatsManager usage = context.getSystemService(UsageStatsManager.class);
    if (usage == null) return 0;
    UsageEvents events = usage.queryEvents(from, now);
    if (events == null) return 0;
    UsageEvents.Event event = new UsageEvents.Event();
    long newest = 0;
    while (events.hasNextEvent()) {
      events.getNextEvent(event);
      // min keeps the earliest unlock seen. After KEYGUARD_SHOWN sets MAX_VALUE, the next hide
      // sets unlockedAt to that event's time.
      if (event.getEventType() == UsageEvents.Event.KEYGUARD_HIDDEN) unlockedAt = Math.min(unlockedAt, event.getTimeStamp());
      // Locking again discards interactions seen so far.
      if (event.getEventType() == UsageEvents.Event.KEYGUARD_SHOWN) { unlockedAt = Long.MAX_VALUE; newest = 0; }
      if (Policy.eligibleUsage(event.getEventType(), event.getPackageName(), context.getPackageName(), event.getTimeStamp(), unlockedAt, now, true))
        newest = event.getTimeStamp();
    }
    return newest;
  }
}
