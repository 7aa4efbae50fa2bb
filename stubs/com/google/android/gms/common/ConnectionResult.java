package com.google.android.gms.common;

/** Stand-in for Google Play services' status codes, with the one the app compares against. */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
