/*
 * Lets the user choose, as a dialog of checkboxes, which access-event categories the event filter
 * keeps. onCreateView reads the current EventFilter and the application's filter categories, sorts
 * the categories, and adds one checkbox per named category, whose id is the category's position in
 * the sorted list. Done copies each checkbox state into the filter, applies it, reports result
 * code 10 to the target fragment, closes and starts a background refetch; Cancel only cancels.
 * With no categories it shows an error toast, refetches and dismisses instead.
 */
package com.velvoza.mobile.ux;

import app.ui.ViewUtils;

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

import alarmfilter.EventFilter;
import alarmfilter.FilterItemList;

import app.model.RelatedCamera;

import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

import java.util.Collections;
import java.util.Comparator;

public class EventsFilterDialogFragment extends DialogFragment {

    /**
     * Set in onCreateView and used by reloadSettings and by Done, so both rely on onCreateView
     * having run.
     */
    private MainApplication mainApplication;

    /**
     * Fetches the alarm filters on a named background thread and returns at once, so the dialog
     * never waits for it.
     */
    private void reloadSettings() {
        new Thread("ReloadingSettings") {

            @Override
            public void run() {
                EventsFilterDialogFragment.this.mainApplication.fetchAlarmFilters();
                super.run();
            }
        }.start();
    }

    /**
     * The id is the category's index in filterItemList.items, and Done uses it to map back to the
     * category. For example, the text size is 24 px at density 1.5, which gives 16 sp.
     */
    private void addCategoryCheckBox(LinearLayout parent, int id, String accessEventCategoryName, boolean checked) {
        CheckBox checkbox = new CheckBox(getActivity());
        checkbox.setId(id);
        checkbox.setText(accessEventCategoryName);
        checkbox.setChecked(checked);
        Resources res = getResources();
        checkbox.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (res.getDimension(R.dimen.text_size_big) / res.getDisplayMetrics().density));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the bottom margin is set, taken in pixels from the dimension resource, to space the
        // checkboxes vertically.
        params.setMargins(0,0,0, (int) res.getDimension(R.dimen.alarm_filter_dialog_list_item_margin));
        checkbox.setLayoutParams(params);
        parent.addView(checkbox);
    }

    /**
     * Creates the dialog with empty arguments and the dialog style; a target fragment must be set
     * before Done is pressed, because Done reports to it.
     */
    static EventsFilterDialogFragment newInstance() {
        EventsFilterDialogFragment f = new EventsFilterDialogFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        f.setStyle(STYLE_NORMAL, R.style.Dialog);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.events_filter_dialog, container, false);
        // The shared current filter; Done writes the checkbox states into this same object.
        final EventFilter eventFilter = EventFilter.getCurrent();
        mainApplication = ((MainApplication) getActivity().getApplication());
        final FilterItemList filterItemList = mainApplication.getAlarmFilters();
        // Without filters, the dialog shows a toast, starts a refetch and calls dismissAllowingStateLoss(). The inflated
        // view is still returned.
        if (filterItemList == null || filterItemList.items == null || filterItemList.items.isEmpty()) {
            ViewUtils.makeToast(getActivity(), getString(R.string.error_filter_settings), 0).show();
            reloadSettings();
            dismissAllowingStateLoss();
            return v;
        }
        final LinearLayout eventsList = (LinearLayout) v.findViewById(R.id.events_list);
        if (filterItemList != null && filterItemList.items != null) {
            // This category id always sorts first, the rest by name
            Collections.sort(filterItemList.items, new Comparator<RelatedCamera>() {
                @Override
                public int compare(RelatedCamera lhs, RelatedCamera rhs) {
                    // Categories that are null or have no name sort last, then the fixed id comes
                    // first, then the rest by name ignoring case; e.g. beta, Alpha and an unnamed
                    // one give Alpha, beta, unnamed.
                    boolean lhsUnnamed = lhs == null || lhs.getProperty("AccessControlEventCategoryName") == null;
                    boolean rhsUnnamed = rhs == null || rhs.getProperty("AccessControlEventCategoryName") == null;
                    if (lhsUnnamed || rhsUnnamed) {
                        return lhsUnnamed == rhsUnnamed ? 0 : (lhsUnnamed ? 1 : -1);
                    }
                    boolean lhsFirst = lhs.getId().toString().equals("a5e0aad1-d86f-4c61-a768-84889107dfbf");
                    boolean rhsFirst = rhs.getId().toString().equals("a5e0aad1-d86f-4c61-a768-84889107dfbf");
                    if (lhsFirst || rhsFirst) {
                        return lhsFirst == rhsFirst ? 0 : (lhsFirst ? -1 : 1);
                    }
                    return lhs.getProperty("AccessControlEventCategoryName").compareToIgnoreCase(rhs.getProperty("AccessControlEventCategoryName"));
                }
            });

            // The loop index becomes the id, so skipped categories leave gaps: an empty name sorts
            // before other names but gets no box, so for [fixed id, empty, Alpha] the boxes get
            // ids 0 and 2.
            for (int i = 0; i < filterItemList.items.size(); i++) {
                RelatedCamera category = filterItemList.items.get(i);
                String accessEventCategoryName = category.getProperty("AccessControlEventCategoryName");
                if (accessEventCategoryName != null && !accessEventCategoryName.isEmpty()) {
                    // The box starts checked when the filter reports the category's state as
                    // enabled.
                    boolean checked = eventFilter.isStateEnabled(category.getId());
                    addCategoryCheckBox(eventsList, i, accessEventCategoryName, checked);
                }
            }
        }

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the filter unchanged.
                EventsFilterDialogFragment.this.getDialog().cancel();
            }
        });

        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only CheckBox children are read, and each id indexes back into the list that was
                // sorted in place above.
                int checkboxCount = eventsList.getChildCount();
                for (int i=0; i < checkboxCount; i++) {
                    View view = eventsList.getChildAt(i);
                    if (view instanceof CheckBox) {
                        CheckBox checkbox = (CheckBox) view;
                        eventFilter.setStateFiltered(filterItemList.items.get(checkbox.getId()).getId(), checkbox.isChecked());
                    }
                }
                // Applied against the application's current filter list, fetched again here rather
                // than taken from the captured one.
                eventFilter.apply(getActivity(), mainApplication.getAlarmFilters().items);
                // Request code 10 with RESULT_OK is delivered straight to the target fragment,
                // which must be set.
                getTargetFragment().onActivityResult(10, Activity.RESULT_OK, null);
                EventsFilterDialogFragment.this.getDialog().dismiss();
                reloadSettings();
            }
        });

        // getDialog already holds the dialog that DialogFragment created before onCreateView.
        getDialog().setTitle(R.string.events_filters_dialog_title);
        return v;
    }
}
