/*
 * Form for viewing, editing or adding one address of a server kept in ServerStore, with a host, a
 * port and a secure port. The intent's REQUEST value picks the mode: 1 is read-only, 2 replaces
 * the address at POSITION, and 3 appends a new one. Typing enables submit once an address and a
 * port are entered. Submitting validates the fields and marks each bad one. On success it saves
 * the server found by ServerListId and finishes with RESULT_OK.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.siemens.siveillancevms.R;

import alarmfilter.ServerAddress;
import alarmfilter.ServerStore;

public class ConnectionsDetailsActivity extends LocalizedActivity implements TextWatcher {

	private static final String TAG = ConnectionsDetailsActivity.class.getCanonicalName();

	private EditText addressField = null;
	private EditText portField = null;
	private EditText securePortField = null;
	private TextView addressError = null;
	private TextView portError = null;
	private TextView securePortError = null;
	private TextView caption = null;
	private Button submitButton = null;
	private int position;

	private long serverListId;
	private int requestType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection_details_form);

		// Set up action bar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.view_address_title);
		actionBar.setHomeAsUpIndicator(R.drawable.back_white);

		addressField = (EditText) findViewById(R.id.server_address);
		portField = (EditText) findViewById(R.id.server_port);
		securePortField = (EditText) findViewById(R.id.server_secure_port);
		addressError = (TextView) findViewById(R.id.ServerAddressErrorMsg);
		portError = (TextView) findViewById(R.id.ServerPortErrorMsg);
		securePortError = (TextView) findViewById(R.id.ServerSecurePortErrorMsg);
		caption = (TextView) findViewById(R.id.connection_capt);
		submitButton = (Button) findViewById(R.id.submitButton);
		submitButton.setOnClickListener(view -> onSubmitClick(view));

		Intent intent = getIntent();
		String address = intent.getStringExtra("EXTRA_HOST");
		String port = intent.getStringExtra("EXTRA_PORT");
		// A port of "-1" means unset, so the field is left empty.
		if (port != null && port.equals("-1")) {
			port = null;
		}
		String securePort = intent.getStringExtra("EXTRA_SECURE_PORT");
		if (securePort != null && securePort.equals("-1")) {
			securePort = null;
		}
		serverListId = intent.getLongExtra("ServerListId", 0);
		// REQUEST defaults to 1, the read-only mode; POSITION defaults to -1.
		requestType = intent.getIntExtra("REQUEST", 1);
		position = intent.getIntExtra("POSITION", -1);

		addressField.addTextChangedListener(this);
		portField.addTextChangedListener(this);
		securePortField.addTextChangedListener(this);

		// Later titles override earlier ones. A given address makes the form an edit, and request
		// type 1 then turns it into read-only details with fields disabled and no submit button.
		// Type 3 relabels the button as add.
		if ((address != null) && (!address.equals(""))) {
			addressField.setText(address);
			actionBar.setTitle(R.string.title_edit_address);
			caption.setText(R.string.edit_address_description);
		} else {
			actionBar.setTitle(R.string.title_add_address);
		}

		if (requestType == 1) {
			// view details
			actionBar.setTitle(R.string.servers_address_details);
			caption.setText(R.string.view_address_description);
			addressField.setEnabled(false);
			portField.setEnabled(false);
			securePortField.setEnabled(false);
			submitButton.setVisibility(View.GONE);
		} else if (requestType == 3) {
			// add a new server
			submitButton.setText(getResources().getString(R.string.title_add_address));
		}

		if ((port != null) && (!port.equals("")))
			portField.setText(port);

		if ((securePort != null) && (!securePort.equals(""))) {
			securePortField.setText(securePort);
		}

	}

	private void onSubmitClick(View view) {
		saveConnection();
	}

	/**
	 * Needs a non-empty trimmed address and at least one port in 1 to 65535; an empty or
	 * non-numeric port stays -1. With port empty and secure port 443 the form passes and both port
	 * errors are cleared. Only when both ports fail is each invalid field marked.
	 */
	private void saveConnection() {
		String address = addressField.getText().toString().trim();
		boolean allOK = true;
		if (address.length() == 0) {
			addressField.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
			addressError.setVisibility(View.VISIBLE);
			allOK = false;
		} else {
			addressField.setBackgroundResource(R.drawable.milestone_edit_text_selector);
			addressError.setVisibility(View.GONE);
		}
		int port = -1;
		try {
			port = Integer.valueOf(portField.getText().toString());
		} catch (NumberFormatException e) {
		}
		int secure_port = -1;
		try {
			secure_port = Integer.valueOf(securePortField.getText().toString());
		} catch (NumberFormatException e) {
		}

		if ((port > 0 && port <= 65535) || (secure_port > 0 && secure_port <= 65535)) {
			portField.setBackgroundResource(R.drawable.milestone_edit_text_selector);
			securePortField.setBackgroundResource(R.drawable.milestone_edit_text_selector);
			portError.setVisibility(View.GONE);
			securePortError.setVisibility(View.GONE);
		} else {
			allOK = false;
			if (port <= 0 || port > 65535) {
				portField.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
				portError.setVisibility(View.VISIBLE);
			}
			if (secure_port <= 0 || secure_port > 65535) {
				securePortField.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
				securePortError.setVisibility(View.VISIBLE);
			}
		}

		// Type 3 appends the address and type 2 replaces the one at POSITION; the whole server
		// record is then written back and the store closed.
		if (allOK) {

			ServerStore serverStore = new ServerStore(this);
			ServerInfo server = serverStore.getServer(serverListId);
			ServerAddress newAddress = new ServerAddress(address, port, secure_port);
			if (requestType == 3) {
				server.addAddress(newAddress);
			} else if (requestType == 2) {
				server.setAddress(position, newAddress);
			}
			serverStore.updateServer(server);
			serverStore.close();

			setResult(RESULT_OK);
			finish();

		}

	}

	/**
	 * Home cancels, the help item opens help, and every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (itemId == R.id.item_milestone) {
			((MainApplication) getApplication()).openHelp();
		}

		return true;
	}

	/**
	 * Returns early until all fields are found. Lengths are not trimmed, so a blank address still
	 * enables submit, and saveConnection then rejects it.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		if (addressField == null || portField == null || securePortField == null || submitButton == null) {
			return;
		}

		boolean serverAddress = addressField.getText().length() > 0;
		boolean ports = portField.getText().length() > 0 || securePortField.getText().length() > 0;

		if (serverAddress && ports) {
			submitButton.setEnabled(true);
		} else {
			submitButton.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
	}

}
