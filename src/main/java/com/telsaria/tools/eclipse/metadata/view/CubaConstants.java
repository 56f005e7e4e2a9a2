package com.telsaria.tools.eclipse.metadata.view;

import java.util.Arrays;
import java.util.List;

public final class CubaConstants {
    /**
     * Descriptor tags of the table components.
     */
    public static final List<String> TABLE_TAGS = Arrays.asList("table", "groupTable", "treeTable");

    /**
     * Infrastructure classes that a screen controller can inject.
     */
    public static final String[] INFRASTRUCTURE = {
            "com.telsaria.cuba.core.global.Messages",
            "com.telsaria.cuba.core.global.Metadata",
            "com.telsaria.cuba.core.global.TimeSource",
            "com.telsaria.cuba.core.global.UserSessionSource",
            "com.telsaria.cuba.gui.components.ComponentsFactory"};

    private CubaConstants() {
    }
}
