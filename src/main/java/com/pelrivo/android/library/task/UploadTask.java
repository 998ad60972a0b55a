/*
 * Posts one local file, or only form fields, to a URL as a multipart/form-data request on a
 * background thread, while an ongoing notification shows the percent sent. onPreExecute builds the
 * notification and sets inProgress. doInBackground writes each form field and then the file in
 * chunks, calling publishProgress, which reaches progressUpdate on the main thread to inform the
 * progress listeners and rewrite the notification text. onPostExecute or onCancelled calls
 * completed to remove the notification, then tells every registered result listener about success,
 * failure or cancel along with uploadType. createNotification must run before progressUpdate or
 * completed, because both use the manager and builder it sets.
 */
package com.pelrivo.android.library.task;

import text.StringUtils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import com.pelrivo.android.library.LibraryResources;
import com.pelrivo.android.library.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Only the first UploadData passed to execute is read, and progress values are whole percentages.
 * The result is null whenever an exception is caught, the task is cancelled, or the server answers
 * with a code other than 200 or 204.
 */
public class UploadTask extends AsyncTask<UploadTask.UploadData, Integer, UploadTask.UploadResult>
{
	private static final String TAG = "UploadTask";

	/**
	 * Interface für den Erhalt eines Upload-Resultates
	 */
	public interface IUploadResult
	{
		/**
		 * The message is the UploadResult's result text, which is null for every result that
		 * doInBackground builds.
		 */
		void onUploadSuccess(String type, String message);

		/**
		 * The message is "neq 200" when doInBackground returned null, otherwise the result's error
		 * message.
		 */
		void onUploadFailure(String type, String message);

		/**
		 * Called from onCancelled, after completed has removed the notification.
		 */
		void onUploadCanceled(String type);
	}

	/**
	 * Interface für die Rückgabe eines Prozentwertes
	 */
	public interface IUploadProgress
	{
		void onUploadProgress(int progress);
	}

	/**
	 * This is a non-static inner class, so an instance needs an enclosing UploadTask;
	 * doInBackground creates it only with both fields null.
	 */
	public class UploadResult
	{
		private String errorMsg;
		private String result;

		public UploadResult(String errorMsg, String result)
		{
			this.errorMsg = errorMsg;
			this.result = result;
		}

		public String getErrorMsg()
		{
			return errorMsg;
		}

		public String getResult()
		{
			return result;
		}

		public boolean hasError()
		{
			return StringUtils.isNotBlank(errorMsg);
		}
	}

	/**
	 * Datencontainer für den Datei-Upload
	 */
	public static class UploadData
	{
		private File file = null;
		private String filePath = null;

		/**
		 * The File is built at once from the path, so getBytesToRead and getFileSize work before
		 * any stream is opened.
		 */
		public UploadData(String filePath)
		{
			this.filePath = filePath;
			this.file = new File(filePath);
		}

		/**
		 * Each call opens a new stream on the file, and the caller must close it.
		 */
		private InputStream getInputStream() throws FileNotFoundException
		{
			return new FileInputStream(file);
		}

		/**
		 * Returned as a double because doInBackground computes percentages with it; File.length
		 * gives 0 for a missing file, which turns the upload into a fields-only post.
		 */
		public double getBytesToRead()
		{
			return file.length();
		}

		/**
		 * @return the file display name (e.g. "pic.jpeg") or "camera.jpg" if the file is unknown/null
		 */
		public String getFileName()
		{
			return file == null ? "camera.jpg" : file.getName();
		}

		public String getFilePath()
		{
			return filePath;
		}

		/**
		 * @return the file size in bytes or 0 if file does not exist
		 */
		public long getFileSize()
		{
			if (file.exists())
			{
				return file.length();
			}
			else
			{
				Log.w(TAG, "file does not exist: " + file.getAbsolutePath());
				return 0;
			}
		}
	}

	private String uploadType = null;
	private String uploadUrl = null;

	private Context context = null;

	private List<IUploadResult> resultListener = null;
	private List<IUploadProgress> progressListener = null;

	private boolean inProgress = false;

	/**
	 * Each task builds its own id, which is used to post, update and cancel its notification.
	 */
	private int NOTIFICATION_ID = 0;
	private NotificationCompat.Builder nBuilder = null;
	private NotificationManager mNotificationManager = null;
	private PendingIntent contentIntent = null;
	private CharSequence contentTitle = null;

	private Map<String, String> params = null;

	/**
	 * @param context    the context to use for determining resources, the notification and
	 *                   message intent
	 * @param uploadType type the caller could use to differentiate
	 * @param params     the params to add to the post
	 * @param uploadUrl  the url to connect and upload to
	 */
	public UploadTask(Context context, String uploadType, Map<String, String> params, String uploadUrl)
	{
		this.context = context;
		this.uploadType = uploadType;
		this.params = params;
		this.uploadUrl = uploadUrl;

		// The cast keeps only the low 32 bits of the millisecond time, so the id can be negative.
		NOTIFICATION_ID = (int)new Date().getTime();

		progressListener = new ArrayList<IUploadProgress>();
		resultListener = new ArrayList<IUploadResult>();
	}

	/**
	 * This needs mNotificationManager, which createNotification sets; it is called at the end
	 * whether the task finished or was cancelled.
	 */
	public void completed()
	{
		inProgress = false;

		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * The notification is ongoing, so the user cannot swipe it away while the upload runs. Its
	 * content intent wraps an empty Intent.
	 */
	public void createNotification()
	{
		mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		contentTitle = context.getString(LibraryResources.string.app_name);

		nBuilder = new NotificationCompat.Builder(context).
			setSmallIcon(android.R.drawable.stat_sys_upload).
			setContentTitle(contentTitle).
			setContentText("0% complete");

		Intent notificationIntent = new Intent();
		contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		nBuilder.setContentIntent(contentIntent);

		nBuilder.setOngoing(true);

		// Posting under NOTIFICATION_ID lets progressUpdate replace this same notification and
		// lets completed remove it.
		mNotificationManager.notify(NOTIFICATION_ID, nBuilder.build());
	}

	public boolean isInProgress()
	{
		return inProgress;
	}

	@Override
	protected void onCancelled()
	{
		// AlertTask does not call onPostExecute for a cancelled task, so this is the only place
		// where cancel listeners are informed.
		super.onCancelled();

		completed();

		for (IUploadResult listener : resultListener)
		{
			listener.onUploadCanceled(uploadType);
		}
	}

	@Override
	protected void onPreExecute()
	{
		// The notification is created here, on the main thread, before doInBackground can publish
		// progress into it.
		createNotification();

		inProgress = true;
	}

	/**
	 * Reached through publishProgress from doInBackground, so listeners and the notification
	 * update run on the main thread.
	 */
	public void progressUpdate(int done)
	{
		for (IUploadProgress listener : progressListener)
		{
			listener.onUploadProgress(done);
		}

		// For example, done = 42 gives the text "42% complete".
		String text = done + "% complete";
		nBuilder.setContentText(text);

		mNotificationManager.notify(NOTIFICATION_ID, nBuilder.build());
	}

	public void registerProgressListener(IUploadProgress listener)
	{
		// A listener that is already present, judged by equals, is not added again.
		if (!progressListener.contains(listener))
		{
			progressListener.add(listener);
		}
	}

	public void registerResultListener(IUploadResult listener)
	{
		if (!resultListener.contains(listener))
		{
			resultListener.add(listener);
		}
	}

	public void unregisterProgressListener(IUploadProgress listener)
	{
		if (progressListener.contains(listener))
		{
			progressListener.remove(listener);
		}
	}

	public void unregisterResultListener(IUploadResult listener)
	{
		if (resultListener.contains(listener))
		{
			resultListener.remove(listener);
		}
	}

	@Override
	protected UploadTask.UploadResult doInBackground(UploadTask.UploadData... data)
	{
		// The boundary is "0x" followed by a random UUID, so it is fresh for each request.
		String boundary = "0x" + UUID.randomUUID();

		InputStream inputStream = null;
		HttpURLConnection urlConnection = null;

		// A null or empty argument array counts as zero bytes, which selects the fields-only
		// branch below.
		double bytesToRead = (data == null || data.length == 0) ? 0 : data[0].getBytesToRead();
		int postSize = (int)bytesToRead;

		try
		{
			String lineEnd = "\n";
			String twoHyphens = "--";

			Log.d(TAG, "make a connection to " + uploadUrl);

			URL url = new URL(uploadUrl);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");

			StringBuffer header = new StringBuffer();

			// Each field becomes its own part: "--boundary", a Content-Disposition line carrying
			// the key, a blank line, then the raw value. For example, {a=1} adds
			// "--0x…\nContent-Disposition: form-data; name=\"a\"\n\n1\n".
			for (Map.Entry<String, String> param : params.entrySet())
			{
				String key = param.getKey();
				String value = param.getValue();

				header.append(twoHyphens).append(boundary).append(lineEnd);
				header.append("Content-Disposition: form-data; name=\"" + key + "\"").append(lineEnd);
				header.append(lineEnd);
				header.append(value);
				header.append(lineEnd);
			}

			DataOutputStream dos = null;

			// special case: no file data, only the form fields are posted

			if (bytesToRead == 0)
			{
				Log.d("TRX", "TRX - text only ... end boundry - fertsch ...");
				// The closing delimiter is the boundary with "--" on both sides.
				header.append(twoHyphens + boundary + twoHyphens + lineEnd);

				byte[] headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
				// Fixed-length mode sends a Content-Length of the UTF-8 byte count. The bytes
				// written afterwards must match it exactly.
				urlConnection.setFixedLengthStreamingMode(headerBytes.length);
				dos = new DataOutputStream(urlConnection.getOutputStream());

				dos.write(headerBytes);
			}
			else
			{
				header.append(twoHyphens).append(boundary).append(lineEnd);
				header.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + data[0].getFileName() + "\"").append(lineEnd);
				header.append("Content-Type: application/octet-stream").append(lineEnd);
				header.append(lineEnd);

				StringBuffer footer = new StringBuffer();
				footer.append(lineEnd);
				footer.append(twoHyphens).append(boundary).append(twoHyphens).append(lineEnd);

				byte[] headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
				// The declared length is the file size, plus the header bytes, plus the character
				// count of the footer.
				urlConnection.setFixedLengthStreamingMode(postSize + headerBytes.length + footer.length());
				dos = new DataOutputStream(urlConnection.getOutputStream());

				dos.write(headerBytes);

				double bytesRead = 0;
				// The extra byte keeps the loop below 100 percent. For a 1000-byte file, 1000 /
				// 1001 * 100 = 99.9, which truncates to 99. Only publishProgress(100) after the
				// response reaches 100.
				bytesToRead += 1;
				inputStream = data[0].getInputStream();

				// Chunks are capped at 10240 bytes and sized by what the stream reports as
				// available.
				int bufferSize = Math.min(inputStream.available(), 10240);

				// create a buffer of maximum size
				byte[] buffer = new byte[bufferSize];

				// read file and write it into form...
				long total = 0;
				int byteCount = inputStream.read(buffer, 0, bufferSize);
				// The loop stops once the task is cancelled or read returns 0 or -1.
				while (!isCancelled() && byteCount > 0)
				{
					dos.write(buffer, 0, bufferSize);

					// compute percentage
					bytesRead = byteCount;

					total += bytesRead;
					double value = total;
					double percent = value / bytesToRead * 100;
					int result = (int)percent;

					publishProgress(result);

					bufferSize = Math.min(inputStream.available(), 10240);
					byteCount = inputStream.read(buffer, 0, bufferSize);
				}

				// On cancel the closing boundary is not written.
				if (!isCancelled())
				{
					// send multipart form data necesssary after file
					// data...
					dos.writeBytes(footer.toString());
				}
				else
				{
					Log.d("TRX", "TRX - Canceld!!");
				}
			}

			// close streams
			dos.flush();
			dos.close();

			UploadResult result = null;

			if (!isCancelled())
			{
				// HttpURLConnection.getInputStream throws IOException for error responses such as
				// 404 or 500, so those end in the IOException branch with a null result.
				inputStream = urlConnection.getInputStream();

				// read response...
				int serverResponseCode = urlConnection.getResponseCode();

				Log.d(TAG, "responseCode: " + serverResponseCode);

				// This is sent once the response code is known, whatever that code is.
				publishProgress(100);

				// 200 and 204 count as success
				if (serverResponseCode == HttpURLConnection.HTTP_OK || serverResponseCode == HttpURLConnection.HTTP_NO_CONTENT)
				{
					result = new UploadResult(null, null);
				}
			}

			return result;
		}
		catch (MalformedURLException e)
		{
			Log.w(TAG, "(url) upload error: " + e.getMessage(), e);

			// A null return makes onPostExecute report failure with "neq 200".
			return null;
		}
		catch (IOException e)
		{
			Log.w(TAG, "(io) upload error: " + e.getMessage(), e);

			return null;
		}
		catch (Exception e)
		{
			// Any other exception is only logged, and control falls through to the final return
			// null.
			Log.d("TRX", "TRX - exception:" + e.getMessage());
		}
		finally
		{
			if (urlConnection != null)
			{
				// The finally block runs on every path, including the early returns in the catch
				// blocks.
				urlConnection.disconnect();
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(UploadTask.UploadResult result)
	{
		Log.d(TAG, "upload successful ? : " + (result == null ? "false" : !result.hasError()));

		completed();

		// A null result and a result with an error both take the failure branch.
		if (result != null && !result.hasError())
		{
			for (IUploadResult listener : resultListener)
			{
				listener.onUploadSuccess(uploadType, result.getResult());
			}
		}
		else
		{
			for (IUploadResult listener : resultListener)
			{
				listener.onUploadFailure(uploadType, result == null ? "neq 200" : result.getErrorMsg());
			}
		}
	}

	/**
	 * Only reached through publishProgress, which doInBackground calls for each progress step.
	 */
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// doInBackground publishes exactly one value per call, so only the first value is used.
		progressUpdate(values[0]);
	}
}
