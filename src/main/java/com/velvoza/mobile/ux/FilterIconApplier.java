/*
 * Runs on the UI thread after FilterStateLoader finishes and sets the filter menu icon: the active
 * drawable when a filter is in effect, the plain one otherwise.
 */
package com.velvoza.mobile.ux;

import com.siemens.siveillancevms.R;

class FilterIconApplier implements Runnable {

    final FilterStateLoader loader;
    final boolean active;

    FilterIconApplier(FilterStateLoader loader, boolean active) {
        this.loader = loader;
        this.active = active;
    }

    @Override
    public void run() {

        loader.menuItem.setIcon(
                loader.fragment.getResources().getDrawable(
                        this.active ? R.drawable.ic_filter_active : R.drawable.ic_filter));
    }
}
