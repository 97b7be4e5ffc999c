/*
 * Builds the settings screen: three switches for data sync, notifications and the lock, a
 * sync-frequency picker, a version line, and buttons that open other activities or library
 * screens. Stored values are read from the AppSettings singleton when the view is created and
 * written back through it. Broadcasts tell other components to start or stop the sync service and
 * to show or hide the notification. The chosen frequency is held in selectedFreq and saved when it
 * is picked, on pause, and when the fragment is hidden. A background update check posts its result
 * to versionHandler, which sets the version text.
 */
package com.fendarex.market.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fendarex.market.R;
import com.fendarex.market.activity.AboutActivity;
import com.fendarex.market.activity.DisplayConfigActivity;
import com.fendarex.market.activity.FeedBackActivity;
import com.fendarex.market.activity.HelpActivity;
import com.fendarex.market.activity.LockConfigActivity;
import com.fendarex.market.util.AnalyticsHelper;
import com.fendarex.market.util.AppSettings;
import com.fendarex.market.update.UpdateResultListener;
import com.fendarex.market.widget.SwitchButton;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.comm.core.impl.CommunityFactory;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

public class SettingFragment extends Fragment implements
        CompoundButton.OnCheckedChangeListener {

    @ViewInject(R.id.update_switch)
    protected SwitchButton updateSwitch;

    @ViewInject(R.id.not_switch)
    protected SwitchButton notifySwitch;

    @ViewInject(R.id.lock_switch)
    protected SwitchButton lockSwitch;

    @ViewInject(R.id.freq_layout)
    protected ViewGroup freqLayout;

    @ViewInject(R.id.frequency_txt)
    protected TextView freqText;

    @ViewInject(R.id.versoin_txt)
    protected TextView versionText;

    @ViewInject(R.id.layout_lock_config)
    protected ViewGroup lockConfigLayout;

    /**
     * Read with the same index as freqTitles, both when matching the stored value and in the
     * dialog listener; both arrays are loaded from resources in onCreate, before any view exists.
     */
    protected int[] freqValues;

    protected String[] freqTitles;

    /**
     * Current sync frequency, one of the freqValues; 10 is only a starting value and is replaced
     * from AppSettings in onCreateView.
     */
    private int selectedFreq = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 加载可选的同步频率
        this.freqValues = getResources().getIntArray(
                R.array.pref_sync_frequency_values);
        this.freqTitles = getResources().getStringArray(
                R.array.pref_sync_frequency_titles);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_layout,
                null);
        ViewUtils.inject(this, rootView);

        // The label text comes from this adapter, which reads the same title resource as
        // freqTitles.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this.getActivity(), R.array.pref_sync_frequency_titles,
                android.R.layout.simple_spinner_item);

        selectedFreq = AppSettings.getInstance().getSyncFrequency();

        // Shows the title whose value equals the stored frequency, and with no match the label
        // keeps its layout text. For example, if freqValues were {5, 10} and 10 were stored, the
        // second title would be shown.
        for (int i = 0; i < freqValues.length; i++) {
            if (selectedFreq == freqValues[i]) {
                freqText.setText(adapter.getItem(i));
            }
        }

        boolean syncEnabled = AppSettings.getInstance().isSyncEnabled();

        // Sends the start or stop broadcast for the stored state each time the view is built, so
        // the service follows the saved setting.
        setSyncEnabled(syncEnabled);

        // The switch is set before its listener is attached, so restoring its state shows no toast
        // and sends no second broadcast.
        updateSwitch.setChecked(syncEnabled);
        updateSwitch.setOnCheckedChangeListener(this);

        // Here the listener is attached first, so restoring a stored value that differs from the
        // switch's current state can run onCheckedChanged, which saves the value again and sends
        // the show or hide broadcast.
        notifySwitch.setOnCheckedChangeListener(this);

        boolean notificationEnabled = AppSettings.getInstance().isNotificationEnabled();

        notifySwitch.setChecked(notificationEnabled);

        // 消息锁
        lockSwitch.setOnCheckedChangeListener(this);
        // As with the notification switch, a changed value can run onCheckedChanged, which also
        // shows or hides the lock settings row.
        lockSwitch.setChecked(AppSettings.getInstance().isLockEnabled());

        // Starts the background version check; its answer arrives later through versionHandler.
        checkUpdate();

        return rootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The three switches share this listener and are told apart by reference.
        if (buttonView == updateSwitch) {
            // setSyncEnabled both broadcasts and saves the flag, so no separate save is needed
            // here.
            setSyncEnabled(isChecked);
            if (isChecked) {
                Toast.makeText(getActivity(), "数据更新服务已开启！",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "数据更新服务已关闭！",
                        Toast.LENGTH_SHORT).show();
            }

            AnalyticsHelper.onEvent(getActivity(), "mk_click_switch");

        } else if (buttonView == notifySwitch) {
            AppSettings.getInstance().setNotificationEnabled(isChecked);
            // An action-only broadcast; any receivers registered for these actions act on it.
            Intent toSend = new Intent();

            if (isChecked) {
                toSend.setAction("com.fendarex.market.show_notf");
            } else {
                toSend.setAction("com.fendarex.market.hide_notf");
            }

            this.getActivity().sendBroadcast(toSend);

            AnalyticsHelper.onEvent(getActivity(), "mk_notf_switch");
        } else if (buttonView == lockSwitch) {
            AppSettings.getInstance().setLockEnabled(isChecked);
            if (isChecked) {
                lockConfigLayout.setVisibility(View.VISIBLE);
            } else {
                lockConfigLayout.setVisibility(View.GONE);
            }

            AnalyticsHelper.onEvent(getActivity(), "mk_Lock_switch");

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves again on pause so the values are kept even when the user leaves without the
        // fragment being hidden.
        AppSettings.getInstance().setSyncFrequency(selectedFreq);
        AppSettings.getInstance().setSyncEnabled(updateSwitch.isChecked());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {

            AppSettings.getInstance().setSyncFrequency(selectedFreq);

            // The switch is null until onCreateView has injected it; selectedFreq is a plain int
            // and needs no check.
            if (updateSwitch != null) {
                AppSettings.getInstance().setSyncEnabled(
                        updateSwitch.isChecked());
            }

        }
    }

    @OnClick(R.id.btn_about_us)
    protected void onAboutClick(View v) {
        AnalyticsHelper.onEvent(getActivity(), "mk_click_about");
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @OnClick(R.id.btn_back)
    protected void onBackClick(View v) {
        AnalyticsHelper.onEvent(getActivity(), "mk_click_feedback");
        // 反馈
        new FeedbackAgent(getActivity());
        FeedBackActivity.start(getActivity());
    }

    @OnClick(R.id.layout_community)
    protected void onCommunityClick(View v) {
        AnalyticsHelper.onEvent(getActivity(), "mk_market_community");
        CommunityFactory.getCommSDK(getActivity()).openCommunity(getActivity());
    }

    @OnClick(R.id.btn_help)
    protected void onHelpClick(View v) {
        AnalyticsHelper.onEvent(getActivity(), "mk_click_help");
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @OnClick(R.id.btn_info_setting)
    protected void onInfoSettingClick(View v) {
        AnalyticsHelper.onEvent(getActivity(), "mk_info_setting");
        Intent intent = new Intent(getActivity(), DisplayConfigActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @OnClick(R.id.layout_lock_config)
    protected void onLockConfigClick(View v) {
        AnalyticsHelper.onEvent(getActivity(), "mk_lock_info_setting");

        Intent intent = new Intent(getActivity(), LockConfigActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @OnClick(R.id.freq_layout)
    protected void onFreqLayoutClick(View v) {
        showFreqDialog();
    }

    @OnClick(R.id.btn_market_mark)
    protected void onMarketViewClick(View v) {

        try {
            AnalyticsHelper.onEvent(getActivity(), "mk_market_mark");
            String url = "market://details?id="
                    + getActivity().getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.btn_update)
    protected void onUpdateClick(View v) {
        AnalyticsHelper.onEvent(getActivity(), "mk_update");

        // With the library's own popup off, the outcome of forceUpdate is handled by
        // UpdateResultListener.
        UmengUpdateAgent.setUpdateAutoPopup(false);

        UmengUpdateAgent.setUpdateListener(new UpdateResultListener(
                getActivity()));

        UmengUpdateAgent.forceUpdate(getActivity());

    }

    /**
     * Receives the tapped row index, which selects from both arrays; the choice is saved at once
     * instead of waiting for onPause.
     */
    private DialogInterface.OnClickListener freqDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            selectedFreq = freqValues[which];
            freqText.setText(freqTitles[which]);

            // 保存同步频率设定
            AppSettings.getInstance().setSyncFrequency(selectedFreq);

            // When sync is on, the start broadcast is sent again after the new frequency has been
            // stored.
            if (AppSettings.getInstance().isSyncEnabled()) {
                setSyncEnabled(true);
            }

            AnalyticsHelper.onEvent(getActivity(), "mk_select_freq",
                    selectedFreq);

            dialog.dismiss();
        }

    };

    /**
     * Finds the index of selectedFreq for the initial check mark; if no value matches, the loop
     * ends at freqValues.length and no row is marked.
     */
    private void showFreqDialog() {

        int selected = 0;

        for (; selected < freqValues.length; selected++) {
            if (selectedFreq == freqValues[selected]) {
                break;
            }
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                this.getActivity());
        dialogBuilder.setTitle("请选择同步频率");
        dialogBuilder.setSingleChoiceItems(new FreqAdapter(selected), selected,
                freqDialogListener);
        dialogBuilder.show();
    }

    /**
     * Draws each frequency title with a radio button. The mark stays on the selectedIndex given at
     * construction and does not move on a tap, because a tap dismisses the dialog.
     */
    class FreqAdapter extends BaseAdapter {
        private int selectedIndex = 0;

        LayoutInflater inflater = null;

        public FreqAdapter(int selected) {
            selectedIndex = selected;
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return freqTitles.length;
        }

        @Override
        public Object getItem(int position) {
            return freqTitles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView and its ViewHolder tag, so findViewById runs only for newly
            // inflated rows.
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_freq_list_layout,
                        null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.checkBox = (RadioButton) convertView
                        .findViewById(R.id.rb_check);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameText.setText(freqTitles[position]);
            // Both branches set the check state, because a recycled row may still carry the
            // previous row's mark.
            if (position == selectedIndex) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            return convertView;
        }

        private class ViewHolder {
            private TextView nameText;
            private RadioButton checkBox;
        }
    }

    /**
     * Sends START_SERVICE or STOP_SERVICE as an action-only broadcast, then saves the flag; it
     * calls getActivity(), so the fragment has to be attached.
     */
    private void setSyncEnabled(boolean enabled) {
        Intent toSend = new Intent();

        if (enabled) {
            toSend.setAction("com.fendarex.market.START_SERVICE");
        } else {
            toSend.setAction("com.fendarex.market.STOP_SERVICE");
        }

        this.getActivity().sendBroadcast(toSend);

        // 保存数据同步配置
        AppSettings.getInstance().setSyncEnabled(enabled);
    }

    /**
     * what 0 means no update was found; what 1 carries the new version string in obj.
     */
    private Handler versionHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 0) {
                versionText.setText("已是最新版本");

            } else if (msg.what == 1) {

                String update = (String) msg.obj;

                versionText.setText("发现新版本" + update);
            }
        }

    };

    /**
     * Runs the update query off the main thread and posts the outcome to versionHandler; when the
     * response is null, no message is sent and the version text stays as it is.
     */
    private void checkUpdate() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                com.umeng.update.b_2 updateTools = new com.umeng.update.b_2(
                        getActivity());

                UpdateResponse response = updateTools.a();

                if (response != null) {
                    if (response.hasUpdate) {
                        Message msg = versionHandler.obtainMessage();
                        msg.obj = response.version;
                        msg.what = 1;
                        versionHandler.sendMessage(msg);

                    } else {
                        versionHandler.sendEmptyMessage(0);
                    }
                }

            }
        }).start();

    }

}
