/*
 * Stand-in for the LINE SDK (not served by any registry here), as are all classes under
 * com.linecorp.linesdk: only the members the app calls. A permission scope of LINE login.
 */
package com.linecorp.linesdk;

public class Scope {
    public static final Scope PROFILE = new Scope("profile");

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
