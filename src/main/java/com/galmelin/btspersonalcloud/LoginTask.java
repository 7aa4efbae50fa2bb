/*
 * Runs one login as an AsyncTask. execute passes a FileRequest, doInBackground makes the POST and
 * reads the whole answer, and onPostExecute hands the resulting LoginResponse to the callback
 * given to the constructor. Every outcome, whether an HTTP status or a failure, ends in exactly
 * one callback, because failures become a response instead of escaping the background thread.
 */
package com.galmelin.btspersonalcloud;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Logs in to the personal-cloud server off the UI thread: posts the request's user name and
 * password to its address (FileRequest.build) and hands the answer to the callback on the UI
 * thread. A server that cannot be reached, or an address that is no URL, answers with code -1 and
 * the error as the message.
 */
public class LoginTask extends AsyncTask<FileRequest, Void, LoginResponse> {

    public enum Operation {
        login
    }

    public interface Callback {
        void onLoginResponse(LoginResponse response);
    }

    private final Callback callback;

    public LoginTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected LoginResponse doInBackground(FileRequest... requests) {
        // Only the first request is used; any further ones passed to execute are ignored.
        FileRequest request = requests[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.build()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("username=" + FileRequest.encode(request.username) + "&password="
                        + FileRequest.encode(request.password)).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Statuses from 400 up carry their text on the error stream, so a 401 still yields the
            // server's message. That stream may be null, which gives an empty message.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[1024];
                    // The loop reads until read stops returning bytes. The bytes are gathered
                    // whole before decoding, so multi-byte UTF-8 characters are never split.
                    for (int n; (n = stream.read(buffer)) > 0; ) body.write(buffer, 0, n);
                }
            }
            connection.disconnect();
            return new LoginResponse(code, body.toString("UTF-8").trim());
        } catch (IOException | RuntimeException e) {
            return new LoginResponse(-1, e.toString());
        }
    }

    @Override
    protected void onPostExecute(LoginResponse response) {
        callback.onLoginResponse(response);
    }
}
