/*
 * Keeps HTTP requests and file downloads behind integer handles for callers that use the static
 * jni methods. A request handle comes from jniConnect and gets its URL and method from
 * jniOpenRequest and its headers from jniAddRequestHeaders. jniSendRequest then runs it on a new
 * thread, and the caller polls jniGetResultResponseCode until the code leaves -1, reads headers
 * and content, and calls jniCloseRequest. Downloads take a separate path: jniDownloadFile starts a
 * thread that writes into the app cache directory, jniDownloadGetStatus polls it, and
 * jniDownloadGetPath returns the file path. Both tables take their handles from one shared
 * counter.
 */
package com.wellevex.lib;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.wellevex.lib.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class URLRequest
{
	static final String TAG = "URLRequest";
	/**
	 * Maps handles from jniConnect to request state; entries stay until jniCloseRequest removes
	 * them.
	 */
	private static Hashtable<Integer, URLBundle> m_HandleRequests = new Hashtable<Integer, URLBundle>();
	/**
	 * Download entries are removed only by jniDownloadGetPath.
	 */
	private static Hashtable<Integer, URLDownload> m_HandleDownloads = new Hashtable<Integer, URLDownload>();
	/**
	 * Pre-incremented before each use, so the first handle is 1 and a returned 0 can mean an
	 * unknown handle.
	 */
	private static int s_HandleGenID;

	/**
	 * Supplies the activity whose cache directory receives downloaded files.
	 */
	private static Activity getAppActivity()
	{
		return WelbeLioActivity.mSingleton;
	}

	/**
	 * Returns null for handles never issued or already closed; every jni request method checks for
	 * this.
	 */
	private static URLBundle GetURLRequest(int value)
	{
		if (m_HandleRequests.containsKey(value))
			return m_HandleRequests.get(value);
		return null;
	}

	/**
	 * The port is not used, and a malformed URL is only logged: mURI stays null, but a handle is
	 * still stored and returned.
	 */
	public static int jniConnect(String url, int port)
	{
		URL m_URI = null;
		try
		{
			m_URI = new URL(url);
		}
		catch (MalformedURLException e)
		{
			Logger.logThrowable(e);
		}

		URLBundle newConnection = new URLBundle();
		newConnection.mURI = m_URI;

		s_HandleGenID++;
		m_HandleRequests.put(s_HandleGenID, newConnection);
		return s_HandleGenID;
	}

	// Sets up the target URL and method of the request; nothing is sent yet
	public static int jniOpenRequest(int hRequest, String Method, String ObjectName)
	{
		URLBundle connection = GetURLRequest(hRequest);
		if (connection == null)
			hRequest = 0;
		else
		{
			Logger.v(TAG, "jniOpenRequest: " + hRequest);
			Logger.v(TAG, ObjectName);
			if (ObjectName == null || ObjectName.length() <= 0)
			{
				connection.mURIConnect = connection.mURI;
			}
			else
			{
				try
				{
					connection.mURIConnect = new URL(connection.mURI + ObjectName);
				}
				catch (MalformedURLException e)
				{
					Logger.logThrowable(e);
				}
			}
			connection.mMethod = Method;
		}
		return hRequest;
	}

	public static int jniAddRequestHeaders(int hRequest, String Name, String Value)
	{
		int bStatus = 0;
		URLBundle connection = GetURLRequest(hRequest);
		if (connection == null)
			bStatus = 0;
		else
		{
			// A Hashtable throws NullPointerException for a null name or value; adding the same
			// name twice keeps only the last value.
			connection.mHeaders.put(Name, Value);
			Logger.v(TAG, "AddHeader: " + Name + "=" + Value);
			bStatus = 1;
		}
		return bStatus;
	}

	// Sends the request to the server on a background thread
	public static int jniSendRequest(int hRequest, byte[] Body)
	{
		Logger.v(TAG, "jniSendRequest: " + hRequest);
		URLBundle connection = GetURLRequest(hRequest);
		if (connection == null)
			hRequest = 0;
		else
		{
			// Once a result code has been stored, the handle is not sent again and only the log
			// line appears.
			if (connection.mResultHttpCode >= 0)
				Logger.v(TAG, "Request " + hRequest + " already in progress");
			else
			{
				connection.mBody = Body;
				connection.operationAsync();
			}
		}
		return hRequest;
	}

	/**
	 * Builds one "key:value" line per entry, each ending in "\n", in the table's own iteration
	 * order; an empty table gives "".
	 */
	private static String parseHashtable(Hashtable detailHashtable)
	{
		String ret = "";
		String separator = "\n";
		StringBuilder sb = new StringBuilder();
		Set keys = detailHashtable.keySet();
		for (Object key : keys)
		{
			sb.append(key);
			sb.append(":");
			sb.append(detailHashtable.get(key));
			sb.append(separator);
		}
		ret = sb.toString();
		return ret;
	}

	/**
	 * Returns "" for an unknown handle, or while mResultHeaders is still null before the worker
	 * has finished.
	 */
	public static String jniGetResultHeaders(int hRequest)
	{
		String ret = "";
		URLBundle connection = GetURLRequest(hRequest);
		if (connection == null)
			Logger.e(TAG, "Request " + hRequest + " bad request");
		else if (connection.mResultHeaders == null)
			Logger.e(TAG, "Request " + hRequest + " no headers");
		else
		{
			ret = parseHashtable(connection.mResultHeaders);
			Logger.v(TAG, "jniGetResultHeaders " + ret);
		}
		return ret;
	}

	/**
	 * Gives 400 for an unknown handle, -1 while the worker runs, and otherwise the server's code
	 * or 500 on failure; bodies of codes of 400 and above are logged as UTF-8 text.
	 */
	public static int jniGetResultResponseCode(int hRequest)
	{
		URLBundle connection = GetURLRequest(hRequest);
		if (connection == null)
		{
			Logger.v(TAG, "URLRequest " + hRequest + " bad request");
			return HttpURLConnection.HTTP_BAD_REQUEST;
		}
		if (connection.mResultHttpCode != -1)
		{
			Logger.v(TAG, "URLRequest " + hRequest + " status: HTTP/1.1 " + connection.mResultHttpCode);

			if (connection.mResultHttpCode >= HttpURLConnection.HTTP_BAD_REQUEST)
			{
				if (connection.mResultData != null)
				{
					byte[] data = connection.mResultData;
					String jsonStr = new String(data, Charset.forName("UTF-8"));
					Logger.v(TAG, jsonStr);
				}
			}
		}
		return connection.mResultHttpCode;
	}

	/**
	 * Returns the stored array itself; null for an unknown handle, while pending, or after a
	 * failure.
	 */
	public static byte[] jniGetResultContent(int hRequest)
	{
		URLBundle connection = GetURLRequest(hRequest);
		byte[] ret = null;
		if (connection != null)
		{
			if (connection.mResultData != null)
				ret = connection.mResultData;
		}
		return ret;
	}

	/**
	 * A worker that is still running keeps its own reference to the bundle, so it finishes, but
	 * its result can no longer be read.
	 */
	public static void jniCloseRequest(int hRequest)
	{
		Logger.v(TAG, "CloseRequest " + hRequest);
		URLBundle connection = GetURLRequest(hRequest);
		if (connection != null)
			m_HandleRequests.remove(hRequest);
	}

	/**
	 * The handle is returned at once; the download itself finishes later on its own thread.
	 */
	public static int jniDownloadFile(String inURI, String filename)
	{
		s_HandleGenID++;
		URLDownload value = new URLDownload();
		try
		{
			value.filename = filename;
			value.mURI = new URL(inURI);
		}
		catch (MalformedURLException e)
		{
			Logger.logThrowable(e);
			value.responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			m_HandleDownloads.put(s_HandleGenID, value);
		}
		finally
		{
			value.operationAsync(s_HandleGenID);
			m_HandleDownloads.put(s_HandleGenID, value);
		}
		return s_HandleGenID;
	}

	/**
	 * Yields 0 while running, 200 when done, and 400 on failure or for an unknown handle.
	 */
	public static int jniDownloadGetStatus(int hRequest)
	{
		int ret = HttpURLConnection.HTTP_BAD_REQUEST;
		if (m_HandleDownloads.containsKey(hRequest))
		{
			URLDownload value = m_HandleDownloads.get(hRequest);
			ret = value.responseCode;
			Logger.v(TAG, "URLRequest " + hRequest + " ResponseCode => " + ret);
		}
		else
			Logger.e(TAG, "jniDownloadGetStatus");
		return ret;
	}

	/**
	 * Removes the entry, so it is meant to be called once, after status 200; later calls for the
	 * handle return "".
	 */
	public static String jniDownloadGetPath(int hRequest)
	{
		String ret = "";
		if (m_HandleDownloads.containsKey(hRequest))
		{
			URLDownload value = m_HandleDownloads.get(hRequest);
			m_HandleDownloads.remove(hRequest);
			ret = value.mOutput.getAbsolutePath();
		}
		return ret;
	}

	public static String jniDownloadGetFolderPath()
	{
		// The trailing separator lets callers append a file name directly.
		String ret = getAppActivity().getCacheDir() + File.separator;
		return ret;
	}

	/**
	 * Holds one request's inputs and results. mResultHttpCode is volatile and written after the
	 * headers and data, so a caller that reads a value other than -1 also sees those results.
	 */
	private static class URLBundle
	{
		private URL mURI;
		private String mMethod;
		private byte[] mBody;
		private volatile int mResultHttpCode = -1;
		private URL mURIConnect;
		private Hashtable<String, String> mResultHeaders;
		private Hashtable<String, String> mHeaders = new Hashtable<String, String>();
		private byte[] mResultData = null;
		private HttpURLConnection mConnection = null;

		@SuppressLint("NewApi")
		private void beginOperation() throws MalformedURLException, IOException
		{
			// Only creates and configures the connection; nothing is sent until the output stream
			// or the response is requested.
			mConnection = (HttpURLConnection)mURIConnect.openConnection();
			mConnection.setRequestMethod(mMethod);

			Enumeration<String> enumKey = mHeaders.keys();
			while (enumKey.hasMoreElements())
			{
				String key = enumKey.nextElement();
				String val = mHeaders.get(key);
				mConnection.addRequestProperty(key, val);
			}

			Map<String, List<String>> hdrs = mConnection.getRequestProperties();
			if (hdrs != null)
			{
				Set<String> hdrKeys = hdrs.keySet();
				for (String k : hdrKeys)
					Logger.v(TAG, k + "=" + String.valueOf(hdrs.get(k)) + ";");
			}
		}

		// The reason of the failure is not passed on; only 500 (Internal error) is reported
		private void onRequestFailed()
		{
			if (mConnection != null)
			{
				mConnection.disconnect();
				mConnection = null;
			}

			// An empty table instead of null lets jniGetResultHeaders return "" without its "no
			// headers" log.
			mResultHeaders = new Hashtable<String, String>();
			mResultData = null;

			Logger.e(TAG, "onRequestFailed");
			mResultHttpCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}

		private void endOperation()
		{
			try
			{
				// A missing host on either the requested URL or the connection's URL is treated as
				// failure.
				if (mURIConnect.getHost() == null || mConnection == null || mConnection.getURL().getHost() == null)
				{
					onRequestFailed();
				}
				else
				{
					// The response is fetched first: getURL() gives the redirected address only then.
					int rc = mConnection.getResponseCode();
					// A redirect to a different host is reported as 500; same-host redirects are
					// accepted.
					if (!mURIConnect.getHost().equals(mConnection.getURL().getHost()))
						onRequestFailed();
					else
					{

						// Codes 200–299 read the body, while others read the error stream, which
						// can be null and then leaves the data empty.
						InputStream is =
							(rc >= HttpURLConnection.HTTP_OK && rc < HttpURLConnection.HTTP_MULT_CHOICE) ?
								mConnection.getInputStream() : mConnection.getErrorStream();

						ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
						if (is != null)
						{
							try
							{
								int n = 0;
								byte[] byteChunk = new byte[4096];
								// Copies 4 KB chunks until read returns -1 at the end of the
								// stream.
								while ((n = is.read(byteChunk)) > 0)
									byteStream.write(byteChunk, 0, n);
							}
							catch (IOException e)
							{
								Logger.logThrowable(e);
								throw e;
							}
							finally
							{
								is.close();
							}
						}
						mResultHeaders = new Hashtable<String, String>();
						Map<String, List<String>> map = mConnection.getHeaderFields();
						for (Map.Entry<String, List<String>> entry : map.entrySet())
						{
							// The null key holds the HTTP status line, which is not a header.
							if (entry.getKey() == null)
								continue;
							// Only the first value of a repeated header is kept.
							mResultHeaders.put(entry.getKey(), entry.getValue().get(0));
						}

						mConnection.disconnect();
						mConnection = null;

						mResultData = byteStream.toByteArray();
						// The code is written last, so pollers see the data and headers before it.
						mResultHttpCode = rc;
					}
				}
			}
			catch (Exception es)
			{
				Logger.logThrowable(es);
				onRequestFailed();
			}
		}

		private void operationWithoutBody() throws MalformedURLException, IOException
		{
			beginOperation();

			// No streaming mode: without an output stream, a streaming request fails on reading the
			// response. The connection opens later, in endOperation.
			mConnection.setDoOutput(false);
			mConnection.setDoInput(true);

			endOperation();
		}

		/**
		 * Fixed-length mode sends the body with a Content-Length equal to mBody.length instead of
		 * buffering it first.
		 */
		private void operationWithBody() throws MalformedURLException, IOException
		{
			beginOperation();

			mConnection.setDoOutput(true);
			mConnection.setDoInput(true);
			mConnection.setFixedLengthStreamingMode(mBody.length);

			// Writing the body connects and sends the request; endOperation then reads the reply.
			DataOutputStream wr = new DataOutputStream(mConnection.getOutputStream());
			wr.write(mBody, 0, mBody.length);
			wr.flush();
			wr.close();

			endOperation();
		}

		private void operationAsync()
		{
			// Reset before the thread starts, so polling reports pending from the very start.
			mResultHttpCode = -1;
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (mBody != null && mBody.length > 0)
							operationWithBody();
						else
							operationWithoutBody();
					}
					catch (Throwable e)
					{
						onRequestFailed();
						mBody = null;
						mHeaders = null;
					}
				}
			};
			Thread t = new Thread(r);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
	}

	/**
	 * One download's source, target file and status, polled through responseCode.
	 */
	static private class URLDownload
	{
		private URL mURI;
		private volatile int responseCode;
		private String filename;
		private File mOutput;
		private URLConnection mConnection;

		private void operationAsync(int handle)
		{
			// 0 marks the download as pending until the worker sets 200 or 400.
			responseCode = 0;
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					Operation();
				}
			};
			Thread t = new Thread(r);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}

		private void Operation()
		{
			InputStream input = null;
			OutputStream output = null;
			try
			{
				// The file goes in the app cache directory under the caller's name, replacing any
				// file already there.
				mOutput = new File(getAppActivity().getCacheDir(), filename);
				Logger.v(TAG, "FileDownload " + mURI + " => " + mOutput.getAbsolutePath());

				int count;
				mConnection = mURI.openConnection();
				mConnection.connect();

				// download the file
				input = new BufferedInputStream(mURI.openStream());
				output = new FileOutputStream(mOutput.getAbsolutePath());

				byte data[] = new byte[1024];
				// Copies 1 KB chunks until read returns -1.
				while ((count = input.read(data)) != -1)
				{
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				Logger.v(TAG, "FileDownload completed " + mURI);
				// 200 is stored only after the file has been flushed and closed.
				responseCode = HttpURLConnection.HTTP_OK;
			}
			catch (Exception e)
			{
				Logger.logThrowable(e);
				Logger.v(TAG, "FileDownload failed " + mURI);
				// Every exception, from opening the connection to writing the file, is reported as
				// 400.
				responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
			}
			finally
			{
				FileUtils.closeQuietly(input);
				FileUtils.closeQuietly(output);
			}
		}
	}
}
