package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/home_fragment.xml. */
public final class HomeFragmentBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final FrameLayout homeContent;

    private HomeFragmentBinding(LinearLayout rootView, AppToolbarBinding toolbar, FrameLayout homeContent) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.homeContent = homeContent;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static HomeFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.home_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static HomeFragmentBinding bind(View rootView) {
        return new HomeFragmentBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.homeContent));
    }
}
