package com.lanbevel.es;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * One static client serves every call, one call at a time. httppost is replaced on each request.
 */
public class ServerConnection {

	static HttpClient httpclient = new DefaultHttpClient();
	static HttpPost httppost = null;
	public static final String base_url = "https://alerts-api.example/app/";
	public static final String register_url = base_url + "register.php?";
	public static final String message_url = base_url + "getmessage.php?";

	// Posts the pairs form-encoded and returns the response body, or "" on failure
	public static synchronized String SendHttpPostRequest(Context context, String wsURL,
			ArrayList<NameValuePair> nameValuePairs) {
		// Logs the URL followed by every pair, including the token and device_id values.
		Log.v("send data :--", wsURL + nameValuePairs.toString());
		try {

			httppost = new HttpPost(wsURL);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();

			// The body is decoded as ISO-8859-1. readLine drops line breaks, so a multi-line body
			// is joined without separators.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			String recu = sb.toString();
			Log.v("Result :", recu);
			return recu;
		} catch (Exception e) {
			// Releases the client's one connection, which an unread body would keep.
			httppost.abort();
			e.printStackTrace();
		}
		return "";
	}

}
