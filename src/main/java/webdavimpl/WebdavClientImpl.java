/*
 * Sends every request through one shared OkHttpClient by way of send, which adds the Basic header
 * made by setCredentials and turns any answer other than 2xx into an IOException. testConnection
 * and list send a PROPFIND with a Depth header that asks for a fixed set of DAV and ownCloud
 * properties. list then walks the multistatus XML with a pull parser, gathering properties for
 * each response element and building one RemoteFile when that element closes. get returns the body
 * stream of a plain GET and leaves it open for the caller.
 */
package webdavimpl;

import android.util.Xml;

import com.owncloud.android.lib.resources.files.model.RemoteFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import webdav.WebdavClient;

/** The WebDAV client on OkHttp: PROPFIND for listings, GET for files. */
public class WebdavClientImpl implements WebdavClient {

    /**
     * One client serves all instances, so they share its connections; only authorization differs
     * between instances.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final String DAV = "DAV:";
    private static final String OWNCLOUD = "http://owncloud.org/ns";
    /**
     * The properties asked for are exactly the ones list reads back: resource type, length,
     * modification time, etag, content type and the ownCloud id.
     */
    private static final String PROPS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\" xmlns:oc=\"http://owncloud.org/ns\"><d:prop><d:resourcetype/>"
            + "<d:getcontentlength/><d:getlastmodified/><d:getetag/><d:getcontenttype/><oc:id/></d:prop></d:propfind>";

    /**
     * A finished Authorization header value, or null to send requests without one.
     */
    private String authorization;

    @Override
    public void setCredentials(String username, String password) {
        // A null password is sent as empty, and the header is encoded once here rather than for
        // each request.
        authorization = username == null ? null : Credentials.basic(username, password == null ? "" : password);
    }

    @Override
    public void testConnection(String url) throws IOException {
        // Depth 0 asks only about the folder itself, and the response is closed at once because
        // only its status matters.
        propfind(parse(url), 0).close();
    }

    @Override
    public InputStream get(String url) throws IOException {
        // The body stream is handed on unclosed, and closing it releases the response.
        return send(new Request.Builder().url(parse(url)).get()).body().byteStream();
    }

    @Override
    public List<RemoteFile> list(String baseUrl, String remotePath, int depth) throws IOException {
        HttpUrl base = parse(baseUrl);
        HttpUrl url = urlOf(base, remotePath);
        String basePath = pathOf(base);
        // basePath ends with "/", so the prefix test below matches whole segments only.
        if (!basePath.endsWith("/")) basePath += "/";
        List<RemoteFile> files = new ArrayList<>();
        try (Response response = propfind(url, depth)) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            xml.setInput(response.body().byteStream(), null);
            // These hold the current response element's properties and are cleared at each new
            // response, so a property one entry lacks is not carried over from the entry before.
            String href = null, mime = null, etag = null, id = null, modified = null, length = null;
            boolean folder = false;
            for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                String name = xml.getName(), ns = xml.getNamespace();
                // Namespace processing is on, so namespaces are compared by URI and any prefix the
                // server chooses works.
                if (event == XmlPullParser.START_TAG && DAV.equals(ns) && name.equals("response")) {
                    href = mime = etag = id = modified = length = null;
                    folder = false;
                } else if (event == XmlPullParser.START_TAG && DAV.equals(ns) && name.equals("collection")) {
                    folder = true;
                } else if (event == XmlPullParser.START_TAG && OWNCLOUD.equals(ns) && name.equals("id")) {
                    id = xml.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && DAV.equals(ns)) {
                    switch (name) {
                        case "href": href = xml.nextText().trim(); break;
                        case "getcontenttype": mime = xml.nextText().trim(); break;
                        // Quotes are stripped, so "\"abc\"" is stored as abc.
                        case "getetag": etag = xml.nextText().trim().replace("\"", ""); break;
                        case "getlastmodified": modified = xml.nextText().trim(); break;
                        case "getcontentlength": length = xml.nextText().trim(); break;
                        default:
                    }
                } else if (event == XmlPullParser.END_TAG && DAV.equals(ns) && name.equals("response") && href != null) {
                    // Paths below the base URL's own path, a folder's ending with "/".
                    String path = pathOf(url.resolve(href));
                    if (path.startsWith(basePath)) path = path.substring(basePath.length() - 1);
                    // A collection element in resourcetype marks a folder, whose path then always
                    // ends in "/", even when the server's href does not.
                    if (folder && !path.endsWith("/")) path += "/";
                    RemoteFile file = new RemoteFile(path);
                    // Folders get DIR whatever the server sent, and files without a content type
                    // get application/octet-stream.
                    file.setMimeType(folder ? "DIR" : mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
                    file.setEtag(etag);
                    file.setRemoteId(id == null || id.isEmpty() ? null : id);
                    file.setModifiedTimestamp(timeOf(modified));
                    // A missing length counts as 0, and a non-numeric one throws
                    // NumberFormatException, which the catch below reports.
                    file.setLength(length == null || length.isEmpty() ? 0 : Long.parseLong(length));
                    files.add(file);
                }
            }
        } catch (XmlPullParserException | NumberFormatException e) {
            // Parse failures become IOException, the same type send throws for HTTP failures, so
            // callers handle one exception type.
            throw new IOException("Unreadable answer from " + url, e);
        }
        return files;
    }

    /** The address of remotePath (starting with "/") below the base URL, an http(s) URL. */
    public static String urlOf(String baseUrl, String remotePath) {
        // Unlike parse, HttpUrl.get throws IllegalArgumentException on an unusable URL.
        return urlOf(HttpUrl.get(baseUrl.trim()), remotePath).toString();
    }

    private static HttpUrl urlOf(HttpUrl base, String remotePath) {
        String path = remotePath == null ? "" : remotePath.replaceFirst("^/+", "");
        return path.isEmpty() ? base : base.newBuilder().addPathSegments(path).build();
    }

    private static HttpUrl parse(String url) throws MalformedURLException {
        // HttpUrl.parse returns null for anything that is not http or https, which becomes
        // MalformedURLException, itself an IOException.
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url.trim());
        if (parsed == null) throw new MalformedURLException("Not an http(s) URL: " + url);
        return parsed;
    }

    private static String pathOf(HttpUrl url) {
        // The segments are decoded, so paths built here are compared without percent-encoding.
        return "/" + String.join("/", url.pathSegments());
    }

    private static long timeOf(String httpDate) {
        try {
            // The US locale makes English day and month names match on any device, and an absent
            // or unparsable date gives 0.
            return httpDate == null ? 0 : new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(httpDate).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private Response propfind(HttpUrl url, int depth) throws IOException {
        // Depth 0 asks for the entry itself, depth 1 also for its children.
        return send(new Request.Builder().url(url).header("Depth", String.valueOf(depth))
                .method("PROPFIND", RequestBody.create(PROPS, MediaType.get("application/xml; charset=utf-8"))));
    }

    /** Sends the request with the credentials; an answer other than 2xx throws. */
    private Response send(Request.Builder request) throws IOException {
        // The header is added to each request, so setCredentials affects only calls made after it.
        if (authorization != null) request.header("Authorization", authorization);
        Response response = HTTP.newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            // The failed response is closed before throwing, since the caller never gets it.
            response.close();
            throw new IOException("HTTP " + response.code() + " " + response.message());
        }
        return response;
    }
}
