package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.velvoza.mobile.MainApplication;
import com.siemens.siveillancevms.R;

/**
 * Hosts a VideoPushFragment and forwards the start button and unhandled menu items to it.
 */
public class VideoPushActivity extends BaseActivity {

    private VideoPushFragment playerFragment = null;

    protected void onPlaybackPause() {
        getConnectionWatcher().detach();
    }

    protected void onPlaybackResume() {
        getConnectionWatcher().attach(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            playerFragment = (VideoPushFragment) getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        }
        if (playerFragment == null) {
            playerFragment = new VideoPushFragment();
            // The reference is kept for menu forwarding and startButtonClicked.
            getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, playerFragment)
                .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bookmark_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, so no item reaches the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.item_milestone:
                ((MainApplication) getApplication()).openHelp();
                break;
            default:
                VideoPushFragment fragment = playerFragment;
                if (fragment != null) {
                    fragment.onOptionsItemSelected(item);
                }
        }
        return true;
    }

    /**
     * Relies on onCreate having created playerFragment.
     */
    public void startButtonClicked(View view) {
        playerFragment.onAudioPushToggle();
    }
}
