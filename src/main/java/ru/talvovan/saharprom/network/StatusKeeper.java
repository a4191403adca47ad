package ru.talvovan.saharprom.network;

import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RVSLog;

public class StatusKeeper {

	static final String TAG = "" + "STSKeeper";

	private String statusValue = "online"; // offline

	static final String DEF_SITE = "mobile";
	static final String DEF_SECRET = "YOUR_STATUS_SECRET";
	
	private int userID;
	/**
	 * -1 means no result yet, 0 success; -3, -4 and -5 are URL building failures, -10 no
	 * connection, -11 a failure to open, -22 a read failure.
	 */
	public int error = -1;
	public int maxUnreadMessagesDate = 0;

	public StatusKeeper(int aUserID, String status) {
		userID = aUserID;
		if (status != null) statusValue = status;
	}

	/**
	 * onSessionDone runs in the finally block, so it fires once per call on success, on an early
	 * return from a missing URL, and after an unchecked exception.
	 */
	public void makeSession() {
		final String url;
		try {
			url = getUrl();

			if (url == null) return;
			downloadUrl(url);
			
		} finally {
			if (onSessionDone != null) { onSessionDone.run(); }
		}
	}

	private String getUrl() {
		// Read from db, fall back to the default url
		String statusUrl = DB.getSystemElementTagValue("REALTY_URLS", "status_url", "https://status.example/");
		if (statusUrl == null) {
			RVSLog.logError(TAG, "status_url=null check system element REALTY_URLS");
			error = -5;
			return null;
		}
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		String userIdStr = String.valueOf(userID);

		// signature source: site + secret + user id + secret + time
		StringBuilder sb = new StringBuilder();
		sb.append(DEF_SITE);
		sb.append(DEF_SECRET);
		sb.append(userIdStr);
		sb.append(DEF_SECRET);
		sb.append(time);

		String toMd5 = sb.toString();
		try {
			byte[] md5 = getMd5(toMd5);
			sb.setLength(0);
			sb.append(statusUrl).append("write/");
			// Length -1 hex-encodes the whole digest: 16 MD5 bytes become 32 lowercase characters.
			sb.append(toHexadecimal(md5, 0, -1)).append('/');
			sb.append(time).append('/').append(userIdStr);
			sb.append("?site=mobile&status=").append(statusValue);
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			error = -3;
			RVSLog.logError(TAG, "mdb5()", e);
		} catch (UnsupportedEncodingException e) {
			error = -4;
			RVSLog.logExceptStackTrace(e);
		}
		return null;
	}

	/** Download the status response and read ipm_last_date from it
	 * 
	 * @param url - url for download 
	 */
	public void downloadUrl(String url) {
		RVSLog.logVerbose(TAG, "Start Downloading \"" + url + "\"");
		Exception e;
		
		// A failed connectivity check only sets error to -10 and logs; the download is still
		// attempted, and a later success overwrites error with 0.
		if (!NClient.checkInnet()) {
			error = -10;
			RVSLog.logVerbose(TAG, "need internet connection");
		}
		
		try  {
			URL u = new URL(url);
			InputStream is = u.openStream();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				try {
					String line;
					// Every line is scanned and each match overwrites maxUnreadMessagesDate, so
					// the last "ipm_last_date" in the response wins; lines without it leave the
					// value unchanged.
					while ((line = reader.readLine()) != null) {
						StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(line);
						sp.cutBefore("\"ipm_last_date\"");
						if (sp.lastPos > 0) {
							sp.cutBefore("\"");
							// The value is taken as the digits between the next pair of quotes; a
							// value that does not parse gives 0.
							maxUnreadMessagesDate = sp.cutIntBefore("\"", 0);
						}
					}
					RVSLog.logVerbose(TAG, "DONE");
					error = 0;
					return;
				} catch(IOException ie) {
					RVSLog.logExceptStackTrace(ie);
					RVSLog.logError(TAG, "reader.readLine()", ie);
					error = -22;
				} finally{
					is.close();
				}
			} catch (IOException ie) {
				RVSLog.logExceptStackTrace(ie);
				RVSLog.logError(TAG, "is.close()", ie);
			} // InputStream
			// Reached when reading fails or closing the stream throws; error then stays at -22, or
			// keeps its earlier value when only close failed.
			return;
		} catch (Exception ue) {
			e = ue;
		}
		// Bad URLs and failures to open the stream end here with error -11.
		error = -11;
		RVSLog.logError(TAG, "downloadUrl()", e);
	}

	private byte[] getMd5(String s) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] bytesOfMessage = StringEx.getUTF8Bytes(s);
		digest.update(bytesOfMessage);
		return digest.digest();
	}

	/** Lowercase hex of len bytes from startPos; negative len means up to the end */
	public static String toHexadecimal(byte[] bytes, int startPos, int len) {
		// For example, 16 bytes with startPos 4 give len 12 and 24 hex characters.
		if (len < 0) len = bytes.length - startPos; 
		final char[] hexDigits = new char[len * 2];
		final char[] hexChars = "0123456789abcdef".toCharArray();
		for ( int j = 0; j < len; j++ ) {
			int v = bytes[j + startPos] & 0xFF;
			hexDigits[j * 2]     = hexChars[v >>> 4];
			hexDigits[j * 2 + 1] = hexChars[v & 0x0F];
		}
		return new String(hexDigits);
	}

	final protected static char[] hexArray = "0123456789abcdef".toCharArray();

	// ------------------ multi-thread runner -----------------------
	public static void testSendStatus(final String status) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				final StatusKeeper sk = new StatusKeeper(NClient.currentUserID(), status);
				// Runs on the worker thread that calls makeSession.
				sk.onSessionDone = new Runnable() {  // may be from another thread
					public void run() {
						if (sk.error != 0) {
							Toast.makeText(ApplicationCustom.getAppContext(), "send status error=" + String.valueOf(sk.error), Toast.LENGTH_LONG).show();
						}
					}
				};
				sk.makeSession();
			}
		};
		new Thread(r).start();
	}

	public static void runTest() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				new StatusKeeper(NClient.currentUserID(), null).makeSession();
			}
		};
		new Thread(r).start();
	}

	public static int checkInternetCount;
	public Runnable onSessionDone = null; 
	
}
