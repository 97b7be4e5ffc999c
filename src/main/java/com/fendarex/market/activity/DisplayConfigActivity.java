/*
 * Builds the index-set radio group from resources and loads each switch from AppSettings or
 * PrefsHelper. Listeners are attached only after that, so every later change writes at once.
 * Switch changes go through onCheckedChanged, which updates the setting and, for three switches,
 * adds or removes a SynUnit row. A new index set replaces all type-5 rows through saveQuotaUnits,
 * using the DbUtils instance from MarketApp. onPause broadcasts the config update action so other
 * components can reload.
 */
package com.fendarex.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fendarex.market.MarketApp;
import com.fendarex.market.R;
import com.fendarex.market.entity.SynUnit;
import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.util.AppSettings;
import com.fendarex.market.util.PrefsHelper;
import com.fendarex.market.widget.SwitchButton;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * Settings screen for what the widget and the lock panel show. Every choice is saved as soon as it
 * changes; on leaving, the service and the widget are told to reload.
 */
public class DisplayConfigActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    @ViewInject(R.id.tv_title)
    protected TextView titleView;

    @ViewInject(R.id.rg_quota)
    private RadioGroup quotaGroup;

    @ViewInject(R.id.stock_switch)
    private SwitchButton stockSwitch;

    @ViewInject(R.id.usdcny_switch)
    private SwitchButton usdcnySwitch;

    @ViewInject(R.id.hfgc_switch)
    private SwitchButton hfgcSwitch;

    @ViewInject(R.id.btc_switch)
    private SwitchButton btcSwitch;

    @ViewInject(R.id.font_switch)
    private SwitchButton fontSwitch;

    @ViewInject(R.id.bgcolor_switch)
    private SwitchButton bgcolorSwitch;

    @ViewInject(R.id.layout_switch)
    private SwitchButton layoutSwitch;

    /**
     * Shared database from MarketApp.getDb(). Every SynUnit write here goes through it, and
     * failures are only printed.
     */
    private DbUtils dbUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_config);
        ViewUtils.inject(this);
        titleView.setText(R.string.label_info_setting);
        dbUtils = MarketApp.getDb();

        // One button per index set; the button id is the set's position in pref_quota_list_values.
        String[] quotaTitles = getResources().getStringArray(R.array.pref_quota_list_titles);
        for (int i = 0; i < quotaTitles.length; i++) {
            RadioButton button = new RadioButton(this);
            // Ids are the array index plus one, so the first title has id 1. For example, the
            // third title gets id 3 and maps back to index 2.
            button.setId(i + 1);
            button.setText(quotaTitles[i]);
            quotaGroup.addView(button);
        }
        // Checked before the listener below is set, so showing the saved index does not rewrite
        // the type-5 rows.
        quotaGroup.check(AppSettings.getInstance().getQuotaIndex() + 1);
        quotaGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Example: choosing id 3 stores index 2 and rebuilds the type-5 rows from the
                // third entry of pref_quota_list_values.
                AppSettings.getInstance().setQuotaIndex(checkedId - 1);
                saveQuotaUnits(checkedId - 1);
            }
        });

        // The stored values are loaded before the listeners are attached, so loading writes
        // nothing.
        stockSwitch.setChecked(AppSettings.getInstance().isShowCustomList());
        usdcnySwitch.setChecked(AppSettings.getInstance().isShowUsdCny());
        hfgcSwitch.setChecked(AppSettings.getInstance().isShowGold());
        btcSwitch.setChecked(AppSettings.getInstance().isShowCoins());
        fontSwitch.setChecked(AppSettings.getInstance().getFontMode() != 0);
        bgcolorSwitch.setChecked(PrefsHelper.getInt(this, "widget_bgcolor", 0) != 0);
        layoutSwitch.setChecked(AppSettings.getInstance().getWidgetLayout() != 0);

        stockSwitch.setOnCheckedChangeListener(this);
        usdcnySwitch.setOnCheckedChangeListener(this);
        hfgcSwitch.setOnCheckedChangeListener(this);
        btcSwitch.setOnCheckedChangeListener(this);
        fontSwitch.setOnCheckedChangeListener(this);
        bgcolorSwitch.setOnCheckedChangeListener(this);
        layoutSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The unit types are the ones MarketApp seeds: USDCNY 3, hf_GC 4, BTC_LTC 1.
        switch (buttonView.getId()) {
        case R.id.stock_switch:
            // Only a setting: no SynUnit row is written for the custom list here.
            AppSettings.getInstance().setShowCustomList(isChecked);
            break;

        case R.id.usdcny_switch:
            AppSettings.getInstance().setShowUsdCny(isChecked);
            // Each of these three cases saves the flag first and then the unit. A database error
            // therefore leaves the flag changed while the row is not.
            saveUnit(3, "USDCNY", isChecked);
            break;

        case R.id.hfgc_switch:
            AppSettings.getInstance().setShowGold(isChecked);
            saveUnit(4, "hf_GC", isChecked);
            break;

        case R.id.btc_switch:
            AppSettings.getInstance().setShowCoins(isChecked);
            saveUnit(1, "BTC_LTC", isChecked);
            break;

        case R.id.font_switch:
            AppSettings.getInstance().setFontMode(isChecked ? 1 : 0);
            break;

        case R.id.bgcolor_switch:
            // Widget-only values go straight to PrefsHelper keys. onCreate reads this one back
            // under the same key.
            PrefsHelper.putInt(this, "widget_bgcolor", isChecked ? 1 : 0);
            break;

        case R.id.layout_switch:
            PrefsHelper.putInt(this, "widget_layout", isChecked ? 1 : 0);
            break;
        }
    }

    /** Rewrites the type-5 units for the chosen index set, as CustomStockFragment does. */
    private void saveQuotaUnits(int index) {
        // The entry at index is a comma-separated list of codes, and each piece becomes one row.
        // An index outside the array throws before anything is deleted.
        String[] codes = getResources().getStringArray(R.array.pref_quota_list_values)[index].split(",");
        try {
            // All type-5 rows are deleted first, so the table holds only the new set. Because code
            // is SynUnit's key, a code listed twice yields one row.
            dbUtils.delete(SynUnit.class, WhereBuilder.b("type", "=", 5));
            for (String code : codes) {
                SynUnit unit = new SynUnit(5);
                unit.setCode(code);
                dbUtils.saveOrUpdate(unit);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a switch into database rows. When on, it saves one row keyed by code; when off, it
     * deletes every row of that type, not just that code.
     */
    private void saveUnit(int type, String code, boolean enabled) {
        try {
            if (enabled) {
                SynUnit unit = new SynUnit(type);
                unit.setCode(code);
                // saveOrUpdate is keyed by code, so turning the switch on twice leaves a single
                // row.
                dbUtils.saveOrUpdate(unit);
            } else {
                dbUtils.delete(SynUnit.class, WhereBuilder.b("type", "=", type));
            }
        } catch (DbException e) {
            e.printStackTrace();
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
        // On leaving, the service fetches again and the widget redraws with the new choices.
        sendBroadcast(new Intent("com.fendarex.market.update.config"));
    }

    @OnClick(R.id.btn_back)
    protected void onBackClick(View view) {
        finish();
    }
}
