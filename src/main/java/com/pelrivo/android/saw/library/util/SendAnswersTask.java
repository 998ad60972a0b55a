/*
 * An AsyncTask that POSTs a map of strings as a URL-encoded form to the URL given at construction,
 * then reports the outcome to an optional upload listener. doInBackground builds the body from the
 * first map, sends it, reads the response and returns the HTTP status code. onPostExecute runs on
 * the main thread: 200 or 204 means success, and any other code means failure, including the 0
 * left behind by an exception. Call setListener before execute for the result to reach anyone.
 */
package com.pelrivo.android.saw.library.util;

import android.os.AsyncTask;
import android.util.Log;

import com.pelrivo.android.library.task.UploadTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SendAnswersTask extends AsyncTask<HashMap<String, String>, Void, Integer> {

	private final static String TAG = SendAnswersTask.class.getSimpleName();
	
	private String postURL = "";
	/**
	 * May stay null, in which case success and error do nothing.
	 */
	private UploadTask.IUploadResult resultListener;

    public SendAnswersTask(String postURL) {
        this.postURL = postURL;
    }

    public void setListener(UploadTask.IUploadResult resultListener){
		this.resultListener = resultListener;
	}

	@Override
	@SafeVarargs
	protected final Integer doInBackground(HashMap<String, String>...params) {

        int responseCode = 0;
        try {
            URL url = new URL(postURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Waits up to 15 seconds to connect and 10 seconds for each read.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            StringBuilder postData = new StringBuilder();
            // Only the first map is used, and calling with no maps sends an empty body.
            if(params.length > 0) {
                HashMap<String, String> dataMap = params[0];

                // Joins the pairs with "&" in HashMap iteration order: {a=1, b=x y} becomes
                // "a=1&b=x+y". A null key or value throws, and the code stays 0.
                boolean first = true;
                for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                    if (first) {
                        first = false;
                    } else {
                        postData.append("&");
                    }

                    postData.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    postData.append("=");
                    postData.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }

            OutputStream os = connection.getOutputStream();
            DataOutputStream wr = new DataOutputStream(os);
            // writeBytes keeps only the low byte of each char, which is enough here because
            // URLEncoder output is plain ASCII.
            wr.writeBytes(postData.toString());
            wr.flush();
            wr.close();

            String response = connection.getResponseMessage();
            Log.d(TAG, response);


            String contentAsString = "";
            // For error statuses HttpURLConnection throws here, so such responses end in the catch
            // with code 0.
            InputStream is = connection.getInputStream();
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            char[] buffer = new char[512];
            int readSize = 0;
            while (true) {
                // Reads the body in 512-character chunks until read returns -1 at the end of the
                // stream.
                readSize = reader.read(buffer);
                if (readSize == -1) {
                    break;
                }
                contentAsString += new String(buffer, 0, readSize);
            }

            connection.disconnect();
            responseCode = connection.getResponseCode();

        }catch (Exception e){
            e.printStackTrace();
            // The code stays 0, so onPostExecute reports the failure.
        }

        return responseCode;
	}

	private void success(String type, String message) {
		if(resultListener != null) {
			resultListener.onUploadSuccess(type, message);
		}
	}

	private void error(String errorTitle, String errorMessage) {
		if(resultListener != null) {
			resultListener.onUploadFailure(errorTitle, errorMessage);
		}
	}

	@Override
	protected void onPostExecute(Integer responceCode) {
		// Both outcomes pass empty strings, so the listener learns only whether the upload
		// succeeded, not why it failed.
		if(responceCode != 200 && responceCode != 204){
			error("", "");
		} else {
			success("", "");
		}
	}
}
