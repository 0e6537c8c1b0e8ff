package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/item_apply_sensor.xml. */
public final class ItemApplySensorBinding {
    private final LinearLayout rootView;
    public final ImageView sensorImgContainer;
    public final TextView txtSensorTitle;
    public final TextView txtSensorSubTitle;

    private ItemApplySensorBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.sensorImgContainer = rootView.findViewById(R.id.sensorImgContainer);
        this.txtSensorTitle = rootView.findViewById(R.id.txtSensorTitle);
        this.txtSensorSubTitle = rootView.findViewById(R.id.txtSensorSubTitle);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemApplySensorBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_apply_sensor, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemApplySensorBinding bind(View rootView) {
        return new ItemApplySensorBinding(rootView);
    }
}
