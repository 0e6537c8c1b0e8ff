package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import com.freestylelibre3.app.es.R;

/** View binding for res/layout/carbohydrates_tour.xml. */
public final class CarbohydratesTourBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final RadioGroup radioGroup;
    public final RadioButton grams;
    public final RadioButton servings;
    public final TextView txtServingSize;
    public final SeekBar servingSizeBar;
    public final TextView txtServingSizeMessage;
    public final Button btnNext;

    private CarbohydratesTourBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.radioGroup = rootView.findViewById(R.id.radioGroup);
        this.grams = rootView.findViewById(R.id.grams);
        this.servings = rootView.findViewById(R.id.servings);
        this.txtServingSize = rootView.findViewById(R.id.txtServingSize);
        this.servingSizeBar = rootView.findViewById(R.id.servingSizeBar);
        this.txtServingSizeMessage = rootView.findViewById(R.id.txtServingSizeMessage);
        this.btnNext = rootView.findViewById(R.id.btnNext);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static CarbohydratesTourBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.carbohydrates_tour, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CarbohydratesTourBinding bind(View rootView) {
        return new CarbohydratesTourBinding(rootView);
    }
}
