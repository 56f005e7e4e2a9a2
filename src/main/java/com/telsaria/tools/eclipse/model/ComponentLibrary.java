/*
 * Maps descriptor tags to component class names in a table built once at class load;
 * knownComponent tests a tag, and getComponentClass gives its class or null for an unknown tag.
 */
package com.telsaria.tools.eclipse.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The component tags of a screen descriptor and their component classes.
 */
public final class ComponentLibrary {
	private static final String PACKAGE = "com.telsaria.cuba.gui.components.";

	private static final Map<String, String> COMPONENTS = new HashMap<String, String>();

	static {
		// Each pair is a tag and a simple class name that the loop prefixes with the package; tags
		// can share a class, e.g. vbox and hbox both give
		// com.telsaria.cuba.gui.components.BoxLayout.
		String[][] components = {
				{"table", "Table"}, {"groupTable", "GroupTable"}, {"treeTable", "TreeTable"},
				{"tree", "Tree"}, {"button", "Button"}, {"label", "Label"},
				{"textField", "TextField"}, {"textArea", "TextArea"}, {"checkBox", "CheckBox"},
				{"dateField", "DateField"}, {"lookupField", "LookupField"},
				{"pickerField", "PickerField"}, {"lookupPickerField", "LookupPickerField"},
				{"fieldGroup", "FieldGroup"}, {"filter", "Filter"}, {"buttonsPanel", "ButtonsPanel"},
				{"vbox", "BoxLayout"}, {"hbox", "BoxLayout"}, {"groupBox", "GroupBoxLayout"},
				{"scrollBox", "ScrollBoxLayout"}, {"split", "SplitPanel"}, {"tabSheet", "TabSheet"}};
		for (String[] component : components)
			COMPONENTS.put(component[0], PACKAGE + component[1]);
	}

	private ComponentLibrary() {
	}

	/**
	 * Lookup is exact and case-sensitive: groupTable is known, GroupTable is not.
	 */
	public static boolean knownComponent(String tag) {
		return COMPONENTS.containsKey(tag);
	}

	public static String getComponentClass(String tag) {
		return COMPONENTS.get(tag);
	}
}
