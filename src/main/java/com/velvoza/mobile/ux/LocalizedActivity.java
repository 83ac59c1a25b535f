package com.velvoza.mobile.ux;

import android.content.res.Configuration;

import com.velvoza.mobile.MainApplication;

/**
 * Activity that refreshes the application resources on configuration changes
 * and restarts the application when it needs a reset.
 */
public class LocalizedActivity extends BaseActivity {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ((MainApplication)getApplication()).applyLocale(null);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getVApp() != null && getVApp().needsReset()) {
            getVApp().restartApp(this);
            // Finished after the restart so this screen is not left on the back stack.
            finish();
        }
    }
}
