/*
 * Settings screen for the viewer, built from an XML preference resource. A boolean resource
 * decides whether a debug category with an "enable_debug" checkbox is appended at runtime, and on
 * Honeycomb and later the fullscreen option is removed from the HWP category.
 */
package com.lordedor.office;

import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import kr.co.lordedor.hancomviewer.viewer.R;

public class HwpViewerPreferenceActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_hwp_viewer);

		boolean bEnableDebug = getResources().getBoolean(R.bool.build_config_enable_debug_pref);
		if (bEnableDebug) {
			PreferenceScreen prefScreen = getPreferenceScreen();
			PreferenceCategory prefCategory = new PreferenceCategory(this);
			prefCategory.setTitle("Debug Settings");
			prefScreen.addPreference(prefCategory);
			CheckBoxPreference chkboxPreference = new CheckBoxPreference(this);
			chkboxPreference.setTitle("Enable debug");
			// The checkbox's checked state is stored in shared preferences under this key.
			chkboxPreference.setKey("enable_debug");
			prefCategory.addPreference(chkboxPreference);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Preference useFullscreen = findPreference("lordedor_viewer_use_fullscreen");
			PreferenceGroup hwpCategory = (PreferenceGroup) findPreference("hwp_category_pref");
			// Removal is skipped when the inflated XML lacks either the option or its category.
			if (hwpCategory != null && useFullscreen != null) {
				hwpCategory.removePreference(useFullscreen);
			}
		}
	}
}
