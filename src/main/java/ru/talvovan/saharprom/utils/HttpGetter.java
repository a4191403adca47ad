/*
 * HttpGetTask performs one GET on an AsyncTask and reports the outcome as an RM_HTTPGET_COMPLETE
 * message from RVSHandler, carrying a UrlResponse. The background step stores either the body or
 * an error text in the task's fields. onPostExecute, which AsyncTask runs afterwards, decides
 * success by whether the body was set. send_FCM_Notification and main form a separate path that
 * posts a JSON message to the FCM send endpoint and prints the outcome to standard output.
 */
package ru.talvovan.saharprom.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ru.talvovan.saharprom.ustr.StringEx;

public class HttpGetter {
	public static final int RM_HTTPGET_COMPLETE = -0x56;

	public static class HttpGetTask  extends AsyncTask<Void, Void, Void> {
		private String urlToGet;
		private String error = "";
		/**
		 * Stays null unless the server answered 200 and the body was read; onPostExecute treats
		 * null as failure.
		 */
		private String response = null;

		public HttpGetTask(String url_to_get) {
			urlToGet = url_to_get;
		}

		@Override
		protected void onPreExecute() {
			error = "";
			response = null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// передать response содержащий код ошибки или ok
			boolean bError = (response == null);
			// The single string in UrlResponse is the body on success and the error text on
			// failure.
			String param = bError ? error : response;

			RVSHandler.post(RM_HTTPGET_COMPLETE, 0, 0, new UrlResponse(urlToGet, param, bError));
		}

		@Override
		protected Void doInBackground(Void... voids) {

			try {
				URL getter = new URL(urlToGet);
				HttpURLConnection urlConnection = (HttpURLConnection) getter.openConnection();
				UrlConnectionUtils.addUserAgentToUrlConnection(urlConnection);

				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("charset", "utf-8");
				urlConnection.setUseCaches(false);
				int nResponseCode = urlConnection.getResponseCode();
				// Any status other than 200, including other 2xx codes, counts as a failure: the
				// code goes into the error text and the response headers are logged.
				if (nResponseCode != 200) {
					error = "Неправильный код ответа = " + String.valueOf(nResponseCode);
					RVSLog.logError("HG", String.format("responseCode error=%s url=%s", error, urlToGet));
					RVSLog.logHeaders(urlConnection);
					return null;
				}

				response = StringEx.readStream(urlConnection.getInputStream());

			} catch (Exception e) {
				RVSLog.logExceptStackTrace(e);
				RVSLog.logError("HG", String.format("Error url=%s", urlToGet), e);
				// Covers malformed URLs, connection errors and read failures. Because response
				// stays null, the result is reported as an error.
				error = "Ошибка отправки - не удалось сделать запрос на сервер";
			}
			return null;
		}
	}


	/**
	 * Value carrier for the completion message; response holds the body or the error text,
	 * according to isError.
	 */
	public static class UrlResponse {
		private String url="";
		private String response="";
		private boolean isError=false;

		public UrlResponse(String url, String response, boolean bIsError) {
			this.url = url;
			this.response=response;
			this.isError=bIsError;
		}

		public boolean isError(){
			return isError;
		}

		public String getUrl() {
			return url;
		}

		public String getResponse() {
			return response;
		}
	}


	static void send_FCM_Notification(String deviceToken, String serverKey, String deviceData){

	    // This Method used to Send Android Push Notification through Firebase Cloud Messaging Server
	    try{

	        // Create URL instance.
	    	URL url = new URL("https://fcm.googleapis.com/fcm/send");

	        // create connection.
	        HttpURLConnection conn;
	        conn = (HttpURLConnection) url.openConnection();
	        
			UrlConnectionUtils.addUserAgentToUrlConnection(conn);
	        
			conn.setUseCaches(false);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);

	        //set method as POST or GET
	        conn.setRequestMethod("POST");

	        //pass FCM server key
	        conn.setRequestProperty("Authorization","key=" + serverKey);
	        
	        //Specify Message Format
	        conn.setRequestProperty("Content-Type", "application/json");

	        // This formatted body, with the trimmed token and a timestamp as message_id, is
	        // replaced further down before anything is written.
	        String strData = 
	        		String.format("{\n"
	        				+ "  \"to\":\"%s\",\n" + 
	        				"   \"message_id\":\"%s\",\n" + 
	        				"   \"time_to_live\":6000,\n" +
	        				"   \"delay_while_idle\":true,\n" + 
	        				"   \"delivery_receipt_requested\":true,\n" + 
	        				"   \"data\":\n" + 
	        				"       {\n" + 
	        				"       \"title\":\"new message\",\n" + 
	        				"       \"action\":\"NOTIFY\",\n" + 
	        				"       \"msgtype\":\"4\",\n" + 
	        				"       \"senderid\":\"5017\",\n"
	        				+ "       \"sendername\":\"sender name\",\n"
	        				+ "       \"serid\":\"3\",\n"
	        				+ "       \"numid\":\"102341100\",\n"
	        				+ "       \"timerecv\":\"1521110093\",\n"
	        				+ "       \"message\":\"first 200 chars\"\n"
	        				+ "       }\n"
	        				+ "   }", 
	        		deviceToken.trim(), String.valueOf(System.currentTimeMillis()) );
	        
	        String strTest= String.format("{\n" + 
	        		"  \"to\":\"%s\",\n" +
	        		"   \"aps\" : {\n"
	        		+ "      \"alert\" : {\n" + 
	        		"         \"title\" : \"Game Request\",\n" + 
	        		"         \"subtitle\" : \"Five Card Draw\",\n" + 
	        		"         \"body\" : \"Bob wants to play poker\"\n" + 
	        		"      }\n" + 
	        		"   }\n" + 
	        		"}",
	        		 deviceToken.trim());
	        
	        // отправляется тестовое сообщение
	        String strTest1 = "{\"to\":\"YOUR_DEVICE_TOKEN\",\"message_id\":\"__MSGID__\",\"title\":\"title\",\"time_to_live\":600,\"delay_while_idle\":true,\"delivery_receipt_requested\":false,\"priority\":\"high\","
	        		+ "\"data\":{\"title\":\"test push from java\",\"action\":\"NOTIFY\",\"msgtype\":\"4\",\"recipientid\":\"517122\",\"senderid\":\"5017\",\"sendername\":\"asdasdasd\",\"serid\":\"3\",\"numid\":\"102462334\",\"timerecv\":\"1559139090\",\"message\":\"pok;okipo\"}}";
	        // The body written to the connection is this fixed JSON, with the current time in
	        // milliseconds put in place of the message id marker.
	        strTest1=strTest1.replace("__MSGID__",String.valueOf(System.currentTimeMillis()));
	        strData = strTest1;

	        System.out.println("json :"+strData);
	        
	        // Without an explicit charset, OutputStreamWriter encodes the body in the platform
	        // default charset.
	        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	        wr.write(strData);
	        wr.flush();

	        int status = 0;

	        if( conn != null ) {
	            // getResponseCode completes the request and blocks until the status line arrives.
	            status = conn.getResponseCode();
	        }

	        if( status != 0) {

	            // Only the first line of the success body is printed.
	            if( status == 200 ) {
	                //SUCCESS message
	                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	                System.out.println("Android Notification Response : " + reader.readLine());
	            } else {
	                if( status == 401 ) {
	                    //Error message
	                    System.out.println("Notification Response : TokenId : " + deviceToken + " Error occurred :");
	                } else if( status == 501 ) {
	                    //Server ( GCM ) error
	                    System.out.println("Notification Response : [ errorCode=ServerError ] TokenId : " + deviceToken );
	                } else if( status == 503 ) {
	                    //Server busy error
	                    System.out.println("Notification Response : FCM Service is Unavailable TokenId : " + deviceToken );
	                }

	                // Each read is guarded separately because getInputStream throws for error
	                // statuses, so a failure on one stream does not stop the other from being
	                // printed.
	                try {
	                    System.out.println("input_stream: "+StringEx.readStream(conn.getInputStream()));
	                } catch (Exception e) {
	                }
	                try {
	                    System.out.println("error_stream: "+StringEx.readStream(conn.getErrorStream()));
	                } catch (Exception e) {
	                }
	            }
	        }        
	    }
	    catch(MalformedURLException mlfExc){

	        // A malformed URL is reported apart from all other failures, which include I/O errors
	        // and a null token reaching trim.
	        System.out.println("Error occurred while sending push Notification!.." + mlfExc.getMessage());

	    } catch(Exception mlfExc){

	        System.out.println("Reading URL, Error occurred while sending push Notification!.." + mlfExc.getMessage());

	    }

	}
	
	/**
	 * Runs send_FCM_Notification once with the fixed strings below; message is passed as
	 * deviceData.
	 */
	public static void main (String [] args) {
		String deviceToken="YOUR_DEVICE_TOKEN";
		String serverKey="YOUR_FCM_SERVER_KEY";
		
		String message="some test message";
		send_FCM_Notification(deviceToken, serverKey, message);
	}
}
