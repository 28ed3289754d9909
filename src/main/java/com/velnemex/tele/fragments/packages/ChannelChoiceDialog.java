/*
 * Dialog for choosing the channels of the selected package. It resets unsaved check marks, then
 * lists the selected channels first followed by every unchecked channel, and shows a live count.
 * Save stores the adapter's checked channels in list order, tells the host activity through
 * ChannelChoiceListener, and closes.
 */
package com.velnemex.tele.fragments.packages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velnemex.tele.R;
import com.velnemex.tele.adapters.packages.ChannelAdapter;
import com.velnemex.tele.application.Constant;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.model.packages.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel choice of the selected package: the selected channels first, in their order, then the
 * others; checked channels move up. Save keeps the checked channels in the list's order.
 */
public class ChannelChoiceDialog extends DialogFragment implements ChannelListener {

    public static final String LOG_TAG = "ChannelChoiceDialog";

    public interface ChannelChoiceListener {
        void onChannelsChosen();
    }

    private ChannelAdapter mAdapter;
    private TextView mCount;

    public static ChannelChoiceDialog display(FragmentManager fragmentManager) {
        ChannelChoiceDialog dialog = new ChannelChoiceDialog();
        dialog.show(fragmentManager, LOG_TAG);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_channel_choice, container, false);
        ListView list = view.findViewById(R.id.channel_list);
        mCount = view.findViewById(R.id.channel_count);

        // The check marks of a choice left unsaved are put back to the saved selection.
        Datas.getInstance().setSelectedChannels(false, new ArrayList<>(Datas.getInstance().getSelectedChannels()));
        List<Channel> selected = Datas.getInstance().getSelectedChannels();
        // For example, selection [B, D] and channels [A, B, C, D], with B and D checked, give [B,
        // D, A, C]. This relies on selected channels having mIsChecked set, so none appears twice.
        ArrayList<Channel> channels = new ArrayList<>(selected);
        for (Channel channel : Datas.getInstance().getChannels()) {
            if (!channel.mIsChecked) {
                channels.add(channel);
            }
        }
        // The adapter also gets the size of the selected block, which is 2 in the example.
        mAdapter = new ChannelAdapter(getActivity(), channels, selected.size(), this, list, view);
        list.setAdapter(mAdapter);
        showCount();

        view.findViewById(R.id.channel_save).setOnClickListener(v -> {
            // Only Save stores the choice. A dialog closed any other way leaves the stored
            // selection as it was, and its check marks are reset on the next open.
            Datas.getInstance().setSelectedChannels(true, mAdapter.getSelectedChannels());
            if (getActivity() instanceof ChannelChoiceListener) {
                ((ChannelChoiceListener) getActivity()).onChannelsChosen();
            }
            dismiss();
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // Tablets get the fixed settings width and phones full width; the height is always
            // full.
            int width = Constant.IS_TABLET ? getResources().getDimensionPixelSize(R.dimen.settings_width)
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onChannelStateChanged(boolean isChecked) {
        // Each toggle recounts the adapter's checked channels.
        showCount();
    }

    private void showCount() {
        mCount.setText(getString(R.string.channel_choice_count, mAdapter.getSelectedChannels().size()));
    }
}
