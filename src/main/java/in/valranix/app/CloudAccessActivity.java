/*
 * Lets the user verify, refresh, remove or locally forget one saved cloud access key for the
 * server origin passed in the launching intent. Each network action goes through perform, which
 * disables the controls and runs the request on a single background thread. It then applies the
 * result on the UI thread only if the activity is alive and no newer action, stop or destroy has
 * bumped the generation counter. Outcomes are written to CloudCredentials, and showSaved redraws
 * the status card from whatever the store now holds. When the origin is invalid, onCreate returns
 * before building the key field and buttons, so those fields stay null.
 */
package in.valranix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/** Explicitly verifies capabilities without ever transmitting message text. */
public final class CloudAccessActivity extends Activity {
  /**
   * Background half of an action; runs on the worker thread and may block on the network.
   */
  private interface Fetch { JSONObject run() throws Exception; }
  /**
   * UI-thread half; if it throws, a generic not-confirmed message is shown instead of the action's
   * failure message.
   */
  private interface Complete { void run(JSONObject result) throws Exception; }

  /**
   * A single thread, so queued requests run one at a time in submission order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final CloudAccessClient client = new CloudAccessClient();

  private EditText key;
  private TextView status;
  private Button verify;
  private Button refresh;
  private Button remove;
  private Button forget;
  private String origin;
  private CloudCredentials store;
  private Future<?> pending;
  /**
   * Incremented for each new action and on stop or destroy; a callback whose captured id no longer
   * matches is dropped.
   */
  private int generation;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // This screen briefly handles a service key, so prevent screenshots and
    // recent-app thumbnails while it is active.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    store = new CloudCredentials(this);
    HawkUi ui = new HawkUi(this, "Cloud access",
        "Cloud scans are optional. Use an individual key supplied privately by your trusted server operator. Never enter an OpenAI API key, OTP or bank PIN.");
    try {
      // Normalises and validates the intent's origin; an invalid or missing value ends setup
      // early.
      origin = CloudPolicy.origin(getIntent().getStringExtra("origin"), BuildConfig.DEBUG);
    } catch (Exception e) {
      ui.text("Set a valid analysis server in Server settings first.", 16);
      return;
    }
    ui.text("Selected server: " + origin
        + "\nVerifying access sends only the key to this server, without message text.", 16);
    key = ui.input("Individual cloud access key", 256);
    key.setSingleLine(true);
    key.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    // Turning off state saving and frozen text keeps the typed key out of the saved instance
    // state; the flags above and below keep it out of suggestions, keyboard learning and autofill.
    key.setSaveEnabled(false);
    key.setFreezesText(false);
    key.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    // The autofill setting exists only from API level 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }
    status = ui.card("");
    verify = ui.button("Verify and save access", this::verifyNew);
    refresh = ui.button("Check saved access status", this::checkSaved);
    remove = ui.button("Remove access from server and phone", this::confirmRemoval);
    forget = ui.button("Forget key on this phone only", () -> {
      new AlertDialog.Builder(this)
          .setTitle("Forget saved key?")
          .setMessage("This removes the key from this phone. It does not revoke server access, delete a family account or confirm a previous server deletion. Contact the server operator if you need revocation.")
          .setNegativeButton("Cancel", null)
          .setPositiveButton("Forget locally", (d, i) -> {
            // A purely local removal; no request is sent, and the store's delete also removes its
            // keystore key.
            try { store.delete(); key.setText(""); showSaved(); }
            catch (Exception e) { status.setText("Could not remove the saved key. No server action was attempted."); }
          }).show();
    });
    showSaved();
  }

  /**
   * Locks all four buttons and the key field while a request runs, so a second action cannot start
   * on top of it.
   */
  private void busy(boolean value) {
    for (Button b : new Button[]{verify, refresh, remove, forget}) b.setEnabled(!value);
    key.setEnabled(!value);
  }

  private void showSaved() {
    try {
      // load returns null when no file exists and throws on an unreadable or invalid one, which
      // lands in the catch below.
      JSONObject record = store.load();
      status.setText(record == null
          ? "No cloud key saved. On-device scanning is available without one."
          : "Saved access for: " + record.getString("origin")
              + "\nExpires: " + new Date(record.getLong("expires_at") * 1000L)
              + "\nChanging the analysis server never transfers this key to the new server. Cloud access removal does not delete family registration.");
    } catch (Exception e) {
      status.setText("Saved access could not be opened. It has not been replaced. You can forget it locally; contact the operator for server revocation.");
    }
  }

  private void perform(Fetch fetch, Complete complete, String failureMessage) {
    // Example: verify is tapped and gets id 3, then the screen stops before the reply; onStop
    // raises generation to 4, so the reply's check 3 != 4 discards it.
    final int id = ++generation;
    busy(true);
    status.setText("Contacting the displayed server…");
    pending = worker.submit(() -> {
      try {
        JSONObject result = fetch.run();
        runOnUiThread(() -> {
          // All writes to generation happen on the UI thread, so this check and the increments
          // never race.
          if (isDestroyed() || id != generation) return;
          busy(false);
          try { complete.run(result); }
          catch (Exception e) { status.setText("The action could not be confirmed or saved. Existing access has not been silently replaced."); }
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          if (isDestroyed() || id != generation) return;
          busy(false);
          status.setText(failureMessage);
        });
      }
    });
  }

  private void verifyNew() {
    try {
      // Refuses to add a key while any record, for any origin, is stored; save would also reject a
      // record with a different origin, client or token.
      if (store.load() != null) {
        status.setText("Manage or remove the saved key before adding another. It will not be silently replaced.");
        return;
      }
      String token = key.getText().toString().trim();
      // Throws on a malformed key before anything is sent, which lands in the catch below.
      CloudPolicy.capability(token);
      // The field is cleared before the request; the key now lives only in the captured token.
      key.setText("");
      perform(() -> {
        JSONObject status = client.request(origin, token, "GET", "/v1/access/status", null);
        // Builds the record from the server's status reply and the current time in seconds, so an
        // already-expired grant fails here and shows the failure message.
        return CloudCredentials.verified(origin, token, status, System.currentTimeMillis() / 1000L);
      }, record -> { store.save(record); showSaved(); },
      "Access was not verified or saved. Check the server, key and phone date; use on-device scanning meanwhile.");
    } catch (Exception e) {
      status.setText("Use a valid individual access key. Unreadable existing credentials must be managed first.");
    }
  }

  private void checkSaved() {
    try {
      // forOrigin throws when nothing is stored or when the stored record fails its origin or
      // expiry check.
      final JSONObject saved = store.forOrigin(origin);
      perform(() -> {
        JSONObject fresh = client.request(origin, saved.getString("token"),
            "GET", "/v1/access/status", null);
        return CloudCredentials.verified(origin, saved.getString("token"), fresh,
            System.currentTimeMillis() / 1000L);
      }, fresh -> {
        // The refreshed record must name the same client as the saved one; save itself also
        // requires the same origin and token.
        if (!fresh.getString("client_id").equals(saved.getString("client_id"))) {
          throw new IllegalStateException();
        }
        store.save(fresh);
        showSaved();
      }, "Saved access could not be confirmed. It may be expired, revoked or unavailable. A failed check does not prove deletion.");
    } catch (Exception e) {
      status.setText("No usable key for this selected server. Check its saved origin/expiry; you can forget the key locally. On-device scanning remains available.");
    }
  }

  private void confirmRemoval() {
    try {
      final JSONObject saved = store.forOrigin(origin);
      new AlertDialog.Builder(this)
          .setTitle("Remove cloud access?")
          .setMessage("Send a deletion request to " + origin
              + " for this individual API access. This does not delete your family account, provider records or backups. The phone key is removed only after a matching server confirmation.")
          .setNegativeButton("Cancel", null)
          .setPositiveButton("Remove access", (d, i) -> perform(
              () -> client.request(origin, saved.getString("token"), "DELETE", "/v1/access", null),
              result -> {
                // Both flags must be real Booleans, removal true and family deletion false; a
                // missing or differently typed value counts as unconfirmed and the key is kept.
                if (!Boolean.TRUE.equals(result.opt("cloud_access_removed"))
                    || !Boolean.FALSE.equals(result.opt("family_account_deleted"))) {
                  throw new IllegalStateException();
                }
                JSONObject current = store.load();
                // Re-reads the store so a key that was changed or forgotten while the request was
                // in flight is not deleted by this older confirmation.
                if (current == null || !current.getString("token").equals(saved.getString("token"))) {
                  throw new IllegalStateException();
                }
                store.delete();
                showSaved();
                status.append("\nServer confirmed removal of this API access. Family registration was not deleted.");
              },
              "Server removal was not confirmed. The phone key was retained. A timeout, 401 or retry does not prove that deletion completed; contact the operator or forget locally."))
          .show();
    } catch (Exception e) {
      status.setText("No current key for this server. Expired/unreadable access may need operator revocation. Forget locally is a separate option.");
    }
  }

  @Override protected void onStop() {
    // Invalidates any queued callback, interrupts the running task and disconnects its open
    // connection.
    generation++;
    if (pending != null) pending.cancel(true);
    client.cancel();
    // key is null when onCreate stopped at an invalid origin; otherwise the typed text is wiped
    // and the controls re-enabled, because the discarded callback will not do it.
    if (key != null) { key.setText(""); busy(false); }
    super.onStop();
  }

  @Override protected void onDestroy() {
    generation++;
    client.cancel();
    // Interrupts any running task and stops the worker permanently.
    worker.shutdownNow();
    super.onDestroy();
  }
}
