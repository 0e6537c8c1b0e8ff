package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/alarm_config.xml. */
public final class AlarmConfigBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TextView txtAlarmTime;
    public final EditText editAlarmName;
    public final CompoundButton alarmRepeatSwitch;
    public final TableLayout alarmRepeatTable;
    public final CheckBox chkAlarmRepeatAll;
    public final CheckBox chkAlarmRepeatMon;
    public final CheckBox chkAlarmRepeatTues;
    public final CheckBox chkAlarmRepeatWed;
    public final CheckBox chkAlarmRepeatThur;
    public final CheckBox chkAlarmRepeatFri;
    public final CheckBox chkAlarmRepeatSat;
    public final CheckBox chkAlarmRepeatSun;
    public final Button btnAlarmDone;
    public final Button btnCancelAlarm;

    private AlarmConfigBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.txtAlarmTime = rootView.findViewById(R.id.txtAlarmTime);
        this.editAlarmName = rootView.findViewById(R.id.editAlarmName);
        this.alarmRepeatSwitch = rootView.findViewById(R.id.alarmRepeatSwitch);
        this.alarmRepeatTable = rootView.findViewById(R.id.alarmRepeatTable);
        this.chkAlarmRepeatAll = rootView.findViewById(R.id.chkAlarmRepeatAll);
        this.chkAlarmRepeatMon = rootView.findViewById(R.id.chkAlarmRepeatMon);
        this.chkAlarmRepeatTues = rootView.findViewById(R.id.chkAlarmRepeatTues);
        this.chkAlarmRepeatWed = rootView.findViewById(R.id.chkAlarmRepeatWed);
        this.chkAlarmRepeatThur = rootView.findViewById(R.id.chkAlarmRepeatThur);
        this.chkAlarmRepeatFri = rootView.findViewById(R.id.chkAlarmRepeatFri);
        this.chkAlarmRepeatSat = rootView.findViewById(R.id.chkAlarmRepeatSat);
        this.chkAlarmRepeatSun = rootView.findViewById(R.id.chkAlarmRepeatSun);
        this.btnAlarmDone = rootView.findViewById(R.id.btnAlarmDone);
        this.btnCancelAlarm = rootView.findViewById(R.id.btnCancelAlarm);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static AlarmConfigBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.alarm_config, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AlarmConfigBinding bind(View rootView) {
        return new AlarmConfigBinding((LinearLayout) rootView);
    }
}
