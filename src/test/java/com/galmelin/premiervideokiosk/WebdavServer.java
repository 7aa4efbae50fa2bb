/*
 * Starts a Node WebDAV server on a local folder as a child process, installing its package first
 * when absent, and reads the process's first output line to learn the port behind url(). stop()
 * ends the process.
 */
package com.galmelin.premiervideokiosk;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The WebDAV server of the tests and the start command: npm's webdav-server (scripts/webdav, its
 * package installed there by npm when missing) serving a folder on 127.0.0.1, with HTTP Basic
 * sign-in for one user.
 */
public class WebdavServer {

    private static final File DIR = new File("scripts/webdav");
    private final Process process;
    private final String url;

    public WebdavServer(File folder, String user, String password) throws IOException, InterruptedException {
        // npm ci runs only when the package directory is missing, and a non-zero exit stops
        // construction with an IOException.
        if (!new File(DIR, "node_modules/webdav-server").isDirectory()
                && new ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(DIR).inheritIO().start().waitFor() != 0) {
            throw new IOException("npm ci failed in " + DIR);
        }
        // The folder, port argument "0", user and password go to server.js; stderr is merged so a
        // startup error arrives as the line checked below.
        process = new ProcessBuilder("node", "server.js", folder.getAbsolutePath(), "0", user, password)
                .directory(DIR).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening ")) throw new IOException("WebDAV server: " + line);
        url = "http://127.0.0.1:" + line.substring("listening ".length()) + "/";
    }

    public String url() {
        return url;
    }

    public void stop() throws InterruptedException {
        // Waiting for the exit keeps a stopped server from still answering the requests that
        // follow.
        process.destroy();
        process.waitFor();
    }
}
