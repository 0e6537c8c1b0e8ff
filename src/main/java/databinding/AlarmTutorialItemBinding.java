package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/alarm_tutorial_item.xml. */
public final class AlarmTutorialItemBinding {
    private final LinearLayout rootView;
    public final ImageView imgAlarmImage;
    public final LottieAnimationView lottieAnimationView;
    public final TextView txtAlarmTitle;
    public final TextView txtAlarmSubTitle;
    public final TextView txtAlarmSubTitleOne;

    private AlarmTutorialItemBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.imgAlarmImage = rootView.findViewById(R.id.imgAlarmImage);
        this.lottieAnimationView = rootView.findViewById(R.id.lottieAnimationView);
        this.txtAlarmTitle = rootView.findViewById(R.id.txtAlarmTitle);
        this.txtAlarmSubTitle = rootView.findViewById(R.id.txtAlarmSubTitle);
        this.txtAlarmSubTitleOne = rootView.findViewById(R.id.txtAlarmSubTitleOne);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static AlarmTutorialItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.alarm_tutorial_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AlarmTutorialItemBinding bind(View rootView) {
        return new AlarmTutorialItemBinding((LinearLayout) rootView);
    }
}
