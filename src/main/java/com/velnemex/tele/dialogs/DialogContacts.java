/*
 * Shows a full-screen contact dialog with four buttons, each of which opens an e-mail to a fixed
 * support address. The subject is the app name, the app version and a category word. The body is
 * four blank lines followed by a device summary built by getInfos. display stores the caller's
 * activity and shows the dialog under the "contacts" tag. onCreateView then reassigns mActivity
 * from getActivity before any button can be pressed, so the mail and network calls use the current
 * host.
 */
package com.velnemex.tele.dialogs;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;

import com.velnemex.tele.R;
import com.velnemex.tele.utils.Utils;
import com.webwag.tools.baseproject.MyBaseDialog;

import java.util.Locale;

public class DialogContacts extends MyBaseDialog {

    public static final String LOG_TAG = "DialogContacts";

    // Member variables.
    private Activity mActivity;


    /**
     * mActivity is assigned here and again in onCreateView, so a dialog that the system recreates
     * (after a rotation) still has it for the mail and network-info calls below.
     */
    public static DialogContacts display(FragmentManager fragmentManager, Activity activity) {
        DialogContacts dialog = new DialogContacts();
        dialog.mActivity = activity;
        Bundle args = new Bundle();
        args.putBoolean("arg_is_fullscreen", true);
        dialog.setArguments(args);
        dialog.setCancelable(true);
        dialog.show(fragmentManager, "contacts");

        return dialog;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.dialog_contacts, container);

        // Close button.
        ImageButton closeView = view.findViewById(R.id.contact_close);
        // Closing only dismisses; no result is reported to the caller.
        closeView.setOnClickListener(v -> dismiss());

        // Bug, information, opinion and idea e-mails.
        view.findViewById(R.id.contact_other_bug).setOnClickListener(v -> Utils.sendEmail(mActivity, "mobile-support@publisher.example", getString(R.string.app_name) + " - " + Utils.getVersion(mActivity) + " - Bug", "\n\n\n\n" + getInfos()));
        view.findViewById(R.id.contact_ask_info).setOnClickListener(v -> Utils.sendEmail(mActivity, "mobile-support@publisher.example", getString(R.string.app_name) + " - " + Utils.getVersion(mActivity) + " - Renseignement", "\n\n\n\n" + getInfos()));
        view.findViewById(R.id.contact_give_avis).setOnClickListener(v -> Utils.sendEmail(mActivity, "mobile-support@publisher.example", getString(R.string.app_name) + " - " + Utils.getVersion(mActivity) + " - Avis", "\n\n\n\n" + getInfos()));
        view.findViewById(R.id.contact_purpose_idear).setOnClickListener(v -> Utils.sendEmail(mActivity, "mobile-support@publisher.example", getString(R.string.app_name) + " - " + Utils.getVersion(mActivity) + " - Idée", "\n\n\n\n" + getInfos()));

        return view;
    }

    /**
     * Builds four "Label: value" lines, each ending in a newline: device name, Android release,
     * network type name, and default-locale language name. The result is appended to each mail
     * body when its button is clicked. The network line reads from mActivity, so it relies on
     * onCreateView having set that field.
     */
    private String getInfos() {
        StringBuffer infos = new StringBuffer();
        infos.append("Device: ");
        infos.append(Utils.getDeviceName());
        infos.append("\n");
        infos.append("Version Android: ");
        infos.append(Build.VERSION.RELEASE);
        infos.append("\n");
        infos.append("Network: ");
        infos.append(Utils.getNetworkInfo(mActivity).getTypeName());
        infos.append("\n");
        infos.append("Language: ");
        infos.append(Locale.getDefault().getDisplayLanguage());
        infos.append("\n");

        return infos.toString();
    }
}
