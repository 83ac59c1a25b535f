/*
 * Shows the alarm states and priorities as two columns of checkboxes, each pre-checked from the
 * shared AlarmFilter, and writes the choices back when Done is pressed. The lists come from the
 * application's alarm options map, read once when the view is created. Done updates the filter
 * entry for each checkbox, applies the filter, reports to the target fragment, dismisses the
 * dialog and then refetches the alarm options on a background thread. Cancel closes the dialog
 * without touching the filter.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import alarmfilter.AlarmFilter;

import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import java.util.List;
import java.util.Map;

import alarms.AlarmFilterItem;

public class AlarmFilterDialog extends DialogFragment {
    private MainApplication app = null;

    /**
     * Set from the "States" and "Priorities" entries of the options map in onCreateView. A list
     * stays null when the map is null or empty or lacks its key, and then that column gets no
     * checkboxes.
     */
    private List<AlarmFilterItem> states = null;
    private List<AlarmFilterItem> priorities = null;

    private void addCheckBox(LinearLayout parent, int id, String capital, boolean check) {
        CheckBox chkBox = new CheckBox(getActivity());
        // The id is the item's index in its own list (priorities offset by the state count), not
        // the item's id. The Done handler maps it back to states or priorities by that index.
        chkBox.setId(id);
        chkBox.setText(capital);
        chkBox.setChecked(check);

        Resources resource = getResources();
        // getDimension returns pixels, so dividing by density and applying the result as SP keeps
        // the dimension's dp value. For example, 24 px at density 1.5 gives 16, shown as 16 sp.
        chkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (resource.getDimension(R.dimen.text_size_big) / resource.getDisplayMetrics().density));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only a bottom margin is set, which spaces the boxes vertically within the column.
        layoutParams.setMargins(0, 0, 0, (int) resource.getDimension(R.dimen.alarm_filter_dialog_list_item_margin));
        chkBox.setLayoutParams(layoutParams);

        parent.addView(chkBox);

    }

    static AlarmFilterDialog newInstance() {
        AlarmFilterDialog fragment = new AlarmFilterDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The style is set here, before the dialog is created, so it applies to the dialog window.
        fragment.setStyle(STYLE_NORMAL, R.style.Dialog);
        return fragment;
    }

    /**
     * The fetch runs off the UI thread, so Done returns at once while the options are refreshed
     * for the next opening.
     */
    private void reloadSettings() {
        new Thread("ReloadingSettings") {
            public void run() {
                app.fetchAlarmOptions();
                super.run();
            }
        }.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mDialogView = inflater.inflate(R.layout.alarms_filter_dialog, container, false);

        // Kept in a field because the Done handler and reloadSettings use it after this method
        // returns.
        app = (MainApplication) getActivity().getApplication();
        AlarmFilter filter = AlarmFilter.getInstance();

        Map<String, List<AlarmFilterItem>> options = app.getAlarmOptions();
        if (options != null && options.size() > 0) {
            states = options.get("States");
            priorities = options.get("Priorities");
        }

        final LinearLayout stateList = (LinearLayout) mDialogView.findViewById(R.id.state_list);
        if (states != null) {
            int itemsCount = states.size();
            for (int i = 0; i < itemsCount; i++) {
                AlarmFilterItem item = states.get(i);
                addCheckBox(stateList, i, item.getName(), filter.isStateEnabled(item.getId()));
            }
        }

        // For example, with 4 states the priority boxes get ids 4, 5, 6 and so on. The Done
        // handler subtracts the same offset to find each priority again.
        final int priorityIdOffset = states != null ? states.size() : 0;
        final LinearLayout priorityList = (LinearLayout) mDialogView.findViewById(R.id.priority_list);
        if (priorities != null) {
            int itemsCount = priorities.size();
            for (int i = 0; i < itemsCount; i++) {
                AlarmFilterItem item = priorities.get(i);
                addCheckBox(priorityList, priorityIdOffset + i, item.getName(), filter.isPriorityEnabled(item.getId()));
            }
        }

        Button btnCancel = (Button) mDialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling skips every filter update, so the filter keeps its earlier settings.
                getDialog().cancel();
            }
        });

        Button btnApply = (Button) mDialogView.findViewById(R.id.btnDone);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cnt = stateList.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    View v2 = stateList.getChildAt(i);
                    // Only CheckBox children are read, so any other view in the column is skipped.
                    if (v2 instanceof CheckBox) {
                        CheckBox chk = (CheckBox) v2;
                        filter.setStateFiltered(states.get(chk.getId()).getId(), chk.isChecked());
                    }
                }

                cnt = priorityList.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    View v2 = priorityList.getChildAt(i);
                    if (v2 instanceof CheckBox) {
                        CheckBox chk = (CheckBox) v2;
                        filter.setPriorityFiltered(priorities.get(chk.getId() - priorityIdOffset)
                                .getId(), chk.isChecked());
                    }
                }

                // The filter is applied before the target fragment hears of it, so the result
                // handler sees the new settings. Request code 10 with RESULT_OK is the signal, and
                // a target fragment must have been set by whoever showed the dialog.
                filter.apply(getActivity(), app.getAlarmOptions());
                getTargetFragment().onActivityResult(10, Activity.RESULT_OK, null);

                getDialog().dismiss();

                // The refetch starts only after dismissal, so the dialog never waits for it.
                reloadSettings();
            }
        });

        getDialog().setTitle(R.string.filters_dialog_title);

        return mDialogView;
    }
}
