/*
 * Collects a four-digit passcode from a ten-button keypad and hands it to ActivityPasscodeConfirm.
 * The button faces can be replaced by image files listed in shared preferences. Each digit tap
 * goes through appendDigit, which keeps entryCount equal to the length of passcodeBuilder and caps
 * both at maxDigits. The tap then schedules a short delayed check that opens the confirm screen
 * once four digits are present. The back key removes one digit, or all of them on a long press,
 * and updateDots redraws the four indicator dots and swaps the back and cancel controls after
 * every change. A separate idle check reads stored unlock and resume times and asks
 * DevicePolicyManager to lock the device once both grace periods have passed.
 */
package com.tortetor.fingerprint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortetor.main.main.PDAM;

import java.io.File;
import java.util.Calendar;

public class ActivityCreatePasscodeT extends Activity {
    /**
     * Preferences file holding the integer keys recent_unlock and recent_resume that lockIfIdle
     * compares against the current time.
     */
    public static String passcodePrefsName = "passcode.photokeypad.preferences";
    /**
     * Settings file read in onCreate for the colon-separated list of custom button image paths
     * under list_image_btns.
     */
    public static String prefsName = "MY_PREFS";
    
    /**
     * Exact length that triggers the confirm screen, and the cap appendDigit enforces; updateDots
     * only draws four dots.
     */
    private int maxDigits = 4;
    int prefsMode = MODE_PRIVATE;
    boolean adminActive = false;
    
    /**
     * lockIfIdle adds 2 to this, so an unlock counts as recent for 62 seconds.
     */
    private int unlockGraceSeconds = 60;
    private int resumeGraceSeconds = 30;
    private int[] dotColors = { Color.BLUE, Color.RED, Color.GREEN, Color.CYAN };
    private ImageView oneButton;
    private ImageView twoButton;
    private ImageView threeButton;
    private ImageView fourButton;
    private ImageView fiveButton;
    private ImageView sixButton;
    private ImageView sevenButton;
    private ImageView eightButton;
    private ImageView nineButton;
    private ImageView zeroButton;
    /** passcode dots */
    ImageView passDot1;
    ImageView passDot2;
    ImageView passDot3;
    ImageView passDot4;
    
    private TextView titleText;
    TextView backView;
    private TextView backButton;
    private TextView cancelButton;
    
    /**
     * Holds the digits entered so far; always the same length as entryCount, since both change
     * together in appendDigit and the back handlers.
     */
    StringBuilder passcodeBuilder;
    private int entryCount;
    /**
     * Created with the activity on the main thread, so posted tasks run on the UI thread and can
     * touch views and passcodeBuilder directly.
     */
    private Handler confirmHandler = new Handler();
    private SharedPreferences lockPrefs;
    private SharedPreferences passcodePrefs;
    private SharedPreferences settingsPrefs;
    DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;
    String savedButtonImages;
    
    /**
     * "None" means no custom image, and the button keeps its built-in drawable; onCreate only
     * overwrites the first ten of these fields.
     */
    String imagePath1 = "None";
	String imagePath2 = "None";
	String imagePath3 = "None";
	String imagePath4 = "None";
	String imagePath5 = "None";
	String imagePath6 = "None";
	String imagePath7 = "None";
	String imagePath8 = "None";
	String imagePath9 = "None";
	String imagePath10 = "None";
	String imagePath11 = "None";
	String imagePath12 = "None";
	String imagePath13 = "None";
	String imagePath14 = "None";
	String imagePath15 = "None";
	String imagePath16 = "None";
	String imagePath17 = "None";
	String imagePath18 = "None";
	String imagePath19 = "None";
	String imagePath20 = "None";

    @SuppressLint("ResourceAsColor")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("keypad_debug", "create keypad activity");
        setContentView(R.layout.activity_passcode_create_r);
        Intent i = getIntent();
		// When the caller sets REQUEST_CREATE_PW, the heading is replaced with the create-password
		// prompt; otherwise the layout's own title stays.
		boolean handleCreatePassword = i.getBooleanExtra("REQUEST_CREATE_PW", false);
		if (handleCreatePassword) {
			titleText = findViewById(R.id.tv_title_createpw);
			titleText.setText(R.string.request_create_pw);

		}
		// Must exist before any digit listener can fire; the long-press handler later swaps in a
		// fresh builder rather than clearing this one.
		passcodeBuilder = new StringBuilder();
		oneButton = findViewById(R.id.one_btn);
        oneButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                // Every digit button follows the same two steps: append (which may be ignored past
                // four digits), then restart the delayed completion check.
                appendDigit("1");
                scheduleConfirmCheck();
            }
        });
        
        twoButton = findViewById(R.id.two_btn);
        twoButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                appendDigit("2");
                scheduleConfirmCheck();
            }
        });
        
		threeButton = findViewById(R.id.three_btn);
        threeButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                appendDigit("3");
                scheduleConfirmCheck();
            }
        });
        
        fourButton = findViewById(R.id.four_btn);
        fourButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                appendDigit("4");
                scheduleConfirmCheck();
            }
        });
        
        fiveButton = findViewById(R.id.five_btn);
        fiveButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                appendDigit("5");
                scheduleConfirmCheck();
            }
        });
        
        sixButton = findViewById(R.id.six_btn);
        sixButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                appendDigit("6");
                scheduleConfirmCheck();
            }
        });
        
        sevenButton = findViewById(R.id.seven_btn);
        sevenButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                appendDigit("7");
                scheduleConfirmCheck();
            }
        });
        
        eightButton = findViewById(R.id.eight_btn);
        eightButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                appendDigit("8");
                scheduleConfirmCheck();
            }
        });
        
        nineButton = findViewById(R.id.nine_btn);
        nineButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                appendDigit("9");
                scheduleConfirmCheck();
            }
        });
        
        zeroButton = findViewById(R.id.zero_btn);
        zeroButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                appendDigit("0");
                scheduleConfirmCheck();
            }
        });
        
		backButton = findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {	
		    @Override
		    public void onClick(View v)
		    {   
		        // With nothing entered the tap does nothing, which keeps entryCount from going
		        // negative.
		        if ( passcodeBuilder.length() > 0 )
		        {
		            // Counter, builder and dots are changed together, so entryCount and the
		            // builder length stay equal; for example 3 digits become 2 and two dots stay
		            // filled.
		            entryCount--;
		            passcodeBuilder.deleteCharAt( passcodeBuilder.length() - 1 );
		            updateDots( entryCount );
		        }
		    }
		});
        
        cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Returning false leaves the long press unconsumed, so the normal click may run
        // afterwards; it then finds an empty builder and does nothing.
        backButton.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
            	entryCount = 0;
            	passcodeBuilder = new StringBuilder();
                updateDots(entryCount);
                return false;
            }
        });
		
		
		
        // Thiet lap init background cho cac button 
         
        settingsPrefs = getSharedPreferences(prefsName, prefsMode);
		savedButtonImages = settingsPrefs.getString("list_image_btns", "");
		// An empty setting splits to a single empty entry, so every button keeps its default; a
		// list like a:b:c:d:e:f:g:h:i:j gives ten entries.
		String[] arrayImagePaths = savedButtonImages.split(":");
		// Only a list with at least ten entries is used, mapped in order to buttons 1 through 9
		// and then 0; a shorter list leaves all paths as "None".
		if (arrayImagePaths.length>9){
			imagePath1 = arrayImagePaths[0];
			imagePath2 = arrayImagePaths[1];
			imagePath3 = arrayImagePaths[2];
			imagePath4 = arrayImagePaths[3];
			imagePath5 = arrayImagePaths[4];
			imagePath6 = arrayImagePaths[5];
			imagePath7 = arrayImagePaths[6];
			imagePath8 = arrayImagePaths[7];
			imagePath9 = arrayImagePaths[8];
			imagePath10 = arrayImagePaths[9];
		}
		// Each button uses its stored image only when the path is set and the file exists;
		// otherwise it falls back to its built-in numbered drawable.
		if (imagePath1.equals("None") || imagePath1 == null){
			oneButton.setBackgroundResource(R.drawable.btn1_bg);
		}
		else{
			boolean exists = (new File(imagePath1)).exists();
			if (exists) {
				Drawable d = Drawable.createFromPath(imagePath1);
				oneButton.setBackgroundDrawable(d);
			}
			else {
				oneButton.setBackgroundResource(R.drawable.btn1_bg);
			}   
		}
		
		if (imagePath2.equals("None")|| imagePath2 == null){
			twoButton.setBackgroundResource(R.drawable.btn2_bg);
		}
		else{
			boolean exists = (new File(imagePath2)).exists();
			if (exists) {
				Drawable d = Drawable.createFromPath(imagePath2);
				twoButton.setBackgroundDrawable(d);
			}
			else {
				twoButton.setBackgroundResource(R.drawable.btn2_bg);
			}   
		}
		if (imagePath3.equals("None")|| imagePath3 == null){
			threeButton.setBackgroundResource(R.drawable.btn3_bg);
		}
		else{
			boolean exists = (new File(imagePath3)).exists();
			if (exists) {
				Drawable d = Drawable.createFromPath(imagePath3);
				threeButton.setBackgroundDrawable(d);
			}
			else {
				threeButton.setBackgroundResource(R.drawable.btn3_bg);
			}   
		}
		if (imagePath4.equals("None")|| imagePath4 == null){
			fourButton.setBackgroundResource(R.drawable.btn4_bg);
		}
		else{
			boolean exists = (new File(imagePath4)).exists();
			if (exists) {
				Drawable d = Drawable.createFromPath(imagePath4);
				fourButton.setBackgroundDrawable(d);
			}
			else {
				fourButton.setBackgroundResource(R.drawable.btn4_bg);
			}   
		}
		if (imagePath5.equals("None")|| imagePath5 == null){
			fiveButton.setBackgroundResource(R.drawable.btn5_bg);
		}
		else{
			boolean exists = (new File(imagePath5)).exists();
			if (exists) {
				Drawable d = Drawable.createFromPath(imagePath5);
				fiveButton.setBackgroundDrawable(d);
			}
			else {
				fiveButton.setBackgroundResource(R.drawable.btn5_bg);
			}   
		}
		if (imagePath6.equals("None")|| imagePath6 == null){
			sixButton.setBackgroundResource(R.drawable.btn6_bg);
		}
		else{
			boolean exists = (new File(imagePath6)).exists();
			if (exists) {
				Drawable d = Drawable.createFromPath(imagePath6);
				sixButton.setBackgroundDrawable(d);
			}
			else {
				sixButton.setBackgroundResource(R.drawable.btn6_bg);
			}   
		}
		if (imagePath7.equals("None")|| imagePath7 == null){
			Log.d("img_btn7", "4");
			sevenButton.setBackgroundResource(R.drawable.btn7_bg);
		}
		else{
			Log.d("img_btn7", "1");
			boolean exists = (new File(imagePath7)).exists();
			if (exists) {
				Log.d("img_btn7", "2");
				Drawable d = Drawable.createFromPath(imagePath7);
				sevenButton.setBackgroundDrawable(d);
			}
			else {
				Log.d("img_btn7", "3");
				sevenButton.setBackgroundResource(R.drawable.btn7_bg);
			}   
		}
		if (imagePath8.equals("None")|| imagePath8 == null){
			eightButton.setBackgroundResource(R.drawable.btn8_bg);
		}
		else{
			boolean exists = (new File(imagePath8)).exists();
			if (exists) {
				Drawable d = Drawable.createFromPath(imagePath8);
				eightButton.setBackgroundDrawable(d);
			}
			else {
				eightButton.setBackgroundResource(R.drawable.btn8_bg);
			}   
		}
		if (imagePath9.equals("None")|| imagePath9 == null){
			nineButton.setBackgroundResource(R.drawable.btn9_bg);
		}
		else{
			boolean exists = (new File(imagePath9)).exists();
			if (exists) {
				Drawable d = Drawable.createFromPath(imagePath9);
				nineButton.setBackgroundDrawable(d);
			}
			else {
				nineButton.setBackgroundResource(R.drawable.btn9_bg);
			}   
		}
		if (imagePath10.equals("None")|| imagePath10 == null){
			zeroButton.setBackgroundResource(R.drawable.btn0_bg);
		}
		else{
			boolean exists = (new File(imagePath10)).exists();
			if (exists) {
				Drawable d = Drawable.createFromPath(imagePath10);
				zeroButton.setBackgroundDrawable(d);
			}
			else {
				zeroButton.setBackgroundResource(R.drawable.btn0_bg);
			}   
		}
		
		// backView is looked up with the same id as backButton, so both fields refer to the one
		// view that updateDots shows and hides.
		passDot1 = findViewById(R.id.imgpass1);
		passDot2 = findViewById(R.id.imgpass2);
		passDot3 = findViewById(R.id.imgpass3);
		passDot4 = findViewById(R.id.imgpass4);
		backView = findViewById(R.id.back_btn);
		passcodePrefs = getSharedPreferences(passcodePrefsName, prefsMode);
	}

	
	@Override
    protected void onPause()
    {
        super.onPause();
    }
    
	@Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // locks the device if the app has been inactive for a given number of seconds
    void lockIfIdle()
    {
        // Reads the times fresh on each call, so values saved elsewhere since the last check are
        // seen.
        lockPrefs = getSharedPreferences( passcodePrefsName, prefsMode );
        
        int recentUnlock = lockPrefs.getInt( "recent_unlock", 0 );
        int recentResume = lockPrefs.getInt( "recent_resume", 0 );
        
        Calendar calendar = Calendar.getInstance();
        // Seconds since the start of the current 12-hour half of the day, because Calendar.HOUR
        // runs 0 to 11; for example 2:15:30 PM gives 7200 + 900 + 30 = 8130.
        int currentTimeInSeconds =
            (calendar.get(Calendar.HOUR) * 60 * 60) + 
            (calendar.get(Calendar.MINUTE) * 60) + 
            (calendar.get(Calendar.SECOND));
        
        // A stored value of 0 (key never written) makes the difference equal the current time, so
        // the grace test then depends only on the clock.
        int secondsSinceUnlock = currentTimeInSeconds - recentUnlock;
        int secondsSinceResume = currentTimeInSeconds - recentResume;
        
        // Either window keeps the device unlocked; for example now 8130 with recent_unlock 8080
        // gives 50, which is under 62, so the method returns.
        if (secondsSinceUnlock < unlockGraceSeconds + 2 ||
            secondsSinceResume < resumeGraceSeconds)
        {
            return; //grace period allowed
        }
        
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(ActivityCreatePasscodeT.this, PDAM.class);
		// lockNow is only called when this app's device admin receiver is active; otherwise the
		// method ends without locking.
		adminActive = devicePolicyManager.isAdminActive(adminComponent);
		if (adminActive) {
			devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			devicePolicyManager.lockNow();
		}
    }
    
    /**
     * Empties the entry and redraws the dots with no digits, restoring the cancel control.
     */
    Runnable resetTask = new Runnable()
    {
        public void run() 
        {
            passcodeBuilder.setLength(0);
            updateDots(0);
            entryCount = 0;
        }
    };
    
  	// runs the idle lock check
  	Runnable lockCheckTask = new Runnable() {
  		@Override
  		public void run() {
  			lockIfIdle();
  		}
  	};
    
    /**
     * Cancelling any pending check before posting a new one means rapid taps produce a single
     * check, 80 ms after the last tap.
     */
    public void scheduleConfirmCheck()
    {
        confirmHandler.removeCallbacks( confirmTask );
        confirmHandler.postDelayed( confirmTask, 80);
    }
    
    private Runnable confirmTask = new Runnable()
    {
        public void run() 
        {
            confirmIfComplete();            
        }
    };      
    
    /**
     * Runs on the UI thread via confirmHandler, after the last digit's dot has been drawn.
     */
    public void confirmIfComplete() 
    {
        Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        
        // Fewer than four digits do nothing; because appendDigit caps the length, more than four
        // never occurs.
        if ( passcodeBuilder.length() == maxDigits ) 
        {        
            Intent i = new Intent(this, ActivityPasscodeConfirm.class);
        	// The entered digits travel to the confirm screen only through this extra; nothing is
        	// written to preferences here.
        	i.putExtra("new_password", passcodeBuilder.toString());

            startActivity(i);
            // Finishing means returning from the confirm screen does not land back on this keypad
            // with the old entry.
            finish();
        }
    }
    
    public void appendDigit( String digit )
    {   
        // Incremented first and rolled back when over the limit; for example a fifth tap takes the
        // count to 5, fails the check, and returns it to 4 with the builder unchanged.
        entryCount++;
        
        if ( entryCount <= maxDigits )
        {
            updateDots( entryCount );
            passcodeBuilder.append( digit );
        }
        else
        {   
            entryCount--;
        }
    }
    
    /**
     * Count 1 to 4 fills that many dots and shows the back control in place of cancel; any other
     * value, such as 0, empties all dots and shows cancel again.
     */
    public void updateDots( Integer count )
    { 
        if ( count == 1 )
        {   
            passDot1.setImageResource(R.drawable.feelpass);
            passDot2.setImageResource(R.drawable.openpass);
            passDot3.setImageResource(R.drawable.openpass);
            passDot4.setImageResource(R.drawable.openpass);
            backView.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
        else if ( count == 2 )
        {   
        	passDot1.setImageResource(R.drawable.feelpass);
            passDot2.setImageResource(R.drawable.feelpass);
            passDot3.setImageResource(R.drawable.openpass);
            passDot4.setImageResource(R.drawable.openpass);
            backView.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
        else if ( count == 3 )
        {   
        	passDot1.setImageResource(R.drawable.feelpass);
            passDot2.setImageResource(R.drawable.feelpass);
            passDot3.setImageResource(R.drawable.feelpass);
            passDot4.setImageResource(R.drawable.openpass);
            backView.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
        else if ( count == 4 )
        {   
        	passDot1.setImageResource(R.drawable.feelpass);
            passDot2.setImageResource(R.drawable.feelpass);
            passDot3.setImageResource(R.drawable.feelpass);
            passDot4.setImageResource(R.drawable.feelpass);
            backView.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
        else
        {   
        	passDot1.setImageResource(R.drawable.openpass);
            passDot2.setImageResource(R.drawable.openpass);
            passDot3.setImageResource(R.drawable.openpass);
            passDot4.setImageResource(R.drawable.openpass);
            backView.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return false;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    { 
        return false;
    } 
    
    
    @Override
    public void onBackPressed() {
    	finish();
    }

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

   
}
