/*
 * Collects a first name, last name, email, phone and notes, checks the required fields and the
 * terms box, saves the form to a private shared preferences file, and then posts the saved values
 * as JSON from a background task. The preferences file is the shared state. onResume refills the
 * form from it, the submit path writes to it before the task starts, and the task reads the
 * profile back from it rather than from the views. On success the task stores the returned
 * customer key and the hasProfile flag there. The isProfileSaved field carries the outcome from
 * doInBackground to onPostExecute.
 */
package com.briledor.cowfishuniversal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the customer's profile and stores it in the shared preferences file
 * "com.briledor.cowfishuniversal". On submit it posts the profile to the customers endpoint and
 * keeps the returned customer key for later requests.
 */
public class ProfileActivity extends Activity {
	
	/**
	 * Holds whichever button was wired last. onCreate wires the submit button first and the legal
	 * button second, so after onCreate this field refers to the legal button.
	 */
	Button button;
	/**
	 * Written on the worker thread in doInBackground, then read and reset in onPostExecute.
	 * AsyncTask runs onPostExecute only after doInBackground returns, which orders the write
	 * before the read.
	 */
	private Boolean isProfileSaved = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		addListenerSubmitButton();
		
		// Only the first-name field gets the focus listener; the other fields keep the default
		// keyboard behaviour.
		EditText editText = (EditText) findViewById(R.id.editText1);
		View.OnFocusChangeListener ofcListener = new MyFocusChangeListener();
		editText.setOnFocusChangeListener(ofcListener);
		
		addListenerLegalButton();
	}
	
	/**
	 * Shows the soft keyboard when the first-name field gains focus and hides it when focus
	 * leaves; the id check makes views with any other id do nothing.
	 */
	private class MyFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus){
			if(v.getId() == R.id.editText1 && !hasFocus) {
        		InputMethodManager imm =  (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
 	        } else if (v.getId() == R.id.editText1 && hasFocus) {
        		InputMethodManager imm =  (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	        }
		}
	}

	/**
	 * Each call passes a window token, and views in one window share the same token, so every call
	 * here targets the activity's window.
	 */
	private void closeKeyboard() {
		InputMethodManager imm =  (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.editText1).getWindowToken(), 0);
		imm.hideSoftInputFromWindow(findViewById(R.id.editText2).getWindowToken(), 0);
		imm.hideSoftInputFromWindow(findViewById(R.id.editText3).getWindowToken(), 0);
		imm.hideSoftInputFromWindow(findViewById(R.id.editText4).getWindowToken(), 0);
	}
	
	/**
	 * Tests the fields in the order first name, last name, email, phone, then the terms box, and
	 * stops at the first failure, so only one toast shows per submit. For example, with both last
	 * name and email empty, only the last-name message appears. The only test is length zero, so a
	 * field holding just spaces passes.
	 */
	private Boolean checkRequired() {
		Boolean isComplete = true;
		
		EditText firstname = (EditText) findViewById(R.id.editText1);
		EditText lastname = (EditText) findViewById(R.id.editText2);
		EditText email = (EditText) findViewById(R.id.editText3);
		EditText phone = (EditText) findViewById(R.id.editText4);
		CheckBox agreesToService = (CheckBox) findViewById(R.id.checkBox3);

		if(firstname.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(), R.string.first_name_is_required, Toast.LENGTH_SHORT).show();
			isComplete = false;
		} else if(lastname.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(), R.string.last_name_is_required, Toast.LENGTH_SHORT).show();
			isComplete = false;
		} else if(email.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(), R.string.email_address_is_required, Toast.LENGTH_SHORT).show();
			isComplete = false;
		} else if(phone.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(), R.string.phone_is_required, Toast.LENGTH_SHORT).show();
			isComplete = false;
		} else if(!agreesToService.isChecked()) {
			Toast.makeText(getApplicationContext(), "Must agree to Terms of Service.", Toast.LENGTH_SHORT).show();
			isComplete = false;
		}
		
		return isComplete;
	}
	
	/**
	 * Reassigns the shared button field to the legal button and opens MoreActivity on tap.
	 */
	public void addListenerLegalButton() {
	
		button = (Button) findViewById(R.id.viewLegal); 
		button.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				
				// Start MoreActivity
				Intent nextScreen = new Intent(getApplicationContext(), MoreActivity.class);
				startActivity(nextScreen);
			}
		});
	}
	
	/**
	 * Runs the submit sequence: hide the keyboard, validate, disable the button, write the
	 * preferences, then start the task. The preferences must be written before execute, because
	 * doInBackground reads the profile from the preferences and not from the views.
	 */
	public void addListenerSubmitButton() {
	
		button = (Button) findViewById(R.id.button1); 
		button.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				
				// Close the soft keyboard
				closeKeyboard();
				
				// Check for required fields
				Boolean hasRequiredFields = checkRequired();
				
				if(hasRequiredFields) {
				
					// Disable the button
					Button submit_button = (Button)findViewById(R.id.button1);
					// The button is disabled to stop duplicate submissions. It is enabled again
					// in onPostExecute, and in onResume and onStop.
					submit_button.setEnabled(false);
					
					// Save the fields to shared preferences
					saveFieldsToPrefs();
					
					// Display a message to the user
					Toast.makeText(getApplicationContext(), R.string.saving_profile, Toast.LENGTH_LONG).show();		
					
					// Add Customer
					AddCustomerTask addCustomer = new AddCustomerTask();
					addCustomer.execute();  
				}
			}
		});
	} 
	
	/**
	 * Uses commit, which writes synchronously, so the values are stored before the task that reads
	 * them is started. The notes value is stored here, but the request body in doInBackground does
	 * not include it.
	 */
	public void saveFieldsToPrefs() {
		
		EditText firstname = (EditText) findViewById(R.id.editText1);
		EditText lastname = (EditText) findViewById(R.id.editText2);
		EditText email = (EditText) findViewById(R.id.editText3);
		EditText phone = (EditText) findViewById(R.id.editText4);
		EditText notes = (EditText) findViewById(R.id.editText5);
		CheckBox agreesToService = (CheckBox) findViewById(R.id.checkBox3);
		
		// store the fields in preferences
		SharedPreferences prefs = getSharedPreferences( "com.briledor.cowfishuniversal", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("firstname", firstname.getText().toString());
		editor.putString("lastname", lastname.getText().toString());
		editor.putString("email", email.getText().toString());
		editor.putString("notes", notes.getText().toString());
		
		// normalize phone number before saving in preference
		String numbersOnly = phone.getText().toString().replaceAll("[^0-9]", "");
		editor.putString("phone", numbersOnly);
				
		editor.putBoolean("agreesToService", agreesToService.isChecked());
		editor.commit();
	}
	
	/**
	 * A text key that is missing leaves its field unchanged. The terms box is always set, and it
	 * is unchecked when no value was saved.
	 */
	public void getFieldsFromPrefs() {
		
		EditText firstname = (EditText) findViewById(R.id.editText1);
		EditText lastname = (EditText) findViewById(R.id.editText2);
		EditText email = (EditText) findViewById(R.id.editText3);
		EditText phone = (EditText) findViewById(R.id.editText4);
		CheckBox agreesToService = (CheckBox) findViewById(R.id.checkBox3);
		
		SharedPreferences prefs = getSharedPreferences( "com.briledor.cowfishuniversal", Context.MODE_PRIVATE );
		String restoredFirstname = prefs.getString("firstname", null);
		if (restoredFirstname != null) {
			firstname.setText(restoredFirstname);
		}
		String restoredLastname = prefs.getString("lastname", null);
		if (restoredLastname != null) {
			lastname.setText(restoredLastname);
		}
		String restoredEmail = prefs.getString("email", null);
		if (restoredEmail != null) {
			email.setText(restoredEmail);
		}
		String restoredPhone = prefs.getString("phone", null);
		if (restoredPhone != null) {
			phone.setText(restoredPhone);
		}
		Boolean restoredAgreesToService = prefs.getBoolean("agreesToService", false);
		if (restoredAgreesToService) {
			agreesToService.setChecked(true);
		} else {
			agreesToService.setChecked(false);
		}
	}
	
	/**
	 * Runs on every return to the screen. Any field that has a saved value is overwritten by that
	 * value, and the submit button is enabled again.
	 */
	@Override
	protected void onResume() {
		getFieldsFromPrefs();
		
		// Enable the button
		Button submit_button = (Button)findViewById(R.id.button1);
		submit_button.setEnabled(true);
		
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// Enable the button
		Button submit_button = (Button)findViewById(R.id.button1);
		submit_button.setEnabled(true);
		
		super.onStop();
	}
		
	/**
	 * Stores only the terms checkbox, so its state is kept even when the profile was never
	 * submitted. doInBackground also calls finish, and in that case this code runs on the worker
	 * thread.
	 */
	@Override
	public void finish() {
		// Save checkbox
		CheckBox agreesToService = (CheckBox) findViewById(R.id.checkBox3);
		
		// store the fields in preferences
		SharedPreferences prefs = getSharedPreferences( "com.briledor.cowfishuniversal", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();			
		editor.putBoolean("agreesToService", agreesToService.isChecked());
		editor.commit();

		super.finish();
	}
	
	
///////////////////////////////////////////////////////
//////////////////// ASYNCTASK ////////////////////////
///////////////////////////////////////////////////////
	
	protected class AddCustomerTask extends AsyncTask<String, Void, String> {
    	
    	/**
    	 * Runs on the UI thread. When the save did not succeed, a message says so and the submit
    	 * button is enabled again for another try.
    	 */
    	@Override
    	protected void onPostExecute(String result)   	
    	{
    		// Check if the request was successful or not
    		if (isProfileSaved) {
    			// Display a message to the user
    			Toast.makeText(getApplicationContext(), R.string.profile_saved, Toast.LENGTH_SHORT).show();
    			
    			// Set the global variable back for the next try
    			isProfileSaved = false;
    		} else {
    			Toast.makeText(getApplicationContext(), R.string.profile_not_saved, Toast.LENGTH_SHORT).show();
    		}
    		
    		// Enable the button
    		Button submit_button = (Button)findViewById(R.id.button1);
    		submit_button.setEnabled(true);
    	}
		
    	/**
    	 * Posts the saved profile. On a 200 or 201 response whose success is true, it stores the
    	 * customer key and hasProfile, then finishes the activity. After that it branches on two
    	 * flags. If isFromProfileButtonTouch is set, it clears that flag and finishes. Otherwise,
    	 * on a save while the first-attempt flag is still true, it clears that flag and opens
    	 * MapActivity. onPostExecute ignores the returned string and reads isProfileSaved instead.
    	 */
    	@Override
    	protected String doInBackground(String... arg0) {   		
			SharedPreferences prefs = getSharedPreferences( "com.briledor.cowfishuniversal", Context.MODE_PRIVATE );
			
			// The base URL comes from the servicesUrl preference, with a default host when that
			// preference is absent; the path after it is fixed.
			String url = prefs.getString("servicesUrl", "https://services.nextable.com") + "/api/v1/restaurants/RESTAURANT_ID/customers";
			
			// Each optional profile value is put only when its preference key exists, so a missing
			// key is left out of the JSON body.
			JSONObject myParam = new JSONObject();
			
			try {
				myParam.put("restaurantID", "RESTAURANT_ID");
				myParam.put("apiKey", "YOUR_API_KEY");
				// Optional parameters: firstname, lastname, email, phone
				String restoredFirstname = prefs.getString("firstname", null);
				if (restoredFirstname != null) {
					myParam.put("firstName", restoredFirstname);
				}
				String restoredLastname = prefs.getString("lastname", null);
				if (restoredLastname != null) {
					myParam.put("lastName", restoredLastname);
				}
				String restoredEmail = prefs.getString("email", null);
				if (restoredEmail != null) {
					myParam.put("email", restoredEmail);
				}
				String phone = prefs.getString("phone", null);
				if (restoredEmail != null) {
					myParam.put("phone", phone);
				}
			} catch (JSONException e) {
				// A JSON error is only printed; the request is still sent with whatever keys were
				// already added.
				e.printStackTrace();
			}
			

			// One editor is used for every write below, including the one in the finally block;
			// each commit stores the changes made through it since the previous commit.
			SharedPreferences.Editor editor = prefs.edit();

    		try {  
    			  
                URL con_url = new URL(url);  
                HttpURLConnection handle = (HttpURLConnection) con_url.openConnection();  
                handle.setRequestMethod("POST");  
                handle.setRequestProperty("Content-Type", "application/json");  
                handle.setUseCaches(false);  
                handle.setDoOutput(true);  
                handle.setDoInput(true);
                // writeBytes keeps only the low byte of each char, so the body carries each
                // character correctly only up to U+00FF.
                DataOutputStream writer = new DataOutputStream(handle.getOutputStream());   
                writer.writeBytes(myParam.toString());  
                writer.flush();  
                writer.close();  
                // getOutputStream has already opened the connection, so this call has no further
                // effect.
                handle.connect();  
                int responseCode = handle.getResponseCode();  
                // For any other status, the method returns null after the finally block runs, and
                // onPostExecute reports failure because isProfileSaved is still false.
                if (responseCode == 200 || responseCode == 201) {
                	
                	InputStream responseStream = new BufferedInputStream(handle.getInputStream());  
                	// getting the response in the string object  
                	BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));  
                	String line = "";  
                	StringBuilder stringBuilder = new StringBuilder();  
                	while ((line = responseStreamReader.readLine()) != null) {  
                		stringBuilder.append(line);  
                	}  
                	responseStreamReader.close();  
                	String response = stringBuilder.toString();  
                	
                	// Parse JSON data
                	JSONObject jsonObject = new JSONObject(response);
        			// getString throws JSONException when success is absent; the exception is
        			// caught, and the method returns "OK" with isProfileSaved still false.
        			System.out.println(jsonObject.getString("success"));

        			// When success is false, neither the key nor hasProfile is stored, but the
        			// flag checks below still run.
        			if(jsonObject.getBoolean("success") == true) {
                		// Set the global variable
                		isProfileSaved = true;
                		
                		// Continue parsing
                		jsonObject = jsonObject.getJSONObject("result");
                		
        				// Grab the parameter
        				String customerKey = jsonObject.getString("key");
                		
                		// Store the key
						editor.putString("customerKey", customerKey);
						
						// Set the flag
						editor.putBoolean("hasProfile", true);
						// Calling finish does not end this method; the flag checks below still run
						// after it.
						editor.commit();
						
						// Finish this activity since it has done it's job
						finish();
        			}
        				
        			// Check if this is from the Profile button touch
        			Boolean isFromProfileButtonTouch = prefs.getBoolean("isFromProfileButtonTouch", false);
    				// Returning here skips the waitlist branch; the finally block clears the flag
    				// a second time.
    				if (isFromProfileButtonTouch == true) {
    					editor.putBoolean("isFromProfileButtonTouch", false).commit();	// reset the flag

    					// Finish this activity
    					finish();
    					
    					return "OK";
    				} 	
                	
    				// Otherwise, handle the waitlist submit button touch
    				
					// Check if this is the first attempt to join the waitlist, with the profile saved
					Boolean isFirstJoinWaitlistAttempt = prefs.getBoolean("isFirstJoinWaitlistAttempt", true);
					// Requires a successful save in this run and a first-attempt flag that is
					// still true. The flag defaults to true when it is absent, so MapActivity
					// opens on the first such save, and the flag is then set to false.
					if (isProfileSaved && isFirstJoinWaitlistAttempt.equals(true)) {
						// set the first join waitlist attempt flag to false
						editor.putBoolean("isFirstJoinWaitlistAttempt", false).commit();
						
						// reset the profile button flag
						editor.putBoolean("isFromProfileButtonTouch", false).commit();
						
						// Start Map screen
						Intent nextScreen = new Intent(getApplicationContext(), MapActivity.class);
						startActivity(nextScreen);
					}
                    
                	return "OK"; 
                }
                // Responses other than 200 or 201 end here with null.
                return null;

            } 
            catch (MalformedURLException e) {
                e.printStackTrace();
            } 
            catch (IOException e) {
                e.printStackTrace();  
            }
            catch (JSONException e) {
    			e.printStackTrace();
    		} finally {
    	
    			// always clear out the "isFromProfileButtonTouch" flag
    			editor.putBoolean("isFromProfileButtonTouch", false).commit();
    			
    		}
    		
            // Reached only after a caught exception; isProfileSaved stays false, so the failure
            // toast shows.
            return "OK";
    	}
    	
    }

}
