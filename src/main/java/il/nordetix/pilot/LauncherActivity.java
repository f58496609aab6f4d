/*
 * Forwards every launch to MainActivity and finishes. The setup action adds a setup extra.
 * Otherwise the forward is tagged as a conversation launch only for a fresh launcher-icon start
 * that is not from history, on an unlocked, interactive device, from a caller LauncherTrust
 * accepts.
 */
package il.nordetix.pilot;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

public final class LauncherActivity extends Activity {
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    Intent request = getIntent();
    Intent target = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if ("il.nordetix.pilot.OPEN_SETUP".equals(request.getAction())) {
      target.putExtra("setup", true);
    } else {
      boolean trustedMainIcon = Intent.ACTION_MAIN.equals(request.getAction())
          && request.hasCategory(Intent.CATEGORY_LAUNCHER);
      boolean restored = (request.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
      boolean unlocked = getSystemService(PowerManager.class).isInteractive()
          && !getSystemService(KeyguardManager.class).isKeyguardLocked();
      ConversationLaunchGate.Source trustedSource = LauncherTrust.source(this);
      // saved == null excludes a recreated instance, so only a first creation can carry the tag.
      if (saved == null && trustedMainIcon && !restored && unlocked
          && trustedSource != ConversationLaunchGate.Source.REJECTED) {
        target.setAction("native_conversation_launch").putExtra("launch_source", trustedSource.name());
      }
    }
    startActivity(target);
    finish();
  }
}
