package net.ia.iawriter.x.preferences;

import android.preference.PreferenceFragment;

/**
 * The framework preference fragment shown in SettingsActivity's settings_container. It starts
 * empty: SettingsActivity fills it from R.xml.preferences on every resume and removes the entries
 * that do not apply, so the fragment itself adds nothing.
 */
public class SettingsFragment extends PreferenceFragment {
}
