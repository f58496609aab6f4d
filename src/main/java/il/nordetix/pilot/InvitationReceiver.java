/*
 * Declines an invitation when a broadcast carries a valid invitation_id. The service is dismissed
 * first. goAsync then keeps the broadcast alive while a one-thread executor reads the stored
 * credential and posts the decline.
 */
package il.nordetix.pilot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class InvitationReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    String id = intent.getStringExtra("invitation_id");
    if (!Policy.validInvitation(id)) return;
    PilotService.dismiss(context);
    final PendingResult pending = goAsync();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> {
      try {
        JSONObject credential = new SecureStore(context).read();
        // With no stored credential, no request is sent and the status is left unchanged.
        if (credential != null) ApiClient.call(credential.getString("baseUrl"), credential.getString("token"), "POST", "/api/device/invitations/" + id + "/respond", new JSONObject().put("response", "decline"));
      } catch (Exception caught) {
        PilotService.lastStatus = "\u05d4\u05e6\u05dc\u05d9\u05dc \u05d1\u05d5\u05d8\u05dc \u05d1\u05de\u05db\u05e9\u05d9\u05e8; \u05dc\u05d0 \u05d4\u05ea\u05e7\u05d1\u05dc \u05d0\u05d9\u05e9\u05d5\u05e8 \u05d3\u05d7\u05d9\u05d9\u05d4 \u05de\u05d4\u05e9\u05e8\u05ea";
      } finally {
        // Runs on every path, including a failed call, so the pending broadcast is always released
        // and the executor stopped.
        pending.finish();
        executor.shutdown();
      }
    });
  }
}
