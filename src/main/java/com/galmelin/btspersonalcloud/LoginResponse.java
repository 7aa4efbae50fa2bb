/*
 * Carries a login's outcome from LoginTask's background work to its callback; -1 marks a request
 * that never got an HTTP status.
 */
package com.galmelin.btspersonalcloud;

/** The personal-cloud server's answer to a login: its HTTP status and text (the token on 200). */
public class LoginResponse {

    final int responseCode;
    final String message;

    LoginResponse(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }
}
