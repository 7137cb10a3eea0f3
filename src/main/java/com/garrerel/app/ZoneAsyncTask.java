/*
 * Fetches the video lists of several channels on a background thread and builds one group of
 * videos per channel. doInBackground requests each channel id's videos.json under a base URL taken
 * from the fragment's resources, then fills three fixed groups in the same order as the responses,
 * so the ids must be passed in that order and no more than three of them. onPostExecute hands the
 * groups to the fragment on the UI thread.
 */
package com.garrerel.app;

import android.os.AsyncTask;

import com.evrimex.mind.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task to load zone
 */
public class ZoneAsyncTask extends AsyncTask<String, Integer, List<ZoneGroup>> {

	/**
	 * Used twice: in the background to read the base URL string, and on the UI thread to receive
	 * the result.
	 */
	private ZoneFragment callback;
	
	public ZoneAsyncTask(ZoneFragment callback) {
		this.callback = callback;
	}
	
	@Override
	protected List<ZoneGroup> doInBackground(String... params) {
		List<String> responses = new ArrayList<String>();
		for(String param : params) {
			// A failed fetch keeps its place as an empty response, so later responses still meet
			// their own groups.
			String response = "";
			try {
				// For id 613348 this is the base URL followed by "613348/videos.json"; if the
				// fragment is detached, getString throws and the general catch records an empty
				// response.
				URL url = new URL(callback.getString(R.string.vimeo_channel_url)+param+"/videos.json");
				response = getInputStreamResponse(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			responses.add(response);
		}
	
		List<ZoneGroup> zoneGroups = new ArrayList<ZoneGroup>();
		// The order and ids here mirror the channel array ZoneFragment passes, since response i
		// fills group i.
		ZoneGroup group = new ZoneGroup("Athletic Development", "thefearlessmindzone");
		zoneGroups.add(group);
		group = new ZoneGroup("Professional Development", "613348");
		zoneGroups.add(group);
		group = new ZoneGroup("Personal Wellness", "622063");
		zoneGroups.add(group);
				
		int zoneGroupIndex = 0;
		for(String response : responses) {
			group = zoneGroups.get(zoneGroupIndex);
			try {
				// An empty or malformed response throws here and leaves that group with no videos.
				JSONArray jsonArray = new JSONArray(response);
				for(int i=0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.optJSONObject(i);
					ZoneChild child = new ZoneChild();
					// Missing keys give 0 from optInt and an empty string from optString instead
					// of failing.
					child.setId(object.optInt("id"));
					child.setName(object.optString("title"));
					child.setUrl(object.optString("url"));
					child.setImageUrl(object.optString("thumbnail_small"));
					child.setDuration(object.optInt("duration"));
					child.setUploadDate(object.optString("upload_date"));
					group.getVideos().add(child);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			zoneGroupIndex++;
		}
		return zoneGroups;
	}
	
	@Override
	protected void onPostExecute(List<ZoneGroup> result) {
		super.onPostExecute(result);
		try {
			// Any failure in the fragment's receive is swallowed.
			this.callback.receive(result);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Blocking call, for background threads only. readLine strips line breaks, so the body is
	 * joined without them; JSON still parses. The client's connections are shut down however the
	 * call ends.
	 */
	public static String getInputStreamResponse(URL requested) throws Exception {
		HttpGet httpRequest = new HttpGet(requested.toURI());
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			// No charset is given, so the body is decoded with the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			return sb.toString();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
