/*
 * Holds string constants for tabs in pairs: an identifier value and a display label, e.g. SIGN_IN
 * is "SIGN_IN_TAB2" with the label "Sign In". Only the values are defined here; nothing in this
 * class assigns them to tabs.
 */
package com.telvenex.manusham.constants;

public final class TABS_CONSTANTS {
    public static final String SIGN_IN = "SIGN_IN_TAB2";
    public static final String SIGN_IN_LABEL = "Sign In";

    public static final String REGISTER = "REGISTER_TAB2";
    public static final String REGISTER_LABEL = "Register";

    public static final String RECIEVED = "RECIEVED";
    public static final String RECIEVED_LABEL = "Recieved";

    public static final String SENT = "SENT";
    public static final String SENT_LABEL = "Sent";

    public static final String DONOR = "DONOR_TAB1";
    public static final String DONOR_LABEL = "Donors";

    public static final String PROFILE = "PROFILE_TAB2";
    public static final String PROFILE_LABEL = "Profile";

    public static final String HISTORY = "HISTORY_TAB3";
    public static final String HISTORY_LABEL = "History";
}
