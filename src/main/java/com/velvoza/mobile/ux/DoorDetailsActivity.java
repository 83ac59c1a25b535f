/*
 * Shows a door's details screen. It hosts a details fragment in the door_details_form layout,
 * passes the launching intent's extras to the fragment as its arguments, and gives the toolbar an
 * Up button that closes the activity.
 */
package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.siemens.siveillancevms.R;

public class DoorDetailsActivity extends PermissionAlertActivity
{
    protected Fragment detailsFragment = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The null check lets a subclass that sets detailsFragment before this onCreate runs keep
        // its own fragment instead of the default one.
        if (detailsFragment == null)
        {
            detailsFragment = new DoorDetailsFragment();
        }
        
        setContentView(R.layout.door_details_form);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
     
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            detailsFragment.setArguments(extras);
        }
        
        getSupportFragmentManager().beginTransaction().replace(R.id.door_details_fragment, detailsFragment).commit();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
            case android.R.id.home:
                finish();
                break;
        }
        
        // Returns true for every item, so all selections count as handled, not only Up.
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return true;
    }
    

}
