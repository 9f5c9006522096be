/*
 * Holds the profile values as plain strings, isActive included, with no conversion or checks.
 */
package com.elnovio.wings.model;

/**
 * The signed-in user's profile, as read from the stored login response by
 * AppUtils.loadUserProfile.
 */
public final class UserProfile {
    public String isActive;
    public String username;
    public String password;
    public String image;
    public String email;
    public String name;
    public String mobile;
}
