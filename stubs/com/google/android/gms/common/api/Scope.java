package com.google.android.gms.common.api;

/** Stand-in for Google Play services' OAuth scope, with the members the app calls. */
public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }
}
