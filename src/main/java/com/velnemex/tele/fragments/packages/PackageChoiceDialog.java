/*
 * Dialog listing Datas' packages. A tap stores the package id, redraws the rows and asks
 * ChannelsManager to refresh. On success the host activity is told through PackageChoiceListener
 * and the dialog closes. On failure an error message shows and the dialog stays open.
 */
package com.velnemex.tele.fragments.packages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velnemex.tele.R;
import com.velnemex.tele.adapters.packages.PackageAdapter;
import com.velnemex.tele.application.Constant;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.managers.ChannelsManager;
import com.velnemex.tele.utils.Utils;

/**
 * Package choice: a tap selects and saves the package, then reloads its channels. The screen
 * that opened it is told through PackageChoiceListener once the channels are loaded.
 */
public class PackageChoiceDialog extends DialogFragment {

    public static final String LOG_TAG = "PackageChoiceDialog";

    public interface PackageChoiceListener {
        void onPackageChosen();
    }

    private PackageAdapter mAdapter;

    public static PackageChoiceDialog display(FragmentManager fragmentManager) {
        PackageChoiceDialog dialog = new PackageChoiceDialog();
        dialog.show(fragmentManager, LOG_TAG);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_package_choice, container, false);
        ListView list = view.findViewById(R.id.package_list);
        mAdapter = new PackageAdapter(getActivity(), Datas.getInstance().getPackages());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, row, position, id) -> selectPackage(mAdapter.getItem(position)));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            int width = Constant.IS_TABLET ? getResources().getDimensionPixelSize(R.dimen.settings_width)
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            // Unlike the channel dialog, the height wraps the list instead of filling the screen.
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void selectPackage(com.velnemex.tele.model.packages.Package pkg) {
        // The id is stored before the refresh and is not rolled back if the refresh fails.
        Datas.getInstance().setSelectedPackageId(pkg.id);
        // The rows are redrawn at once, before the refresh ends.
        mAdapter.notifyDataSetChanged();
        ChannelsManager.refresh(false, new ChannelsManager.Listener() {
            @Override
            public void onSuccess() {
                if (getActivity() instanceof PackageChoiceListener) {
                    ((PackageChoiceListener) getActivity()).onPackageChosen();
                }
                // The reply may come after the state is saved, when a plain dismiss() would throw
                // IllegalStateException.
                dismissAllowingStateLoss();
            }

            @Override
            public void onError() {
                // The dialog stays open, so the user can tap a package again.
                Utils.showErrorMessage(R.string.error_data_loading);
            }
        });
    }
}
