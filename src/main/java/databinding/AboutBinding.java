package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freestylelibre3.app.es.R;

/** View binding for res/layout/about.xml. */
public final class AboutBinding {
    private final LinearLayout rootView;
    public final AppToolbarBinding toolbar;
    public final ImageView buildDateIcon;
    public final TextView buildDateLabel;
    public final ImageView ceMark;
    public final ImageView ecrepIcon;
    public final TextView mailingAddress;
    public final ImageView imageViewChRep;
    public final TextView textViewChRepMailngAddress;
    public final TextView medicalDeviceLabel;
    public final ImageView ukCAMark;
    public final TextView appNameValue;
    public final TextView partOfSystemText;
    public final TextView softwareReleaseVersion;
    public final TextView softwareFullVersion;
    public final TextView udiLabel;
    public final TextView udiValue;
    public final TextView registrationNumberLabel;
    public final TextView registrationNumberValue;
    public final TextView productStandardNumberLabel;
    public final TextView productStandardNumberValue;
    public final TextView osVersion;
    public final TextView phoneModel;
    public final TextView appCountry;
    public final TextView manufacturerAddress;
    public final TextView skuNumber;
    public final TextView last3sensors;

    private AboutBinding(LinearLayout rootView,
            AppToolbarBinding toolbar,
            ImageView buildDateIcon,
            TextView buildDateLabel,
            ImageView ceMark,
            ImageView ecrepIcon,
            TextView mailingAddress,
            ImageView imageViewChRep,
            TextView textViewChRepMailngAddress,
            TextView medicalDeviceLabel,
            ImageView ukCAMark,
            TextView appNameValue,
            TextView partOfSystemText,
            TextView softwareReleaseVersion,
            TextView softwareFullVersion,
            TextView udiLabel,
            TextView udiValue,
            TextView registrationNumberLabel,
            TextView registrationNumberValue,
            TextView productStandardNumberLabel,
            TextView productStandardNumberValue,
            TextView osVersion,
            TextView phoneModel,
            TextView appCountry,
            TextView manufacturerAddress,
            TextView skuNumber,
            TextView last3sensors) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.buildDateIcon = buildDateIcon;
        this.buildDateLabel = buildDateLabel;
        this.ceMark = ceMark;
        this.ecrepIcon = ecrepIcon;
        this.mailingAddress = mailingAddress;
        this.imageViewChRep = imageViewChRep;
        this.textViewChRepMailngAddress = textViewChRepMailngAddress;
        this.medicalDeviceLabel = medicalDeviceLabel;
        this.ukCAMark = ukCAMark;
        this.appNameValue = appNameValue;
        this.partOfSystemText = partOfSystemText;
        this.softwareReleaseVersion = softwareReleaseVersion;
        this.softwareFullVersion = softwareFullVersion;
        this.udiLabel = udiLabel;
        this.udiValue = udiValue;
        this.registrationNumberLabel = registrationNumberLabel;
        this.registrationNumberValue = registrationNumberValue;
        this.productStandardNumberLabel = productStandardNumberLabel;
        this.productStandardNumberValue = productStandardNumberValue;
        this.osVersion = osVersion;
        this.phoneModel = phoneModel;
        this.appCountry = appCountry;
        this.manufacturerAddress = manufacturerAddress;
        this.skuNumber = skuNumber;
        this.last3sensors = last3sensors;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static AboutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AboutBinding bind(View rootView) {
        return new AboutBinding(
                (LinearLayout) rootView,
                AppToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.buildDateIcon),
                rootView.findViewById(R.id.buildDateLabel),
                rootView.findViewById(R.id.ceMark),
                rootView.findViewById(R.id.ecrepIcon),
                rootView.findViewById(R.id.mailingAddress),
                rootView.findViewById(R.id.imageViewChRep),
                rootView.findViewById(R.id.textViewChRepMailngAddress),
                rootView.findViewById(R.id.medicalDeviceLabel),
                rootView.findViewById(R.id.ukCAMark),
                rootView.findViewById(R.id.appNameValue),
                rootView.findViewById(R.id.partOfSystemText),
                rootView.findViewById(R.id.softwareReleaseVersion),
                rootView.findViewById(R.id.softwareFullVersion),
                rootView.findViewById(R.id.udiLabel),
                rootView.findViewById(R.id.udiValue),
                rootView.findViewById(R.id.registrationNumberLabel),
                rootView.findViewById(R.id.registrationNumberValue),
                rootView.findViewById(R.id.productStandardNumberLabel),
                rootView.findViewById(R.id.productStandardNumberValue),
                rootView.findViewById(R.id.osVersion),
                rootView.findViewById(R.id.phoneModel),
                rootView.findViewById(R.id.appCountry),
                rootView.findViewById(R.id.manufacturerAddress),
                rootView.findViewById(R.id.skuNumber),
                rootView.findViewById(R.id.last3sensors));
    }
}
