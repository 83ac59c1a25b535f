/*
 * Hosts a grid fragment for a list of related cameras, and the grid type is chosen from intent
 * extras. The investigation view type gets an InvestigationCameraFragment, and any other type gets
 * a MultiCameraFragment; both receive the related camera list. The extras are read in onCreate,
 * and if any of the three is missing, no fragment is added. The home item finishes the activity
 * and the help item opens help.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.model.RelatedCamera;
import app.ui.InvestigationCameraFragment;
import app.ui.MultiCameraFragment;

import com.siemens.siveillancevms.R;

import java.util.ArrayList;

public class MultiCameraActivity extends BaseActivity {

    public enum ViewType
    {
        MultiCameraFragment_Events_or_Alarms,
        MultiCameraFragment_Investigations
    }
    private ViewType viewType = ViewType.MultiCameraFragment_Events_or_Alarms;

    private String title = null;
    private ArrayList<RelatedCamera> relatedCameras = new ArrayList<>();

    private boolean loadExtras()
    {
        Intent intent = this.getIntent();
        // When the extra is absent this assigns null, replacing the field's default, so loadExtras
        // then returns false.
        viewType = (ViewType)intent.getSerializableExtra("MultiCameraFragmentType");
        title = intent.getStringExtra("MultiCameraTitle");
        // The camera list comes from a nested Bundle, stored under the same key as the list inside
        // it.
        Bundle bundle = intent.getBundleExtra("RelatedCameras");
        relatedCameras = (ArrayList<RelatedCamera>)bundle.getSerializable("RelatedCameras");

        // A fragment is created only when the view type, title and camera list are all present.
        return (viewType != null && relatedCameras != null && title != null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.canvas_container);

        Toolbar toolbar = (Toolbar)findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        if(loadExtras()) {
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            //Create a new multicamera grid fragment and add it to the container
            ft.add(R.id.grid_fragment, viewType == ViewType.MultiCameraFragment_Investigations
                    ? new InvestigationCameraFragment("", relatedCameras)
                    : new MultiCameraFragment("", relatedCameras));
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_milestone:
                getVApp().openHelp();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Every item is reported as handled, including IDs not matched above.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource or calling super.
        return true;
    }
}
