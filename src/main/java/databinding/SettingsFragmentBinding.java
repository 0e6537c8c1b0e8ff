package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/settings_fragment.xml. */
public final class SettingsFragmentBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final LinearLayout unitMeasurementLayout;
    public final TextView settingsGlucoseUnitText;
    public final LinearLayout reportSettingsLayout;
    public final TextView txtTargetGlucoseRange;
    public final LinearLayout carbohydrateUnitsLayout;
    public final TextView txtCarbohydratesValues;
    public final TextView txtAccountPassword;
    public final TextView txtAccountSettings;
    public final TextView txtSettingAccountOptions;

    private SettingsFragmentBinding(LinearLayout rootView, AppToolbarBinding toolbar,
            LinearLayout unitMeasurementLayout, TextView settingsGlucoseUnitText,
            LinearLayout reportSettingsLayout, TextView txtTargetGlucoseRange,
            LinearLayout carbohydrateUnitsLayout, TextView txtCarbohydratesValues,
            TextView txtAccountPassword, TextView txtAccountSettings, TextView txtSettingAccountOptions) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.unitMeasurementLayout = unitMeasurementLayout;
        this.settingsGlucoseUnitText = settingsGlucoseUnitText;
        this.reportSettingsLayout = reportSettingsLayout;
        this.txtTargetGlucoseRange = txtTargetGlucoseRange;
        this.carbohydrateUnitsLayout = carbohydrateUnitsLayout;
        this.txtCarbohydratesValues = txtCarbohydratesValues;
        this.txtAccountPassword = txtAccountPassword;
        this.txtAccountSettings = txtAccountSettings;
        this.txtSettingAccountOptions = txtSettingAccountOptions;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static SettingsFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.settings_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SettingsFragmentBinding bind(View rootView) {
        return new SettingsFragmentBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.unitMeasurementLayout),
                rootView.findViewById(R.id.settingsGlucoseUnitText),
                rootView.findViewById(R.id.reportSettingsLayout),
                rootView.findViewById(R.id.txtTargetGlucoseRange),
                rootView.findViewById(R.id.carbohydrateUnitsLayout),
                rootView.findViewById(R.id.txtCarbohydratesValues),
                rootView.findViewById(R.id.txtAccountPassword),
                rootView.findViewById(R.id.txtAccountSettings),
                rootView.findViewById(R.id.txtSettingAccountOptions));
    }
}
