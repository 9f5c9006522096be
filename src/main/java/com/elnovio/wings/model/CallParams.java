/*
 * Adding or renaming a public field here changes the form field names the server receives, because
 * WingsRequest finds the fields by reflection.
 */
package com.elnovio.wings.model;

/**
 * Parameters of one server request; WingsRequest posts every field that is set as a form field
 * of the same name.
 */
public final class CallParams {
    public String number;
    public String username;
    /**
     * Comma-separated numbers, as joined by ContactSyncTask.
     */
    public String numbers;
    public String name;
    public String email;
    public String feedback;
}
