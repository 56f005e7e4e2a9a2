/*
 * Edits the integration keys in the plug-in's preference store through two field editors and,
 * after a save, has the plug-in re-read them.
 */
package com.telsaria.tools.eclipse.preferences;

import com.telsaria.tools.eclipse.CubaPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The integration server's settings. Saving them starts, stops or moves the server.
 */
public class IntegrationPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public IntegrationPreferencePage() {
		super(GRID);
		setPreferenceStore(CubaPlugin.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		addField(new BooleanFieldEditor("IntegrationEnabled", "&Enable integration", getFieldEditorParent()));
		IntegerFieldEditor port = new IntegerFieldEditor("ListeningPort", "&Listening port:", getFieldEditorParent());
		// The editor rejects values outside 1 to 65535, the range of TCP ports, and the page stays
		// invalid while such a value is entered.
		port.setValidRange(1, 65535);
		addField(port);
	}

	@Override
	public boolean performOk() {
		// The store is written first so that updateState sees the new values.
		boolean result = super.performOk();
		CubaPlugin.getDefault().updateState();
		return result;
	}
}
