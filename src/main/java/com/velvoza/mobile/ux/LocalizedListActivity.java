/*
 * Activity that finds and caches a list view by the platform list id, and re-applies the locale
 * before base handling of configuration changes.
 */
package com.velvoza.mobile.ux;

import android.content.res.Configuration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Activity with a list view that refreshes the application resources on
 * configuration changes.
 */
public class LocalizedListActivity extends BaseActivity {

    private ListView listView;

    protected ListView getListView() {
        // Looked up once and cached; stays null and is looked up again if the layout has no view
        // with the platform list id.
        if (listView == null) {
            listView = (ListView) findViewById(android.R.id.list);
        }
        return listView;
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        getVApp().applyLocale(null);
        super.onConfigurationChanged(newConfig);
    }


}
