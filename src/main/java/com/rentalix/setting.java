/*
 * Settings screen built from R.xml.settings, where the "day" and "hour" reminder choices are
 * enabled only while the "notif" checkbox is ticked. The app theme is applied before
 * super.onCreate, and onApplyThemeResource forces each theme resource over attributes already set.
 */
package com.rentalix;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class setting extends PreferenceActivity {

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid,
                                        boolean first) {
        // force=true lets the resource's values replace attributes already set, such as those from
        // applyTheme.
        theme.applyStyle(resid, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        erkc.applyTheme(this);
	super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        final CheckBoxPreference notifPref = (CheckBoxPreference) this.findPreference("notif");
        final ListPreference dayPref = (ListPreference) this.findPreference("day");
        final ListPreference hourPref = (ListPreference) this.findPreference("hour");
        notifPref.setEnabled(true);
        // The initial enabled state follows the saved checkbox value.
        dayPref.setEnabled(notifPref.isChecked());
        hourPref.setEnabled(notifPref.isChecked());
        notifPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The checkbox has already toggled when this listener runs, so isChecked gives the
                // new value; returning false lets normal handling continue.
                dayPref.setEnabled(notifPref.isChecked());
                hourPref.setEnabled(notifPref.isChecked());
		return false;
            }
        });
    }
}
