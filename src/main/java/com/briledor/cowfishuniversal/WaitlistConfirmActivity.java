/*
 * Confirms the user's place on the waitlist by showing their avatar image and name, then hands off
 * to TankActivity when they tap OK. The image comes from fish.png in internal storage, and the
 * name comes from the avatarName preference. Tapping OK starts TankActivity, stores
 * reservationStage 3 and closes this screen. onResume also closes this screen whenever the stage
 * is already above 2, so the user is not sent back to it after reaching the tank.
 */
package com.briledor.cowfishuniversal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class WaitlistConfirmActivity extends Activity {

	Button button;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waitlistconfirm);
        addListenerOKButton();

        SharedPreferences prefs = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE);
		// avatarName must be stored before this screen opens, because displayFish calls replace on
		// it and would throw on null.
		String avatarName = prefs.getString("avatarName", null);
		String avatarColor = prefs.getString("avatarColor", null);
        displayFish(avatarName, avatarColor);
    }
    
    @Override
    protected void onResume() {
    	SharedPreferences prefs = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE);
    	Integer reservationStage = prefs.getInt("reservationStage", 0);
    	
    	// Stage 3, stored by the OK button, is the value TankActivity's onResume needs before it
    	// shows the fish and starts polling.
    	if (reservationStage > 2) {
    		finish();
    	}
    	
		super.onResume();
    }
    
    private void displayFish(String name, String color) {
        String displayname = name;
        name = name.replace("-", "_");
        name = name.replace(".", "");
        name = name.replace(" ", "");
        
        ImageView fishImageView = (ImageView)findViewById(R.id.imageView2);
        String updatedImagePath = "";

    	// The image is read from fish.png whatever the name is. A missing file decodes to null and
    	// leaves the view empty.
    	updatedImagePath = getFilesDir().getAbsolutePath() + "/fish.png";

        Bitmap bmp = BitmapFactory.decodeFile(updatedImagePath);
        fishImageView.setImageBitmap(bmp);
        TextView fishNameView = (TextView)findViewById(R.id.textView1);
        fishNameView.setText(displayname);
        fishNameView.setVisibility(View.VISIBLE);
    }

	private String checkForUpdatedImage(String drawableName) {
		  
		
  		String updatedImagePath = "";
    	String filepath = Environment.getExternalStorageDirectory() + "/cowfishupdate/";
		String imagepath = filepath;
        File[] files = new File(filepath).listFiles();

        for (File file : files){
        	if (file.isDirectory() && !file.getName().equals("_MACOSX")) {
        		String imagefilepath = String.format("%s%s/images/", filepath, file.getName());

        		File imagefolder = new File(imagefilepath);
        		if (imagefolder.exists()) {
	        		File[] imagefiles = new File(imagefilepath).listFiles();
	        		
	        		if (imagefiles.length > 0) {
	        			imagepath += "images/";
	        			break;
	        		}
        		}
        	}
        }
        
        File updatedimagefile = new File(imagepath + drawableName); 
        if (updatedimagefile.exists()) {
        	updatedImagePath = imagepath + drawableName;
        	}
        
        return updatedImagePath;
    }
	    
    public void addListenerOKButton() {
    	
    	button = (Button) findViewById(R.id.button1);
    	
    	button.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			// commit writes the stage synchronously inside this click handler, before
    			// TankActivity's onResume can run on the main thread and read it.
    			Intent nextScreen = new Intent(getBaseContext(), TankActivity.class);
    			startActivity(nextScreen);
        		SharedPreferences.Editor editor = getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE).edit();
        		editor.putInt("reservationStage", 3).commit();
    			finish();
    		}
    	});
    }
}
