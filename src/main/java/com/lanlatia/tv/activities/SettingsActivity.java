/*
 * Binds each control to its stored value, then writes each change back. Listeners are attached
 * only after the initial check, so restoring a value never writes it back. The tab list and hidden
 * set are loaded once in onCreate. Each visibility toggle saves the whole set. Each move renumbers
 * the list, saves it and redraws every row.
 */
package com.lanlatia.tv.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanlatia.tv.DatabaseHelper;
import com.lanlatia.tv.R;
import com.lanlatia.tv.Stash;
import com.lanlatia.tv.Utils;
import com.lanlatia.tv.base.BaseActivity;
import com.lanlatia.tv.models.TabLocal;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Settings, each stored where its reader looks: the layout in Stash "legacy_view" (true = tabs,
 * false = grid; MainActivity.onResume rebuilds on change), hidden channel tabs through
 * DatabaseHelper.saveHiddenChannels (upper case, as NetworkViewModel.filterAndSort compares
 * them), the tab order through DatabaseHelper.updateLocalTabs, the font family in Stash
 * Utils.SELECTED_FONT, and the settings lock in Stash "lockState" with its password.
 * Every change is stored at once.
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Stash keys of the lock; the password is kept as entered and removed when the lock is
     * cleared.
     */
    public static final String LOCK_STATE = "lockState";
    public static final String LOCK_PASSWORD = "lockPassword";

    /** Font family names for Typeface.create, in the order of the font radio buttons. */
    private static final int[] FONT_BUTTONS = {R.id.fontDefault, R.id.fontSans, R.id.fontSerif, R.id.fontMono};
    /**
     * FONT_NAMES[i] belongs to FONT_BUTTONS[i]; the empty name is what applySelectedFont skips, so
     * Default leaves the views' own font.
     */
    private static final String[] FONT_NAMES = {"", "sans-serif", "serif", "monospace"};

    /**
     * Held in the stored order; each move replaces it with a renumbered copy.
     */
    private ArrayList<TabLocal> tabs;
    /**
     * Upper-cased names of hidden tabs; the set drops duplicates, so hiding a name twice stores it
     * once.
     */
    private LinkedHashSet<String> hiddenTabs;
    private LinearLayout tabsContainer;
    private TextView lockStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.settingsToolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.settings_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RadioGroup layoutGroup = findViewById(R.id.layoutGroup);
        // An unset value reads as true, so a first run shows the tab layout.
        layoutGroup.check(Stash.getBoolean("legacy_view", true) ? R.id.layoutTabs : R.id.layoutGrid);
        layoutGroup.setOnCheckedChangeListener((group, checkedId) ->
                Stash.put("legacy_view", checkedId == R.id.layoutTabs));

        RadioGroup fontGroup = findViewById(R.id.fontGroup);
        String font = Stash.getString(Utils.SELECTED_FONT, "");
        // Default is checked first so an unknown stored name still leaves one button checked; a
        // stored "serif" then matches i = 2 and checks fontSerif.
        fontGroup.check(R.id.fontDefault);
        for (int i = 0; i < FONT_NAMES.length; i++) {
            if (FONT_NAMES[i].equals(font)) fontGroup.check(FONT_BUTTONS[i]);
        }
        fontGroup.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < FONT_BUTTONS.length; i++) {
                // A checkedId matching no button stores nothing.
                if (FONT_BUTTONS[i] == checkedId) Stash.put(Utils.SELECTED_FONT, FONT_NAMES[i]);
            }
        });

        tabs = DatabaseHelper.getInstance().getLocalTabs();
        hiddenTabs = new LinkedHashSet<>(DatabaseHelper.getInstance().getHiddenChannelTabs());
        tabsContainer = findViewById(R.id.tabsContainer);
        // Shown only from the initial load; moves never change the count, so it stays right.
        findViewById(R.id.tabsEmpty).setVisibility(tabs.isEmpty() ? View.VISIBLE : View.GONE);
        showTabs();

        lockStatus = findViewById(R.id.lockStatus);
        EditText password = findViewById(R.id.lockPassword);
        findViewById(R.id.lockSet).setOnClickListener(v -> {
            String entered = password.getText().toString();
            // An empty password changes nothing stored.
            if (entered.isEmpty()) {
                lockStatus.setText(R.string.settings_lock_need_password);
                return;
            }
            Stash.put(LOCK_PASSWORD, entered);
            Stash.put(LOCK_STATE, true);
            password.setText("");
            showLockState();
        });
        findViewById(R.id.lockClear).setOnClickListener(v -> {
            // After this getString on the password key falls back to its default.
            Stash.put(LOCK_STATE, false);
            Stash.clear(LOCK_PASSWORD);
            showLockState();
        });
        showLockState();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showLockState() {
        // An unset flag reads as off.
        lockStatus.setText(Stash.getBoolean(LOCK_STATE, false)
                ? R.string.settings_lock_on : R.string.settings_lock_off);
    }

    /** One row per tab in the stored order: ticked = shown, Up/Down move it. */
    private void showTabs() {
        // Rows are rebuilt from scratch so each row's captured position and Up/Down state match
        // the current order.
        tabsContainer.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < tabs.size(); i++) {
            final int position = i;
            String name = tabs.get(i).getName();
            View row = inflater.inflate(R.layout.item_settings_tab, tabsContainer, false);
            CheckBox visible = row.findViewById(R.id.tabVisible);
            visible.setText(name);
            // Compared upper-cased: a tab named "News" is unticked when the set holds "NEWS".
            visible.setChecked(!hiddenTabs.contains(name.toUpperCase()));
            visible.setOnCheckedChangeListener((button, checked) -> {
                if (checked) hiddenTabs.remove(name.toUpperCase());
                else hiddenTabs.add(name.toUpperCase());
                DatabaseHelper.getInstance().saveHiddenChannels(new ArrayList<>(hiddenTabs));
            });
            Button up = row.findViewById(R.id.tabUp);
            Button down = row.findViewById(R.id.tabDown);
            // The first row cannot move up nor the last down, so moveTab only gets indexes inside
            // the list.
            up.setEnabled(i > 0);
            down.setEnabled(i < tabs.size() - 1);
            up.setOnClickListener(v -> moveTab(position, position - 1));
            down.setOnClickListener(v -> moveTab(position, position + 1));
            tabsContainer.addView(row);
        }
    }

    /** Swaps two tabs and stores every tab's position as its priority. */
    private void moveTab(int from, int to) {
        // Remove then insert; with [A,B,C], moveTab(2,1) removes C giving [A,B], then inserts it
        // at 1 giving [A,C,B].
        tabs.add(to, tabs.remove(from));
        ArrayList<TabLocal> ordered = new ArrayList<>();
        for (int i = 0; i < tabs.size(); i++) {
            // Priority is the new index: in the example A gets 0, C gets 1 and B gets 2.
            ordered.add(new TabLocal(tabs.get(i).getId(), tabs.get(i).getName(), i));
        }
        tabs = ordered;
        DatabaseHelper.getInstance().updateLocalTabs(ordered);
        showTabs();
    }
}
