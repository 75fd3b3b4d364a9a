/*
 * Shows the user's avatar fish swimming back and forth across the screen while their party waits,
 * and polls a waitlist web service to learn when they are seated or removed. onResume starts a
 * Handler loop that runs CheckWaitlistTask every 30 seconds. That task fetches the party's status
 * in the background and records it in the shared preferences file. Its onPostExecute then reads
 * those preferences to decide whether to leave, announce seating or finish. swimRight and swimLeft
 * start each other from animation end callbacks, and each leg grows the fish slightly through
 * sizes kept in the same preferences. Leaving through the dialog runs LeaveWaitlistTask, which
 * sends a DELETE and clears the stored reservation.
 */
package com.briledor.cowfishuniversal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class TankActivity extends Activity {

	ImageView fish;
	TextView fishname;
	
	private Handler mHandler;
	/**
	 * Delay in milliseconds between waitlist checks; 30000 means one request every 30 seconds
	 * while polling is active.
	 */
	private int mInterval = 30000;
	/**
	 * Screen size in pixels, read once in onCreate and used as the far end of every swim
	 * animation.
	 */
	private int screen_width;
	private int screen_height;
	/**
	 * Current fish size in pixels. upsizeFish reloads these from preferences and grows them before
	 * each swim leg, so they also set how far left each animation starts.
	 */
	private int fish_width = 0;
	private int fish_height = 0;
	/**
	 * Fraction added to each dimension per swim leg, so 100 becomes 102. Because the int fields
	 * truncate, a size of 49 gains only 0.98 and stays 49, so sizes under 50 stop growing.
	 */
	private float fish_growth_factor = 0.02f;
	
	
	// Polls the waitlist status and reschedules itself every mInterval ms
	Runnable mStatusChecker = new Runnable() {
	    
		@Override 
	    public void run() {
			// Each run needs a fresh AsyncTask instance, since an AsyncTask can be executed only
			// once.
			CheckWaitlistTask check = new CheckWaitlistTask();
			check.execute();  
			
			// Reschedules on mHandler, so mHandler must be set before the first run.
			// startRepeatingTask calls run directly, so the first check happens at once and the
			// next one after mInterval.
			TankActivity.this.mHandler.postDelayed(mStatusChecker, mInterval);
		  }
		};

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        // Screen size is read once here; getWidth and getHeight need only a Context, not the
	        // inflated layout.
	        screen_width = getWidth(getApplicationContext());
	        screen_height = getHeight(getApplicationContext());
	        setContentView(R.layout.activity_tank);

	        // Must follow setContentView because it looks up button2 in the inflated layout.
	        addListenerLeaveWaitlistButton();
	        
	        // avatarName and avatarColor must already be stored, because displayFish calls methods
	        // on both and would throw on null.
	        SharedPreferences prefs = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE);
			String avatarName = prefs.getString("avatarName", null);
			String avatarColor = prefs.getString("avatarColor", null);
			

			// displayFish assigns the fish and fishname fields that swimRight and upsizeFish use,
			// so it has to run first.
			displayFish(avatarName, avatarColor);
			
			// The measured size is stored as decimal strings under fishWidth and fishHeight.
			// upsizeFish replaces a stored "0" or empty value with 100.
			fish_width = fish.getMeasuredWidth();
			fish_height = fish.getMeasuredHeight();
			SharedPreferences.Editor editor = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE).edit();
			editor.putString("fishWidth", String.format("%d", fish_width));
			editor.putString("fishHeight", String.format("%d", fish_height));
			editor.commit();
			// Starts the endless swim loop: the end callback of each leg starts the opposite leg.
			swimRight();

	    }
	    
	    @Override
	    protected void onResume() {

	    	SharedPreferences prefs = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE);
	    	// Only stages above 2 show the fish and start polling; WaitlistConfirmActivity's OK
	    	// button stores 3. Lower stages keep both views hidden.
	    	Integer reservationStage = prefs.getInt("reservationStage", 0);
	    	
	        ImageView fishImageView = (ImageView)findViewById(R.id.imageView2);
	        TextView fishNameView = (TextView)findViewById(R.id.textView1);
	        if (reservationStage > 2) {
	        	fishImageView.setVisibility(View.VISIBLE);
	        	fishNameView.setVisibility(View.VISIBLE);
	        	// A new Handler on each qualifying resume, once the checks pending on the old one
	        	// are removed.
	        	stopRepeatingTask();
	        	mHandler = new Handler();
	        	startRepeatingTask();
	        } else {
		    	fishImageView.setVisibility(View.INVISIBLE);
		    	fishNameView.setVisibility(View.INVISIBLE);
	        }
	        
			super.onResume();
	    }
	    
	    @Override
	    protected void onStop()
	    {
	    	// Only checks that are still pending are removed. A CheckWaitlistTask that is already
	    	// executing still finishes and runs its onPostExecute.
	    	stopRepeatingTask();
	    	super.onStop();
	    }
	    
	    void startRepeatingTask() {
	        // Runs the checker synchronously on the calling thread, which issues one check now and
	        // posts the next.
	        mStatusChecker.run(); 
	    }
	    
	    void stopRepeatingTask() {
	    	// mHandler stays null until the first qualifying onResume, so an onStop before that
	    	// does nothing.
	    	if (mHandler != null) {
	        mHandler.removeCallbacks(mStatusChecker);
	    	}
	    }

	    public void addListenerLeaveWaitlistButton() {
	    	
	    	Button button = (Button) findViewById(R.id.button2);
	    	
	    	button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Leaving goes through a confirmation dialog, and nothing changes unless the user
				// picks yes.
				areYouSureDialog();
				}

			});

		}
	    
	    private void areYouSureDialog() {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	
	        builder.setTitle(R.string.leaving_);
	        builder.setMessage("Are you sure you would like to leave the waitlist?");

	        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

	            public void onClick(DialogInterface dialog, int which) {
	        		Button button = (Button)findViewById(R.id.button2);
	        		// Disabling the button blocks a second leave request while the first is in
	        		// flight.
	        		button.setEnabled(false);
	        		
	                SharedPreferences.Editor editor = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE).edit();
	                // isOnWaitlist is cleared before the request, so any status check that
	                // completes meanwhile also sees the party as leaving and starts its own
	                // LeaveWaitlistTask.
	                editor.putBoolean("isOnWaitlist", false);
	                editor.commit();
	            	dialog.dismiss();
		        	// The DELETE runs in the background. On success it clears the stored
		        	// reservation and calls finish.
		        	LeaveWaitlistTask leave = new LeaveWaitlistTask();
		        	leave.execute();
	            }

	        });
	        
	        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            }
	        });

	        AlertDialog alert = builder.create();
	        alert.show();
	    }
	    
	    private void displayFish(String name, String color) {
	        String displayname = name;
	        name = name.replace("-", "_");
	        name = name.replace(".", "");
	        name = name.replace(" ", "");
	        
	        String updatedImagePath = "";

        	// The image always comes from fish.png in the app's internal files directory, whatever
        	// the name. decodeFile returns null if the file is missing or unreadable, which leaves
        	// the view empty.
        	updatedImagePath = getFilesDir().getAbsolutePath() + "/fish.png";
        	
        	Bitmap bmp = BitmapFactory.decodeFile(updatedImagePath);
	        ImageView fishImageView = (ImageView)findViewById(R.id.imageView2);
	        fishImageView.setImageBitmap(bmp);
	        fishImageView.setVisibility(View.VISIBLE);
	        
	        TextView fishNameView = (TextView)findViewById(R.id.textView1);
	        fishNameView.setText(displayname);
	        fishNameView.setVisibility(View.VISIBLE);
	        // A 0x prefix is turned into #, so "0xFF3366" becomes "#FF3366" for Color.parseColor,
	        // which throws on a string it cannot parse.
	        fishNameView.setTextColor(Color.parseColor(color.replace("0x", "#")));

	        
	        // Kept in fields because the swim and resize methods work on these same views.
	        fish = fishImageView;
	        fishname = fishNameView;
	    }
	    
		/**
		 * Scans external storage under cowfishupdate/ for the first folder, other than "_MACOSX",
		 * whose images/ holds files, and looks for the named file there.
		 * Returns "" when the named file is absent, and callers test for that.
		 */
		private String checkForUpdatedImage(String drawableName) {
			  
			
	  		String updatedImagePath = "";
        	String filepath = Environment.getExternalStorageDirectory() + "/cowfishupdate/";
			String imagepath = filepath;
	        File[] files = new File(filepath).listFiles();
	        // listFiles returns null when the folder is missing or unreadable, and then no update
	        // path is offered.
	        if (files == null) {
	        	return updatedImagePath;
	        }

	        for (File file : files){
	        	// listFiles gives no defined order, so when several folders qualify, the one
	        	// chosen can vary.
	        	if (file.isDirectory() && !file.getName().equals("_MACOSX")) {
	        		String imagefilepath = String.format("%s%s/images/", filepath, file.getName());

	        		File imagefolder = new File(imagefilepath);
	        		if (imagefolder.exists()) {
		        		File[] imagefiles = new File(imagefilepath).listFiles();
		        		
		        		if (imagefiles.length > 0) {
		        			// The loop stops at the first folder whose images/ has at least one
		        			// entry. The named file is looked for only after the loop.
		        			imagepath = imagefilepath;
		        			break;
		        		}
	        		}
	        	}
	        }
	        
	        // With no qualifying folder, imagepath is still the cowfishupdate/ root, so the file
	        // is looked up there. When folder pack qualifies, "nemoright" is checked as
	        // cowfishupdate/pack/images/nemoright. No file extension is added.
	        File updatedimagefile = new File(imagepath + drawableName); 
	        if (updatedimagefile.exists()) {
	        	updatedImagePath = imagepath + drawableName;
	        	}
	        
	        return updatedImagePath;
	    }
	    
	    void swimRight() {

    		SharedPreferences prefs = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE);

			String imageName = prefs.getString("avatarName", null);
	        // Turns the avatar name into a resource-style name. "Mr. Fin-Ray" becomes "Mr.
	        // Fin_Ray", then "Mr Fin_Ray", then "MrFin_Ray", and after lowercasing and the suffix,
	        // "mrfin_rayright".
	        imageName = imageName.replace("-", "_");
	        imageName = imageName.replace(".", "");
	        imageName = imageName.replace(" ", "");
	    	String mDrawableName = String.format("%sright", imageName.toLowerCase());
	        
	        // A file on external storage takes priority over the bundled drawable of the same
	        // name.
	        String updatedImagePath = checkForUpdatedImage(mDrawableName);
	        if (!updatedImagePath.equals("")) {
	        	Bitmap bmp = BitmapFactory.decodeFile(updatedImagePath);
		        fish.setImageBitmap(bmp);
	        }
	        else {
	        	// getIdentifier returns 0 when no drawable has this name.
	        	int resID = getResources().getIdentifier(mDrawableName , "drawable", getPackageName());
	        	fish.setImageResource(resID);
	        }

	        // The fish grows before the animation is built, so the start offset uses the new
	        // width.
	        upsizeFish();

	        // Moves the view from one fish width left of its laid-out position to one screen width
	        // right of it, at a constant speed over 15 seconds.
	        TranslateAnimation swimRightAnimation = new TranslateAnimation(0-fish_width, screen_width, 0, 0);
	        swimRightAnimation.setAnimationListener(new Animation.AnimationListener() {
	            public void onAnimationStart(Animation arg0) {}

	            public void onAnimationRepeat(Animation arg0) {}

	            // Only the fish animation has a listener, so the fish alone drives the
	            // back-and-forth loop; the label just follows with identical timing.
	            public void onAnimationEnd(Animation arg0) { swimLeft(); }
	        });
	        
	        swimRightAnimation.setInterpolator(new LinearInterpolator());
	        swimRightAnimation.setRepeatCount(0);
	        swimRightAnimation.setDuration(15000L);
	        fish.startAnimation(swimRightAnimation);
	        

	        // Same offsets and duration as the fish, so the name stays with it.
	        TranslateAnimation textRightAnimation = new TranslateAnimation(0-fish_width, screen_width, 0, 0);
	        textRightAnimation.setInterpolator(new LinearInterpolator());
	        textRightAnimation.setRepeatCount(0);
	        textRightAnimation.setDuration(15000L);
	        fishname.startAnimation(textRightAnimation);
	    }
	    
	    void swimLeft() {
	    	
	    	SharedPreferences prefs = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE);
	    	String imageName = prefs.getString("avatarName", null);
	        imageName = imageName.replace("-", "_");
	        imageName = imageName.replace(".", "");
	        imageName = imageName.replace(" ", "");
	    	// Same normalization as swimRight, with a "left" suffix in place of "right".
	    	String mDrawableName = String.format("%sleft", imageName.toLowerCase());
	        
	        String updatedImagePath = checkForUpdatedImage(mDrawableName);
	        
	        if (!updatedImagePath.equals("")) {
	        	Bitmap bmp = BitmapFactory.decodeFile(updatedImagePath);
		        fish.setImageBitmap(bmp);
	        }
	        else {
	        	
	        	
	        	int resID = getResources().getIdentifier(mDrawableName , "drawable", getPackageName());
	        	fish.setImageResource(resID);
	        }
	        
	        upsizeFish();

	        // The mirror of swimRight: from one screen width right back to one fish width left.
	        // Its end starts swimRight again, so the two legs alternate without end.
	        TranslateAnimation swimLeftAnimation = new TranslateAnimation(screen_width, 0-fish_width, 0, 0);
	        swimLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
	            public void onAnimationStart(Animation arg0) {}

	            public void onAnimationRepeat(Animation arg0) {}

	            public void onAnimationEnd(Animation arg0) { swimRight(); }
	        });
	        swimLeftAnimation.setInterpolator(new LinearInterpolator());
	        swimLeftAnimation.setRepeatCount(0);
	        swimLeftAnimation.setDuration(15000L);
	        swimLeftAnimation.start();
	        fish.startAnimation(swimLeftAnimation);

	        TranslateAnimation textLeftAnimation = new TranslateAnimation(screen_width, 0-fish_width, 0, 0);
	        textLeftAnimation.setInterpolator(new LinearInterpolator());
	        textLeftAnimation.setRepeatCount(0);
	        textLeftAnimation.setDuration(15000L);
	        fishname.startAnimation(textLeftAnimation);
	    }
	    
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
		public static int getWidth(Context mContext){
	        int width=0;
	        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){
	            Point size = new Point();
	            display.getSize(size);
	            width = size.x;
	        }else{
	            width = display.getWidth();  // Deprecated
	        }
	        return width;
	    }
	    
	    /**
	     * Same version split as getWidth, returning the height.
	     */
	    public static int getHeight(Context mContext){
	        int height=0;
	        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){
	            Point size = new Point();
	            display.getSize(size);
	            height = size.y;
	        }else{
	            height = display.getHeight();  // Deprecated
	        }
	        return height;
	    }
	    
	    void upsizeFish() {
	        
	         SharedPreferences prefs = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE);
	         String fishwidthstring = prefs.getString("fishWidth", "");
	         String fishheightstring = prefs.getString("fishHeight", "");
	         
	         // Missing or zero sizes fall back to 100 by 100, so the first leg after a reset draws
	         // the fish at 102 by 102.
	         if (fishwidthstring.equals("") || fishheightstring.equals("") || fishwidthstring.equals("0") || fishheightstring.equals("0")) {
	        	 fishwidthstring = "100";
	        	 fishheightstring = "100";
	        	 }
	         
	         // parseInt throws on any non-numeric value. This class writes only %d output, and the
	         // empty strings the tasks write are caught by the check above.
	         fish_width = Integer.parseInt(fishwidthstring);
	         fish_height = Integer.parseInt(fishheightstring);

 	        // The compound assignment casts back to int and truncates, so 102 plus 2.04 gives 104.
 	        fish_width += fish_growth_factor*fish_width;
 	        fish_height += fish_growth_factor*fish_height;
 	        
 	        // Writes straight into the existing layout params, so the view must already have them
 	        // from the layout; requestLayout applies the change.
 	        fish.getLayoutParams().height = fish_height;
	        fish.getLayoutParams().width = fish_width;
	        fish.requestLayout();

	    SharedPreferences.Editor editor = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE).edit();
		// Saving the grown size lets growth add up across legs and activity restarts until a task
		// clears the keys.
		editor.putString("fishWidth", String.format("%d", fish_width));
		editor.putString("fishHeight", String.format("%d", fish_height));
		editor.commit();
	      }

	    
	    

    /**
     * Fetches this party's waitlist record off the main thread, then acts on flags in shared
     * preferences rather than on the returned string.
     */
    protected class CheckWaitlistTask extends AsyncTask<String, Void, String> {
    	
		@Override
		protected void onPostExecute(String result) {

			SharedPreferences.Editor editor = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE).edit();			
	        SharedPreferences prefs = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE);

		  	// The result string is ignored. A cleared isOnWaitlist, such as the leave dialog sets,
		  	// starts a leave request.
		  	if (prefs.getBoolean("isOnWaitlist", false) == false) {
		  		LeaveWaitlistTask leave = new LeaveWaitlistTask();
		  		leave.execute();
		  	}
		  	else if (prefs.getBoolean("isSeated", false) == true) {

			  	// Tested before leftWaitlist because a seated result from doInBackground sets both
			  	// flags. Only this branch shows the toast and vibrates for one second.
			  	stopRepeatingTask();

				Toast.makeText(getApplicationContext(), R.string.you_ve_been_seated_, Toast.LENGTH_LONG).show();
		    	Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		    	v.vibrate(1000);
		    	
		    	editor.putBoolean("isOnWaitlist", false).commit();
			  	finish();
		  	}
		  	else if (prefs.getBoolean("leftWaitlist", false) == true) {
			  	// leftWaitlist without isSeated, as LeaveWaitlistTask stores on success, just
			  	// stops polling and closes the screen.
			  	stopRepeatingTask();
		    
		    	editor.putBoolean("isOnWaitlist", false).commit();
			  	finish();
		  	}
		}

    	@Override
    	protected String doInBackground(String... arg0) {

    		try {
				
    			SharedPreferences prefs = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE);
    			String reservationKey = prefs.getString("reservationKey", null);
    			
    			// The path embeds reservationKey, and a stored servicesUrl replaces the default
    			// base address.
    			String url = prefs.getString("servicesUrl", "https://services.nextable.com") + "/api/v1/restaurants/YOUR_RESTAURANT_ID/waitparties/" + reservationKey + "?apiKey=YOUR_API_KEY&restaurantID=YOUR_RESTAURANT_ID";

    			URL con_url = new URL(url);
    			HttpURLConnection handle = (HttpURLConnection) con_url.openConnection();
    			
    			// getResponseCode sends the GET. Any status other than 200 returns null without
    			// touching preferences.
    			int responseCode = handle.getResponseCode();
    			if(responseCode == 200 ){
        			InputStream responseStream = new BufferedInputStream(handle.getInputStream());
        			BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
        			String line = "";
        			StringBuilder stringBuilder = new StringBuilder();
        			while ((line = responseStreamReader.readLine()) != null) {
        			    stringBuilder.append(line);
        			}
        			responseStreamReader.close();

        			String response = stringBuilder.toString();
        			
        			Log.i("response ", response);
        			
        			// The body must be a JSON array whose first element holds status,
        			// reservationStatus and the queue fields. A parse failure or a missing key
        			// goes to the JSONException handler.
        			JSONArray jsonArray = new JSONArray(response);
        			
        			JSONObject jsonObject = jsonArray.getJSONObject(0);

        			String reservationStatus = jsonObject.getString("reservationStatus");

        			SharedPreferences.Editor editor = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE).edit();

        			
                  // Update user status
        			   			
        			if (jsonObject.getString("status").equals("OK")) {
        				System.out.println(reservationStatus);

        				// The comparison ignores case, so "Not Seated" still counts as waiting.
        				// Any other reservation status under an OK status is treated as seated.
        				if (reservationStatus.toUpperCase().equals("NOT SEATED")) {
        					editor.putString("reservationStatus", jsonObject.getString("reservationStatus"));
        					editor.putString("positionInQueue", jsonObject.getString("positionInQueue"));
        					editor.putString("maxQuotedWaitTime", jsonObject.getString("maxQuotedWaitTime"));
        					editor.putString("remainingWaitTime", jsonObject.getString("remainingWaitTime"));
        					editor.commit();
        					
        			        ImageView fishImageView = (ImageView)findViewById(R.id.imageView2);
        			        TextView fishNameView = (TextView)findViewById(R.id.textView1);
        			        fishImageView.setVisibility(View.VISIBLE);
        			        fishNameView.setVisibility(View.VISIBLE);
        			        
        				}
        				else {
                			// Clears the stored reservation, marks the party as seated and as
                			// having left, and closes the activity. onPostExecute still runs
                			// afterwards and takes the seated branch.
                			editor.putString("reservationStatus", "");
                			editor.putString("remainingWaitTime", "");
                			editor.putString("reservationKey", "");
        					editor.putString("positionInQueue", "");
        					editor.putString("maxQuotedWaitTime", "");
        			        editor.putString("avatarName", "");
	        				editor.putString("avatarColor", "");
        					editor.putString("fishWidth", "");
        					editor.putString("fishHeight", "");
        					editor.putString("fishX", "");
        					editor.putString("fishY", "");
	        				editor.putBoolean("leftWaitlist", true);
	        				editor.putInt("reservationStage", 0);
			        		editor.putBoolean("isSeated", true);
        					editor.commit();
        					finish();
        		        }
        			}

    			}
    			else {
    				return null;
    			}

    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		
    		// Network and parse errors are only logged and still return "OK", unlike the null for
    		// a non-200 reply; the caller ignores both.
    		return "OK";
    	}
    }


    /**
     * Cancels the party's reservation with an HTTP DELETE. When the server accepts it, or reports
     * the reservation is no longer NOT SEATED, the stored waitlist state is reset.
     */
    protected class LeaveWaitlistTask extends AsyncTask<String, Void, String> {
    	
		@Override
		protected void onPostExecute(String result) {
	        // Runs whatever the outcome, so the fish is hidden and polling stops even when the
	        // request failed.
	        ImageView fishImageView = (ImageView)findViewById(R.id.imageView2);
	        fishImageView.setVisibility(View.INVISIBLE);
	        TextView fishNameView = (TextView)findViewById(R.id.textView1);
	        fishNameView.setVisibility(View.INVISIBLE);
	        stopRepeatingTask();
		}

    	@Override
    	protected String doInBackground(String... arg0) {
    	    			
			SharedPreferences prefs = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE);
			String reservationKey = prefs.getString("reservationKey", null);

    		
			String url = prefs.getString("servicesUrl", "https://services.nextable.com") + "/api/v1/restaurants/YOUR_RESTAURANT_ID/waitparties/" + reservationKey + "?apiKey=YOUR_API_KEY&restaurantID=YOUR_RESTAURANT_ID";

			try {
				
				URL con_url = new URL(url);
				HttpURLConnection handle = (HttpURLConnection) con_url.openConnection();
				// Same endpoint as the status check, with DELETE in place of the default GET.
				handle.setRequestMethod("DELETE");			
				
				int responseCode = handle.getResponseCode();
    			if(responseCode == 200 ){
        			InputStream responseStream = new BufferedInputStream(handle.getInputStream());
        			BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
        			String line = "";
        			StringBuilder stringBuilder = new StringBuilder();
        			while ((line = responseStreamReader.readLine()) != null) {
        			    stringBuilder.append(line);
        			}
        			responseStreamReader.close();

        			String response = stringBuilder.toString();

        			JSONArray jsonArray = new JSONArray(response);
        			
        			JSONObject jsonObject = jsonArray.getJSONObject(0);

        			System.out.println(jsonObject.getString("status"));  
        			
        			SharedPreferences.Editor editor = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE).edit();
        			
        			// The second accepted status must match this exact string; any other wording
        			// counts as failure and leaves preferences unchanged.
        			if (jsonObject.getString("status").equals("OK") || jsonObject.getString("status").equals("Reservation status is no longer NOT SEATED - Cannot cancel reservation.")) { 
        				editor.putString("reservationKey", "");
    					editor.putString("positionInQueue", "");
    					editor.putString("maxQuotedWaitTime", "");
    			        editor.putString("avatarName", "");
        				editor.putString("avatarColor", "");
    					editor.putString("fishWidth", "");
    					editor.putString("fishHeight", "");
    					editor.putString("fishX", "");
    					editor.putString("fishY", "");
        				editor.putBoolean("isOnWaitlist", false);
        				editor.putBoolean("leftWaitlist", true);
        				editor.putInt("reservationStage", 0);

		        		// Unlike the seated reset in CheckWaitlistTask, isSeated is false here, so
		        		// only leftWaitlist records the exit.
		        		editor.putBoolean("isSeated", false);
        				editor.commit();
        				finish();
        	        }
        		}
    			else {
    				return null;
    			}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

    		// Exceptions are logged and still return "OK"; onPostExecute does not read the result.
    		return "OK";
    	}
    }
}
