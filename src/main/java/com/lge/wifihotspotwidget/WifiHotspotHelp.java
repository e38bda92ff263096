/*
 * Shows a two-page swipeable help screen for the hotspot, with page dots and Previous/Next
 * buttons, and fills page two's text from the current access-point configuration.
 * BkPagerAdapter.instantiateItem builds each page. It inflates a phone or tablet layout and reads
 * the AP SSID, key, security type and a hidden-SSID setting into activity fields. It then binds
 * that layout's views into shared fields, fills their text and hides the views that belong to the
 * other page. getHelpType sorts the configuration into one of four cases, which decide how page
 * two's wording is reworked. The page-change listener and onClick keep the dots and buttons in
 * step with the pager.
 */
package com.lge.wifihotspotwidget;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.wifihotspotwidget.utils.ELog;

import java.util.Locale;

public class WifiHotspotHelp extends Activity implements View.OnClickListener{

    private int mPrevPosition;
    private ViewPager mPager;
    private Button mPrev;
    private Button mNext;
    private LinearLayout mPageMark;

    private TextView mPage1SubTitle;
    private TextView mPage2SubTitle;
    private ImageView mPage1Image;
    private ImageView mPage2Image;
    private TextView mPage1Desc0;
    private TextView mPage1Desc1;
    private TextView mPage1Desc2;
    private TextView mPage1Desc3;
    private TextView mPage2Desc1;
    private TextView mPage2Desc2;
    private TextView mPage2Desc3;
    private TextView mHelpLink;
    private TextView page2_desc1_numbering;
    private TextView page2_desc2_numbering;
    private TextView page2_desc3_numbering;

    /**
     * Passed to setCurrentItem; false makes button navigation jump between pages without the
     * scroll animation.
     */
    private boolean isAnimated;
    private int mCurrentPage = 1;
    private int mMaxPage = 2;
    /**
     * Number of pages; it drives the adapter count, the number of page dots and every last-page
     * check.
     */
    private int COUNT = 2;

    /**
     * Read once when the activity is constructed; onCreate uses it only to choose the action-bar
     * title.
     */
    private String mTargetOperator = SystemProperties.get("ro.vendor.lge.build.target_operator");
    /**
     * True when the build characteristics property equals tablet; it selects the tablet layout and
     * the tablet text for page one.
     */
    private boolean mIsTablet = "tablet".equals(SystemProperties.get("ro.build.characteristics"));
    private boolean mIsHiddenSsid = false;
    
    private WifiManager mWifiManager;
    private WifiConfiguration mWifiConfig;
    /**
     * Placeholders shown until instantiateItem reads a non-null AP configuration; for auth type 0
     * mPresharedKey then becomes eight spaces.
     */
    String mSsid = "SSID";
    String mPresharedKey = "preshared key";
    /**
     * Tested only against OPEN_INDEX, the open case, in isNullPassword and getHelpType;
     * getSecurityTypeIndex replaces it with 0, 1 or 2 when a configuration is read.
     */
    int mSecurityTypeIndex = WifiConfiguration.KeyMgmt.NONE;
    private static final int OPEN_INDEX = 0;
    private static final int WPA_INDEX = 1;
    private static final int WPA2_INDEX = 2;
    /**
     * Results of getHelpType: with or without a password, and with the SSID shown or hidden.
     */
    private static final int TYPE_1_NOPASS_SHOW = 1;
    private static final int TYPE_2_NOPASS_HIDE = 2;
    private static final int TYPE_3_PASS_SHOW = 3;
    private static final int TYPE_4_PASS_HIDE = 4;
    
    @Override
    public void onCreate(Bundle icicle){
        super.onCreate(icicle);
        setContentView(R.layout.wifi_hotspot_help_frame);

        ActionBar actionBar = getActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            if("TMO".equals(mTargetOperator)){
         		actionBar.setTitle(R.string.wifi_tether_checkbox_tmus_text);
    		}else if("MPCS".equals(mTargetOperator)){
    			actionBar.setTitle(R.string.sp_mobile_hotspot_mpcs_title);
    		}	
        }

        mPrev = (Button)findViewById(R.id.previous_button);
        if(mPrev!=null){
            mPrev.setOnClickListener(this);
            // Starts hidden because the pager opens on page 0.
            mPrev.setVisibility(View.GONE);
        }

        mNext= (Button)findViewById(R.id.next_button);
        if(mNext != null){
            mNext.setOnClickListener(this);
        }

        mPageMark = (LinearLayout)findViewById(R.id.page_mark);
        mPager = (ViewPager)findViewById(R.id.pager);
        if (mPager != null){
            mPager.setAdapter(new BkPagerAdapter(getApplicationContext()));
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
                public void onPageSelected(int position){
                    // The guard keeps dot lookups and button changes within the COUNT pages.
                    if(position < COUNT){
                        // Turns the old dot off before turning the new one on. mPrevPosition is
                        // updated last so the next change knows which dot to clear.
                        View view = mPageMark.getChildAt(mPrevPosition);
                        if(view != null)
                            view.setBackgroundResource(R.drawable.ic_page_view_off_tint);
                        view = mPageMark.getChildAt(position);
                        if(view != null)
                            view.setBackgroundResource(R.drawable.ic_page_view_on_tint);

                        // With COUNT 2, position 1 shows Previous and relabels Next as Done, and
                        // position 0 hides Previous; the last branch runs only when there are more
                        // than two pages.
                        if(position == COUNT -1){ // last page
                            mPrev.setVisibility(View.VISIBLE);
                            mNext.setText(R.string.sp_done_NORMAL);
                        }else if(position == 0){ // first page
                            mPrev.setVisibility(View.GONE);
                            mNext.setText(R.string.sp_gesture_help_next_NOMAL);
                        }else{  // other page
                            mPrev.setVisibility(View.VISIBLE);
                            mNext.setText(R.string.sp_gesture_help_next_NOMAL);
                        }
                        mPrevPosition = position;
                    }
                }
                public void onPageScrolled(int arg0, float arg1, int arg2){}
                public void onPageScrollStateChanged(int arg0) {}
            });
        }
        // Must run after mPageMark is looked up, since it adds one dot per page to it.
        initPageMark();
        isAnimated = false;
    }//end of oncreate

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initPageMark() {
        // Dot 0 starts lit to match the pager's first item. Each dot gets the same left and right
        // margin from a dimension resource.
        for(int i=0; i<COUNT; i++){
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if(i == 0)
                iv.setBackgroundResource(R.drawable.ic_page_view_on_tint);
            else
                iv.setBackgroundResource(R.drawable.ic_page_view_off_tint);
            int margin = this.getResources().getDimensionPixelSize(R.dimen.help_guide_mark_margin);
            lp.setMargins(margin, 0, margin, 0);
            iv.setLayoutParams(lp);
            mPageMark.addView(iv);
        }
        mPrevPosition = 0;
    }

    private void initWidget(View layout){
        this.bindLayoutView(layout);
        
        mPage1SubTitle.setText(getString(R.string.sp_wifi_hotspot_help_subtitle_1_tmus_NORMAL));
        mPage2SubTitle.setText(getString(R.string.sp_wifi_hotspot_help_subtitle_2_tmus_NORMAL));
        if(mIsTablet){
	        mPage1Desc1.setText(getString(R.string.sp_mobile_hotspot_help_2_NORMAL));
	        mPage1Desc2.setText(getString(R.string.sp_mobile_hotspot_help_3_NORMAL_L));
	        mPage1Desc3.setText(getString(R.string.sp_mobile_hotspot_help_4_NORMAL_L));
        }else{
	        mPage1Desc0.setText(getString(R.string.sp_wifi_hotspot_help_desc_1_1_tmus_NORMAL));
	        mPage1Desc1.setText(getString(R.string.sp_wifi_hotspot_help_desc_1_2_tmus_NORMAL));
	        mPage1Desc2.setText(getString(R.string.sp_wifi_hotspot_help_desc_1_3_tmus_NORMAL));
	        mPage1Desc3.setText(getString(R.string.sp_wifi_hotspot_help_desc_1_3_tmus_NORMAL));
        }
        // set following number in Java
        mPage2Desc1.setText(getString(R.string.sp_wifi_hotspot_help_desc_2_1_tmus_NORMAL));
        String desc = String.format(getString(R.string.sp_wifi_hotspot_help_desc_2_2_tmus_NORMAL), mSsid);
        mPage2Desc2.setText(desc);
        desc = String.format(getString(R.string.sp_wifi_hotspot_help_desc_2_3_tmus_NORMAL), mPresharedKey);
        mPage2Desc3.setText(desc);
        mHelpLink.setText(getString(R.string.sp_wifi_hotspot_help_desc_2_5_tmus_NORMAL));

        // The numbering views are set only when all three exist in the inflated layout.
        if(page2_desc1_numbering != null && page2_desc2_numbering != null && page2_desc3_numbering != null){
            page2_desc1_numbering.setText("1. ");
            page2_desc2_numbering.setText("2. ");
            page2_desc3_numbering.setText("3. ");
        }
        
        
    }

    /**
     * Points the shared view fields at this layout, so they always refer to the page instantiated
     * last; callers must finish using them before another page is instantiated.
     */
    private void bindLayoutView(View layout){
        mPage1SubTitle = (TextView)layout.findViewById(R.id.page1_subtitle);
        mPage2SubTitle = (TextView)layout.findViewById(R.id.page2_subtitle);
        mPage1Image = (ImageView)layout.findViewById(R.id.page1_img);
        mPage2Image = (ImageView)layout.findViewById(R.id.page2_img);
        mPage1Desc0 = (TextView)layout.findViewById(R.id.page1_desc0);
        mPage1Desc1 = (TextView)layout.findViewById(R.id.page1_desc1);
        mPage1Desc2 = (TextView)layout.findViewById(R.id.page1_desc2);
        mPage1Desc3 = (TextView)layout.findViewById(R.id.page1_desc3);
        mPage2Desc1 = (TextView)layout.findViewById(R.id.page2_desc1);
        mPage2Desc2 = (TextView)layout.findViewById(R.id.page2_desc2);
        mPage2Desc3 = (TextView)layout.findViewById(R.id.page2_desc3);
        mHelpLink = (TextView)layout.findViewById(R.id.help_link);
        page2_desc1_numbering = (TextView)layout.findViewById(R.id.page2_desc1_numbering);
        page2_desc2_numbering = (TextView)layout.findViewById(R.id.page2_desc2_numbering);
        page2_desc3_numbering = (TextView)layout.findViewById(R.id.page2_desc3_numbering);
    }

    /**
     * Both pages use the same layout. Position 0 shows the page-one views and hides the page-two
     * ones, position 1 does the reverse, and other positions change nothing. On phones the fourth
     * page-one description is hidden as well.
     */
    private void setUI(int position) {
        if(position == 0){
            mPage1SubTitle.setVisibility(View.VISIBLE);
            mPage2SubTitle.setVisibility(View.GONE);
            mPage1Image.setVisibility(View.VISIBLE);
            mPage2Image.setVisibility(View.GONE);
            mPage1Desc0.setVisibility(View.VISIBLE);
            mPage1Desc1.setVisibility(View.VISIBLE);
            mPage1Desc2.setVisibility(View.VISIBLE);
            mPage1Desc3.setVisibility(View.VISIBLE);
            if(mIsTablet == false){
            	mPage1Desc3.setVisibility(View.GONE);
            }
            mPage2Desc1.setVisibility(View.GONE);
            mPage2Desc2.setVisibility(View.GONE);
            mPage2Desc3.setVisibility(View.GONE);
            mHelpLink.setVisibility(View.GONE);
            page2_desc1_numbering.setVisibility(View.GONE);
            page2_desc2_numbering.setVisibility(View.GONE);
            page2_desc3_numbering.setVisibility(View.GONE);
        }else if(position == 1){
            mPage1SubTitle.setVisibility(View.GONE);
            mPage2SubTitle.setVisibility(View.VISIBLE);
            mPage1Image.setVisibility(View.GONE);
            mPage2Image.setVisibility(View.VISIBLE);
            mPage1Desc0.setVisibility(View.GONE);
            mPage1Desc1.setVisibility(View.GONE);
            mPage1Desc2.setVisibility(View.GONE);
            mPage1Desc3.setVisibility(View.GONE);
            mPage2Desc1.setVisibility(View.VISIBLE);
            mPage2Desc2.setVisibility(View.VISIBLE);
            mPage2Desc3.setVisibility(View.VISIBLE);
            mHelpLink.setVisibility(View.VISIBLE);
            page2_desc1_numbering.setVisibility(View.VISIBLE);
            page2_desc2_numbering.setVisibility(View.VISIBLE);
            page2_desc3_numbering.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean ret = false;
        // The action-bar up arrow acts like Back.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            ret = true;
        }else{
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public void onClick(View v){
        int viewId = v.getId();
        // Previous moves one page back and does nothing on page 0.
        if(viewId == R.id.previous_button){
            int cur = mPager.getCurrentItem();
            if(cur > 0){
                mPager.setCurrentItem(cur - 1, isAnimated);
            }
        }else if(viewId == R.id.next_button){
            int cur = mPager.getCurrentItem();
            // Next moves forward until the last page, where it closes the activity; for example,
            // on page index 1 of 2 it calls finish.
            if(cur < COUNT-1){
                mPager.setCurrentItem(cur + 1, isAnimated);
            }else{
                finish();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        ELog.d("WifiHotspotHelp, onUserLeaveHint");
    }

    /**
     * True only when the security index is not 0 and the key is empty or is the eight-space value
     * set in instantiateItem. Open networks always return false here, because getHelpType tests
     * index 0 on its own.
     */
    private boolean isNullPassword(){
        boolean isNullPassword = false;
        if(mSecurityTypeIndex != OPEN_INDEX){
            if("".equals(mPresharedKey)){
                isNullPassword = true;
            }else if("        ".equals(mPresharedKey)){
                isNullPassword = true;
            }
        }
        return isNullPassword;
    }

    /**
     * WPA_PSK is checked before WPA2_PSK, so a configuration that allows both maps to WPA_INDEX.
     * Anything else, including no PSK bit at all, maps to OPEN_INDEX.
     */
    private int getSecurityTypeIndex(WifiConfiguration wifiConfig) {
        if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return WPA_INDEX;
        } else if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK)) {
            return WPA2_INDEX;
        } else {
            return OPEN_INDEX;
        }
    }

    private class BkPagerAdapter extends PagerAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public BkPagerAdapter(Context con){
            mContext = con;
            mInflater = LayoutInflater.from(con);
        }

        public int getCount(){
            return COUNT;
        }

        /**
         * instantiateItem returns the page view itself as its key, so a plain identity comparison
         * is enough.
         */
        public boolean isViewFromObject(View arg0, Object arg1){
            return arg0 ==  arg1;
        }

        public void startUpdate(View arg0){}

        /**
         * Builds one page. The pager can call this for several positions, and each call reads the
         * configuration and settings again and rebinds the shared fields.
         */
        public Object instantiateItem(View pager, int position){
            View layout=null;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(mIsTablet){
                layout = mInflater.inflate(R.layout.wifi_hotspot_help_tmus_tablet, null);
            }else{
                layout = mInflater.inflate(R.layout.wifi_hotspot_help_tmus, null);
            }
            
            // If getWifiApConfiguration returns null, the earlier or placeholder SSID, key and
            // index stay in place and changeHelp does nothing.
            mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            mWifiConfig = mWifiManager.getWifiApConfiguration();
            if(mWifiConfig != null){
                mSsid = mWifiConfig.SSID;
                // Auth type NONE stores eight spaces instead of the key, and isNullPassword treats
                // that value as no password.
                if(mWifiConfig.getAuthType() == WifiConfiguration.KeyMgmt.NONE){
                    mPresharedKey = "        ";
                }else{
                    mPresharedKey = mWifiConfig.preSharedKey;
                }
                mSecurityTypeIndex = getSecurityTypeIndex(mWifiConfig);
            }
            ELog.w("tmo, pager:" + pager + ", position:" + position);    

            // A value of 1 in this system setting marks the SSID as hidden; if the setting is
            // missing it defaults to 0, which means shown.
            mIsHiddenSsid = (Settings.System.getInt(mContext.getContentResolver(), "mhs_hidden_ssid", 0) == 1);

            // Order matters: initWidget binds and fills the views, setUI hides the other page's
            // views, and changeHelp then overrides page-two text.
            initWidget(layout);
            
            setUI(position);
            
            changeHelp(position);
            
            ((ViewPager)pager).addView(layout,0);

            return layout;
        }
        
        private void changeHelp(int position) {
            if (mWifiConfig != null) {
                int helpType = getHelpType(mWifiConfig, mContext);
                changeHelpMessage(position, helpType);
            }
        }
        
        private void changeHelpMessage(int position, int helpType) {
            // Only page two depends on the help type. Type 3 keeps the text set by initWidget,
            // while types 1, 2 and 4 hide the third numbered line and its number.
            if (position == 1) {
                switch (helpType) {
                case TYPE_1_NOPASS_SHOW:
                    ELog.d("(tmus) change msg for type 1");
                    page2_desc3_numbering.setVisibility(View.GONE);
                    mPage2Desc3.setVisibility(View.GONE);
                    break;
                case TYPE_2_NOPASS_HIDE:
                    ELog.d("(tmus) change msg for type 2");
                    // Type 2 also replaces line two with a message formatted with the SSID alone.
                    String desc = String.format(getString(R.string.sp_wifi_hotspot_help_page2_desc_3_NORMAL_tmo_no_password_hide), mSsid);
                    mPage2Desc2.setText(desc);
                    page2_desc3_numbering.setVisibility(View.GONE);
                    mPage2Desc3.setVisibility(View.GONE);
                    break;
                case TYPE_3_PASS_SHOW:
                    ELog.d("(tmus) change msg for type 3");
                    break;
                case TYPE_4_PASS_HIDE:
                    ELog.d("(tmus) change msg for type 4");
                    changeHelpMessage_TMUS_ENG();
                    break;
                }
            }
        }
        
        private void changeHelpMessage_TMUS_ENG() {
            String loc = Locale.getDefault().getLanguage();
            // English uses a template that takes only the SSID; other languages use one that takes
            // the SSID and then the key.
            if("en".equals(loc)) {
                String desc = String.format(getString(R.string.sp_wifi_hotspot_help_page2_desc_3_NORMAL_tmo_hide_ux_6_0), mSsid);
                mPage2Desc2.setText(desc);
                page2_desc3_numbering.setVisibility(View.GONE);
                mPage2Desc3.setVisibility(View.GONE);
            } else {
                String desc = String.format(getString(R.string.sp_wifi_hotspot_help_page2_desc_3_NORMAL_tmo_hide), mSsid, mPresharedKey);
                mPage2Desc2.setText(desc);
                page2_desc3_numbering.setVisibility(View.GONE);
                mPage2Desc3.setVisibility(View.GONE);
            }
        }
        
        /**
         * Each branch covers one of the four combinations of having a password and hiding the
         * SSID, so the result is always 1 to 4 and never the initial 0. Example: a WPA2 key "abc"
         * with the hidden setting at 1 gives index 2, isNullPassword false, and so
         * TYPE_4_PASS_HIDE.
         */
        public int getHelpType(WifiConfiguration wifiConfig, Context context) {
            int helpType = 0;

            ELog.d("mSecurityTypeIndex: " + mSecurityTypeIndex + ", mIsHiddenSsid: " + mIsHiddenSsid);
            
            if((isNullPassword() == true || mSecurityTypeIndex == OPEN_INDEX) && (mIsHiddenSsid == false)) {
                helpType = TYPE_1_NOPASS_SHOW;
                ELog.d("TYPE_1_NOPASS_SHOW");
            } else if((isNullPassword() == true || mSecurityTypeIndex == OPEN_INDEX) && (mIsHiddenSsid == true)) {
                helpType = TYPE_2_NOPASS_HIDE;
                ELog.d("TYPE_2_NOPASS_HIDE");
            } else if((isNullPassword() == false && mSecurityTypeIndex != OPEN_INDEX) && (mIsHiddenSsid == false)) {
                helpType = TYPE_3_PASS_SHOW;
                ELog.d("TYPE_3_PASS_SHOW");
            } else if((isNullPassword() == false && mSecurityTypeIndex != OPEN_INDEX) && (mIsHiddenSsid == true)) {
                helpType = TYPE_4_PASS_HIDE;
                ELog.d("TYPE_4_PASS_HIDE");
            }

            return helpType;
        }

        public void restoreState(Parcelable arg0, ClassLoader arg1){}
        /**
         * Removes the view that instantiateItem added and returned as this page's key.
         */
        public void destroyItem(View pager, int position, Object view){
            ((ViewPager)pager).removeView((View)view);
        }
        public void finishUpdate(View arg0){}
        /**
         * No pager state is saved, so restoreState has nothing to restore.
         */
        public Parcelable saveState(){
            return null;
        }
    }
}
