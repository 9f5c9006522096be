/*
 * Maps fixed wizard ids to the AccountWizard subclass for each, filled once when the class loads;
 * callers look up an id and create the wizard from its class.
 */
package com.normetix.wizards;

import java.util.HashMap;

/**
 * The account wizards by id: "BASIC" and "EXPERT".
 */
public final class WizardRegistry {

    /**
     * Written only in the static block, so every later lookup reads a fixed map.
     */
    private static final HashMap<String, WizardInfo> WIZARDS = new HashMap<String, WizardInfo>();

    static {
        WIZARDS.put("BASIC", new WizardInfo(AccountWizard.Basic.class));
        WIZARDS.put("EXPERT", new WizardInfo(AccountWizard.Expert.class));
    }

    private WizardRegistry() {
    }

    public static final class WizardInfo {
        /** The wizard's class, made with newInstance(). */
        public final Class<? extends AccountWizard> wizardClass;

        WizardInfo(Class<? extends AccountWizard> wizardClass) {
            this.wizardClass = wizardClass;
        }
    }

    /** The wizard with this id, or null. */
    public static WizardInfo getWizardInfo(String id) {
        // A null id returns null here, and an unknown id returns null from the map lookup.
        if (id == null) {
            return null;
        }
        return WIZARDS.get(id);
    }
}
