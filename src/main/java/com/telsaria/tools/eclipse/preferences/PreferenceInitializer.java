/*
 * Supplies what the plug-in's store returns for IntegrationEnabled and ListeningPort until the
 * user saves other values: integration on and port 27615; the keys must match the preference
 * page's.
 */
package com.telsaria.tools.eclipse.preferences;

import com.telsaria.tools.eclipse.CubaPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = CubaPlugin.getDefault().getPreferenceStore();
		store.setDefault("IntegrationEnabled", true);
		store.setDefault("ListeningPort", 27615);
	}
}
