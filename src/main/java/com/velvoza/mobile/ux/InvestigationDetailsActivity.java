/*
 * Hosts InvestigationDetailsFragment in the alarm details layout, passing it the investigation
 * from the launching intent. Adds an up button, inflates the investigation details menu and
 * records the latest toggle value.
 */
package com.velvoza.mobile.ux;

import app.ui.ToggleListener;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.siemens.siveillancevms.R;

/** Presents details for a selected investigation. */
public class InvestigationDetailsActivity extends LocalizedActivity implements ToggleListener {

    /**
     * Last value reported through onToggle.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_details_form);
        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(myChildToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle arguments = new Bundle();
        // The intent's investigationItem extra reaches the fragment under the key investigation.
        arguments.putSerializable("investigation", getIntent().getSerializableExtra("investigationItem"));
        Fragment fragment = new InvestigationDetailsFragment();
        fragment.setArguments(arguments);
        // replace swaps out any fragment already in the container, so a recreated activity shows a
        // single details fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.alarm_details_fragment, fragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_investigation_details, menu);
        return true;
    }

    @Override
    public void onToggle(boolean value) {
        changed = value;
    }

}
