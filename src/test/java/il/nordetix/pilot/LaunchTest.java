package il.nordetix.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from LauncherActivity, as the home screen does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  static MainActivity launch(Intent request) {
    Activity launcher = Robolectric.buildActivity(LauncherActivity.class, request).setup().get();
    return Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
  }

  static void pair(PilotHost host, String code) throws Exception {
    String token = ApiClient.call(host.origin(), null, "POST", "/api/device/pair", new JSONObject().put("code", code)).getString("token");
    new SecureStore(RuntimeEnvironment.getApplication()).write(new JSONObject().put("baseUrl", host.origin()).put("token", token));
  }

  static View content(Activity activity) { return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

  @Test public void setupPairsThenMainScreenLoadsServer() throws Exception {
    try (PilotHost host = new PilotHost("4711")) {
      MainActivity main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
      ViewGroup form = (ViewGroup) content(main);
      TextView status = (TextView) form.getChildAt(3);
      ((EditText) form.getChildAt(0)).setText(host.origin());
      form.getChildAt(2).performClick();
      assertEquals("\u05d9\u05e9 \u05dc\u05d4\u05d6\u05d9\u05df \u05e7\u05d5\u05d3", status.getText().toString());
      assertEquals(0, host.requests.get());
      ((EditText) form.getChildAt(1)).setText("0000");
      form.getChildAt(2).performClick();
      await(() -> status.getText().toString().equals(new ApiClient.ApiError(403).getMessage()));

      shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_IGNORED);
      ((EditText) form.getChildAt(1)).setText("4711");
      form.getChildAt(2).performClick();
      await(() -> content(main) instanceof WebView && host.origin().equals(shadowOf((WebView) content(main)).getLastLoadedUrl()));
      assertEquals(host.origin(), new SecureStore(main).read().getString("baseUrl"));
      assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
      assertTrue(CookieManager.getInstance().getCookie(host.origin()).startsWith("device_session="));
      assertEquals(PilotService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

      assertTrue(content(launch(new Intent("il.nordetix.pilot.OPEN_SETUP"))) instanceof LinearLayout);
    }
  }
}
