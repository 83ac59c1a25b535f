/*
 * Lets the user type a server ID and turns it into a stored server entry. The typed text is
 * stripped of spaces and must be exactly 36 characters; otherwise the field turns red and nothing
 * is sent. A valid ID goes to an asynchronous address-book query together with an app identifier
 * read from private preferences. The callback maps an error code to a status message, or builds a
 * ServerInfo from the JSON reply, saves it through ServerStore and finishes with RESULT_OK. The
 * text watcher keeps the submit button enabled only while the field has text.
 */
package com.velvoza.mobile.ux;

import app.ui.ViewUtils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.ServerInfo;
import com.siemens.siveillancevms.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import alarmfilter.ServerStore;
import addressbook.AddressBookCallback;
import addressbook.AddressBookQuery;
import common.ExportResult;

/**
 * Activity to add a server from a server ID entered by the user
 */
public class ServerAddByIDActivity extends LocalizedActivity implements TextWatcher
{
    /**
     * View references assigned in onCreate; the submit path and the query callback both change
     * their visibility and text to show progress, the red error state or a result message.
     */
    private TextView statusLabel;
    private EditText serverIdField;
    private ProgressBar progressBar;
    private ImageView statusImage;
    private TextView errorText;
    private Button submitButton;

    private void onSubmitClicked(View view)
    {
        submitServerId();
    }

    /**
     * Validates the typed ID, switches the UI to its waiting state, then starts the query; the
     * result arrives later in the callback below.
     */
    private void submitServerId()
    {
        // Close virtual keyboard upon hitting Ok
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(serverIdField.getWindowToken(), 0);

        // Spaces are removed before the length check, so "ab cd" becomes "abcd" (4 characters) and
        // is rejected.
        String id = serverIdField.getText().toString().replace(" ", "");

        // Any length other than 36 stops here with no request sent; the progress bar is hidden and
        // the inline error text and red field background are shown.
        if (id.length() != 36)
        {
            progressBar.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            serverIdField.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
            return;
        }

        // Query the server details for this app and the entered ID

        statusImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        statusLabel.setText("");

        SharedPreferences preferences = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        // Falls back to null when the preference has never been written, and that null is passed
        // on to the query unchanged.
        String appUUID = preferences.getString("PushNotifications_APPUUID", null);
        // The callback runs after the query completes, and only it decides between an error
        // message and saving the server.
        AddressBookQuery.queryAsync(this, appUUID, id, new AddressBookCallback()
        {
            @Override
            public void onResult(JSONObject response, ExportResult exportResult)
            {
                // A non-null exportResult marks failure, and in that case the response object is
                // not read at all.
                if (exportResult != null) // on error
                {
                    statusImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    String errorMessage;
                    // Each listed error code selects its own message resource; any other code,
                    // including ones not listed, shows the generic request-failed text.
                    switch (exportResult.getErrorCode())
                    {
                        case 24:
                            errorMessage = getResources().getString(R.string.add_server_with_id_feaature_disabled);
                            break;
                        case 21:
                            errorMessage = getResources().getString(R.string.add_server_with_id_unknown_id);
                            break;
                        case 10:
                        case 13:
                        case 14:
                        case 27:
                            errorMessage = getResources().getString(R.string.add_server_with_id_no_configuration);
                            break;
                        default:
                            errorMessage = getResources().getString(R.string.add_server_with_id_request_failed);
                            break;
                    }

                    statusLabel.setText(errorMessage);
                }
                else
                {
                    try
                    {
                        // Each element of the "Connections" array is read as a string in order, so
                        // an array of two addresses yields a two-entry list.
                        JSONArray connections = response.getJSONArray("Connections");
                        List<String> connectionList = new ArrayList<String>();

                        for (int idx = 0; idx < connections.length(); idx++)
                        {
                            String connection = connections.getString(idx);
                            connectionList.add(connection);
                        }

                        // The server is built from the reply's "UDN" and "ServerName" fields, an
                        // empty string, and the connection list gathered above; a missing field
                        // throws JSONException.
                        ServerInfo serverInfo =
                                new ServerInfo(
                                        response.getString("UDN"),
                                        response.getString("ServerName"),
                                        "",
                                        connectionList);

                        // Store the new server
                        ServerStore store = new ServerStore(ServerAddByIDActivity.this);
                        // The store is closed right after the insert so it is not left open once
                        // the activity finishes.
                        store.addServer(serverInfo);
                        store.close();

                        // RESULT_OK tells the calling screen that a server was added.
                        setResult(RESULT_OK);
                        finish();
                    }
                    catch (JSONException e)
                    {
                        // Any missing or mistyped JSON field ends here, and the user sees the same
                        // generic failure message as for an unlisted error code.
                        e.printStackTrace();

                        String errorMessage = getResources().getString(R.string.add_server_with_id_request_failed);
                        statusLabel.setText(errorMessage);
                    }
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // The watcher is attached in onCreate before submitButton is assigned, so this guard
        // avoids touching a null button if text changes that early.
        if ( (serverIdField != null) && (submitButton != null) )
        {
            // Any non-empty text, even spaces only, enables the button; the length rule is checked
            // only on submit.
            if (serverIdField.getText().length() > 0)
            {
                submitButton.setEnabled(true);
            }
            else
            {
                submitButton.setEnabled(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.server_with_id_form);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.server_details_add_server_button);

        serverIdField = (EditText)findViewById(R.id.id_editServerID);
        // The listener is attached before the other views are looked up, which is why
        // afterTextChanged checks for null.
        serverIdField.addTextChangedListener(this);

        statusLabel = (TextView)findViewById(R.id.id_lblABSStatus);
        errorText = (TextView)findViewById(R.id.IDErrorText);
        progressBar = (ProgressBar)findViewById(R.id.id_progressBar);
        statusImage = (ImageView)findViewById(R.id.id_statusImage);

        submitButton = (Button)findViewById(R.id.submitButton);
        // A tap on the button goes through onSubmitClicked into submitServerId.
        submitButton.setOnClickListener((v) -> {
            onSubmitClicked(v);
        });

        statusLabel.setText("");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Opens the keyboard on the ID field as soon as the form appears.
        ViewUtils.showKeyboard(this, serverIdField);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:

                // RESULT_CANCELED tells the caller that no server was added when the user leaves
                // through the up arrow.
                setResult(RESULT_CANCELED);
                ServerAddByIDActivity.this.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
