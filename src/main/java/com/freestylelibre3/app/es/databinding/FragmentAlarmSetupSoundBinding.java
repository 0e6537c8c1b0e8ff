package com.freestylelibre3.app.es.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.freestylelibre3.app.es.R;

import databinding.AppToolbarBinding;

/** View binding for res/layout/fragment_alarm_setup_sound.xml. */
public final class FragmentAlarmSetupSoundBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final RecyclerView soundListView;
    public final Button cancelAction;
    public final Button saveAction;

    private FragmentAlarmSetupSoundBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.soundListView = rootView.findViewById(R.id.soundListView);
        this.cancelAction = rootView.findViewById(R.id.cancelAction);
        this.saveAction = rootView.findViewById(R.id.saveAction);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentAlarmSetupSoundBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_alarm_setup_sound, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentAlarmSetupSoundBinding bind(View rootView) {
        return new FragmentAlarmSetupSoundBinding((LinearLayout) rootView);
    }
}
