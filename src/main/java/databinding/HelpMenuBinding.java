package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/help_menu.xml. */
public final class HelpMenuBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final RecyclerView helpRecyclerView;

    private HelpMenuBinding(LinearLayout rootView,
            AppToolbarBinding toolbar,
            RecyclerView helpRecyclerView) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.helpRecyclerView = helpRecyclerView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static HelpMenuBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.help_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static HelpMenuBinding bind(View rootView) {
        return new HelpMenuBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.helpRecyclerView));
    }
}
