/*
 * Deferred work item that holds the account screen and a list index, and passes that entry to
 * AddedAccounts.assignInstanceId only when run.
 */
package com.elnovio.wings.ui;

/**
 * Gives the profile at the stored position of the account list an instance id if it needs one.
 */
public final class ProfileInstanceIdTask implements Runnable {
    final AddedAccounts accounts;
    final int position;

    public ProfileInstanceIdTask(AddedAccounts accounts, int position) {
        this.accounts = accounts;
        this.position = position;
    }

    @Override
    public final void run() {
        // Reads profiles when run, so position applies to whichever list the activity holds at
        // that moment.
        AddedAccounts.assignInstanceId(accounts.profiles.get(position));
    }
}
