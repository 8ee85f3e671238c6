/*
 * Builds a plain scrolling form on an Activity. The constructor makes a ScrollView holding one
 * vertical LinearLayout the content view and pads that layout for system bars. It then adds a back
 * button that finishes the activity, followed by a title and an intro. Each later helper creates
 * one widget, styles it, appends it to the bottom of that layout and returns it, so widgets appear
 * in the order the helpers are called.
 */
package in.valranix.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class HawkUi {
    final Activity activity;
    /**
     * Every helper adds its widget here.
     */
    final LinearLayout root;

    HawkUi(Activity activity, String title, String intro) {
        this.activity = activity;
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(Color.rgb(246, 247, 241));
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(22), dp(22), dp(22));
        scroll.addView(root);
        activity.setContentView(scroll);
        // Padding is the 22 dp margin plus the system inset. For example, at density 2.0 with a 48
        // px top bar, the top padding is 44 + 48 = 92 px.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left = insets.getSystemWindowInsetLeft();
            int top = insets.getSystemWindowInsetTop();
            int right = insets.getSystemWindowInsetRight();
            int bottom = insets.getSystemWindowInsetBottom();
            // From API 30 the system-bar and display-cutout insets replace the older system-window
            // values, so notches are avoided as well.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
                left = safe.left; top = safe.top; right = safe.right; bottom = safe.bottom;
            }
            // Padding is rebuilt from the base margin on every dispatch rather than added to the
            // current padding, so repeated inset passes do not pile up.
            view.setPadding(dp(22) + left, dp(22) + top,
                dp(22) + right, dp(22) + bottom);
            return insets;
        });
        // This asks for an inset pass so the padding is set before the first layout.
        root.requestApplyInsets();
        // The back button is added before the title, so it sits at the top of the form.
        button("‹ Back to ScamHawk", activity::finish);
        text(title, 30);
        text(intro, 16);
    }

    int dp(int value) {
        // Converts dp to pixels with rounding. For example, 22 dp at density 2.75 is 60.5, which
        // rounds to 61 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(20, 44, 50));
        view.setPadding(0, dp(12), 0, dp(12));
        view.setLineSpacing(dp(3), 1f);
        // Sizes of 22 and above are bold, so the 30 sp title is bold and the 16 sp intro is not.
        if (size >= 22) view.setTypeface(null, Typeface.BOLD);
        root.addView(view);
        return view;
    }

    TextView card(String value) {
        TextView view = text(value, 17);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(18));
        background.setStroke(dp(1), Color.rgb(215, 225, 218));
        view.setBackground(background);
        // This replaces the 12 dp vertical padding that text() set, giving the card an even 18 dp
        // inset inside its border.
        view.setPadding(dp(18), dp(18), dp(18), dp(18));
        // Accessibility services announce later changes to the card's text without interrupting
        // current speech.
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return view;
    }

    Button button(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(dp(56));
        button.setTextSize(16);
        button.setOnClickListener(view -> action.run());
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        root.addView(button, new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    EditText input(String hint, int maxLength) {
        EditText edit = new EditText(activity);
        edit.setHint(hint);
        edit.setMinLines(2);
        edit.setMaxLines(8);
        edit.setTextSize(17);
        // Typed text is kept out of saved instance state, so it is not restored after the activity
        // is recreated.
        edit.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= 26) {
            edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        edit.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Input beyond maxLength UTF-16 characters is rejected as it is typed or pasted.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        root.addView(edit, new LinearLayout.LayoutParams(-1, -2));
        return edit;
    }

    CheckBox check(String label) {
        CheckBox box = new CheckBox(activity);
        box.setText(label);
        box.setMinHeight(dp(56));
        box.setSaveEnabled(false);
        root.addView(box);
        return box;
    }
}
