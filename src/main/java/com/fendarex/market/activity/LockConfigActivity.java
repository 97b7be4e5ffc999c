/*
 * Lets the user switch five lock-screen options on or off and pick one of three vertical
 * positions, saving each change as soon as it is made. Two switches are kept in AppSettings and
 * three under PrefsHelper boolean keys, while the radio group stores a number 0, 1 or 2 through
 * AppSettings. onCreate attaches the listeners first and then loads the stored values into the
 * controls. The two onCheckedChanged handlers write changes back.
 */
package com.fendarex.market.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fendarex.market.R;
import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.util.AppSettings;
import com.fendarex.market.util.PrefsHelper;
import com.fendarex.market.widget.SwitchButton;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class LockConfigActivity extends Activity implements CompoundButton.OnCheckedChangeListener{
	
	@ViewInject(R.id.tv_title)
	protected TextView titleView;
	
	@ViewInject(R.id.rg_lock_gravity)
	private RadioGroup gravityGroup;
	
	@ViewInject(R.id.btc_switch)
	private SwitchButton btcSwitch = null;
	
	@ViewInject(R.id.quota_switch)
	private SwitchButton quotaSwitch = null;
	
	@ViewInject(R.id.time_switch)
	private SwitchButton timeSwitch = null;
	
	@ViewInject(R.id.usdcny_switch)
	private SwitchButton usdcnySwitch = null;
	
	@ViewInject(R.id.hfgc_switch)
	private SwitchButton hfgcSwitch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_config);
		ViewUtils.inject(this);
		titleView.setText(R.string.text_lock_config);
		btcSwitch.setOnCheckedChangeListener(this);
		quotaSwitch.setOnCheckedChangeListener(this);
		usdcnySwitch.setOnCheckedChangeListener(this);
		hfgcSwitch.setOnCheckedChangeListener(this);
		timeSwitch.setOnCheckedChangeListener(this);
		
		timeSwitch.setChecked(AppSettings.getInstance().isLockTimeEnabled());
		// These key strings must match the ones written in onCheckedChanged; a key that was never
		// written reads as false, so that switch starts off.
		btcSwitch.setChecked(PrefsHelper.getBoolean(this, "lock_btc_sw", false));
		quotaSwitch.setChecked(AppSettings.getInstance().isLockQuotaEnabled());
		usdcnySwitch.setChecked(PrefsHelper.getBoolean(this, "lock_usdcny_sw", false));
		hfgcSwitch.setChecked(PrefsHelper.getBoolean(this, "lock_hfgc_sw", false));
		gravityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Top is 0, center 1 and bottom 2; an id outside the three cases keeps 0 and is
				// saved as top.
				int gravity = 0;
				switch (checkedId) {
				case R.id.rd_top:
					break;
					
				case R.id.rd_center:
					gravity = 1;
					break;

				case R.id.rd_bottom:
					gravity = 2;
					break;
				}
				AppSettings.getInstance().setLockGravity(gravity);
			}
		});
		// The group listener is already attached, so checking the button below fires it and saves
		// the value again. Any stored value other than 0 or 1 selects bottom, so a stored 5 is
		// rewritten as 2.
		int storedGravity = AppSettings.getInstance().getLockGravity();
		RadioButton gravityButton;
		if (storedGravity == 0) {
			gravityButton = (RadioButton) findViewById(R.id.rd_top);
		} else if (storedGravity == 1) {
			gravityButton = (RadioButton) findViewById(R.id.rd_center);
		} else {
			gravityButton = (RadioButton) findViewById(R.id.rd_bottom);
		}
		gravityButton.setChecked(true);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Time and quota go through AppSettings; the other three go through PrefsHelper keys that
		// onCreate reads with a default of false.
		switch (buttonView.getId()) {
		case R.id.time_switch:
			AppSettings.getInstance().setLockTimeEnabled(isChecked);
			break;

		case R.id.quota_switch:
			AppSettings.getInstance().setLockQuotaEnabled(isChecked);
			break;
		
		case R.id.btc_switch:
			PrefsHelper.putBoolean(this, "lock_btc_sw", isChecked);
			break;
			
		case R.id.usdcny_switch:
			PrefsHelper.putBoolean(this, "lock_usdcny_sw", isChecked);
			break;
			
		case R.id.hfgc_switch:
			PrefsHelper.putBoolean(this, "lock_hfgc_sw", isChecked);
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsHelper.onPause(this);
	}

	@OnClick(R.id.iv_back)
	protected void onBackClick(View view) {
		finish();
	}
}
