/*
 * Shows the weather settings as a list of five rows: auto update, auto location, temperature unit,
 * alarm on/off and alarm time. The adapter identifies each row by a negative type code. getView
 * reads current values from WeatherConfig, and the checkbox, dialog and time-picker handlers write
 * values back and call notifyDataSetChanged so rows redraw from the stored state. The alarm time
 * is held both in timeCal, parsed from the stored "HH:mm" string in onCreate, and in
 * WeatherConfig, and updateTimeDisplay keeps the two in step. Changing the time while the alarm is
 * on reschedules the weather alarm.
 */
package com.lenovo.weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lenovo.lewea.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.AlarmTaskApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SettingActivity extends Activity implements
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    private ListView mListView;
    private Button mBtnBack;
    /**
     * Labels for the unit dialog: index 0 is Fahrenheit and 1 is Celsius, the same positions
     * mTemperatureUnitListener maps back to unit types.
     */
    private String[] mTemperatureUnits = new String[2];
    /**
     * Kept so onDestroy can dismiss a time picker that is still showing.
     */
    TimePickerDialog timeDialog;
    /**
     * Holds the chosen alarm hour and minute; only those two fields are used, both for display and
     * as the picker's start value.
     */
    Calendar timeCal = Calendar.getInstance(Locale.CHINA);

    private SettingListAdapter mSettingListAdapter;

    /**
     * Row type codes, stored both as the adapter items and as checkbox tags. They are negative and
     * distinct, and onItemClick and onCheckedChanged switch on them.
     */
    private static final int LIST_ITEM_TYPE_AUTO_UPADTE = -1;

    private static final int LIST_ITEM_TYPE_TEMPERATURE_UNIT = -2;

    private static final int LIST_ITEM_TYPE_ALARM = -3;
    
    private static final int LIST_ITEM_TYPE_ALARM_TIME = -4;
    
    private static final int LIST_ITEM_TYPE_AUTO_LOCATION = -5;
    
    /**
     * Message code sent to dateandtimeHandler to open the time picker.
     */
    private static final int SHOW_TIMEPICK = 2;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_activity);
        mListView = (ListView) findViewById(R.id.list);
        mBtnBack = (Button) findViewById(R.id.btn_back);

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Rows appear in the order they are added to this list, not in the order of their numeric
        // codes.
        ArrayList<Integer> items = new ArrayList<Integer>();
        items.add(LIST_ITEM_TYPE_AUTO_UPADTE);
        items.add(LIST_ITEM_TYPE_AUTO_LOCATION);
        items.add(LIST_ITEM_TYPE_TEMPERATURE_UNIT);
        items.add(LIST_ITEM_TYPE_ALARM);
        items.add(LIST_ITEM_TYPE_ALARM_TIME);
        // The switch has only a default branch, so the labels are set the same way for every
        // source type.
        switch (WeatherConfig.getWeatherSourceType(this)) {
        default:
            mTemperatureUnits[0] = getString(R.string.fahrenheit);
            mTemperatureUnits[1] = getString(R.string.ceisius);
            break;
        }
        mSettingListAdapter = new SettingListAdapter(this, items);

        mListView.setAdapter(mSettingListAdapter);
        mListView.setOnItemClickListener(this);

        String time = WeatherConfig.getAlarmTime(this);
        // Parsing expects a two-digit hour, one separator and then minutes. For example, "07:30"
        // gives hour 7 from characters 0-1 and minute 30 from character 3 on. A shorter or
        // non-numeric string throws here.
        timeCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0,2))); // 默认初始时间
        timeCal.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));

    }
    
    @Override
    protected void onDestroy() {
        // A picker left open would leak its window once the activity is gone.
        if( timeDialog != null && timeDialog.isShowing()){
            timeDialog.dismiss();
        }
        super.onDestroy();
    }


    /**
     * Adapter over the row type codes; getItem returns the code so onItemClick can switch on it.
     */
    public class SettingListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private Context mContext;

        private List<Integer> mItems;
        
        public SettingListAdapter(Context context, List<Integer> items) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            this.mItems = items;
        }

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so all three views are reset to visible before each row type
            // hides what it does not use.
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.settings_list_item,
                        null);
            }

            TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
            TextView tvHint = (TextView) convertView.findViewById(R.id.hint);
            CheckBox checkBox = (CheckBox) convertView
                    .findViewById(R.id.checkBox);

            tvTitle.setVisibility(View.VISIBLE);
            tvHint.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.VISIBLE);

            Integer type = mItems.get(position);
            switch (type) {
            case LIST_ITEM_TYPE_AUTO_UPADTE:
                checkBox.setVisibility(View.VISIBLE);
                // The tag tells the shared onCheckedChanged which setting changed. Each checkbox
                // row sets it again because the view may have served another row.
                checkBox.setOnCheckedChangeListener(SettingActivity.this);
                checkBox.setTag(LIST_ITEM_TYPE_AUTO_UPADTE);
                tvTitle.setText(R.string.autoupdate_title);
                boolean isOn = WeatherConfig.isAutoUpdateOn(SettingActivity.this);
                if (isOn) {
                	checkBox.setChecked(true);
                    tvHint.setText(R.string.autoupdate_on);
                }
                else {
                	checkBox.setChecked(false);
                    tvHint.setText(R.string.autoupdate_off);
                }                
                break;
            case LIST_ITEM_TYPE_AUTO_LOCATION:
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnCheckedChangeListener(SettingActivity.this);
                checkBox.setTag(LIST_ITEM_TYPE_AUTO_LOCATION);
                tvTitle.setText(R.string.auto_locate_switch);
                // This row has no hint line.
                tvHint.setVisibility(View.GONE);
                boolean isLoOn = WeatherConfig.isAutoLocationOn(SettingActivity.this);
                if (isLoOn)
                    checkBox.setChecked(true);
                else
                    checkBox.setChecked(false);
                break;
            case LIST_ITEM_TYPE_TEMPERATURE_UNIT:
                checkBox.setVisibility(View.GONE);
                tvTitle.setText(R.string.temperatureUnit);

                // The stored unit type picks the hint text; a value matching neither constant sets
                // no hint here.
                int unitType = WeatherConfig
                        .getTemperatureUnitType(SettingActivity.this);

                // 0: 华氏, 1: 摄氏
                switch (unitType) {
                case WeatherConfig.TEMPERATURE_TYPE_CEISIUS:
                    tvHint.setText(R.string.ceisius);
                    break;
                case WeatherConfig.TEMPERATURE_TYPE_FAHRENHEIT:
                    tvHint.setText(R.string.fahrenheit);
                    break;
                }
                break;
            case LIST_ITEM_TYPE_ALARM:
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnCheckedChangeListener(SettingActivity.this);
                checkBox.setTag(LIST_ITEM_TYPE_ALARM);
                tvTitle.setText(R.string.alarm_switch);
                tvHint.setText(R.string.alarm_switch_tip);
                boolean alarmOn = WeatherConfig.isAlarmOn(SettingActivity.this);
                if (alarmOn)
                    checkBox.setChecked(true);
                else
                    checkBox.setChecked(false);
                break;
            case LIST_ITEM_TYPE_ALARM_TIME:
                checkBox.setVisibility(View.GONE);
                tvTitle.setText(R.string.alarm_time);
                // Formats only the hour and minute of timeCal in 24-hour form; for example, 7:05
                // shows as "07:05".
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String timeStr = sdf.format(timeCal.getTime());
                tvHint.setText(timeStr);
                break;
            }

            return convertView;
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Only the unit and alarm-time rows react to a click; checkbox rows change through their
        // checkbox.
        Integer typeView = (Integer)mSettingListAdapter.getItem(position);
        switch (typeView) {
        case LIST_ITEM_TYPE_TEMPERATURE_UNIT:
            // The checked entry is the stored unit type used as an index, so this relies on the
            // type values matching label positions 0 and 1.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.temperatureUnit)
                    .setSingleChoiceItems(mTemperatureUnits,
                            WeatherConfig.getTemperatureUnitType(this),
                            mTemperatureUnitListener).create().show();
            break;
        case LIST_ITEM_TYPE_ALARM_TIME: //选择提醒时间
            // Opening the picker goes through the handler, which builds it on the main thread and
            // keeps it in timeDialog.
            Message msg = new Message();
            msg.what = SHOW_TIMEPICK;
            dateandtimeHandler.sendMessage(msg);
            break;
            
        }
        
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each branch stores the new state and redraws the list, so hints such as the auto update
        // on/off text follow it.
        if ((Integer)buttonView.getTag() == LIST_ITEM_TYPE_AUTO_UPADTE) {
            WeatherConfig.setAutoUpdateStatus(this, isChecked);
            mSettingListAdapter.notifyDataSetChanged();
        }else if ((Integer)buttonView.getTag() == LIST_ITEM_TYPE_ALARM) {
            WeatherConfig.setAlarmStatus(this, isChecked);
            mSettingListAdapter.notifyDataSetChanged();
        }else if ((Integer)buttonView.getTag() == LIST_ITEM_TYPE_AUTO_LOCATION) {
            WeatherConfig.setAutoLocationStatus(this, isChecked);
            mSettingListAdapter.notifyDataSetChanged();
        }
    }

    private DialogInterface.OnClickListener mTemperatureUnitListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // Positions follow mTemperatureUnits: 0 stores Fahrenheit and 1 stores Celsius. Any
            // other value stores nothing but still closes the dialog and redraws.
            switch (whichButton) {
            case 0:
                WeatherConfig.setTemperatureUnitType(SettingActivity.this,
                        WeatherConfig.TEMPERATURE_TYPE_FAHRENHEIT);
                break;
            case 1:
                WeatherConfig.setTemperatureUnitType(SettingActivity.this,
                        WeatherConfig.TEMPERATURE_TYPE_CEISIUS);
                break;
            }

            dialog.dismiss();
            mSettingListAdapter.notifyDataSetChanged();
        }
    };
    
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only the hour and minute change. updateTimeDisplay saves them before the alarm
                // is rescheduled below.
                timeCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                timeCal.set(Calendar.MINUTE, minute);
                updateTimeDisplay();
                // 开启了客户端提醒的情况下修改提醒时间需要重新设置alarm
                if (WeatherConfig.isAlarmOn(SettingActivity.this)) {
                    AlarmTaskApi.updateWeatherAlarmTask(SettingActivity.this,
                            AlarmTaskApi.getNextWeatherNotify(SettingActivity.this));
                }
            }
        };

    private void updateTimeDisplay() {
        // Pads each part to two digits, so hour 7 and minute 5 give "07:05", the same layout
        // onCreate parses back.
        int hour = timeCal.get(Calendar.HOUR_OF_DAY);
        int minute = timeCal.get(Calendar.MINUTE);
        String timeStr = ((hour < 10) ? "0" + hour : hour) + ":"
                + ((minute < 10) ? "0" + minute : minute);
        WeatherConfig.setAlarmTime(this, timeStr);
        mSettingListAdapter.notifyDataSetChanged();
    }
    
    Handler dateandtimeHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_TIMEPICK:
                // The picker opens at timeCal's hour and minute in 24-hour mode, and its result
                // arrives in mTimeSetListener.
                timeDialog = new TimePickerDialog(SettingActivity.this,
                        mTimeSetListener,
                        timeCal.get(Calendar.HOUR_OF_DAY),
                        timeCal.get(Calendar.MINUTE), true);
                timeDialog.show();
                break;
            }
        }       
    };    
}
