/*
 * Lets the user enter a second-step verification code during login. The server comes from a
 * ServerId extra or, failing that, the current server. The code is checked on a background task,
 * and the outcome reaches a waiting connection thread: pinAccepted is set under pinLock and the
 * thread is notified. Back navigation does the same with false, then cancels connections. A
 * connection-listener handler finishes the screen and navigates on when it receives event 0. The
 * user can also request a new code, and a session failure on that request leaves the screen.
 */
package com.velvoza.mobile.ux;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import common.ExportResult;
import app.manager.SnackbarHelperKt;
import app.model.CameraModels;
import app.startup.StartupNavigator;
import app.ui.ViewUtils;

import alarmfilter.ServerStore;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.ServerInfo;
import com.siemens.siveillancevms.R;

public class SecondStepVerificationActivity extends LocalizedActivity implements TextWatcher
{

    /**
     * Intent extra naming how the code was delivered: "SMS" in any case selects the phone hint,
     * and any other value selects the email hint.
     */
    public static String PROVIDER_EXTRA_KEY = "Provider";

    private long serverId;
    private TextView hintLabel;
    private EditText codeEditText;
    private TextView errorMessageView;
    private ServerInfo server;

    private Button requestNewCodeButton = null;
    private Button loginButton = null;

    public static int PIN_TIMEOUT_SECONDS = 90;

    /**
     * Returns the text untrimmed; submitVerificationCode trims it only to test for emptiness, so
     * surrounding spaces are sent with the code.
     */
    private String getEnteredCode() { return codeEditText.getText().toString(); }

    @SuppressWarnings("unused")
    private void onLoginClicked(View viewea)
    {
        submitVerificationCode();
    }

    private boolean loadServerFromIntent()
    {
        Intent intent = this.getIntent();
        // A ServerId extra takes priority; the current server is used only when there is no extra.
        boolean hasServerExtra = intent.hasExtra("ServerId");
        if(!hasServerExtra && getVApp().getCurrentServer() != null)
        {
            server = getVApp().getCurrentServer();
        }
        else {
            if (hasServerExtra)
                serverId = intent.getExtras().getLong("ServerId", 0);

            // With no extra and no current server, serverId is still 0 here, so no lookup happens,
            // server stays null and the method returns false.
            if (serverId != 0) {
                // The store is opened for this single lookup and closed right after it.
                ServerStore store = new ServerStore(this);
                server = store.getServer(serverId);
                store.close();
            }
        }

        // The provider defaults to an empty string when absent, which selects the email hint.
        String provider = getIntent().getExtras().getString(PROVIDER_EXTRA_KEY, "");
        if(provider.equalsIgnoreCase("SMS"))
            hintLabel.setText(R.string.lbl_enter_verification_code_phone);
        else
            hintLabel.setText(R.string.lbl_enter_verification_code_email);

        // onCreate backs out of the screen when no server was found.
        return server != null;
    }

    private void requestNewPin()
    {
        final ProgressDialog dialog = new ProgressDialog(SecondStepVerificationActivity.this);
        dialog.setIndeterminate(true);
        // The dialog cannot be cancelled, so it blocks input until the request returns.
        dialog.setCancelable(false);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(R.string.dlgSecondStepPinVerificationTitle);
        dialog.setMessage(getString(R.string.dlgSecondStepPinVerificationMsgNewPIN));
        dialog.show();

        @SuppressWarnings("unused")
        final long currentTime = System.currentTimeMillis();
        new AsyncTask<Void, Void, CameraModels>() {
            @Override
            protected CameraModels doInBackground(Void... params) {
                CameraModels r = getVApp().requestSecondStepPin();

                return r;
            }

            @Override
            protected void onPostExecute(CameraModels result) {
                dialog.hide();

                // A null result, or status code 23 or 12, shows the session-expired toast and goes
                // back. Going back also releases the waiting connection thread with the code
                // rejected.
                if(result == null || result.getStatusCode() == 23 || result.getStatusCode() == 12) {
                    ViewUtils.makeToastFromResource(SecondStepVerificationActivity.this, R.string.msgConnectionSessionExpiredWhileRequestingSecondAuth, Toast.LENGTH_SHORT).show();
                    SecondStepVerificationActivity.this.onBackPressed();
                }
                else if(result.getResult().equalsIgnoreCase("Error")) {
                    ViewUtils.makeToastFromResource(SecondStepVerificationActivity.this, R.string.msgErrorRequestingSecondAuthPin, Toast.LENGTH_SHORT).show();
                    ConnectionManager.cancelConnections();
                    ConnectionManager.notifyListeners(15);
                }
            }

        }.execute();
    }

    private void setCodeFieldError(boolean error)
    {
        // Returns quietly when either view is not yet bound.
        if(codeEditText == null)
            return;

        if(errorMessageView == null)
            return;

        if(error) {
            //Reset the text
            codeEditText.setText("");
            codeEditText.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
            errorMessageView.setVisibility(View.VISIBLE);
        }
        else{
            codeEditText.setBackgroundResource(R.drawable.milestone_edit_text_selector);
            errorMessageView.setVisibility(View.GONE);

        }
    }

    private void submitVerificationCode()
    {
        final String code = getEnteredCode();
        // Whitespace-only input, such as "  ", counts as empty and shows the error without
        // contacting the server.
        if(code.trim().length() <= 0)
        {
            setCodeFieldError(true);
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(SecondStepVerificationActivity.this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(R.string.dlgSecondStepPinVerificationTitle);
        dialog.setMessage(getString(R.string.dlgSecondStepPinVerificationMsg));
        dialog.show();

        new AsyncTask<ExportResult, Void, ExportResult>() {

            @Override
            protected ExportResult doInBackground(ExportResult... params) {
                // Runs off the UI thread with the code and server captured at submit time; a null
                // result means the code was accepted.
                ExportResult r = getVApp().verifySecondStepPin(code, server);
                if(r != null)
                    return r;
                return null;
            }

            @Override
            protected void onPostExecute(ExportResult result) {
                if(dialog.isShowing())
                    dialog.dismiss();

                // The flag is set inside the synchronized block, before notify, so the woken
                // connection thread reads true.
                if(result == null)
                {
                    synchronized(ConnectionManager.ConnectionThread.pinLock)
                    {
                        ConnectionManager.connectionThread.pinAccepted = true;
                        ConnectionManager.connectionThread.pinLock.notify();
                    }
                }
                else {
                    // Error code 37 hides the keyboard and shows a connection error, keeping the
                    // entered code; any other error clears the field and marks it red.
                    if (result.getErrorCode() == 37){
                        ViewUtils.hideKeyboard(SecondStepVerificationActivity.this);
                        showErrorToast(getString(R.string.msg_error_connecting));
                    } else {
                        setCodeFieldError(true);
                    }
                }
            }
        }.execute();
    }

    private void showErrorToast(String error)
    {
        SnackbarHelperKt.showSnackbar(this, error);
    }

    @Override
    public void onBackPressed()
    {
        // Uses the same handshake as a successful submit, but with false, so a connection thread
        // waiting on pinLock resumes and sees the code rejected before the connections are
        // cancelled.
        synchronized(ConnectionManager.ConnectionThread.pinLock)
        {
            ConnectionManager.connectionThread.pinAccepted = false;
            ConnectionManager.connectionThread.pinLock.notify();
        }

        ConnectionManager.cancelConnections();

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only home acts, as back; every item is reported as handled.
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed(); return true;
        }
        else return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_step_verification);

        Toolbar toolbar = (Toolbar)findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.login_msg);

        hintLabel = (TextView)findViewById(R.id.id_lblHint);

        codeEditText = (EditText)findViewById(R.id.editCodeVerification);
        // The text watcher enables the login button and clears a shown error as the user types.
        codeEditText.addTextChangedListener(this);

        errorMessageView = (TextView)findViewById(R.id.PINErrorMsg);

        // Without a server, the screen backs out at once, and the buttons and connection listener
        // below are not set up.
        if(!loadServerFromIntent())
        {
            onBackPressed();
            return;
        }

        requestNewCodeButton = (Button)findViewById(R.id.requestNewCodeButton);
        requestNewCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestNewPin();
            }
        });

        final SecondStepVerificationActivity self = this;
        loginButton = (Button)findViewById(R.id.loginButton);
        loginButton.setOnClickListener( view -> self.onLoginClicked(view) );

        // The handler is also registered in onResume and removed in onPause, so it receives events
        // only while the screen is in the foreground.
        ConnectionManager.addListener(messageHandler);

        // Show keyboard for entering the code as soon as possible
        ViewUtils.showKeyboard(this, codeEditText);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        if(loginButton == null) return;

        //Enable the login button when the text length > 0
        int length = s.length();
        // Any character enables login, including spaces, and submitVerificationCode then rejects
        // input that is only whitespace.
        loginButton.setEnabled(length > 0);
        // The error is cleared only once the user types after it was shown, because the field is
        // emptied when the error is set.
        if(errorMessageView != null && (errorMessageView.getVisibility() == View.VISIBLE) && length > 0)
            setCodeFieldError(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * Only connection event 0 is acted on: it records the server id, unregisters itself, runs
     * start navigation, and finishes with RESULT_OK.
     */
    private Handler messageHandler = new android.os.Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            int eventType = msg.what;
            if (eventType == 0)
            {
                serverId = server.getId();
                // Unregistering before finishing stops later events from reaching this finished
                // screen.
                ConnectionManager.removeListener(this);
                new StartupNavigator(SecondStepVerificationActivity.this.vApp, SecondStepVerificationActivity.this).navigateOnStart();
                setResult(RESULT_OK);
                SecondStepVerificationActivity.this.finish();
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        ConnectionManager.addListener(messageHandler);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume.
        ConnectionManager.removeListener(messageHandler);
    }
}
