/*
 * Builds its content in the constructor, so the views and the Open and Cancel listeners exist
 * before show is called. Open compares the typed text with the stored password, read with a null
 * default: when none is stored, no non-empty entry matches, since equals(null) is false. A wrong
 * entry shows the error and clears the field. A match dismisses the dialog before the held
 * activity starts SettingsActivity.
 */
package com.lanlatia.tv.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.activities.SettingsActivity;

/**
 * Shown instead of the settings while Stash "lockState" is set. The password stored by
 * SettingsActivity opens the settings; a wrong or empty one is reported and the dialog stays.
 */
public class PasswordDialog extends Dialog {
    private final Activity activity;

    public PasswordDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_password);

        EditText input = findViewById(R.id.passwordInput);
        TextView error = findViewById(R.id.passwordError);
        findViewById(R.id.passwordOpen).setOnClickListener(v -> {
            String entered = input.getText().toString();
            // The empty check comes first, so an empty entry gets its own message and is never
            // compared.
            if (entered.isEmpty()) {
                error.setText(R.string.password_empty);
                error.setVisibility(View.VISIBLE);
            } else if (!entered.equals(Stash.getString(SettingsActivity.LOCK_PASSWORD, null))) {
                error.setText(R.string.password_wrong);
                error.setVisibility(View.VISIBLE);
                input.setText("");
            } else {
                dismiss();
                this.activity.startActivity(new Intent(this.activity, SettingsActivity.class));
            }
        });
        findViewById(R.id.passwordCancel).setOnClickListener(v -> dismiss());
    }
}
