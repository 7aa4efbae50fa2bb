/*
 * Reads the personal-cloud server's folder listings and converts them into RemoteFile objects.
 * Both public methods go through listing, which builds a list_folder address with FileRequest from
 * the account's URL and token, requires HTTP 200 and parses the body as JSON. fileOf then maps one
 * JSON object to a RemoteFile. getFolder converts the listing's top object, the folder itself,
 * while listFiles converts each element of its entries array, after loading the account from
 * SigninPersonalCloudActivity's stored credentials.
 */
package com.galmelin.btspersonalcloud;

import android.content.Context;

import com.owncloud.android.lib.resources.files.model.RemoteFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The personal-cloud server of a sign-in (SigninPersonalCloudActivity): its folders and their
 * entries. A folder's listing (CloudApi.FileAction.list_folder) is a JSON object describing the
 * folder, {"path", "id", "type", "size", "modified", "entries": [...]}, each entry alike; paths are
 * below the server's top, a folder's ending in "/" with the type "DIR".
 */
public class PersonalCloudClient {

    /** The folder at remotePath ("/" for the top); a refused token or a failed request throws. */
    public static RemoteFile getFolder(SigninPersonalCloudActivity.CloudAccount account, String remotePath) throws IOException {
        // The listing's top-level object describes the requested folder, so only that object is
        // converted and its entries are not read.
        return fileOf(listing(account, remotePath));
    }

    /**
     * The folders and files in the folder at remotePath, with the stored sign-in. A failed request
     * throws IllegalStateException (its callers catch every exception).
     */
    public static List<RemoteFile> listFiles(Context context, String remotePath) {
        try {
            // A listing without an entries array, or a malformed entry, throws JSONException or
            // IOException here, and the caller receives it as IllegalStateException.
            JSONArray entries = listing(SigninPersonalCloudActivity.loadCredentials(context), remotePath).getJSONArray("entries");
            List<RemoteFile> files = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) files.add(fileOf(entries.getJSONObject(i)));
            return files;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject listing(SigninPersonalCloudActivity.CloudAccount account, String remotePath) throws IOException {
        // User name and password are empty because listings authenticate by the token alone; for
        // example, the path "/media/" gives "<url>/list_folder?path=%2Fmedia%2F&token=...".
        String url = new FileRequest(CloudApi.FileAction.list_folder.name(), account.url, "", "", remotePath, account.token).build();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status but 200, including a refused token, becomes an IOException naming the
            // status; the finally block still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (JSONException e) {
            throw new IOException("Unreadable answer from " + url, e);
        } finally {
            connection.disconnect();
        }
    }

    private static RemoteFile fileOf(JSONObject json) throws IOException {
        try {
            // All five keys are required. A missing or non-numeric one throws JSONException, which
            // is rethrown as IOException carrying the entry's text.
            RemoteFile file = new RemoteFile(json.getString("path"));
            file.setRemoteId(json.getString("id"));
            file.setMimeType(json.getString("type"));
            file.setLength(json.getLong("size"));
            file.setModifiedTimestamp(json.getLong("modified"));
            return file;
        } catch (JSONException e) {
            throw new IOException("Unreadable entry " + json, e);
        }
    }
}
