/*
 * Runs the sequence of dialogs shown before the widget turns the Wi-Fi hotspot on. onCreate copies
 * persisted flags from Settings.System and the launch intent's extras into fields, and the first
 * onResume folds them into a bit mask and shows one popup picked by fixed priority: no SIM, WFC,
 * data disabled, Wi-Fi off, then AP configuration. Button handlers advance the flow: the Wi-Fi-off
 * popup leads to the configuration dialog or straight to tethering, and the configuration dialog's
 * OK applies the settings and starts tethering through setBatteryPopup and setSoftapEnabled.
 * "wifi_saved_state" records that Wi-Fi was switched off for the hotspot so cancel
 * or stop can turn it back on. The activity finishes when a dialog closes, unless the
 * first-time-use popup is still due.
 */
package com.lge.wifihotspotwidget;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.wifihotspotwidget.utils.Config;
import com.lge.wifihotspotwidget.utils.ELog;
import com.lge.wifihotspotwidget.utils.WifiSharingUtils;

import java.util.Timer;
import java.util.TimerTask;

public class WidgetPopup extends Activity implements
		DialogInterface.OnClickListener, View.OnClickListener {
	public static String HOTSPOT_ANIMATION = "com.lge.HotspotWidget.AnimationStart";

	/**
	 * Settings.System key read into mDoNotShowAgain in onCreate and rewritten by onClick(View);
	 * while it is 0, onResume sets the IS_BATTERY bit.
	 */
	private static final String DO_NOT_SHOW_TETHER_WARNING = "do_not_show_tether_warning";

	/**
	 * Settings.System key that defaults to 1 when absent, so a device that never finished the
	 * configuration step counts as first use; setInitFalse writes 0 to the same name as a literal,
	 * so the two strings must stay equal.
	 */
	private static final String FIRST_TETHER_ON = "first_tether_on_flag";
	private static final String EXTRA_FIRST_TIME_USE_POPUP = "first_time_use_popup";

	public static final String EXTRA_FIRST_HELP_ASK = "help_ask";

	// Bit flags for the popups to be shown
	private static final int IS_CONFIG = 1;
	/**
	 * Each flag sits one hex digit apart (0x1, 0x10, 0x100, 0x1000, 0x10000, 0x100000), so OR-ing
	 * never mixes them; for example no SIM plus Wi-Fi on gives 4096 + 256 = 4352, and both bits
	 * can still be tested separately.
	 */
	private static final int IS_BATTERY = 16;
	private static final int IS_WIFION = 256;
	private static final int IS_NOSIM = 4096;
	private static final int IS_WFCREGISTERED = 65536;
	private static final int IS_DATADISABLED = 1048576;

	/**
	 * Tethering type passed to ConnectivityManager.startTethering/stopTethering and to
	 * startUpsell.
	 */
	static private final int WIFI_TETHERING = 0;
	static private final int USB_TETHERING = 1;

	private Context mContext;

	private WifiManager mWifiManager;
	/**
	 * Read once in onCreate; null keeps the configuration popup from being offered, and onClick
	 * replaces it with the configuration the dialog applied.
	 */
	private WifiConfiguration mWifiConfig = null;
	private WifiApDialog mDialog;

	private boolean mDoNotShowAgain = false;
	/**
	 * True until setInitFalse runs; together with a non-null mWifiConfig it makes the
	 * configuration popup part of the flow.
	 */
	private boolean mInit = false;
	/**
	 * Set when the configuration popup is shown on the first-use path; onClick starts tethering
	 * through setBatteryPopup only while both this and mInit are true, and Cancel clears it.
	 */
	private boolean mIscheckedTethering = false;
	ConnectivityManager mConnMgr;
	private AlertDialog.Builder mWifiErrorDialogBuilder;
	private AlertDialog mWifiErrorDialog;
	private Dialog mWifiOffPopup;
	private AlertDialog mUserRestrictDialog = null;
	/**
	 * Two separate "don't ask again" keys: the Wi-Fi-off popup's checkbox writes _1 and the
	 * first-time-use popup's checkbox writes _2; only _2 decides whether the activity stays open
	 * for the first-time-use popup.
	 */
	private static final String SETTINGS_DB_DONT_ASK_AGAIN_1 = "settings_db_dont_ask_again_1";
	private static final String SETTINGS_DB_DONT_ASK_AGAIN_2 = "settings_db_dont_ask_again_2";
	private static final int DONT_ASK_AGAIN_UNCHECK = 0;
	private Intent intent;

	public static final String SHARED_PREFERENCES_NAME = "first_time_use_Settings";
	public static final String SHARED_PREFERENCES_KEY_FIRST_WIFI_HELP_ASK = "wifi_help_ask";
	private final int REQUEST_FIRST_TIME_USE = 882;

	/**
	 * Used by setBatteryPopup to delay the first-time-use popup and bring it back to the main
	 * thread.
	 */
	private Timer mTimer;
	private Handler mHandler;

	private static final String EXTRA_DATA_DISABLED_POPUP = "data_disabled_popup";
	private static final String EXTRA_WIFI_OFF_POPUP = "wifi_off_popup";
	/**
	 * Copied from the launch intent in onCreate; being static, each new launch overwrites the
	 * values seen by every instance.
	 */
	private static boolean sIsDataDisabledPopup = false;
	private static boolean sIsWifiOffPopup = false;
	private static boolean sIsFirstTimeUsePopup = false;
	private Dialog mFirstTimeUsePopup;

	public static boolean mbIsWFCRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		// Both persisted flags are read here, before onResume builds the popup mask from them.
		mDoNotShowAgain = Settings.System.getInt(mContext.getContentResolver(),
				DO_NOT_SHOW_TETHER_WARNING, 0) == 1;

		mInit = Settings.System.getInt(mContext.getContentResolver(),
				FIRST_TETHER_ON, 1) == 1;

		ELog.w("[onCreate] mDoNotShowAgain:" + mDoNotShowAgain + ", mInit:"
				+ mInit);

		mConnMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Created before any tethering call, because onClick and setSoftapEnabled both pass this
		// callback to startTethering.
		mStartTetheringCallback = new OnStartTetheringCallback();
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiConfig = mWifiManager.getWifiApConfiguration();
		intent = getIntent();
		// Makes the popup selection in onResume run once per creation, so coming back to this
		// activity from another screen does not stack a second popup.
		isFirstResume = true;

		mbIsWFCRegistered = intent.getBooleanExtra("WFC", false);

		sIsDataDisabledPopup = intent.getBooleanExtra(
				EXTRA_DATA_DISABLED_POPUP, false);

		sIsWifiOffPopup = intent.getBooleanExtra(EXTRA_WIFI_OFF_POPUP, false);
		sIsFirstTimeUsePopup = intent.getBooleanExtra(
				EXTRA_FIRST_TIME_USE_POPUP, false);

		ELog.d("[onCreate] sIsWifiOffPopup = " + sIsWifiOffPopup
				+ " / sIsFirstTimeUsePopup = " + sIsFirstTimeUsePopup);
	}

	private boolean isFirstResume = true;

	@Override
	protected void onResume() {
		super.onResume();

		// Only the first resume after onCreate evaluates the popups; later resumes leave the
		// dialogs already on screen as they are.
		if (isFirstResume) {
			isFirstResume = false;

			TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			int currentSimStatus = tm.getSimState();
			int isMakePopup = 0;

			ELog.w("onResume, getbFirstTimeUse : " + getbFirstTimeUse()
					+ ", currentSimStatus:" + currentSimStatus);

			// Check User status here.
			int userId = ActivityManager.getCurrentUser();
			// A non-owner user gets only the restriction dialog; none of the SIM, Wi-Fi or
			// configuration checks run.
			if (userId != UserHandle.USER_OWNER) {
				ELog.d("onResume : Not OWNER user.");
				showUserRestrictDialog();
			} else {
				// Any SIM state other than READY, such as absent or locked, counts as no SIM.
				if (currentSimStatus != TelephonyManager.SIM_STATE_READY) {
					isMakePopup |= IS_NOSIM;
				}

				if (mbIsWFCRegistered) {
					ELog.d("WFC is registered");
					isMakePopup |= IS_WFCREGISTERED;
				}

				if (sIsDataDisabledPopup)
					isMakePopup |= IS_DATADISABLED;

				if (sIsWifiOffPopup)
					isMakePopup |= IS_WIFION;

				// The configuration bit needs both the first-use flag and an existing AP
				// configuration; mIscheckedTethering is set as well, so confirming the dialog
				// later starts tethering.
				if (mInit && mWifiConfig != null) {
					isMakePopup |= IS_CONFIG;
					mIscheckedTethering = true;
				}

				// While the warning has not been turned off for good, this bit keeps the mask
				// nonzero, so the activity stays open even when no other popup is due.
				if (!mDoNotShowAgain) {
					isMakePopup |= IS_BATTERY;
				}

				if (isMakePopup != 0) {
					ELog.w("isMakePopup:" + isMakePopup);
				} else {
					ELog.w("isMakePopup is 0 --> finish()");
					finish();
				}

				// Exactly one popup is chosen, in the order no SIM, WFC, data disabled, Wi-Fi off,
				// configuration; with mask 4352 only the no-SIM popup appears. The first two
				// branches fall through to the first-time-use check, while the last three return
				// and leave that step to their own button handlers.
				if ((isMakePopup & IS_NOSIM) == IS_NOSIM) {
					createNoSimPopup();

				} else if (mbIsWFCRegistered) {
					createWFCRegPopup();

				} else if ((isMakePopup & IS_DATADISABLED) == IS_DATADISABLED) {
					createDataDisabledPopup();
					return;

				} else if ((isMakePopup & IS_WIFION) == IS_WIFION) {
					showWifiOffPopup();
					return;

				} else if ((isMakePopup & IS_CONFIG) == IS_CONFIG) {
					createConfigPopup();
					return;
				}

				// Reached only when none of the returning branches ran, so the first-time-use
				// popup can appear on top of the no-SIM or WFC dialog.
				if (sIsFirstTimeUsePopup)
					showFirstTimeUsePopup();
			}
		}
	}

	/**
	 * Builds a custom-layout dialog asking to turn Wi-Fi off before the hotspot starts; the
	 * message and a checkbox are inflated into the frame's content view.
	 */
	private void showWifiOffPopup() {

		ELog.d("[showWifiOffPopup]");

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View frame = inflater.inflate(33751061, null);
		LinearLayout content = (LinearLayout) frame
				.findViewById(android.R.id.content);

		String msg = null;

		// The message text depends on the operator that Config reports.
		if ("TMO".equals(Config.getOperator())) {
			msg = mContext.getString(R.string.sp_upsell_wifi_off_message_L);
		} else if ("MPCS".equals(Config.getOperator())) {
			msg = mContext.getString(R.string.sp_upsell_wifi_off_message_mpcs_L);
		}

		View textView = inflater.inflate(33751045, content, false);
		((TextView) textView.findViewById(android.R.id.text1)).setText(msg);

		View checkBoxView = inflater.inflate(33751052, content, false);
		CheckBox checkBox = (CheckBox) checkBoxView
				.findViewById(android.R.id.checkbox);

		checkBox.setText(R.string.first_time_use_checkbox_for_mobile_hotspot);

		// The checkbox writes key _1 on every click, not when OK is pressed, so unticking it again
		// resets the stored value.
		checkBox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				setDontAskAgain1((CheckBox) view);
			}
		});

		content.addView(textView);
		content.addView(checkBoxView);

		builder.setTitle(R.string.sp_upsell_wifi_off_title);
		builder.setView(frame);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ELog.d("OK button!!~~");
						// The saved state is written before Wi-Fi is switched off, so a later
						// Cancel in the configuration dialog or setSoftapEnabled(false) knows to
						// turn Wi-Fi back on.
						Settings.Global.putInt(mContext.getContentResolver(),
								"wifi_saved_state", 1);

						mWifiManager.setWifiEnabled(false);
						ELog.d("mInit = " + mInit + " / mWifiConfig = "
								+ mWifiConfig);

						// On first use the configuration dialog comes next and the activity stays
						// open; otherwise setBatteryPopup starts tethering at once.
						if (mInit && mWifiConfig != null) {
							mIscheckedTethering = true;
							createConfigPopup();

							if (mWifiOffPopup != null)
								mWifiOffPopup.dismiss();

							ELog.d("Make activity not finished --> for createConfigPopup() call");

						} else {
							int wifiState = mWifiManager.getWifiState();
							setBatteryPopup(wifiState);

							if (mDialog != null)
								mDialog.dismiss();

							// While _2 is still 0 the activity is kept alive so the timer started
							// in setBatteryPopup can show the first-time-use popup.
							if (getDontAskAgain2() == DONT_ASK_AGAIN_UNCHECK) {
								ELog.d("Make activity not finished --> for showFirstTimeUsePopup() call");
							} else
								finish();
						}
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ELog.d("Cancel button!!~~");
						finish();
					}
				});

		// Not cancelable, so Back and outside touches do not close it; only the two buttons end
		// the dialog.
		builder.setCancelable(false);

		// Dismiss dialog if opend yet.
		if (mWifiOffPopup != null) {
			mWifiOffPopup.dismiss();
			mWifiOffPopup = null;
		}

		mWifiOffPopup = builder.create();
		mWifiOffPopup.show();
	}

	/**
	 * Passes this activity as the WifiApDialog's click listener, so its buttons arrive at
	 * onClick(DialogInterface, int); the keyboard is forced visible and the window resized for
	 * editing the fields.
	 */
	private void createConfigPopup() {
		ELog.w("[createConfigPopup]");
		if (mWifiConfig != null) {
			mDialog = new WifiApDialog(this, this, mWifiConfig);
			mDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
							| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			mDialog.setCancelable(false);
			mDialog.show();
			// The key listener is added after show(); because the dialog cannot be canceled, Back
			// is caught here and closes the whole activity.
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					ELog.w("createConfigPopup, onKey : " + keyCode);
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
						return true;
					}
					return false;
				}
			});
		} else {
			ELog.e("mWifiConfig is null.");
		}
	}

	/**
	 * Shows the error dialog only while mobile data is off at the moment of the call; OK opens the
	 * system data-usage settings screen and both buttons finish the activity.
	 */
	private void createDataDisabledPopup() {
		mWifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);

		boolean mobileEnabled = mConnMgr.getMobileDataEnabled();
		if (!mobileEnabled) {
			mWifiErrorDialogBuilder = new AlertDialog.Builder(mContext);
			mWifiErrorDialogBuilder.setTitle(R.string.wifi_error);

			mWifiErrorDialogBuilder.setCancelable(false);
			mWifiErrorDialogBuilder.setNegativeButton(
					android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			mWifiErrorDialogBuilder.setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Intent dataUsageIntent = new Intent();
							dataUsageIntent.setAction("android.intent.action.MAIN");
							dataUsageIntent.setClassName("com.android.settings",
									"com.android.settings.Settings$DataUsageSummaryActivity");
							mContext.startActivity(dataUsageIntent);

							finish();
						}
					});

			mWifiErrorDialogBuilder
					.setMessage(R.string.upsell_data_enable_message);
			mWifiErrorDialog = mWifiErrorDialogBuilder.create();
			mWifiErrorDialog.show();
			mWifiErrorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					ELog.w("createDataDisabledPopup, onKey : " + keyCode);
					// Back finishes the activity, which matches the Cancel button, because the
					// dialog itself is not cancelable.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
						return true;
					}
					return false;
				}
			});
		}

	}

	/**
	 * Any error dialog already showing is dismissed first so the no-SIM dialog is the only one on
	 * screen; Close and Back both finish the activity.
	 */
	private void createNoSimPopup() {
		if (mWifiErrorDialog != null && mWifiErrorDialog.isShowing()) {
			mWifiErrorDialog.dismiss();
		}
		Dialog noSimAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.no_sim_card)
				.setCancelable(false)
				.setMessage(R.string.no_sim_card_message)
				.setPositiveButton(R.string.btn_close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).create();
		noSimAlertDialog.show();
		noSimAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				ELog.w("createNoSimPopup, onKey : " + keyCode);
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * OK turns Wi-Fi off, records WIFI_SAVED_STATE = 1 so Wi-Fi can be restored later, launches
	 * the Wi-Fi upsell check and finishes; Cancel just finishes.
	 */
	private void createWFCRegPopup() {
		mWifiErrorDialogBuilder = new AlertDialog.Builder(mContext);
		mWifiErrorDialogBuilder.setTitle(R.string.wfc_registered_title);
		mWifiErrorDialogBuilder.setMessage(R.string.wfc_registered_message);
		mWifiErrorDialogBuilder.setCancelable(false);
		mWifiErrorDialogBuilder.setNegativeButton(
				android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		mWifiErrorDialogBuilder.setPositiveButton(
				android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mWifiManager.setWifiEnabled(false);
						ELog.d("Wi-Fi Off in WFC Dialog");

						Settings.Global.putInt(mContext.getContentResolver(),
								"wifi_saved_state", 1);

						startUpsell(WIFI_TETHERING);
						finish();
					}
				});

		AlertDialog wifiErrorDlog = mWifiErrorDialogBuilder.create();
		wifiErrorDlog.show();

	}

	/*
	 * Show user status is restricted from OWNER.
	 */
	private void showUserRestrictDialog() {
		ELog.d("showUserRestrictDialog");
		// Skips building a second dialog while one is still showing, so repeated calls never stack
		// restriction dialogs.
		if (mUserRestrictDialog != null && mUserRestrictDialog.isShowing()) {
			ELog.w("user restricted dialog already showed. skip dialog show request.");
		} else {
			mUserRestrictDialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.sp_note_normal)
					.setCancelable(false)
					.setMessage(R.string.sp_notify_tethering_block_NORMAL)
					.setPositiveButton(R.string.sp_wifi_tether_notice_button_OK_SHORT,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
			mUserRestrictDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					ELog.w("showUserRestrictDialog, onKey : " + keyCode);
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
						return true;
					}
					return false;
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Handles the view whose id is do_not_show_again: its checked state goes to mDoNotShowAgain
	 * and to the Settings.System key as 1 or 0; clicks on other views are only logged.
	 */
	public void onClick(View view) {
		ELog.w("do not show result, view.getId():" + view.getId());
		if (view.getId() == R.id.do_not_show_again) {
			if (((CheckBox) view).isChecked()) {
				mDoNotShowAgain = true;

				Settings.System.putInt(mContext.getContentResolver(),
						DO_NOT_SHOW_TETHER_WARNING, 1);

			} else {
				mDoNotShowAgain = false;

				Settings.System.putInt(mContext.getContentResolver(),
						DO_NOT_SHOW_TETHER_WARNING, 0);
			}
		}
	}

	/**
	 * Handles the configuration dialog's buttons. OK applies the configuration, starts tethering
	 * on the first-use path and clears the first-use flag; any other button restores Wi-Fi if it
	 * had been saved as on, then finishes.
	 */
	public void onClick(DialogInterface dialog, int button) {
		ELog.w("[config popup] onClick");
		if (button == DialogInterface.BUTTON_POSITIVE) {
			// Changes are committed to the dialog before the applied configuration is read back
			// from it.
			mDialog.commitMHPChanges();
			mWifiConfig = mDialog.getAppliedConfig();
			if (mWifiConfig != null) {
				ELog.d("mWifiConfig is not null.");
				// The configuration is stored first; when the hotspot is already running, it is then
				// stopped and started again so the new configuration takes effect; a
				// SecurityException is only logged and leaves tethering as it was.
				mWifiManager.setWifiApConfiguration(mWifiConfig);
				if (mWifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLED) {

					try {
						mConnMgr.stopTethering(WIFI_TETHERING);
						mConnMgr.startTethering(WIFI_TETHERING, true,
								mStartTetheringCallback);
					} catch (SecurityException se) {
						ELog.e("SecurityException : " + se.toString());
					}
				}

				if (mInit && mIscheckedTethering) {

					mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					int wifiState = mWifiManager.getWifiState();
					setBatteryPopup(wifiState);

				}

				// Cleared after the first confirmed configuration, so later launches do not offer
				// the configuration popup again.
				setInitFalse();

			} else {
				ELog.d("mWifiConfig is null !!");
				String OptCountry = SystemProperties
						.get("ro.vendor.lge.build.target_country");
				String OptBrand = SystemProperties
						.get("ro.vendor.lge.build.target_operator");

				// With no applied configuration, the widget is told to refresh only when the
				// build's operator and country properties match this pair.
				if (OptBrand.equals("TMO") && OptCountry.equals("US")) {
					final Intent refreshIntent = new Intent(this,
							HotspotWidgetProvider.class);
					refreshIntent
							.setAction(HotspotWidgetProvider.REFRESH_ACTION);
					this.sendBroadcast(refreshIntent);
				}

			}

			if (mDialog != null)
				mDialog.dismiss();

			if (getDontAskAgain2() == DONT_ASK_AGAIN_UNCHECK) {
				ELog.d("Make activity not finished --> for showFirstTimeUsePopup() call");
			} else
				finish();

		} else { /* if user pressed Cancel button. */
			ContentResolver cr = mContext.getContentResolver();
			int wifiSavedState = 0;

			// A missing setting throws; wifiSavedState then stays 0 and Wi-Fi is left as it is.
			try {
				wifiSavedState = Settings.Global.getInt(cr,
						"wifi_saved_state");
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

			if (wifiSavedState == 1) {
				mWifiManager.setWifiEnabled(true);
				Settings.Global.putInt(cr, "wifi_saved_state", 0);
			}

			mIscheckedTethering = false;
			finish();
		}
	}

	/**
	 * Shows no dialog itself: it marks the warning as seen in memory only, then either launches
	 * the upsell check for one operator or starts the hotspot and schedules the first-time-use
	 * popup.
	 */
	private void setBatteryPopup(int wifiState) {
		ELog.d("[setBatteryPopup]");

		mDoNotShowAgain = true;
		// The operator property falls back to "OPEN" when unset, which takes the direct-tethering
		// branch.
		String operator = SystemProperties.get(
				"persist.vendor.lge.sim.operator", "OPEN");

		if (operator.equals("TMO")) {
			startUpsell(WIFI_TETHERING);
		} else {
			// The toast warns that Wi-Fi will go off, and is shown only if Wi-Fi was on when the
			// caller read its state.
			if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
				Toast.makeText(mContext.getApplicationContext(),
						R.string.tmo_wifi_off_toast, Toast.LENGTH_LONG).show();
			}
			setSoftapEnabled(true);

			if (getDontAskAgain2() == DONT_ASK_AGAIN_UNCHECK) {
				ELog.w(getClass().getName()
						+ " : " + "setBatteryPopup() ->"
						+ "Intent i = new Intent(mContext, "
						+ "FirstTimeUseforWidget" + ".class);");

				// The Handler is created on the calling UI thread; the TimerTask runs on the
				// timer's daemon thread and posts the dialog back through it. After a 500 ms delay
				// the timer would repeat every 500 ms, but the posted runnable cancels it, and a
				// second tick arriving before cancel would only replace the popup, because
				// showFirstTimeUsePopup dismisses any earlier one.
				mHandler = new Handler();
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}

				mTimer = new Timer(true);
				mTimer.schedule(new TimerTask() {
					public void run() {
						mHandler.post(new Runnable() {
							public void run() {
								mTimer.cancel();

								showFirstTimeUsePopup();
							}
						});
					}
				}, 500, 500);
			}
		}
	}

	/**
	 * USB launches the upsell activity directly. Wi-Fi is guarded by the Settings.Secure flag
	 * upsell_check_ongoing: a flag left at 1 is reset when upsell_svc_started is 0, a remaining 1
	 * skips the launch, and otherwise the flag is set to 1 before the activity starts.
	 */
	public void startUpsell(int type) {
		if (type == USB_TETHERING) { /* USB Upsell */
			Intent intent = new Intent();
			intent.putExtra("Tethering_Type", "USB");
			intent.setClassName("com.lge.upsell",
					"com.lge.upsell.UpsellDialogActivity");
			startActivity(intent);
		} else if (type == WIFI_TETHERING) { /* Wi-Fi Upsell */

			if (Settings.Secure.getInt(this.getContentResolver(), "upsell_svc_started",
					0) == 0) {
				Settings.Secure.putInt(this.getContentResolver(),
						"upsell_check_ongoing", 0);
			}

			int ongoing = Settings.Secure.getInt(this.getContentResolver(),
					"upsell_check_ongoing", 0);
			if (ongoing == 1) {
				ELog.e("Skip launch Upsell check");
			} else {
				ongoing = 1;
				Settings.Secure.putInt(this.getContentResolver(),
						"upsell_check_ongoing", ongoing);
				ELog.w("startUpsell, type:" + type);
				Intent intent = new Intent();
				intent.putExtra("Tethering_Type", "Wifi");
				intent.setClassName("com.lge.upsell",
						"com.lge.upsell.UpsellDialogActivity");
				startActivity(intent);

				ELog.e("WidgetPopup::Start Upsell check");
			}
		}
	}

	/**
	 * Starts or stops Wi-Fi tethering. When enabling and WifiSharingUtils reports that sharing
	 * cannot start alongside Wi-Fi, Wi-Fi that is on or turning on is switched off and
	 * WIFI_SAVED_STATE is set to 1; when disabling, that saved state turns Wi-Fi back on and is
	 * cleared.
	 */
	public void setSoftapEnabled(boolean enable) {
		final ContentResolver cr = mContext.getContentResolver();

		ELog.w("[WidgetPopup] setSoftapEnabled():" + enable + ", mContext"
				+ mContext);
		mWifiManager = (WifiManager) mContext.getSystemService(
				Context.WIFI_SERVICE);
		ELog.w("setSoftapEnabled(): mWifiManager" + mWifiManager);

		if (!WifiSharingUtils.checkReadyWifiSharingStart(mContext,
				Config.sWifiConnectedState, Config.sWifiP2pConnectedState)) {

			// If turning on hotspot while Wi-Fi is WIFI_STATE_ENABLED or
			// WIFI_STATE_ENABLING, turn off Wi-Fi and remember its state.
			int wifiState = mWifiManager.getWifiState();
			// All three must hold: Wi-Fi enabling or enabled, the Wi-Fi-enable setting read
			// through WifiSharingUtils true, and a request to enable; otherwise Wi-Fi stays as it
			// is.
			if (((wifiState == WifiManager.WIFI_STATE_ENABLING) || (wifiState == WifiManager.WIFI_STATE_ENABLED))
					&& WifiSharingUtils.getWifiEnableDB(mContext)
					&& enable) {
				ELog.d("Set WIFI_SAVED_STATE to 1 (Save wifi state)");
				mWifiManager.setWifiEnabled(false);
				Settings.Global.putInt(cr, "wifi_saved_state", 1);
			}

		}

		try {
			if (enable) {
				ELog.d("startTethering : " + enable);
				mConnMgr.startTethering(WIFI_TETHERING, true,
						mStartTetheringCallback);
			} else {
				ELog.d("stopTethering : " + enable);
				mConnMgr.stopTethering(WIFI_TETHERING);
			}
		} catch (SecurityException se) {
			ELog.e("SecurityException : " + se.toString());
		}

		// Restoring happens only after stopTethering was requested, so Wi-Fi comes back only once
		// the hotspot has been told to stop.
		if (!enable) {
			int wifiSavedState = 0;
			try {
				wifiSavedState = Settings.Global.getInt(cr,
						"wifi_saved_state");
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

			if (wifiSavedState == 1) {
				mWifiManager.setWifiEnabled(true);
				Settings.Global.putInt(cr, "wifi_saved_state", 0);
			}
		}
	}

	/**
	 * Static nested class, so the callback holds no reference to the activity; both outcomes are
	 * ignored and nothing here reacts to tethering success or failure.
	 */
	private static final class OnStartTetheringCallback extends
			ConnectivityManager.OnStartTetheringCallback {
		@Override
		public void onTetheringStarted() {
		}

		@Override
		public void onTetheringFailed() {
		}
	}

	private OnStartTetheringCallback mStartTetheringCallback;

	/**
	 * Returns false when the help-ask preference is 0 or absent, since the default is 0, and true
	 * for any other stored value.
	 */
	private boolean getbFirstTimeUse() {
		boolean bFirstCheck = true;
		ELog.d("CSC_B getbFirstTimeUse:" +
				getSettingInt(SHARED_PREFERENCES_KEY_FIRST_WIFI_HELP_ASK, 0));
		if (getSettingInt(SHARED_PREFERENCES_KEY_FIRST_WIFI_HELP_ASK, 0) == 0) {

			bFirstCheck = false;
		}

		return bFirstCheck;
	}

	/**
	 * Reads from this app's private preferences file named by SHARED_PREFERENCES_NAME.
	 */
	private int getSettingInt(String key, int defaultValue) {
		ELog.d("CSC_A getSettingInt");
		SharedPreferences sharedPref = getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		return sharedPref.getInt(key, defaultValue);
	}

	public void setInitFalse() {
		mInit = false;
		Settings.System.putInt(mContext.getContentResolver(),
				"first_tether_on_flag", 0);
	}

	/**
	 * Uses the same layout resources as the Wi-Fi-off popup; the checkbox writes key _2, OK
	 * finishes and opens the help screen, and Cancel finishes.
	 */
	private void showFirstTimeUsePopup() {

		ELog.d("[showFirstTimeUsePopup]");

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View frame = inflater.inflate(33751061, null);
		LinearLayout content = (LinearLayout) frame
				.findViewById(android.R.id.content);

		View textView = inflater.inflate(33751045, content, false);
		((TextView) textView.findViewById(android.R.id.text1))
				.setText(R.string.first_time_use_msg_for_mobile_hotspot);

		View checkBoxView = inflater.inflate(33751052, content, false);
		CheckBox checkBox = (CheckBox) checkBoxView
				.findViewById(android.R.id.checkbox);

		checkBox.setText(R.string.first_time_use_checkbox_for_mobile_hotspot);

		checkBox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				setDontAskAgain2((CheckBox) view);
			}
		});

		content.addView(textView);
		content.addView(checkBoxView);

		builder.setTitle(R.string.first_time_use_title_for_mobile_hotspot);
		builder.setView(frame);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ELog.d("OK button!!~~");

						// finish() only marks the activity to close, so goHelp can still start the
						// help screen from this context afterwards.
						finish();
						goHelp();
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ELog.d("Cancel button!!~~");
						finish();
					}
				});

		builder.setCancelable(false);
		// Dismiss dialog if opend yet.
		if (mFirstTimeUsePopup != null) {
			mFirstTimeUsePopup.dismiss();
			mFirstTimeUsePopup = null;
		}

		mFirstTimeUsePopup = builder.create();
		mFirstTimeUsePopup.show();
	}

	/**
	 * Returns the stored _1 value, or 0 when the key has never been written.
	 */
	private int getDontAskAgain1() {
		int dontAskAgain = Settings.System.getInt(mContext.getContentResolver(),
				SETTINGS_DB_DONT_ASK_AGAIN_1, DONT_ASK_AGAIN_UNCHECK);
		ELog.d("[getDontAskAgain1] : return (" + dontAskAgain + ")");

		return dontAskAgain;
	}

	/**
	 * Stores 1 when checked and 0 when unchecked, each time the box is clicked.
	 */
	private void setDontAskAgain1(CheckBox checkBox) {

		Settings.System.putInt(mContext.getContentResolver(),
				SETTINGS_DB_DONT_ASK_AGAIN_1,
				checkBox.isChecked() ? 1 : DONT_ASK_AGAIN_UNCHECK);

	}

	/**
	 * Returns 0 when the key was never written, so a fresh device keeps the activity open for the
	 * first-time-use popup.
	 */
	private int getDontAskAgain2() {
		int dontAskAgain = Settings.System.getInt(mContext.getContentResolver(),
				SETTINGS_DB_DONT_ASK_AGAIN_2, DONT_ASK_AGAIN_UNCHECK);
		ELog.d("[getDontAskAgain2] : return (" + dontAskAgain + ")");

		return dontAskAgain;
	}

	private void setDontAskAgain2(CheckBox checkBox) {

		Settings.System.putInt(mContext.getContentResolver(),
				SETTINGS_DB_DONT_ASK_AGAIN_2,
				checkBox.isChecked() ? 1 : DONT_ASK_AGAIN_UNCHECK);

	}

	/**
	 * NEW_TASK lets the start work from any context, and CLEAR_TOP brings back an existing help
	 * screen by closing the activities above it.
	 */
	private void goHelp() {
		Intent intent = new Intent();
		intent.setClassName("com.lge.wifihotspotwidget",
				"com.lge.wifihotspotwidget.WifiHotspotHelp");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(intent);
	}

	/**
	 * Both buttons finish the activity; the Wi-Fi state is read only for the log line.
	 */
	DialogInterface.OnClickListener alertDialogHandler = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int button) {

			mWifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			int wifiState = mWifiManager.getWifiState();

			ELog.w("battery popup result, button:" + button + ", wifiState:"
					+ wifiState);

			if (button == DialogInterface.BUTTON_POSITIVE) {
				ELog.w("BUTTON_POSITIVE");
				finish();
			} else {
				ELog.w("BUTTON_NEGATIVE");
				finish();
			}
		}
	};

}
