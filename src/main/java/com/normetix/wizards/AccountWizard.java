/*
 * Each subclass names an id and a list of AccountDatabase keys. saveValues copies the in-memory
 * value of each key into the store under "id.key". The caller must already have opened the
 * database, since store() throws otherwise, and must call close() afterwards for anything to be
 * written.
 */
package com.normetix.wizards;

import com.normetix.utils.AccountDatabase;

/**
 * An account wizard: the set of account values a kind of account is made from. saveValues() keeps the
 * values of the account being saved in the account database, under the wizard's id, so the last
 * account made with each wizard is remembered.
 */
public abstract class AccountWizard {

    /** The wizard's id in WizardRegistry. */
    protected abstract String getId();

    /** The AccountDatabase keys this wizard keeps. */
    protected abstract String[] getKeys();

    /**
     * Writes the wizard's values to the open database.
     */
    public void saveValues(AccountDatabase database) {
        for (String key : getKeys()) {
            // For example, Basic writes the username value to "BASIC.username". A key never set
            // passes null, which the editor treats as removing that stored key.
            database.store(getId() + "." + key, database.getValue(key));
        }
    }

    /** User name, password and server. */
    public static class Basic extends AccountWizard {
        @Override
        protected String getId() {
            return "BASIC";
        }

        @Override
        protected String[] getKeys() {
            return new String[] {AccountDatabase.USERNAME, AccountDatabase.PASSWORD, AccountDatabase.SERVER};
        }
    }

    /** User name, password, server and the two proxies. */
    public static class Expert extends AccountWizard {
        @Override
        protected String getId() {
            return "EXPERT";
        }

        @Override
        protected String[] getKeys() {
            return new String[] {AccountDatabase.USERNAME, AccountDatabase.PASSWORD, AccountDatabase.SERVER,
                    AccountDatabase.PROXY, AccountDatabase.SECONDARY_PROXY};
        }
    }
}
