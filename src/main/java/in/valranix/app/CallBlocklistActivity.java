/*
 * Lets the user keep a personal list of phone numbers to block and ask Android for the
 * call-screening role. The list is a string set in shared preferences, stored under keys owned by
 * LocalCallScreeningService. Each change reloads the set, edits a copy, writes it back and redraws
 * the tagged rows at the end of the screen. Role status is redrawn on every resume, which also
 * covers the return from the system role dialog.
 */
package in.valranix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class CallBlocklistActivity extends Activity {
  /**
   * Request code sent with the role request intent; the outcome is observed by refreshRoleStatus
   * when the activity resumes.
   */
  private static final int REQUEST_SCREENING_ROLE = 620;
  /**
   * Content container from HawkUi; list rows are appended to it and found again by their tag.
   */
  private LinearLayout root;
  private TextView roleStatus;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    HawkUi ui =
        new HawkUi(
            this,
            "Spam call blocking",
            "Block only numbers you add yourself. ScamHawk does not have a verified live spam-number database, and an unknown caller is not automatically a scam.");
    root = ui.root;
    roleStatus = ui.card("Checking call-screening status…");
    ui.button("Enable call screening", this::requestScreeningRole);
    ui.text(
        "Android will ask you to choose ScamHawk as the call-screening app. You can decline or "
            + "change this later in Android settings. This first version does not screen contacts."
            + " It does not request call-log, contacts, microphone, or audio access.",
        15);
    ui.button("Add a number to block", this::addNumber);
    ui.button("Refresh block list", this::renderNumbers);
    renderNumbers();
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshRoleStatus();
  }

  private void requestScreeningRole() {
    // RoleManager and the call-screening role exist only from API 29 (Android 10).
    if (Build.VERSION.SDK_INT < 29) {
      new AlertDialog.Builder(this)
          .setMessage("Automatic call screening requires Android 10 or later. You can still keep a personal list of numbers to avoid.")
          .setPositiveButton("OK", null)
          .show();
      return;
    }
    RoleManager roles = getSystemService(RoleManager.class);
    if (roles == null || !roles.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
      new AlertDialog.Builder(this)
          .setMessage("This phone does not offer Android call screening for third-party apps.")
          .setPositiveButton("OK", null)
          .show();
      return;
    }
    // If the role is already held there is nothing to request, so only the status is redrawn.
    if (roles.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
      refreshRoleStatus();
      return;
    }
    startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), REQUEST_SCREENING_ROLE);
  }

  private void refreshRoleStatus() {
    if (roleStatus == null) return;
    boolean enabled = false;
    // Below API 29 the status always reads off.
    if (Build.VERSION.SDK_INT >= 29) {
      RoleManager roles = getSystemService(RoleManager.class);
      enabled = roles != null && roles.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }
    roleStatus.setText(enabled
        ? "CALL SCREENING ENABLED • ScamHawk blocks only numbers in your personal list."
        : "CALL SCREENING OFF • Your personal list is saved, but calls are not being blocked.");
  }

  private void addNumber() {
    EditText input = new EditText(this);
    input.setHint("Phone number, e.g. +91 98765 43210");
    input.setInputType(InputType.TYPE_CLASS_PHONE);
    new AlertDialog.Builder(this)
        .setTitle("Add number to block")
        .setMessage("Only add a number you personally want blocked. This does not report or label the number for anyone else.")
        .setView(input)
        .setNegativeButton("Cancel", null)
        .setPositiveButton(
            "Add",
            (dialog, which) -> {
              String entered = input.getText().toString().trim();
              // Validation counts digits only. For example, "+91 98765 43210" gives 12 digits and
              // passes, but the string is stored as typed, so the same number written differently
              // becomes a separate entry.
              String digits = entered.replaceAll("\\D", "");
              if (digits.length() < 7 || digits.length() > 15) {
                Toast.makeText(this, "Enter a valid phone number (7–15 digits).", Toast.LENGTH_LONG).show();
                return;
              }
              Set<String> numbers = getNumbers();
              // The set drops only exact duplicates of the typed text.
              numbers.add(entered);
              save(numbers);
              renderNumbers();
            })
        .show();
  }

  private Set<String> getNumbers() {
    Set<String> saved = getSharedPreferences(LocalCallScreeningService.PREFS, MODE_PRIVATE)
        .getStringSet(LocalCallScreeningService.BLOCKED_NUMBERS, null);
    // Copies because the set returned by getStringSet must not be modified in place; a missing key
    // yields an empty set.
    return saved == null ? new HashSet<>() : new HashSet<>(saved);
  }

  private void save(Set<String> values) {
    // Stores a fresh copy; apply writes to disk asynchronously.
    getSharedPreferences(LocalCallScreeningService.PREFS, MODE_PRIVATE)
        .edit()
        .putStringSet(LocalCallScreeningService.BLOCKED_NUMBERS, new HashSet<>(values))
        .apply();
  }

  private void renderNumbers() {
    if (root == null) return;
    // Walks backwards so a removal does not shift indexes still to be visited; only tagged views
    // go, and the fixed controls stay.
    for (int index = root.getChildCount() - 1; index >= 0; index--) {
      if ("block_list_item".equals(root.getChildAt(index).getTag())) root.removeViewAt(index);
    }
    ArrayList<String> ordered = new ArrayList<>(getNumbers());
    // Plain string order, so entries starting with "+" sort before entries that start with a
    // digit.
    Collections.sort(ordered);
    if (ordered.isEmpty()) {
      TextView empty = new TextView(this);
      empty.setText("Your block list is empty.");
      empty.setTextSize(16);
      empty.setPadding(0, 24, 0, 24);
      // Tagged like the rows so the next render removes this placeholder too.
      empty.setTag("block_list_item");
      root.addView(empty);
      return;
    }
    for (String number : ordered) {
      Button row = new Button(this);
      row.setAllCaps(false);
      row.setText("Remove blocked number: " + number);
      row.setTag("block_list_item");
      row.setOnClickListener(
          v ->
              new AlertDialog.Builder(this)
                  .setMessage("Remove " + number + " from your local block list?")
                  .setNegativeButton("Keep", null)
                  .setPositiveButton(
                      "Remove",
                      (dialog, which) -> {
                        // Reloads from preferences instead of using the captured list, so changes
                        // made since rendering are kept.
                        Set<String> updated = getNumbers();
                        updated.remove(number);
                        save(updated);
                        renderNumbers();
                      })
                  .show());
      root.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
  }
}
