/*
 * Hosts the alarm details screen. It reads an alarm id from the launching intent and places an
 * AlarmDetailFragment for that id into the layout, passing itself as the fragment's listener. The
 * fragment reports the alarm's camera through onCameraIdChanged, and that id is kept so the
 * toolbar's map item can open the map on that camera. Until a camera id arrives, the map action
 * does nothing.
 */
package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.siemens.siveillancevms.R;

import app.navigation.FragmentNavigator;

public class AlarmDetailsActivity extends LocalizedActivity implements AlarmDetailFragment.AlarmListener
{
    /**
     * Passed to the navigator as the screen the map was opened from.
     */
    private final String screenTag = "AlarmDetails";

    /**
     * Set only by loadAlarmIdFromIntent; the fragment is created only when this was found.
     */
    private String alarmId;

    /**
     * Filled in by the fragment's callback; null until then, which keeps openMap a no-op.
     */
    private String sourceId;

    /**
     * Expects the intent to carry extras; returns true only when an "alarmId" value is present,
     * and stores it as a String.
     */
    private boolean loadAlarmIdFromIntent()
    {
        // Get the Bundle here
        if (getIntent().getExtras().get("alarmId") != null)
        {
            alarmId = getIntent().getExtras().getString("alarmId");
            return true;
        }
        return false;
    }

    /**
     * Opens the map for the alarm source, if it is known.
     */
    public void openMap()
    {
        if (sourceId != null)
            FragmentNavigator.openMapActivity(this, sourceId, screenTag);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_details_form);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // Without an alarm id no fragment is added, so the screen shows an empty container and
        // sourceId stays null.
        if (loadAlarmIdFromIntent())
        {
            // Create the alarm details fragment.
        	AlarmDetailFragment fragment = AlarmDetailFragment.newInstance(alarmId, this);
            // commitNow attaches the fragment synchronously, so it exists before onCreate returns
            // rather than on a later pass of the main loop.
            getSupportFragmentManager()
            		.beginTransaction().replace(R.id.alarm_details_fragment, fragment).commitNow();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemid = item.getItemId();
        if (itemid == android.R.id.home)
        {
            finish();
        }
        else if (itemid == R.id.item_map)
        {
            openMap();
        }
        // Returning true for every item marks all menu selections as handled here, including ids
        // that match neither branch.
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.alarm_details_menu, menu);
        return true;
    }

	/**
	 * The alarm's camera is the one the map opens on.
	 */
	@Override
	public void onCameraIdChanged(String cameraId) { sourceId = cameraId; }
}
