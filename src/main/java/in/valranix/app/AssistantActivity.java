/*
 * Answers a safety question either from the local analyzer plus fixed advice or, with consent
 * given per question, from a server assistant endpoint. Questions run one at a time on a single
 * background thread. A generation counter, bumped on every edit, mode toggle, clear, stop and
 * destroy, tags each request so a stale answer is dropped. Cancellation interrupts the task and
 * also disconnects whichever HTTP connection is live, since a blocked read does not wake on
 * interrupt alone.
 */
package in.valranix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssistantActivity extends Activity {
  /**
   * One worker thread, so a new question never runs alongside an older one; onDestroy shuts it
   * down.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final AnalysisClient detector = new AnalysisClient();
  private EditText question;
  private CheckBox cloud;
  private CheckBox consent;
  private TextView answer;
  private Button ask;
  private String origin;
  private Future<?> pending;
  /**
   * Written by the worker and read by the UI thread in cancel, hence volatile.
   */
  private volatile HttpURLConnection active;
  /**
   * Incremented on the UI thread; each worker task compares its captured id against it to decide
   * whether its result is still wanted.
   */
  private volatile int generation;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Keeps the question and answer out of screenshots, screen recordings and the recent-apps
    // preview.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    HawkUi ui =
        new HawkUi(
            this,
            "Safety assistant",
            "Start with the offline safety guide. Optional OpenAI answers require individual cloud access, an enabled server relay and your consent. Answers can be wrong; verify financial decisions independently.");
    question = ui.input("Describe the suspicious message or situation. Remove OTPs, PINs and personal details.", 4000);
    cloud = ui.check("Use OpenAI through my configured server");
    origin = getIntent().getStringExtra("origin");
    ui.text(
        "Cloud destination: "
            + (origin == null ? "not configured" : origin)
            + "/assistant/ask → OpenAI. The offline guide does not use this connection.",
        14);
    ui.text(
        "Cloud access uses the protected key saved for this server. The Cloudflare assistant relay remains disabled until its provider review is complete. No shared relay token or OpenAI API key is entered here.",
        14);
    consent =
        ui.check(
            "Send this question to my server and OpenAI for an AI answer. Provider abuse-monitoring retention may apply. No image, contacts or call content will be attached.");
    consent.setVisibility(android.view.View.GONE);
    answer = ui.card("Offline guide ready. It checks submitted text and provides practical safety steps; it is not a generative AI model.");
    ask = ui.button("Ask offline guide", this::ask);
    ui.button(
        "Clear question and answer",
        () -> {
          // Bumping the generation before cancel makes any result the worker has already posted
          // fail its check and stay off screen.
          generation++;
          cancel();
          question.setText("");
          consent.setChecked(false);
          answer.setText("Cleared. Offline guide ready.");
          ask.setEnabled(true);
        });
    cloud.setOnCheckedChangeListener(
        (view, checked) -> {
          // Switching mode invalidates any running request and clears consent, so consent given in
          // one mode never carries over.
          generation++;
          cancel();
          ask.setEnabled(true);
          consent.setChecked(false);
          consent.setVisibility(checked ? android.view.View.VISIBLE : android.view.View.GONE);
          ask.setText(checked ? "Ask OpenAI with consent" : "Ask offline guide");
          answer.setText(
              checked
                  ? "Cloud is optional and disabled on the server until the operator configures it. Never enter an OpenAI API key in this app."
                  : "Offline guide ready.");
        });
    question.addTextChangedListener(
        new TextWatcher() {
          @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
          @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit discards the shown answer and any request in flight, so an answer never
            // describes text that has since changed.
            generation++;
            cancel();
            ask.setEnabled(true);
            consent.setChecked(false);
            answer.setText("Input changed. Ask again for a new answer.");
          }
          @Override public void afterTextChanged(Editable s) {}
        });
    ui.button(
        "Help me now",
        () -> startActivity(new Intent(this, EmergencyActivity.class)));
  }

  private void ask() {
    String text = question.getText().toString().trim();
    boolean online = cloud.isChecked();
    if (text.isEmpty()) {
      answer.setText("Describe the situation first.");
      return;
    }
    if (online) {
      if (!consent.isChecked()) {
        answer.setText("Consent is required for this question.");
        return;
      }
      try {
        // Checked here on the UI thread to give a specific message; remote checks again on the
        // worker. A missing or unreadable credential lands in the catch below.
        boolean enabled =
            new CloudCredentials(this).forOrigin(origin).getBoolean("assistant_implemented");
        if (!enabled) {
          consent.setChecked(false);
          answer.setText("Cloud assistant is not enabled on this server. Use the offline guide.");
          return;
        }
      } catch (Exception ignored) {
        consent.setChecked(false);
        answer.setText(
            "No usable cloud access for this server. Set it up from Server settings, or use the offline guide.");
        return;
      }
    }
    // Each submission uses up the consent, so the next cloud question needs a fresh tick.
    consent.setChecked(false);
    // The pre-increment gives this request a new id and invalidates any older request in the same
    // step.
    final int id = ++generation;
    ask.setEnabled(false);
    answer.setText(online ? "Requesting an OpenAI answer…" : "Checking locally…");
    pending =
        worker.submit(
            () -> {
              // Skips the work if the user changed something between submit and start.
              if (id != generation || Thread.currentThread().isInterrupted()) return;
              String display;
              try {
                if (online) {
                  display = remote(text);
                } else {
                  JSONObject data = detector.offline(getApplicationContext(), text);
                  StringBuilder out =
                      new StringBuilder(
                          "OFFLINE SAFETY GUIDE\nText risk score: "
                              + data.getInt("risk_score")
                              + "/100 (not a probability).\n\n");
                  JSONArray advice = data.getJSONArray("advice");
                  for (int i = 0; i < advice.length(); i++) out.append("• ").append(advice.getString(i)).append("\n");
                  out.append(
                      "\nPause any payment or private sharing. Verify through a known contact, bank app or official channel. If threatened on a call, end it and contact a trusted person. A low score does not prove safety.");
                  display = out.toString();
                }
              } catch (Exception error) {
                display = online
                    ? "Cloud answer unavailable. Check relay setup, connectivity and access. No AI answer is available; use the offline guide or trusted help."
                    : "Offline guide unavailable. Pause payments and verify independently.";
              }
              final String finalText = display;
              runOnUiThread(
                  () -> {
                    // Shows the result only if the screen is alive and nothing has bumped the
                    // generation since submission; whatever bumped it has already re-enabled the
                    // button.
                    if (!isDestroyed() && id == generation) {
                      answer.setText(finalText);
                      ask.setEnabled(true);
                    }
                  });
            });
  }

  private String remote(String text) throws Exception {
    JSONObject credential = new CloudCredentials(this).forOrigin(origin);
    if (!credential.getBoolean("assistant_implemented")) throw new IOException();
    String token = credential.getString("token");
    String base = credential.getString("origin");
    // Unlike normalizeServer, this path refuses plain HTTP even in debug builds.
    if (!base.startsWith("https://") || Thread.currentThread().isInterrupted()) throw new IOException();
    HttpURLConnection connection =
        (HttpURLConnection) new URI(base + "/assistant/ask").toURL().openConnection();
    // Published before any I/O so cancel on the UI thread can disconnect a request blocked in
    // connect or read.
    active = connection;
    try {
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(45_000);
      // With redirects off, a 3xx reply fails the 200 check below instead of carrying the bearer
      // token to another location.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestProperty("Cache-Control", "no-store");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("ngrok-skip-browser-warning", "1");
      byte[] body = new JSONObject().put("question", text).put("consent", true).toString().getBytes(StandardCharsets.UTF_8);
      // Fixed-length mode streams the body unbuffered with an exact Content-Length.
      connection.setFixedLengthStreamingMode(body.length);
      if (Thread.currentThread().isInterrupted()) throw new IOException();
      try (OutputStream out = connection.getOutputStream()) { out.write(body); }
      if (connection.getResponseCode() != 200) throw new IOException();
      String type = connection.getContentType();
      if (type == null || !type.contains("application/json")) throw new IOException();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream stream = connection.getInputStream()) {
        byte[] buffer = new byte[2048];
        int count;
        while ((count = stream.read(buffer)) != -1) {
          // Caps the response at 64,000 bytes before writing. With 63,000 bytes held and 2,048
          // just read, 65,048 exceeds the cap and the read fails.
          if (bytes.size() + count > 64_000 || Thread.currentThread().isInterrupted()) {
            throw new IOException();
          }
          bytes.write(buffer, 0, count);
        }
      }
      JSONObject data = new JSONObject(bytes.toString("UTF-8"));
      String answer = data.getString("answer");
      if (answer.trim().isEmpty() || answer.length() > 16_000) throw new IOException();
      return "OPENAI • "
          + data.getString("model")
          + "\nAI guidance can be wrong. Verify independently.\n\n"
          + answer;
    } finally {
      // Always disconnects, and clears the shared field only if it still points at this
      // connection.
      connection.disconnect();
      if (active == connection) active = null;
    }
  }

  private void cancel() {
    // cancel(true) interrupts the worker, which the checks in remote watch; the disconnect covers
    // I/O that ignores interrupts.
    if (pending != null) pending.cancel(true);
    HttpURLConnection connection = active;
    if (connection != null) connection.disconnect();
    detector.cancel();
  }

  @Override
  protected void onStop() {
    // Leaving the screen discards any pending answer and clears consent, so returning never shows
    // a stale result or reuses consent.
    generation++;
    cancel();
    consent.setChecked(false);
    ask.setEnabled(true);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    generation++;
    cancel();
    // shutdownNow interrupts the worker and drops any queued task.
    worker.shutdownNow();
    super.onDestroy();
  }
}
