/*
 * Fills two lookup tables once, when the class loads, mapping standard action ids to fully
 * qualified action class names.
 */
package com.telsaria.tools.eclipse.metadata.view;

import java.util.HashMap;
import java.util.Map;

public final class CubaScreenConstants {
    /**
     * Standard action ids of tables and trees and their action classes.
     */
    public static final Map<String, String> TABLE_ACTIONS = new HashMap<String, String>();

    /**
     * Standard action ids of picker fields and their action classes.
     */
    public static final Map<String, String> PICKER_FIELD_ACTIONS = new HashMap<String, String>();

    static {
        // Table actions are top-level classes of the actions package, e.g. edit gives
        // com.telsaria.cuba.gui.components.actions.EditAction.
        String actions = "com.telsaria.cuba.gui.components.actions.";
        TABLE_ACTIONS.put("create", actions + "CreateAction");
        TABLE_ACTIONS.put("edit", actions + "EditAction");
        TABLE_ACTIONS.put("remove", actions + "RemoveAction");
        TABLE_ACTIONS.put("refresh", actions + "RefreshAction");
        TABLE_ACTIONS.put("add", actions + "AddAction");
        TABLE_ACTIONS.put("exclude", actions + "ExcludeAction");
        TABLE_ACTIONS.put("excel", actions + "ExcelAction");

        // Picker field actions are nested in PickerField, so the prefix ends in "PickerField." and
        // lookup gives com.telsaria.cuba.gui.components.PickerField.LookupAction, a dotted
        // nested-class name.
        String pickerField = "com.telsaria.cuba.gui.components.PickerField.";
        PICKER_FIELD_ACTIONS.put("lookup", pickerField + "LookupAction");
        PICKER_FIELD_ACTIONS.put("open", pickerField + "OpenAction");
        PICKER_FIELD_ACTIONS.put("clear", pickerField + "ClearAction");
    }

    private CubaScreenConstants() {
    }
}
