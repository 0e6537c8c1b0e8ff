package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.freestylelibre3.app.es.R;
import com.google.android.material.tabs.TabLayout;

/** View binding for res/layout/fragment_reports.xml. */
public final class FragmentReportsBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final TabLayout tabLayout;
    public final ViewPager viewPager;

    private FragmentReportsBinding(LinearLayout rootView, AppToolbarBinding toolbar, TabLayout tabLayout, ViewPager viewPager) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentReportsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_reports, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentReportsBinding bind(View rootView) {
        return new FragmentReportsBinding((LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.tabLayout),
                rootView.findViewById(R.id.viewPager));
    }
}
