/*
 * Hosts a new event details fragment in the event_details_form layout and hands it the launching
 * intent's extras as its arguments; the toolbar's Up button finishes the activity.
 */
package com.velvoza.mobile.ux;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.siemens.siveillancevms.R;

public class EventDetailsActivity extends LocalizedActivity
{
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.event_details_form);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
     
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
     
        Bundle extras = getIntent().getExtras();
        // A fresh fragment is created on every onCreate, including after recreation, and replace
        // swaps out any fragment already in the container.
        Fragment f = new EventDetailsFragment();
        if (extras != null)
        {
            f.setArguments(extras);
        }
        
        getSupportFragmentManager().beginTransaction().replace(R.id.event_details_fragment, f).commit();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true with no items inflated lets the options menu be shown but leaves it
        // empty.
        return true;
    }
    
}
