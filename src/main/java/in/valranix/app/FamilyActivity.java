/*
 * Runs the family-assistance screen: registering this device with a server, saving the one-time
 * backup code, pairing with other devices through invitation codes and eight-digit comparison
 * numbers, and sending, opening and acknowledging help requests. render() rebuilds the whole view
 * tree from the activity's fields each time it runs. Every server or storage action goes through
 * perform(), which sets busy, runs the action on a single worker thread, turns any exception into
 * a status message, then clears busy on the UI thread, re-renders and runs an optional follow-up.
 * Record changes are made on a copy, saved through the store, and only then assigned to
 * credential, so memory does not get ahead of what was saved. refresh() reloads pairs and alerts
 * after most server actions, and all text comes from a locale context that can switch between
 * Hindi and English.
 */
package in.valranix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FamilyActivity extends Activity {
    /**
     * The operation passed to perform only changes which message a failure shows: a 409 during
     * ENROLL reports an enrollment conflict while a 409 elsewhere reports the not-found/conflict
     * message, and non-HTTP failures in CLEAR or LOAD report a storage error rather than a network
     * error.
     */
    private enum Operation { LOAD, ENROLL, BACKUP, REFRESH, INVITE, JOIN, CONFIRM, REVOKE, SEND, OPEN, ACK, REMOVE, CLEAR }
    /**
     * Allows checked exceptions so perform can catch every failure in one place and classify it.
     */
    private interface Action { void run() throws Exception; }
    /**
     * Wraps epoch seconds so localize formats them as a date only at display time; a notice stored
     * before a language switch is therefore re-formatted in the new language.
     */
    private static final class TimeValue { final long seconds; TimeValue(long seconds) { this.seconds = seconds; } }
    /**
     * Marks failures of saving or deleting the local record, so perform can tell them apart from
     * HTTP and parsing failures.
     */
    private static final class LocalSetupFailure extends Exception { LocalSetupFailure(Exception cause) { super(cause); } }

    /**
     * One worker thread runs actions in order, off the UI thread; with the busy flag only one
     * action is in flight at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final FamilyClient client = new FamilyClient();
    private FamilyCredentials store;
    private LinearLayout root;
    private EditText serverInput;
    private EditText aliasInput;
    /**
     * True from the start of perform until its UI-thread completion; buttons are disabled and
     * click handlers and confirm dialogs check it, so a second action cannot start meanwhile.
     */
    private boolean busy;
    /**
     * In-memory copy of the saved record, null when nothing is registered. An expires of 0 means
     * enrollment was never confirmed; other fields read here include origin, label, device_id,
     * enrollment_kind, backup_pending, account_id, account_expires, registration_action and
     * pending_help.
     */
    private JSONObject credential;
    /**
     * Pairs and alerts from the last complete refresh; emptied on a 401 and on server-side
     * removal.
     */
    private JSONArray pairs = new JSONArray();
    private JSONArray alerts = new JSONArray();
    /**
     * serverRemoved stays true only when the server confirmed removal but deleting the local
     * record then failed, because a successful delete is followed by clearMemory, which resets it.
     */
    private boolean unreadable, registrationRejected, serverRemoved, snapshotFresh, recoveryMode;
    /**
     * The first three describe the current action only and are reset at the start of each perform;
     * languageChanged is never reset once set.
     */
    private boolean refreshFailedAfterAction, retryCleanupFailed, enrollmentConfirmed, languageChanged;
    /**
     * Wall-clock milliseconds of the last successful refresh; 0 hides the last-checked line.
     */
    private long lastCheckedMillis;
    /**
     * The status message is kept as a resource id plus arguments instead of text, so each render
     * localizes it in the current language.
     */
    private int noticeId = R.string.family_welcome;
    private Object[] noticeArguments = new Object[0];
    /**
     * Follow-up run on the UI thread after an action succeeds; perform clears it at start and on
     * failure, so only a successful action's follow-up runs.
     */
    private Runnable afterSuccess;
    /**
     * Typed server and alias survive re-renders here, because render creates new inputs and the
     * inputs have state saving turned off.
     */
    private String draftServer = "", draftAlias = "";
    private boolean hindi;
    private Locale language;
    /**
     * Context carrying the chosen locale; all strings are read from it, leaving the activity's own
     * configuration unchanged.
     */
    private Context words;

    /**
     * Sets the language before building the store and loading, because perform renders immediately
     * and every label goes through localize.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE blocks screenshots and hides this window in the recent-apps preview, since
        // backup codes and secrets are shown on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        SharedPreferences prefs = getSharedPreferences("intervention_ui", MODE_PRIVATE);
        // Without a saved choice, Hindi is picked only when the system language is "hi".
        hindi = prefs.getBoolean("hindi", "hi".equals(Locale.getDefault().getLanguage()));
        updateLanguage();
        store = new FamilyCredentials(this);
        perform(Operation.LOAD, () -> {
            // A failed load is caught inside the action, so perform sees success and the screen
            // shows the unreadable message and the reset button instead of the generic storage
            // error.
            try { credential = store.load(); }
            catch (Exception error) { unreadable = true; notice(R.string.family_error_unreadable); }
        });
    }

    /**
     * Builds a fresh configuration context for the chosen locale; it must run before any render,
     * because localize, date and the text locale of each view read words and language.
     */
    private void updateLanguage() {
        language = Locale.forLanguageTag(hindi ? "hi-IN" : "en-IN");
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(language);
        words = createConfigurationContext(configuration);
    }

    private String localize(int resource, Object... arguments) {
        // Cloned so replacing TimeValue entries with formatted dates never alters the stored
        // noticeArguments.
        Object[] localized = arguments.clone();
        for (int index = 0; index < localized.length; index++) {
            if (localized[index] instanceof TimeValue) {
                localized[index] = date(((TimeValue) localized[index]).seconds);
            }
        }
        return words.getString(resource, localized);
    }

    /**
     * Only records the message; it appears on the next render, whether that comes from perform's
     * completion or an explicit render call. It is also called from the worker thread.
     */
    private void notice(int resource, Object... arguments) {
        noticeId = resource;
        noticeArguments = arguments;
    }

    private void perform(Operation operation, Action action) {
        // A call made while busy or after destruction is silently dropped.
        if (busy || isDestroyed()) return;
        // Clears the previous action's follow-up and extra message lines, then renders once so the
        // working message shows and all buttons are disabled before the worker starts.
        busy = true; afterSuccess = null; refreshFailedAfterAction = false;
        retryCleanupFailed = false; enrollmentConfirmed = false; render();
        worker.submit(() -> {
            try { action.run(); }
            catch (Exception error) {
                // A failure cancels any follow-up the action had set and marks the lists stale.
                afterSuccess = null; snapshotFresh = false;
                // Checked first: once the server confirmed removal, the user is told local cleanup
                // failed whatever the exception was.
                if (serverRemoved) notice(R.string.family_removed_local_failed);
                else if (error instanceof LocalSetupFailure) {
                    if (operation == Operation.CLEAR) {
                        // A failed reset still drops everything from memory and sets unreadable,
                        // so the reset button stays visible for another try.
                        clearMemory(); unreadable = true; notice(R.string.family_clear_failed);
                    } else notice(operation == Operation.ENROLL && enrollmentConfirmed
                            ? R.string.family_setup_save_failed : R.string.family_error_storage);
                }
                else if (error instanceof FamilyClient.Failure) {
                    int status = ((FamilyClient.Failure) error).statusCode;
                    // A 401 means the registration is no longer accepted; the lists are emptied
                    // and the rejected warning appears on render.
                    if (status == 401) { rejectRegistration(); notice(R.string.family_error_401); }
                    else if (status == 403) {
                        // A 403 while enrolling an individual registration gets its own message;
                        // every other 403 uses the generic one.
                        notice(operation == Operation.ENROLL && individual()
                                ? R.string.family_individual_denied : R.string.family_error_403);
                    }
                    else if (status == 409 && operation == Operation.ENROLL) {
                        notice(R.string.family_error_enroll_conflict);
                    }
                    else if (status == 404 || status == 409) notice(R.string.family_error_404_409);
                    else if (status == 429) notice(R.string.family_error_429);
                    else if (status == 503) {
                        // During ENROLL a 503 is reported as individual registration being
                        // disabled.
                        notice(operation == Operation.ENROLL ? R.string.family_individual_disabled
                                : R.string.family_error_503);
                    }
                    else notice(R.string.family_error_http, Integer.toString(status));
                }
                else notice(operation == Operation.CLEAR || operation == Operation.LOAD
                        ? R.string.family_error_storage : R.string.family_error_network);
            }
            // Completion always runs on the UI thread and is skipped once the activity is
            // destroyed.
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                busy = false; render();
                // busy is cleared before the follow-up runs, and the follow-up is taken out of the
                // field first, so a follow-up that calls perform is not refused and cannot run
                // twice.
                Runnable next = afterSuccess; afterSuccess = null; if (next != null) next.run();
            });
        });
    }

    /**
     * Marks the registration rejected and drops the snapshot, so no stale pairs or alerts stay
     * visible.
     */
    private void rejectRegistration() {
        registrationRejected = true; snapshotFresh = false;
        pairs = new JSONArray(); alerts = new JSONArray();
    }

    private void switchLanguage() {
        // Only enabled inputs are copied into drafts; the disabled resume inputs hold saved record
        // values and would otherwise overwrite the user's drafts.
        if (serverInput != null && serverInput.isEnabled()) draftServer = serverInput.getText().toString();
        if (aliasInput != null && aliasInput.isEnabled()) draftAlias = aliasInput.getText().toString();
        hindi = !hindi; updateLanguage();
        // The choice is saved asynchronously under the same key onCreate reads.
        getSharedPreferences("intervention_ui", MODE_PRIVATE).edit().putBoolean("hindi", hindi).apply();
        languageChanged = true; render();
    }

    /**
     * Builds a new view tree on every call, so any view reference from an earlier call is
     * detached; that is why the input references are nulled below and set again by enrollmentForm.
     */
    private void render() {
        ScrollView scroll = new ScrollView(this); root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(20); root.setPadding(padding, padding, padding, padding);
        scroll.addView(root); setContentView(scroll);
        // Padding is recomputed as base plus system-bar insets each time insets arrive, so
        // repeated applications do not add up; API 30 and later also include the display cutout.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left + padding, bars.top + padding,
                        bars.right + padding, bars.bottom + padding);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft() + padding, insets.getSystemWindowInsetTop() + padding,
                        insets.getSystemWindowInsetRight() + padding,
                        insets.getSystemWindowInsetBottom() + padding);
            }
            // Returning the insets unconsumed lets the default handling continue.
            return insets;
        });
        // The new tree has to ask for insets, or the listener would not run until the next inset
        // change.
        root.requestApplyInsets();
        serverInput = null; aliasInput = null;
        // The toggle names the other language in its own script.
        button(hindi ? "English" : "हिन्दी", this::switchLanguage);
        TextView title = text(localize(R.string.family_title), 25);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        text(localize(R.string.family_intro), 18);
        text(localize(R.string.family_identity), 16);
        button(localize(R.string.data_notice_title), () -> startActivity(
                new Intent(this, DataNoticeActivity.class)));
        // While busy the status shows the working text; otherwise it shows the stored notice. The
        // polite live region lets screen readers announce each change.
        TextView status = text(busy ? localize(R.string.family_working) : localize(noticeId, noticeArguments), 17);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        if (languageChanged) text(localize(R.string.family_language_changed), 15);
        if (refreshFailedAfterAction) text(localize(R.string.family_refresh_failed_after), 17);
        if (retryCleanupFailed) text(localize(R.string.family_pending_cleanup_failed), 17);

        // The new-registration form appears only when idle, with no record, and when the saved
        // record was not unreadable.
        if (!busy && credential == null && !unreadable) {
            text(localize(R.string.family_individual_intro), 17);
            button(localize(recoveryMode ? R.string.family_choose_new : R.string.family_choose_recover),
                    () -> {
                        // Drafts are captured before switching between new and recovery mode, so
                        // the re-render keeps what was typed.
                        if (serverInput != null) draftServer = serverInput.getText().toString();
                        if (aliasInput != null) draftAlias = aliasInput.getText().toString();
                        recoveryMode = !recoveryMode; render();
                    });
            enrollmentForm(false);
        }
        // An expires of 0 shows the resume form for an unconfirmed enrollment; a nonzero value
        // shows the registered view.
        if (credential != null) {
            text(localize(R.string.family_server_alias, credential.optString("origin"),
                    credential.optString("label")), 16);
            long expires = credential.optLong("expires");
            if (serverRemoved) text(localize(R.string.family_removed_local_failed), 17);
            else if (expires == 0) {
                text(localize(individual()
                        ? R.string.family_individual_pending : R.string.family_pending_enrollment), 17);
                if (!busy) enrollmentForm(true);
            } else {
                text(localize(R.string.family_expires, date(expires)), 15);
                button(localize(R.string.family_refresh), () -> perform(Operation.REFRESH, () -> { refresh(); notice(R.string.family_refreshed); }));
                // While a backup code is pending, only warnings and the backup panel are shown;
                // invitations, pairs and alerts stay hidden until the code is acknowledged.
                if (credential.has("backup_pending")) {
                    if (registrationRejected) text(localize(R.string.family_unavailable_registration), 17);
                    // expires is in seconds, so the clock is divided by 1000 before comparing.
                    if (expires <= System.currentTimeMillis() / 1000) text(localize(R.string.family_expired_registration), 17);
                    backupPanel();
                }
                else if (registrationRejected) text(localize(R.string.family_unavailable_registration), 17);
                else if (expires <= System.currentTimeMillis() / 1000) text(localize(R.string.family_expired_registration), 17);
                else {
                    // Pairs, alerts and invitations appear only for a registration that is neither
                    // rejected nor expired.
                    if (!snapshotFresh) text(localize(R.string.family_stale), 16);
                    if (lastCheckedMillis > 0)
                        text(localize(R.string.family_last_checked, date(lastCheckedMillis / 1000)), 15);
                    button(localize(R.string.family_create_invite), () -> perform(Operation.INVITE, () -> {
                        JSONObject response = request("POST", "/invites", new JSONObject());
                        String code = response.getString("code");
                        // The invitation code must be exactly 32 lowercase hex characters;
                        // anything else throws, and perform reports it as a network error.
                        if (!code.matches("[0-9a-f]{32}")) throw new JSONException("Invalid invitation");
                        // The expiry is wrapped so it is formatted as a date when the notice is
                        // rendered.
                        notice(R.string.family_invite_created, code, new TimeValue(response.getLong("expires")));
                    }));
                    button(localize(R.string.family_join), this::join);
                    renderPairs(); renderAlerts();
                }
            }
            if (!serverRemoved) button(localize(R.string.family_remove_device), () -> confirm(
                    localize(R.string.family_remove_title),
                    localize(individual()
                            ? R.string.family_individual_remove_body : R.string.family_remove_body),
                    localize(R.string.family_remove),
                    () -> perform(Operation.REMOVE, () -> {
                            // Removal counts only when the server answers removed true; then
                            // serverRemoved is set before the local delete, so if that delete
                            // fails perform reports removed_local_failed and the remove buttons
                            // stay hidden.
                            if (!request("DELETE", "/device", null).getBoolean("removed")) {
                                throw new JSONException("Removal not confirmed");
                            }
                            serverRemoved = true; pairs = new JSONArray(); alerts = new JSONArray();
                            deleteRecord(); clearMemory(); notice(R.string.family_removed);
                    })));
            // Account deletion is offered only for a confirmed individual registration, and it
            // needs both removal and recovery revocation confirmed by the server.
            if (!serverRemoved && individual() && expires > 0) {
                button(localize(R.string.family_delete_account), () -> confirm(
                        localize(R.string.family_delete_account_title),
                        localize(R.string.family_delete_account_body),
                        localize(R.string.family_remove),
                        () -> perform(Operation.REMOVE, () -> {
                            JSONObject response = request("DELETE", "/registration", null);
                            if (!response.getBoolean("removed")
                                    || !response.getBoolean("recovery_revoked")) {
                                throw new JSONException("Revocation not confirmed");
                            }
                            serverRemoved = true; pairs = new JSONArray(); alerts = new JSONArray();
                            deleteRecord(); clearMemory(); notice(R.string.family_account_deleted);
                        })));
            }
        }
        button(localize(R.string.family_recovery), () -> info(R.string.family_recovery_title, R.string.family_recovery_body));
        button(localize(R.string.family_lost_phone), () -> info(R.string.family_lost_title, R.string.family_lost_body));
        // Reset deletes only the local record and memory; it is also shown when the record was
        // unreadable, so a damaged record can be cleared.
        if (credential != null || unreadable) button(localize(R.string.family_reset), () -> confirm(
                localize(R.string.family_reset_title),
                localize(individual()
                        ? R.string.family_individual_reset_body : R.string.family_reset_body),
                localize(R.string.family_clear_local), () -> perform(Operation.CLEAR, () -> { deleteRecord(); clearMemory(); notice(R.string.family_cleared); })));
        text(localize(R.string.family_privacy), 15);
        // Back is added directly instead of through button, so it stays enabled while an action
        // runs.
        Button back = new Button(this); back.setAllCaps(false);
        back.setText(localize(R.string.family_back)); back.setMinHeight(dp(60));
        back.setTextLocale(language);
        back.setOnClickListener(view -> finish()); root.addView(back);
    }

    /**
     * Returns memory to first-run state; storage, the chosen language and the current notice are
     * left as they are.
     */
    private void clearMemory() {
        credential = null; unreadable = false; registrationRejected = false;
        serverRemoved = false; snapshotFresh = false; lastCheckedMillis = 0;
        recoveryMode = false;
        pairs = new JSONArray(); alerts = new JSONArray(); draftServer = ""; draftAlias = "";
    }

    /**
     * False when there is no record or enrollment_kind is anything other than "individual".
     */
    private boolean individual() {
        return credential != null && "individual".equals(credential.optString("enrollment_kind"));
    }

    /**
     * Shows the pending backup code with the account reference. Dismissing it removes
     * backup_pending from a copy, saves the copy and only then swaps it in, so if the save fails
     * the code and the panel remain.
     */
    private void backupPanel() {
        text(localize(R.string.family_backup_title), 22);
        text(localize(R.string.family_backup_body), 17);
        text(credential.optString("backup_pending"), 20);
        text(localize(R.string.family_account_reference, credential.optString("account_id"),
                date(credential.optLong("account_expires"))), 16);
        // State saving is off and render builds a new box, so after any re-render the consent has
        // to be ticked again.
        CheckBox saved = new CheckBox(this); saved.setSaveEnabled(false);
        saved.setTextLocale(language);
        saved.setText(localize(R.string.family_backup_consent)); root.addView(saved);
        button(localize(R.string.family_backup_done), () -> {
            if (!saved.isChecked()) {
                info(R.string.family_backup_title, R.string.family_backup_consent);
                return;
            }
            perform(Operation.BACKUP, () -> {
                JSONObject next = new JSONObject(credential.toString());
                next.remove("backup_pending"); saveRecord(next); credential = next;
                notice(R.string.family_backup_cleared);
            });
        });
    }

    /**
     * True when pending_help holds a non-empty request id under this pair key, meaning a help
     * request may not have been delivered yet.
     */
    private boolean pendingHelp(String pairId) {
        JSONObject pending = credential.optJSONObject("pending_help");
        return pending != null && !pending.optString(pairId).isEmpty();
    }

    private void renderPairs() {
        text(localize(R.string.family_pairs_title), 21);
        if (pairs.length() == 0) text(localize(R.string.family_no_pairs), 16);
        for (int index = 0; index < pairs.length(); index++) {
            // Entries that are not JSON objects are skipped instead of failing the whole list.
            JSONObject pair = pairs.optJSONObject(index); if (pair == null) continue;
            String label = plain(pair.optString("label")); String pairId = pair.optString("id");
            String state = pair.optString("state");
            text(label + " · " + pairState(state), 18);
            // A pending pair shows its comparison number; only the side the server marks
            // can_confirm gets a confirm button, and the other side is told to wait.
            if (state.equals("pending")) {
                text(localize(R.string.family_comparison_pending, pair.optString("comparison")), 17);
                if (pair.optBoolean("can_confirm")) {
                    button(localize(R.string.family_confirm_named, label),
                            () -> confirmPair(pairId, label));
                }
                else text(localize(R.string.family_wait_inviter), 16);
            }
            if (state.equals("active")) {
                // An active pair with a stored request id offers retry instead of send, and
                // sendHelp reuses that id.
                if (pendingHelp(pairId)) text(localize(R.string.family_pending_retry), 16);
                button(localize(pendingHelp(pairId)
                        ? R.string.family_retry_named : R.string.family_send_named, label),
                        () -> sendHelp(pairId, label));
            }
            if (state.equals("active") || state.equals("pending")) {
                button(localize(R.string.family_revoke_named, label), () -> confirm(
                        localize(R.string.family_revoke_title),
                        localize(R.string.family_revoke_body), localize(R.string.family_revoke),
                        () -> perform(Operation.REVOKE, () -> {
                            // The revoke result is not checked further; completed then refreshes,
                            // and the next snapshot shows the pair's new state.
                            request("DELETE", "/pairs/" + FamilyClient.id(pairId), null);
                            completed(R.string.family_revoked);
                        })));
            }
        }
    }

    private void renderAlerts() {
        text(localize(R.string.family_alerts_title), 21);
        if (alerts.length() == 0) text(localize(R.string.family_no_alerts), 16);
        for (int index = 0; index < alerts.length(); index++) {
            JSONObject alert = alerts.optJSONObject(index); if (alert == null) continue;
            String id = alert.optString("id"); String state = alert.optString("state");
            String label = plain(alert.optString("label")); boolean incoming = alert.optBoolean("incoming");
            text(localize(incoming ? R.string.family_from : R.string.family_to, label) + " · "
                    + stateDescription(state) + "\n" + localize(R.string.family_request_ends,
                    date(alert.optLong("expires"))), 17);
            // Only incoming alerts that are requested or already opened can be opened from here.
            if (incoming && (state.equals("requested") || state.equals("opened"))) button(
                    localize(R.string.family_open_named, label), () -> openAlert(id, label));
        }
    }

    /**
     * With resume false it is a new registration, always of the individual kind, with recovery
     * chosen by recoveryMode. With resume true the inputs are locked to the saved record, and the
     * recovery mode comes from registration_action; secret hint, consent text and submit label
     * follow those two choices.
     */
    private void enrollmentForm(boolean resume) {
        EditText server = input(root, localize(R.string.family_server_hint), 200, false);
        EditText nickname = input(root, localize(R.string.family_alias_hint), 40, false);
        serverInput = server; aliasInput = nickname;
        server.setText(resume ? credential.optString("origin") : draftServer);
        nickname.setText(resume ? credential.optString("label") : draftAlias);
        if (resume) { server.setEnabled(false); nickname.setEnabled(false); }
        boolean effectiveRecovery = resume
                ? "recover".equals(credential.optString("registration_action")) : recoveryMode;
        // A shared-secret login appears only when resuming a record that is not individual.
        boolean individualLogin = resume ? individual() : true;
        EditText secret = input(root, localize(individualLogin
                ? effectiveRecovery ? R.string.family_recovery_code_hint
                : R.string.family_individual_code_hint : R.string.family_secret_hint),
                128, true);
        CheckBox consent = new CheckBox(this); consent.setSaveEnabled(false);
        consent.setTextLocale(language);
        consent.setText(localize(individualLogin
                ? effectiveRecovery ? R.string.family_recovery_consent
                : R.string.family_individual_consent : R.string.family_consent)); root.addView(consent);
        // Resume setup repeats the request with the saved device id, label and a hash of the saved
        // backup code, so the user need not enter the code again.
        if (resume && individualLogin) {
            button(localize(R.string.family_resume_setup), () -> {
                if (!consent.isChecked()) {
                    info(R.string.family_title, R.string.family_select_consent);
                    return;
                }
                perform(Operation.ENROLL, () -> {
                    JSONObject request = new JSONObject().put("device_id", credential.getString("device_id"))
                            .put("label", credential.getString("label"))
                            .put("new_recovery_hash", FamilyCredentials.secretHash(credential.getString("backup_pending")));
                    JSONObject response = request("POST", "/registration/resume", request);
                    finishEnrollment(response, effectiveRecovery);
                });
            });
            button(localize(R.string.family_pending_backup), () -> {
                // The pending code is shown in a dialog whose own window also gets FLAG_SECURE,
                // since dialogs have separate windows.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(localize(R.string.family_backup_title))
                        .setMessage(localize(R.string.family_pending_backup_body) + "\n\n"
                                + credential.optString("backup_pending"))
                        .setPositiveButton(localize(R.string.family_ok), null).create();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                dialog.show();
            });
        }
        button(localize(resume ? R.string.family_retry_enroll
                : effectiveRecovery ? R.string.family_recover_submit : R.string.family_enroll), () -> {
            // Checks run in order: server normalization, then consent, alias and secret format,
            // then alias characters; each failure returns before any request is sent.
            String alias = nickname.getText().toString().trim();
            String enteredSecret = secret.getText().toString().trim();
            // Drafts are saved before validation, so the re-render after a failed check keeps what
            // was typed.
            draftServer = server.getText().toString(); draftAlias = alias;
            final String origin;
            try { origin = AnalysisClient.normalizeServer(draftServer); }
            catch (Exception error) { notice(R.string.family_invalid_server); render(); return; }
            if (!consent.isChecked()
                    || alias.isEmpty()
                    || !enteredSecret.matches(individualLogin
                    ? "[0-9a-f]{64}" : "[\\x20-\\x7E]{32,128}")) {
                new AlertDialog.Builder(this)
                        .setMessage(localize(individualLogin
                                ? R.string.family_individual_missing
                                : R.string.family_missing_consent))
                        .setPositiveButton(localize(R.string.family_ok), null).show();
                return;
            }
            for (int index = 0; index < alias.length(); index++) {
                int character = alias.charAt(index);
                // Control and format characters, such as a zero-width joiner, are refused in the
                // alias.
                if (Character.isISOControl(character) || Character.getType(character) == Character.FORMAT) {
                    notice(R.string.family_plain_alias); render(); return;
                }
            }
            // The code is wiped from the field before the request starts and is kept only in
            // enteredSecret.
            secret.setText("");
            perform(Operation.ENROLL, () -> {
                // The first submit saves a new record before contacting the server, so if the
                // request then fails the record stays with expires 0 and the next render shows the
                // resume form.
                if (credential == null) {
                    JSONObject next = FamilyCredentials.individual(origin, alias, effectiveRecovery);
                    saveRecord(next); credential = next;
                }
                JSONObject request = new JSONObject().put("device_id", credential.getString("device_id"))
                        .put("label", credential.getString("label"));
                String endpoint = "/enroll";
                String bearer = enteredSecret;
                // Individual requests carry the hash of the saved backup code as the new recovery
                // hash and use the recover or enroll endpoint under /registration; a
                // non-individual record posts to /enroll with the secret as bearer.
                if (individual()) {
                    request.put("new_recovery_hash",
                            FamilyCredentials.secretHash(credential.getString("backup_pending")));
                    endpoint = "/registration/" + (effectiveRecovery ? "recover" : "enroll");
                    // Recovery sends the code as proof in the body instead of as a header.
                    if (effectiveRecovery) { request.put("proof", enteredSecret); bearer = null; }
                }
                JSONObject response = client.request(credential, "POST", endpoint, request, bearer);
                finishEnrollment(response, effectiveRecovery);
            });
        });
    }

    /**
     * Accepts the reply only for this device and an expiry after now and at most 31 days
     * (2,678,400 seconds) ahead; a reply expiring 32 days out throws. For individual registrations
     * the account id must parse as a UUID and the account expiry must lie between expires and now
     * plus 366 days (31,622,400 seconds).
     */
    private void finishEnrollment(JSONObject response, boolean recovered) throws Exception {
        if (!credential.getString("device_id").equals(response.getString("device_id"))) {
            throw new JSONException("Wrong device");
        }
        long expires = response.getLong("expires");
        if (expires <= System.currentTimeMillis() / 1000
                || expires > System.currentTimeMillis() / 1000 + 31 * 24 * 60 * 60L) {
            throw new JSONException("Invalid expiry");
        }
        // Set after the server reply is validated but before saving, so a save failure is reported
        // as setup accepted but not stored.
        enrollmentConfirmed = true;
        JSONObject next = new JSONObject(credential.toString()).put("expires", expires);
        if (individual()) {
            UUID.fromString(response.getString("account_id"));
            long accountExpiry = response.getLong("account_expires");
            if (accountExpiry < expires
                    || accountExpiry > System.currentTimeMillis() / 1000 + 366 * 24 * 60 * 60L) {
                throw new JSONException("Invalid account expiry");
            }
            next.put("account_id", response.getString("account_id"))
                    .put("account_expires", accountExpiry);
        }
        // A successful enrollment also lifts any earlier 401 rejection.
        saveRecord(next); credential = next; registrationRejected = false;
        notice(recovered ? R.string.family_recovery_completed : R.string.family_enrolled);
    }

    /**
     * Joining takes two separate actions: a preview that shows the inviter's cleaned label, then
     * an accept that returns the comparison number shown in the notice.
     */
    private void join() {
        LinearLayout container = fields();
        EditText code = input(container, localize(R.string.family_invite_hint), 32, false);
        new AlertDialog.Builder(this).setTitle(localize(R.string.family_preview_title)).setView(container)
                .setNegativeButton(localize(R.string.family_cancel), null)
                .setPositiveButton(localize(R.string.family_preview), (dialog, which) -> {
                    String invitation = code.getText().toString().trim();
                    // Only a 32-character lowercase hex code is sent; anything else only updates
                    // the notice.
                    if (!invitation.matches("[0-9a-f]{32}")) { notice(R.string.family_invalid_invite); render(); return; }
                    perform(Operation.JOIN, () -> {
                        JSONObject preview = request("POST", "/invites/preview",
                                new JSONObject().put("code", invitation));
                        String label = plain(preview.getString("label"));
                        // The accept dialog cannot be built on the worker thread, so it is
                        // deferred until the preview finishes and busy is cleared, which also lets
                        // its own perform start.
                        afterSuccess = () -> {
                            if (isDestroyed()) return;
                            new AlertDialog.Builder(this)
                                    .setTitle(localize(R.string.family_accept_title, label))
                                    .setMessage(localize(R.string.family_accept_body))
                                    .setNegativeButton(localize(R.string.family_cancel), null)
                                    .setPositiveButton(localize(R.string.family_accept), (confirmation, accepted) ->
                                            perform(Operation.JOIN, () -> {
                                                JSONObject response = request("POST", "/invites/accept",
                                                        new JSONObject().put("code", invitation));
                                                completed(R.string.family_accepted, response.getString("comparison"));
                                            })).show();
                        };
                    });
                }).show();
    }

    private void confirmPair(String pairId, String label) {
        LinearLayout container = fields();
        TextView instructions = new TextView(this);
        instructions.setText(localize(R.string.family_compare_instructions, label));
        instructions.setTextSize(17); container.addView(instructions);
        EditText code = input(container, localize(R.string.family_comparison_hint), 8, false);
        // Uses the number keyboard; the digits are still normalized below because other scripts
        // may be entered.
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this).setTitle(localize(R.string.family_confirm_title)).setView(container)
                .setNegativeButton(localize(R.string.family_cancel), null)
                .setPositiveButton(localize(R.string.family_verified), (dialog, which) -> {
                    final String comparison = comparisonDigits(code.getText().toString().trim());
                    // Exactly eight digits after normalization are required; otherwise only the
                    // notice changes and nothing is sent.
                    if (!comparison.matches("[0-9]{8}")) {
                        notice(R.string.family_invalid_comparison); render(); return;
                    }
                    perform(Operation.CONFIRM, () -> {
                        request("POST", "/pairs/" + FamilyClient.id(pairId) + "/confirm",
                                new JSONObject().put("comparison", comparison));
                        completed(R.string.family_confirmed);
                    });
                }).show();
    }

    // Maps decimal digits of any script to ASCII; anything else yields an empty result.
    private static String comparisonDigits(String input) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < input.length(); index++) {
            char character = input.charAt(index);
            int value = Character.digit(character, 10);
            // Every character must be a decimal digit: Devanagari "१२३४५६७८" becomes "12345678",
            // while a space or hyphen inside makes the result empty, which then fails the
            // eight-digit check.
            if (Character.getType(character) != Character.DECIMAL_DIGIT_NUMBER || value < 0) return "";
            result.append((char) ('0' + value));
        }
        return result.toString();
    }

    /**
     * Sends a help request that can be retried safely: a request id stored per pair is reused
     * until the server confirms it was stored, and the entry is removed afterwards. A retry adds
     * an extra paragraph to the confirmation text.
     */
    private void sendHelp(String pairId, String label) {
        boolean retry = pendingHelp(pairId);
        String body = localize(R.string.family_send_body, localize(R.string.family_help),
                credential.optString("origin")) + (retry ? "\n\n"
                + localize(R.string.family_retry_body) : "");
        confirm(localize(R.string.family_send_title, label), body,
                localize(R.string.family_send), () -> perform(Operation.SEND, () -> {
                    String pairServerId = FamilyClient.id(pairId);
                    JSONObject pending = credential.optJSONObject("pending_help");
                    if (pending == null) pending = new JSONObject();
                    String requestId = pending.optString(pairServerId, "");
                    // The request id is stored before sending so a retry reuses it.
                    if (requestId.isEmpty()) {
                        requestId = UUID.randomUUID().toString();
                        // The record and queue are changed on copies, so a failed save leaves
                        // credential unchanged and perform reports a storage error before anything
                        // is sent.
                        JSONObject durable = new JSONObject(credential.toString());
                        JSONObject copy = new JSONObject(pending.toString());
                        durable.put("pending_help", copy.put(pairServerId, requestId));
                        saveRecord(durable); credential = durable;
                    }
                    JSONObject response = request("POST", "/alerts", new JSONObject()
                            .put("pair_id", pairServerId).put("request_id", requestId));
                    // Anything other than stored true throws, so the request id stays saved for a
                    // retry.
                    if (!response.getBoolean("stored")) throw new JSONException("Not stored");
                    long expires = response.getLong("expires");
                    try {
                        JSONObject durable = new JSONObject(credential.toString());
                        JSONObject savedQueue = durable.getJSONObject("pending_help");
                        savedQueue.remove(pairServerId); saveRecord(durable); credential = durable;
                    } catch (Exception cleanupError) { retryCleanupFailed = true; }
                    // If the server's expiry has already passed, the send is reported as an old
                    // request that expired, with no time shown.
                    if (expires <= System.currentTimeMillis() / 1000) {
                        completed(R.string.family_old_expired); return;
                    }
                    completed(R.string.family_stored, new TimeValue(expires));
                }));
    }

    /**
     * Marks the alert opened and refreshes, then, unless that refresh ended in a 401, offers to
     * acknowledge it as a separate action once busy is cleared.
     */
    private void openAlert(String alertId, String label) {
        confirm(localize(R.string.family_open_title, label),
                localize(R.string.family_open_body, localize(R.string.family_help)),
                localize(R.string.family_open), () -> perform(Operation.OPEN, () -> {
                    request("POST", "/alerts/" + FamilyClient.id(alertId) + "/opened", new JSONObject());
                    completed(R.string.family_opened);
                    if (registrationRejected) return;
                    afterSuccess = () -> {
                        if (isDestroyed()) return;
                        confirm(localize(R.string.family_ack_title, label),
                                localize(R.string.family_ack_body), localize(R.string.family_ack),
                                () -> perform(Operation.ACK, () -> {
                                    request("POST", "/alerts/" + FamilyClient.id(alertId) + "/acknowledge", new JSONObject());
                                    completed(R.string.family_acknowledged);
                                }));
                    };
                }));
    }

    /**
     * The notice is set before refreshing, so a refresh failure keeps the success message and adds
     * the refresh-failed line instead of failing the completed action.
     */
    private void completed(int resource, Object... arguments) {
        notice(resource, arguments);
        try { refresh(); }
        catch (Exception error) {
            snapshotFresh = false; refreshFailedAfterAction = true;
            // A 401 during the follow-up refresh still clears the lists and marks the registration
            // rejected.
            if (error instanceof FamilyClient.Failure
                    && ((FamilyClient.Failure) error).statusCode == 401) rejectRegistration();
        }
    }

    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        // Passes no bearer; only the enrollment submit sends a secret.
        return client.request(credential, method, path, body, null);
    }

    /**
     * Both lists must load and pass the size limits (20 pairs, 50 alerts) before anything is
     * assigned, so a failure keeps the old lists. Pending help entries whose key is not an active
     * pair id are dropped; with pending {a, b} and only a active, {a} is saved.
     */
    private void refresh() throws Exception {
        JSONArray loadedPairs = request("GET", "/pairs", null).getJSONArray("pairs");
        JSONArray loadedAlerts = request("GET", "/alerts", null).getJSONArray("alerts");
        if (loadedPairs.length() > 20 || loadedAlerts.length() > 50) throw new JSONException("Too many records");
        JSONObject pending = credential.optJSONObject("pending_help");
        if (pending != null && pending.length() > 0) {
            HashSet<String> activePairs = new HashSet<>();
            for (int index = 0; index < loadedPairs.length(); index++) {
                JSONObject item = loadedPairs.getJSONObject(index);
                if (item.optString("state").equals("active")) activePairs.add(item.getString("id"));
            }
            JSONObject retained = new JSONObject();
            Iterator<String> keys = pending.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (activePairs.contains(key)) retained.put(key, pending.getString(key));
            }
            // Saves only when an entry was dropped, avoiding a write on every refresh.
            if (retained.length() != pending.length()) {
                JSONObject next = new JSONObject(credential.toString()).put("pending_help", retained);
                saveRecord(next); credential = next;
            }
        }
        pairs = loadedPairs; alerts = loadedAlerts; snapshotFresh = true;
        // A full successful refresh also lifts any earlier 401 rejection.
        registrationRejected = false; lastCheckedMillis = System.currentTimeMillis();
    }

    /**
     * Any store error becomes LocalSetupFailure, so perform shows a storage message instead of a
     * network one.
     */
    private void saveRecord(JSONObject value) throws LocalSetupFailure {
        try { store.save(value); }
        catch (Exception error) { throw new LocalSetupFailure(error); }
    }

    private void deleteRecord() throws LocalSetupFailure {
        try { store.delete(); }
        catch (Exception error) { throw new LocalSetupFailure(error); }
    }

    private void info(int title, int body) {
        new AlertDialog.Builder(this).setTitle(localize(title)).setMessage(localize(body))
                .setPositiveButton(localize(R.string.family_ok), null).show();
    }

    /**
     * Refuses to open while busy and checks again on click, since an action may have started while
     * the dialog was open.
     */
    private void confirm(String title, String message, String action, Runnable callback) {
        if (busy) return;
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setNegativeButton(localize(R.string.family_cancel), null)
                .setPositiveButton(action, (dialog, which) -> { if (!busy) callback.run(); }).show();
    }

    private static String plain(String value) {
        // Removes control and format characters, then keeps at most 40 UTF-16 units; a
        // 50-character label with one zero-width space comes out at 40.
        String clean = value.replaceAll("[\\p{Cc}\\p{Cf}]", "");
        return clean.substring(0, Math.min(40, clean.length()));
    }

    private String pairState(String state) {
        switch (state) {
            case "active": return localize(R.string.family_state_active);
            case "pending": return localize(R.string.family_state_pending);
            case "revoked": return localize(R.string.family_state_revoked);
            case "expired": return localize(R.string.family_state_expired);
            // Any state not listed shows the unknown text.
            default: return localize(R.string.family_state_unknown);
        }
    }

    private String stateDescription(String state) {
        switch (state) {
            case "requested": return localize(R.string.family_status_requested);
            case "opened": return localize(R.string.family_status_opened);
            case "acknowledged": return localize(R.string.family_status_acknowledged);
            case "expired": return localize(R.string.family_state_expired);
            case "cancelled": return localize(R.string.family_status_cancelled);
            // Alerts share the expired and unknown texts with pairs.
            default: return localize(R.string.family_state_unknown);
        }
    }

    /**
     * Converts epoch seconds to milliseconds and formats a medium date and short time in the
     * chosen language.
     */
    private String date(long seconds) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, language)
                .format(new Date(seconds * 1000));
    }

    /**
     * Side padding lines dialog inputs up with the dialog text; there is no vertical padding.
     */
    private LinearLayout fields() {
        LinearLayout result = new LinearLayout(this); result.setOrientation(LinearLayout.VERTICAL);
        result.setPadding(dp(20), 0, dp(20), 0); return result;
    }

    private EditText input(LinearLayout parent, String hint, int limit, boolean secret) {
        EditText value = new EditText(this); value.setHint(hint); value.setContentDescription(hint);
        value.setTextSize(18); value.setTextLocale(language); value.setMinHeight(dp(56));
        // State saving and autofill are off so secrets and codes are neither restored by the
        // system nor offered to autofill services.
        value.setSaveEnabled(false); value.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        value.setInputType((secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) | InputType.TYPE_CLASS_TEXT);
        // Hard length cap per field, for example 32 characters for an invitation code and 128 for
        // a secret.
        value.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
        parent.addView(value); return value;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this); view.setTextLocale(language);
        view.setText(value); view.setTextSize(size);
        // Always appends to the current root, so it is used only while render or a panel it calls
        // is running.
        view.setPadding(0, dp(10), 0, dp(6)); root.addView(view); return view;
    }

    private void button(String label, Runnable action) {
        Button value = new Button(this); value.setAllCaps(false); value.setTextSize(18);
        value.setMinHeight(dp(60)); value.setTextLocale(language); value.setText(label); value.setEnabled(!busy);
        // Disabled while busy, and the click handler checks busy again in case an old view is
        // still clickable.
        value.setOnClickListener(view -> { if (!busy) action.run(); }); root.addView(value);
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 2.625 is 52.5, plus 0.5 gives 53.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Leaving the screen marks the lists stale, so the stale note shows on return until the next
     * refresh.
     */
    @Override protected void onPause() { snapshotFresh = false; super.onPause(); }
    /**
     * Re-renders on return only when a tree exists and no action is running; a running action
     * renders itself when it completes.
     */
    @Override protected void onResume() { super.onResume(); if (root != null && !busy) render(); }
    /**
     * Cancels the client and interrupts the worker; a completion that still arrives is skipped by
     * its isDestroyed check.
     */
    @Override protected void onDestroy() { client.cancel(); worker.shutdownNow(); super.onDestroy(); }
}
