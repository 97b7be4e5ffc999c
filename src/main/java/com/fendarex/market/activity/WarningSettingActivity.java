/*
 * Edits the alerts of one stock whose qcode comes from the intent. onCreate loads its CustomStock
 * and all its AlertEntity rows; if no CustomStock exists, the screen closes. Otherwise four
 * switch/input pairs (max and min gains, max and min price) are filled from the saved alerts, a
 * live quote is fetched for the header, and the chosen sound name is shown. alertEntities is the
 * working copy of the rows: onOkClick edits it through findOrCreateAlert and deleteAlert, then
 * saves the stock and the list and broadcasts "com.fendarex.market.update.config". The alert sound
 * is picked through a system content chooser and stored in AppSettings.
 */
package com.fendarex.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fendarex.market.MarketApp;
import com.fendarex.market.R;
import com.fendarex.market.util.MediaUtils;
import com.fendarex.market.util.ToastUtil;
import com.fendarex.market.util.AppSettings;
import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.entity.AlertEntity;
import com.fendarex.market.entity.CustomStock;
import com.fendarex.market.entity.StockData;
import com.fendarex.market.net.NetComTools;
import com.fendarex.market.net.StringDataListener;
import com.fendarex.market.widget.SwitchButton;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WarningSettingActivity extends Activity implements View.OnFocusChangeListener {

    private TextView nameText;

    private TextView priceText;

    private TextView gainsText;

    private SwitchButton maxGainsSwitch;

    private SwitchButton minGainsSwitch;

    private EditText maxGainsInput;

    private EditText minGainsInput;

    private SwitchButton maxPriceSwitch;

    private SwitchButton minPriceSwitch;

    private EditText maxPriceInput;

    private EditText minPriceInput;

    @ViewInject(R.id.tv_sound)
    private TextView soundText;

    private String qcode;

    private int upColor;

    private int downColor;

    private DbUtils dbUtils;

    /**
     * Null both when no row matches and when the query throws; onOkClick does nothing while it is
     * null.
     */
    private CustomStock customStock = null;

    /**
     * The working copy of the saved alerts for qcode. It is null after a DbException until
     * findOrCreateAlert creates a list.
     */
    private List<AlertEntity> alertEntities = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_warning_setting);
        ViewUtils.inject(this);

        AnalyticsHelper.onEvent(this, "mk_setting_warning");

        upColor = getResources().getColor(android.R.color.holo_red_light);
        downColor = getResources().getColor(android.R.color.holo_green_dark);

        nameText = (TextView)findViewById(R.id.tv_name);
        priceText = (TextView)findViewById(R.id.tv_price);
        gainsText = (TextView)findViewById(R.id.tv_gains);
        maxGainsSwitch = (SwitchButton)findViewById(R.id.sb_max_gains);
        minGainsSwitch = (SwitchButton)findViewById(R.id.sb_min_gains);
        maxGainsInput = (EditText)findViewById(R.id.et_max_gains);
        minGainsInput = (EditText)findViewById(R.id.et_min_gains);
        maxPriceInput = (EditText)findViewById(R.id.et_maxprice);
        minPriceInput = (EditText)findViewById(R.id.et_minprice);
        maxPriceSwitch = (SwitchButton)findViewById(R.id.sb_max);
        minPriceSwitch = (SwitchButton)findViewById(R.id.sb_min);

        // Keys both queries below, the quote request and every new AlertEntity.
        qcode = getIntent().getStringExtra("qcode");

        dbUtils = MarketApp.getDb();

        try {
            customStock = dbUtils.findFirst(Selector.from(CustomStock.class).where("qcode", "=", qcode));
            alertEntities = dbUtils.findAll(Selector.from(AlertEntity.class).where("qcode", "=", qcode));
        } catch (DbException e) {
            e.printStackTrace();
        }

        // Without a CustomStock there is nothing to edit, so the activity closes and none of the
        // listeners below are set.
        if (customStock == null) {
            finish();
        } else {
            // Saved alerts fill the form only while the stock's alarm is 1. Gains limits show one
            // decimal and prices two; for example, a limit of 5 shows as "5.0", and a price of
            // 12.5 shows as "12.50".
            if (customStock.getAlarm() == 1 && alertEntities != null && !alertEntities.isEmpty()) {
                for (AlertEntity alertEntity : alertEntities) {
                    if (alertEntity.getType() == AlertEntity.TYPE_MAXGAINS) {
                        maxGainsSwitch.setChecked(true);
                        maxGainsInput.setText(String.format("%1$.1f", alertEntity.getLimit1()));
                    }
                    if (alertEntity.getType() == AlertEntity.TYPE_MINGAINS) {
                        minGainsSwitch.setChecked(true);
                        minGainsInput.setText(String.format("%1$.1f", alertEntity.getLimit1()));
                    }
                    if (alertEntity.getType() == AlertEntity.TYPE_MAXVALUE) {
                        maxPriceSwitch.setChecked(true);
                        maxPriceInput.setText(String.format("%1$.2f", alertEntity.getLimit1()));
                    }
                    if (alertEntity.getType() == AlertEntity.TYPE_MINVALUE) {
                        minPriceSwitch.setChecked(true);
                        minPriceInput.setText(String.format("%1$.2f", alertEntity.getLimit1()));
                    }
                }
            }

            maxGainsInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                // Caps the value at 10 once two or more characters are entered. "11" becomes "10",
                // while a single "9" is left alone. Setting "10" re-enters this method, but 10 is
                // not greater than 10, so it stops there. The cursor is then put after "10".
                @Override
                public void afterTextChanged(Editable text) {
                    if (text != null) {
                        String content = text.toString();
                        if (!TextUtils.isEmpty(content)
                                && content.length() >= 2 && Float.valueOf(content) > 10) {
                            maxGainsInput.setText("10");
                            maxGainsInput.setSelection(2);
                        }
                    }
                }
            });

            // Applies the same cap at 10 as the watcher above, to the min gains field.
            minGainsInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable text) {
                    if (text != null) {
                        String content = text.toString();
                        if (!TextUtils.isEmpty(content)
                                && content.length() >= 2 && Float.valueOf(content) > 10) {
                            minGainsInput.setText("10");
                            minGainsInput.setSelection(2);
                        }
                    }
                }
            });
            // Focusing an input switches on its alert; see onFocusChange.
            maxGainsInput.setOnFocusChangeListener(this);
            minGainsInput.setOnFocusChangeListener(this);
            maxPriceInput.setOnFocusChangeListener(this);
            minPriceInput.setOnFocusChangeListener(this);

            loadQuote();

            // Shows the saved sound name, or "默认" when none is stored.
            String soundName = AppSettings.getInstance().getSoundName();
            if (TextUtils.isEmpty(soundName)) {
                soundName = "默认";
            }
            soundText.setText(soundName);
        }
    }

    /**
     * Requests the quote for qcode as plain text and parses it with StockData.Parser. A null
     * result or a failed request leaves the header as the layout set it.
     */
    private void loadQuote() {
        String url = "http://hq.sinajs.cn/list=" + qcode;
        NetComTools.getInstance(this).getNetString(url, new StringDataListener() {
            @Override
            public void OnReceive(String data) {
                StockData stockData = StockData.Parser(data);
                if (stockData != null) {
                    int color = upColor;
                    if (stockData.getGains().startsWith("-")) {
                        color = downColor;
                    }
                    priceText.setText(stockData.getCurrentPrice());
                    gainsText.setText(stockData.getGains());
                    priceText.setTextColor(color);
                    gainsText.setTextColor(color);
                    nameText.setText(stockData.getName());
                }
            }

            @Override
            public void OnError(String errMsg) {

            }
        });
    }

    /**
     * Putting focus in a field turns its switch on, so typing a limit is enough to enable it;
     * losing focus never turns a switch off.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            if (view == maxGainsInput) {
                maxGainsSwitch.setChecked(true);
            } else if (view == minGainsInput) {
                minGainsSwitch.setChecked(true);
            } else if (view == maxPriceInput) {
                maxPriceSwitch.setChecked(true);
            } else if (view == minPriceInput) {
                minPriceSwitch.setChecked(true);
            }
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

    /**
     * Handles the pick from the chooser opened with code 1 in onSelectClick. The display name
     * comes from the first row of the query and the file path from MediaUtils; both are stored in
     * AppSettings, and the name is shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            String[] proj = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME};
            Cursor cursor = this.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                String name = cursor.getString(cursor.getColumnIndex(proj[1]));
                cursor.close();
                String path = MediaUtils.getPathFromUri(this, uri);
                AppSettings.getInstance().setSoundPath(path);
                AppSettings.getInstance().setSoundName(name);
                Log.d("WarningSettingActivity", "name:" + name + "path:" + path);
                soundText.setText(name);
            }
        }
    }

    @OnClick(R.id.btn_select)
    protected void onSelectClick(View view) {
        // Opens a chooser limited to audio that can be opened; the pick returns through
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 1);
    }

    @OnClick(R.id.btn_back)
    protected void onBackClick(View view) {
        finish();
    }

    @OnClick(R.id.btn_ok)
    protected void onOkClick(View view) {
        // alarm restarts at 0 and becomes 1 only if some switch is on with non-empty text. Text
        // that is not a number, such as a lone ".", stops the save with a message and the screen
        // stays open; alerts switched off in the fields above it are already deleted.
        if (customStock != null) {
            try {
                customStock.setAlarm(0);
                // Each field follows one rule: switched on with text, its limit is saved;
                // otherwise its type's alert is deleted. For example, max price on with "12.5" and
                // everything else off leaves one TYPE_MAXVALUE alert with limit 12.5 and an alarm
                // of 1.
                String text = maxGainsInput.getText().toString();
                if (maxGainsSwitch.isChecked() && !TextUtils.isEmpty(text)) {
                    customStock.setAlarm(1);
                    // The returned entry lives in alertEntities, so setting its limit here is what
                    // saveOrUpdateAll writes below.
                    findOrCreateAlert(AlertEntity.TYPE_MAXGAINS).setLimit1(Float.valueOf(text));
                } else {
                    deleteAlert(AlertEntity.TYPE_MAXGAINS);
                }
                text = minGainsInput.getText().toString();
                if (minGainsSwitch.isChecked() && !TextUtils.isEmpty(text)) {
                    customStock.setAlarm(1);
                    findOrCreateAlert(AlertEntity.TYPE_MINGAINS).setLimit1(Float.valueOf(text));
                } else {
                    deleteAlert(AlertEntity.TYPE_MINGAINS);
                }
                text = maxPriceInput.getText().toString();
                if (maxPriceSwitch.isChecked() && !TextUtils.isEmpty(text)) {
                    customStock.setAlarm(1);
                    findOrCreateAlert(AlertEntity.TYPE_MAXVALUE).setLimit1(Float.valueOf(text));
                } else {
                    deleteAlert(AlertEntity.TYPE_MAXVALUE);
                }
                text = minPriceInput.getText().toString();
                if (minPriceSwitch.isChecked() && !TextUtils.isEmpty(text)) {
                    customStock.setAlarm(1);
                    findOrCreateAlert(AlertEntity.TYPE_MINVALUE).setLimit1(Float.valueOf(text));
                } else {
                    deleteAlert(AlertEntity.TYPE_MINVALUE);
                }
            } catch (NumberFormatException e) {
                ToastUtil.show(this, "请输入正确的数值");
                return;
            }

            // The analytics event fires only when at least one alert stayed on.
            if (customStock.getAlarm() == 1) {
                AnalyticsHelper.onEvent(this, "mk_use_warning");
            }
            // The stock's alarm flag and every alert left in the list are written; alerts dropped
            // by deleteAlert were already removed from the database. A DbException is only
            // printed, and the screen still closes.
            try {
                dbUtils.saveOrUpdate(customStock);
                dbUtils.saveOrUpdateAll(alertEntities);
            } catch (DbException e) {
                e.printStackTrace();
            }
            // Sends this action once the changes are stored, then closes the screen.
            this.sendBroadcast(new Intent("com.fendarex.market.update.config"));
            finish();
        }
    }

    /**
     * Returns the first alert of this type in the list, or appends a new one with its type and
     * qcode set. A new entry reaches the database only through saveOrUpdateAll in onOkClick.
     */
    private AlertEntity findOrCreateAlert(int type) {
        if (alertEntities == null) {
            alertEntities = new ArrayList<>();
        }
        for (AlertEntity entity : alertEntities) {
            if (entity.getType() == type) {
                return entity;
            }
        }
        AlertEntity result = new AlertEntity();
        result.setType(type);
        result.setQcode(qcode);

        alertEntities.add(result);

        return result;
    }

    /**
     * Deletes every alert of this type from the database at once and drops it from the list
     * through the iterator, which allows removal during the loop; duplicates of one type all go.
     */
    private void deleteAlert(int type) {
        if (alertEntities != null && !alertEntities.isEmpty()) {
            Iterator<AlertEntity> alertEntityIterator = alertEntities.iterator();
            while (alertEntityIterator.hasNext()) {
                AlertEntity alertEntity = alertEntityIterator.next();
                if (alertEntity.getType() == type) {
                    try {
                        dbUtils.delete(alertEntity);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    alertEntityIterator.remove();
                }
            }
        }
    }
}
