/*
 * Sends an HTTP POST of form-encoded parameters in the background and reports the outcome to a
 * ResultCallback. doInBackground passes its first argument as the URL to postRequest. postRequest
 * encodes the params with encodeParams, writes them, follows at most one 3xx redirect by repeating
 * the POST, and reads the body. onPostExecute then hands the request id, the last response code
 * and the body to the callback on the main thread.
 */
package com.galmelin.premiervideokiosk;

import android.os.AsyncTask;
import android.os.Build;

import app.util.ResultCallback;
import app.util.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpPostTask extends AsyncTask<String, String, String>
{
	private int 						requestId;
	private HashMap<String, String> 	params;

	HttpPostTask(int requestId, HashMap<String, String> params, ResultCallback callback) 
	{
		this.requestId 			= requestId;
		this.params 			= params;
		this.callback			= callback;
	}
	
	/**
	 * Stays 400 when the request fails before any response code is read, so the callback still
	 * gets a non-success code.
	 */
	private int responseCode = 400;
	private ResultCallback callback;

	@Override
	protected void onPostExecute(String a_result)
	{
	    callback.onResult(requestId, responseCode, a_result);
	}

    private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // Pairs are joined with "&" in the HashMap's iteration order, and each side is URL-encoded
        // as UTF-8, so {"q": "a b"} becomes "q=a+b".
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

	private String postRequest(String urlString, HashMap<String, String>kv) 
	{
		if (!urlString.toLowerCase().matches("^\\w+://.*")) 
			urlString = "http://" + urlString;

        StringBuilder result;

		try 
		{
			URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            int sdk = Build.VERSION.SDK_INT;

            // On API 19 and below, HTTPS connections get the TlsSocketFactory socket factory;
            // newer versions keep the default.
            if (sdk <= Build.VERSION_CODES.KITKAT)
            {
                if (url.getProtocol().equalsIgnoreCase("https"))
                {
                    TlsSocketFactory tlsSocketFactory = new TlsSocketFactory();
                    ((HttpsURLConnection) connection).setSSLSocketFactory(tlsSocketFactory);
                }
            }

            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            ((HttpURLConnection) connection).setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            ((HttpURLConnection) connection).setInstanceFollowRedirects(false);

            String      parms = encodeParams(kv);
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(parms);
            writer.flush();
            writer.close();
            os.close();

			responseCode = ((HttpURLConnection) connection).getResponseCode();

			// Only codes 300 to 305 count as redirects, and only one hop is taken; a second
			// redirect comes back as its code with an empty body. A missing or relative Location
			// makes new URL throw, which ends in the catch below.
			if (responseCode >= 300 && responseCode <= 305) 
			{
				String location = connection.getHeaderField("Location");
				url = new URL(location);
                connection = url.openConnection();

                if (sdk <= Build.VERSION_CODES.KITKAT)
                {
                    if (url.getProtocol().equalsIgnoreCase("https"))
                    {
                        TlsSocketFactory tlsSocketFactory = new TlsSocketFactory();
                        ((HttpsURLConnection) connection).setSSLSocketFactory(tlsSocketFactory);
                    }
                }

                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                ((HttpURLConnection) connection).setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                ((HttpURLConnection) connection).setInstanceFollowRedirects(false);

                os = connection.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(parms);
                writer.flush();
                writer.close();
                os.close();

				responseCode = ((HttpURLConnection) connection).getResponseCode();
			}

			if (responseCode == 200) 
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                result = new StringBuilder();

				String line = reader.readLine();

				while (line != null)
				{
					result.append(line);
					line = reader.readLine();
				}
			} 
			else 
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(((HttpURLConnection) connection).getErrorStream()));
                result = new StringBuilder();
				String line = reader.readLine();

				while (line != null)
				{
					result.append(line);
					line = reader.readLine();
				}

				// The error body is read but not returned.
				result = new StringBuilder();
			}
		} 
		catch (Exception e)
		{
            // Any failure, including I/O errors or a bad URL, yields an empty string, and
            // responseCode keeps whatever value it last held.
            result = new StringBuilder();
			e.printStackTrace();
		}

		return result.toString();
	}

	@Override
	protected String doInBackground(String... uri) 
	{
		// Only the first argument is used as the URL.
		return postRequest(uri[0], params);
	}

}
