package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/send_troubleshooting_data.xml. */
public final class SendTroubleshootingDataBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final EditText edtCaseNumber;
    public final EditText edtAccessCode;
    public final Button btnSendTroubleshootingData;

    private SendTroubleshootingDataBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.toolbar = AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar));
        this.edtCaseNumber = rootView.findViewById(R.id.edtCaseNumber);
        this.edtAccessCode = rootView.findViewById(R.id.edtAccessCode);
        this.btnSendTroubleshootingData = rootView.findViewById(R.id.btnSendTroubleshootingData);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static SendTroubleshootingDataBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.send_troubleshooting_data, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SendTroubleshootingDataBinding bind(View rootView) {
        return new SendTroubleshootingDataBinding(rootView);
    }
}
