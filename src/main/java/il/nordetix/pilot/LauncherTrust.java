/*
 * Decides whether this launch came from the default home app. It checks whether this activity
 * requires the recents permission, resolves the home activity and checks that home holds the
 * permission. It then identifies the caller by uid and package and passes these facts to
 * ConversationLaunchGate.source. Any exception yields REJECTED.
 */
package il.nordetix.pilot;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

final class LauncherTrust {
  static final String PERMISSION = "android.permission.START_TASKS_FROM_RECENTS";

  static ConversationLaunchGate.Source source(Activity activity) {
    try {
      PackageManager packages = activity.getPackageManager();
      ActivityInfo self = packages.getActivityInfo(activity.getComponentName(), 0);
      boolean protectedEntry = PERMISSION.equals(self.permission);
      ResolveInfo home = packages.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
      if (home == null || home.activityInfo == null) return ConversationLaunchGate.Source.REJECTED;
      boolean homeProtected = packages.checkPermission(PERMISSION, home.activityInfo.packageName) == PackageManager.PERMISSION_GRANTED;
      // Identify the launching app with the best API the platform offers.
      int callerUid = -1;
      String callerPackage = null;
      // API 35+ uses the initial caller and API 34 the launched-from identity; lower levels rely
      // only on the fallback below.
      if (Build.VERSION.SDK_INT >= 35) {
        ComponentCaller caller = activity.getInitialCaller();
        if (caller != null) { callerUid = caller.getUid(); callerPackage = caller.getPackage(); }
      } else if (Build.VERSION.SDK_INT >= 34) {
        callerUid = activity.getLaunchedFromUid();
        callerPackage = activity.getLaunchedFromPackage();
      }
      // getCallingPackage is set only for launches expecting a result, so the caller often stays
      // unknown here.
      if (callerPackage == null && activity.getCallingPackage() != null) {
        callerPackage = activity.getCallingPackage();
        callerUid = packages.getApplicationInfo(callerPackage, 0).uid;
      }
      // Either package or uid makes the caller known, but a home match needs both to equal home's.
      boolean known = !(callerPackage == null && callerUid == -1);
      boolean homeMatch = home.activityInfo.packageName.equals(callerPackage)
          && home.activityInfo.applicationInfo.uid == callerUid;
      return ConversationLaunchGate.source(protectedEntry, homeProtected, known, homeMatch);
    } catch (Exception ignored) { return ConversationLaunchGate.Source.REJECTED; }
  }
}
