/*
 * The access point configuration dialog that WidgetPopup shows on first use. It edits the SSID,
 * the security (open or WPA2 PSK), the password with a show-password box, and whether the SSID is
 * hidden, starting from the configuration it is given. Save is enabled only for a non-empty SSID
 * and, when secured, a password of at least 8 characters. Both buttons go to the listener given.
 * getAppliedConfig builds a WifiConfiguration from the fields, and commitMHPChanges stores the
 * hide-SSID choice in Settings.System mhs_hidden_ssid, which the help screen reads.
 */
package com.lge.wifihotspotwidget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.lge.wifihotspotwidget.utils.WifiSharingUtils;

public class WifiApDialog extends AlertDialog implements TextWatcher,
        AdapterView.OnItemSelectedListener, View.OnClickListener {

    private static final String MHS_HIDDEN_SSID = "mhs_hidden_ssid";
    /**
     * Positions in the wifi_ap_security array.
     */
    private static final int OPEN_INDEX = 0;
    private static final int WPA2_INDEX = 1;
    private static final int MIN_PASSWORD_LENGTH = 8;

    private final DialogInterface.OnClickListener mListener;
    private final WifiConfiguration mWifiConfig;

    private EditText mSsid;
    private Spinner mSecurity;
    private View mFields;
    private EditText mPassword;
    private CheckBox mShowPassword;
    private CheckBox mHideSsid;

    public WifiApDialog(Context context, DialogInterface.OnClickListener listener,
            WifiConfiguration wifiConfig) {
        super(context);
        mListener = listener;
        mWifiConfig = wifiConfig;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.wifi_ap_dialog_tmus, null);
        setView(view);
        setTitle(R.string.wifi_tether_configure_ap_tmus_text);
        Context context = getContext();
        setButton(BUTTON_POSITIVE, context.getString(R.string.wifi_save), mListener);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.wifi_cancel), mListener);

        mSsid = (EditText) view.findViewById(R.id.ssid);
        mSecurity = (Spinner) view.findViewById(R.id.security);
        mFields = view.findViewById(R.id.fields);
        mPassword = (EditText) view.findViewById(R.id.password);
        mShowPassword = (CheckBox) view.findViewById(R.id.show_password);
        mHideSsid = (CheckBox) view.findViewById(R.id.visibility);

        mSsid.setText(mWifiConfig.SSID);
        int security = WifiSharingUtils.getSecurityTypeIndex(mWifiConfig)
                == WifiSharingUtils.OPEN_INDEX ? OPEN_INDEX : WPA2_INDEX;
        mSecurity.setSelection(security);
        if (security == WPA2_INDEX) {
            mPassword.setText(mWifiConfig.preSharedKey);
        }
        mFields.setVisibility(security == OPEN_INDEX ? View.GONE : View.VISIBLE);
        mHideSsid.setChecked(Settings.System.getInt(context.getContentResolver(),
                MHS_HIDDEN_SSID, 0) == 1);

        super.onCreate(savedInstanceState);

        mSsid.addTextChangedListener(this);
        mPassword.addTextChangedListener(this);
        mSecurity.setOnItemSelectedListener(this);
        mShowPassword.setOnClickListener(this);
        validate();
    }

    /**
     * The configuration that the fields describe; the password is kept only when secured.
     */
    public WifiConfiguration getAppliedConfig() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = mSsid.getText().toString();
        config.hiddenSSID = mHideSsid.isChecked();
        if (mSecurity.getSelectedItemPosition() == OPEN_INDEX) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
            config.preSharedKey = mPassword.getText().toString();
        }
        return config;
    }

    public void commitMHPChanges() {
        Settings.System.putInt(getContext().getContentResolver(), MHS_HIDDEN_SSID,
                mHideSsid.isChecked() ? 1 : 0);
    }

    private void validate() {
        boolean secured = mSecurity.getSelectedItemPosition() != OPEN_INDEX;
        boolean valid = mSsid.length() > 0
                && (!secured || mPassword.length() >= MIN_PASSWORD_LENGTH);
        getButton(BUTTON_POSITIVE).setEnabled(valid);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mFields.setVisibility(position == OPEN_INDEX ? View.GONE : View.VISIBLE);
        validate();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The show-password box switches the password between hidden and plain text.
     */
    @Override
    public void onClick(View view) {
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | (mShowPassword.isChecked()
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
    }

    @Override
    public void afterTextChanged(Editable s) {
        validate();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
