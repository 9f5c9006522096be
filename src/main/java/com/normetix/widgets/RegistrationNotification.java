/*
 * Holds the package name and a list of account lines for a registration notification; clearLines()
 * empties the list so that it can be refilled.
 */
package com.normetix.widgets;

import java.util.ArrayList;

/**
 * Content of the registration notification of a package: one line per registered account.
 */
public class RegistrationNotification {

    private final String packageName;
    private final ArrayList<String> lines = new ArrayList<String>();

    public RegistrationNotification(String packageName) {
        this.packageName = packageName;
    }

    /** Clears the account lines. */
    public void clearLines() {
        lines.clear();
    }
}
