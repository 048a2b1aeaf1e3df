/*
 * Stand-in for the CCPA consent-management library that the app calls under these renamed names;
 * no registry serves it. The message (run, g()) and the privacy manager (h()) are a plain view with
 * accept and opt-out buttons, handed over through the builder's UI-ready callback; a choice ends the
 * UI and makes consent ready with a US privacy string made from it ("1YNN" accepted, "1YYN" opted
 * out), kept in the default preferences so that the message is asked once. A view that cannot be
 * built calls the error callback.
 */
package f.k.a;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class j_2 {
    /** A callback of the builder. */
    public interface f_2 {
        void a(j_2 consentLib);
    }

    /** The debug level. */
    public enum g_2 { OFF }

    /** The user's consent. */
    public static class UserConsent {
        public final String a_4;

        UserConsent(String usPrivacyString) {
            a_4 = usPrivacyString;
        }
    }

    static final String US_PRIVACY = "IABUSPrivacy_String";

    /** The consent UI, once ready. */
    public View x;
    /** The consent, once given. */
    public UserConsent h;
    /** Whether consent is ready. */
    public boolean e;
    /** What went wrong. */
    public Throwable g;

    private final k_2 builder;
    private final Handler main = new Handler(Looper.getMainLooper());

    j_2(k_2 builder) {
        this.builder = builder;
    }

    public static k_2 a(int accountId, String propertyName, int propertyId, String pmId, Activity activity) {
        return new k_2(activity);
    }

    /** Shows the consent message, unless the user has chosen already. */
    public void g() {
        String stored = PreferenceManager.getDefaultSharedPreferences(builder.activity).getString(US_PRIVACY, null);
        if (stored != null) {
            main.post(() -> ready(stored));
        } else {
            show("We and our partners use your data to show you content and ads.");
        }
    }

    /** Shows the privacy manager. */
    public void h() {
        show("Choose whether your data may be sold.");
    }

    private void show(String message) {
        main.post(() -> {
            try {
                x = buildView(message);
                builder.uiReady.a(this);
            } catch (RuntimeException ex) {
                g = ex;
                builder.error.a(this);
            }
        });
    }

    private View buildView(String message) {
        Activity activity = builder.activity;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(48, 48, 48, 48);
        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(Color.BLACK);
        card.addView(text);
        card.addView(button(activity, android.R.id.button1, "Accept", false));
        card.addView(button(activity, android.R.id.button2, "Do not sell my data", true));
        FrameLayout root = new FrameLayout(activity);
        root.addView(card, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        return root;
    }

    private Button button(Activity activity, int id, String label, boolean optOut) {
        Button button = new Button(activity);
        button.setId(id);
        button.setText(label);
        button.setOnClickListener(v -> choose(optOut ? "1YYN" : "1YNN"));
        return button;
    }

    private void choose(String usPrivacyString) {
        PreferenceManager.getDefaultSharedPreferences(builder.activity).edit().putString(US_PRIVACY, usPrivacyString).apply();
        builder.uiFinished.a(this);
        ready(usPrivacyString);
    }

    private void ready(String usPrivacyString) {
        h = new UserConsent(usPrivacyString);
        e = true;
        builder.ready.a(this);
    }
}
