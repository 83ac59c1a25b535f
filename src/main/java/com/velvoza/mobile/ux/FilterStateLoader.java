/*
 * Works out off the UI thread whether an event filter is in effect, then passes the answer to
 * FilterIconApplier on the UI thread. A filter counts as present only when connected, the current
 * filter's states string is non-empty and it does not contain every state in a freshly fetched
 * filter list. Nothing is posted once the fragment has lost its activity.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.view.MenuItem;

import alarmfilter.EventFilter;
import alarmfilter.FilterItemList;

import com.velvoza.mobile.ConnectionManager;

class FilterStateLoader implements Runnable {

    final AccessControlListFragment fragment;
    final MenuItem menuItem;

    FilterStateLoader(AccessControlListFragment fragment, MenuItem menuItem) {
        this.fragment = fragment;
        this.menuItem = menuItem;
    }

    @Override
    public void run() {
        boolean filterPresent = false;

        if (ConnectionManager.isAnyConnected()) {
            EventFilter current = EventFilter.getCurrent();

            if (!current.getStatesString().isEmpty()) {

                // Fetched on every run rather than taken from the fragment's cached filter list.
                FilterItemList objects = this.fragment.application.fetchAlarmFilters();

                filterPresent = !current.containsAllStates( objects.items );
            }
        }

        Activity activity = this.fragment.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new FilterIconApplier(this, filterPresent));
    }
}
