/*
 * Sends a free-text message from the customer to the restaurant. The send button hides the
 * keyboard, shows a toast and starts a background task. The task posts a form-encoded request with
 * an access code, the restaurant id from resources, the message text and the saved customer key.
 * The isMessageSent field carries the outcome from doInBackground to onPostExecute, which clears
 * the text box on success. The base URL comes from the apiUrl preference in the same preferences
 * file that holds the customer key.
 */
package com.briledor.cowfishuniversal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableTalkActivity extends Activity {	
	
	/**
	 * Set on the worker thread when the reply status is OK, then read and reset in onPostExecute
	 * after doInBackground returns.
	 */
	private Boolean isMessageSent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabletalk);
		
		addListenerTableTalkButton();
		
	    // The starting intent must carry a data URI; without one, data is null and toString
	    // throws.
	    Uri data = getIntent().getData();
	    String strData = data.toString();
	    strData.equals(R.string.scheme_string);
	} 


	/**
	 * Each tap starts its own task, and nothing disables the button while a send is in progress.
	 */
	public void addListenerTableTalkButton() {
	
	    Button button = (Button) findViewById(R.id.button1); 
	    button.setOnClickListener(new View.OnClickListener() {
	    	
	        @Override
	        public void onClick(View arg0) {
	        	
	        	EditText message = (EditText) findViewById(R.id.editText1);
	        	
	    		// Close the soft keyboard
	        	InputMethodManager imm =  (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
	    		

				// Display a message to the user
				Toast.makeText(getApplicationContext(), R.string.sending_message, Toast.LENGTH_LONG).show();	
	    		
	    		// Table Talk
				TableTalkTask tabletalk = new TableTalkTask();
				tabletalk.execute();
	        }
	     });
	}
		
	protected class TableTalkTask extends AsyncTask<String, Void, String> {
    	
    	@Override
    	protected void onPostExecute(String result)   	
    	{
    		// Check if the table talk message was sent or not
    		if (isMessageSent) {
    			// Display a message to the user
    			Toast.makeText(getApplicationContext(), R.string.message_sent, Toast.LENGTH_LONG).show();
    			
    			/// Set the global variable back for the next try
    			isMessageSent = false;
    			
    			// Clear the edit text field
    			EditText editText1 = (EditText) findViewById(R.id.editText1);
    			editText1.setText("");
    		} else {
    			Toast.makeText(getApplicationContext(), R.string.message_not_sent, Toast.LENGTH_LONG).show();
    		}
    	}

		@Override
		protected String doInBackground(String... arg0) {
			
			// The apiUrl preference supplies the host, with a default when it is absent; the
			// script path is fixed.
			String url = getSharedPreferences( "com.briledor.cowfishuniversal", Context.MODE_PRIVATE ).getString("apiUrl", "https://api.nextable.com") + "/sendMessageToRestaurantFromCustomer.php";

			String charset = "UTF-8";
			
			String param1 = "YOUR_ACCESS_CODE";		//accessCode
			String param2 = getResources().getString(R.string.restaurantID);	//restaurantID
			String param3 = "";	//message
			// Stays empty when no customer key is saved, so the request sends an empty customerKey
			// instead of leaving it out.
			String param4 = "";	//customerKey

			// The message is read when the task runs, not when the button is tapped.
			EditText message = (EditText) findViewById(R.id.editText1);
			if (message != null) {
				param3 = message.getText().toString();
			}

			SharedPreferences	prefs = getSharedPreferences( "com.briledor.cowfishuniversal", Context.MODE_PRIVATE );
			String customerKey = prefs.getString("customerKey", null);
			
			try {
				
				// Check if there is a stored customer key
				if (customerKey != null) {
					param4 = customerKey;
				}
				
				// Every value is URL-encoded as UTF-8; for example, the message "Hi & bye" is sent
				// as "Hi+%26+bye".
				String query = String.format("accessCode=%s&restaurantID=%s&message=%s&customerKey=%s", 
					     URLEncoder.encode(param1, charset), 
					     URLEncoder.encode(param2, charset),
					     URLEncoder.encode(param3, charset),
					     URLEncoder.encode(param4, charset));
				
                URL con_url = new URL(url);  
                HttpURLConnection handle = (HttpURLConnection) con_url.openConnection();  
                handle.setRequestMethod("POST");  
                handle.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
                
                // setting the headers
                handle.setRequestProperty("Accept", "*/*");  
                handle.setRequestProperty("Accept-Encoding", "gzip, deflate");  
                handle.setRequestProperty("Accept-Language", "en-us");  
                handle.setUseCaches(false);  
                handle.setDoOutput(true);  
                handle.setDoInput(true);  
                DataOutputStream writer = new DataOutputStream(handle.getOutputStream());   
                // After encoding, the query is plain ASCII, so writeBytes sends it unchanged.
                writer.writeBytes(query);
                writer.flush();  
                writer.close();
                int responseCode = handle.getResponseCode();
                // Only 200 counts as a reply; any other code returns null, and onPostExecute shows
                // the failure toast.
                if (responseCode == 200) {
                	
                	InputStream responseStream = new BufferedInputStream(handle.getInputStream());  
                	// Setting Accept-Encoding above turns off transparent decompression, so a
                	// compressed body is inflated here.
                	if ("gzip".equalsIgnoreCase(handle.getContentEncoding())) {
                		responseStream = new GZIPInputStream(responseStream);
                	} else if ("deflate".equalsIgnoreCase(handle.getContentEncoding())) {
                		responseStream = new InflaterInputStream(responseStream);
                	}
                	
                	// getting the response in the string object  
                	BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));  
                	String line = "";  
                	StringBuilder stringBuilder = new StringBuilder();  
                	while ((line = responseStreamReader.readLine()) != null) {  
                		stringBuilder.append(line);  
                	}  
                	responseStreamReader.close();  
                	
                	String response = stringBuilder.toString();
                	Log.i("response ", response); 
                	
                	// Parse JSON data
                	JSONArray jsonArray = new JSONArray(response);
        			JSONObject jsonObject = jsonArray.getJSONObject(0);
        			System.out.println(jsonObject.getString("status"));
        			// Grab the parameter
        			String status = jsonObject.getString("status");
                		
                	if (status.equals("OK")) {
                		// Set the global variable
                		isMessageSent = true;
                	}
     
                	return "OK";
                }
                return null;
                
            } catch (IOException e) {
                e.printStackTrace();  
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
			
    		
	         // Reached after a caught exception; isMessageSent stays false, so onPostExecute shows
	         // the failure toast.
	         return "OK";
		}
		
	}
			
}
