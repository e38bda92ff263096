/*
 * Shows a one-time dialog with a checkbox as soon as the activity is created. Both dialog buttons
 * store the checkbox state (1 checked, 0 unchecked) in a private preferences file, then dismiss
 * the dialog and finish the activity. The positive button also launches the WifiHotspotHelp screen
 * first. onCreateDialog builds the dialog and wires the listeners, and setbFirstTimeUse passes
 * through setSettingInt to write the value. The back key finishes the activity.
 */
package com.lge.wifihotspotwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lge.wifihotspotwidget.utils.ELog;

public class FirstTimeUseforWidget extends Activity {

	/**
	 * Intent extra holding the mode; a missing extra reads as USB_TETHERING_MODE (0).
	 */
	public static final String EXTRA_UPSELL_MODE = "select";
	public static final int USB_TETHERING_MODE = 0;
	public static final int WIFI_SHARING_MODE = 1;

	/**
	 * Preferences file name and keys; only the wifi key is written here.
	 */
	public static final String SHARED_PREFERENCES_NAME = "first_time_use_Settings";
	public static final String SHARED_PREFERENCES_KEY_FIRST_USB_HELP_ASK = "usb_help_ask";
	public static final String SHARED_PREFERENCES_KEY_FIRST_WIFI_HELP_ASK = "wifi_help_ask";

	/**
	 * Set in onCreateDialog and read by both button listeners, which run only after the dialog
	 * exists, so it is non-null there.
	 */
	private CheckBox mCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dispatches to onCreateDialog, which builds the same dialog whatever the id.
		showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View checkview;
		// Inflated without a parent; setView attaches it to the dialog later.
		checkview = inflater.inflate(
				R.layout.upsell_firstuse_check_widget, null);
		mCheckBox = (CheckBox) checkview.findViewById(R.id.checkbox1);
		mCheckBox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});

		TextView text = (TextView) checkview.findViewById(R.id.message1);

		// The message is set only when the layout contains message1.
		if (text != null) {
	        	text.setText(getString(R.string.sp_Firsttimeuse_wifiMsg_NORMAL));
		}

		builder.setTitle(R.string.sp_First_time_use_Title_NORMAL);
		// The back key or a touch outside won't dismiss the dialog, so the buttons are the way
		// out.
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.sp_wifi_tether_notice_button_OK_SHORT,
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// With either mode, a checked box stores 1 and an unchecked one stores 0.
		            	int mode = getIntent().getIntExtra(EXTRA_UPSELL_MODE, USB_TETHERING_MODE);

		            	if(mode == USB_TETHERING_MODE) {
		            		if(mCheckBox.isChecked()){
		            			setbFirstTimeUse(1);
		            		} else {
		            			setbFirstTimeUse(0);
		            		}
		            	} else {
		            		if(mCheckBox.isChecked()){
		            			setbFirstTimeUse(1);
		            		} else {
		            			setbFirstTimeUse(0);
		            		}

		            	}
		            	dialog.dismiss();
						Intent rcv_intent = new Intent();
						// Targets the help activity by explicit package and class name.
						rcv_intent.setClassName("com.lge.wifihotspotwidget","com.lge.wifihotspotwidget.WifiHotspotHelp");
						startActivity(rcv_intent);
						// Finishing after startActivity keeps this activity off the back stack
						// behind the help screen.
						finish();
		            }
		        });
		builder.setNegativeButton(R.string.sp_wifi_tether_notice_button_cancel,
		        new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						int mode = getIntent().getIntExtra(EXTRA_UPSELL_MODE, USB_TETHERING_MODE);
		            	if(mode==USB_TETHERING_MODE) {
		            		if(mCheckBox.isChecked()){
		            			setbFirstTimeUse(1);
		            		} else {
		            			setbFirstTimeUse(0);
		            		}
		            	} else {
		            		if(mCheckBox.isChecked()){
		            			setbFirstTimeUse(1);
		            		} else {
		            			setbFirstTimeUse(0);
		            		}
		            	}
						dialog.dismiss();
						finish();
					}
		        });

		builder.setView(checkview);

		return builder.create();

	}


	/**
	 * Writes ask under the wifi key regardless of mode.
	 */
	private void setbFirstTimeUse(int ask) {
		setSettingInt(SHARED_PREFERENCES_KEY_FIRST_WIFI_HELP_ASK, ask);
	}

	private void setSettingInt(String key, int value) {
		SharedPreferences p = getSharedPreferences(SHARED_PREFERENCES_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.putInt(key, value);
		// commit writes synchronously before the caller goes on to finish the activity.
		editor.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		ELog.d("CSC_1");
		// Back finishes and returns false; any other key returns true, consuming it.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				handled=false;
			break;
			default:
				handled =true;
		}
		return handled;
	}
}
