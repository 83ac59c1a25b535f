/*
 * Lets the user edit one stored server record and save it back. onCreate loads the record by the
 * id in the launching intent and turns its flag bits into switch states and the alarm fields. The
 * notifications dialog changes only those fields, and only when it is confirmed. buildServerInfo
 * turns the current screen state back into a new ServerInfo. saveServer checks that record, stores
 * it and closes the screen. onBackPressed uses the same build to decide whether to ask about
 * unsaved changes.
 */
package com.velvoza.mobile.ux;

import app.ui.ViewUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.manager.SnackbarHelperKt;
import app.settings.item.Setting;

import alarmfilter.ServerStore;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ux.activities.SettingsActivity;
import com.siemens.siveillancevms.R;

import java.util.ArrayList;

public class ServerDetailsForm extends LocalizedActivity
{
	/**
	 * Read from the intent extra, defaulting to 0; only a positive id causes a lookup, so 0 always
	 * ends in finish() from onCreate.
	 */
	private long serverId;
	private EditText serverNameField;

	private Button saveButton;

	private Switch useSecureConnection;
	private Switch autoLogin;
	private Switch enableAutomaticConnection;

	private Switch enablePushNotifications;
	private TextView pushNotificationsInfo;
	private TextView goToAppSettingsLink;

	private View viewSeparator;

	private ViewGroup svgPushNotifications;
	private TextView lblNotifications;

	private TextView ServerNameErrorView;

	// 0: alarms off, 1: all alarms, 2: my alarms only
	private int alarmMode = 1;
	/**
	 * Remembers the chosen radio button while alarms are switched off (alarmMode 0), so the choice
	 * survives turning alarms back on.
	 */
	private boolean myAlarmsOnly = false;
	private boolean allAlarms = false;

	/**
	 * The record as loaded from ServerStore; onCreate finishes when it is null, so later handlers
	 * dereference it directly.
	 */
	private ServerInfo serverInfo = null;

	/**
	 * Stored inverted as notification bit 0x20: true here means the bit is clear.
	 */
	private boolean accessRequestsEnabled = true;

	/**
	 * Checks the raw, untrimmed text length and switches the field background and error label
	 * between their error and normal states.
	 */
	private boolean validateServerName()
	{
		if( this.serverNameField.getText().toString().length() == 0 )
		{
			this.serverNameField.setBackgroundResource( R.drawable.apptheme_textfield_activated_holo_red );
			ServerNameErrorView.setVisibility( View.VISIBLE );
			return false;
		}
		else
		{
			this.serverNameField.setBackgroundResource( R.drawable.milestone_edit_text_selector );
			ServerNameErrorView.setVisibility( View.GONE );
			return true;
		}
	}

	/**
	 * Flags always start at 0x4 and gain bits from the switches and from the loaded record; for
	 * example, automatic connection and secure connection on with no other source gives
	 * 0x4|0x40|0x10 = 0x54.
	 */
	private ServerInfo buildServerInfo()
	{
		String name = this.serverNameField.getText().toString().trim();

		int flags = 0x4;

		if( this.enableAutomaticConnection.isChecked() )
			flags |= 0x40;

		if( this.useSecureConnection.isChecked() )
			flags |= 0x10;

		if( this.serverInfo.isCloudId() )
			flags |= 0x1;

		if( this.serverInfo.isCloudConnectionLimited() )
			flags |= 0x200;

		if( this.serverInfo.isReachableByCloud() )
			flags |= 0x400;

		// Notification flags start from the push switch alone, so only bit 1 can be set before the
		// alarm mode is applied.
		int pnFlags = this.enablePushNotifications.isChecked() ? 1 : 0;

		// Mode 0 sets 0x4 and adds 0x8 only when myAlarmsOnly is set and allAlarms is not; with
		// push on that gives 1|0x4|0x8 = 0xD. Mode 1 leaves both bits clear. Mode 2 sets only 0x8.
		switch( this.alarmMode )
		{
			case 0:
			{
				pnFlags |= 0x4;
				if( !this.allAlarms )
				{
					if( this.myAlarmsOnly )
						pnFlags |= 0x8;
				}
				else
				{
					pnFlags &= ~0x8;
				}
				break;
			}
			case 1:
			{
				pnFlags &= ~0x4;
				pnFlags &= ~0x8;
				break;
			}
			case 2:
			{
				pnFlags &= ~0x4;
				pnFlags |= 0x8;
			}
			default:
		}

		// The inverse of the read in onCreate, so a record that is loaded and rebuilt unchanged
		// keeps the same 0x20 bit.
		if( accessRequestsEnabled )
			pnFlags &= ~0x20;
		else
			pnFlags |= 0x20;

		if( autoLogin.isChecked() )
			flags |= 0x2;

		// Description, credentials, filters, connections and the other fields are copied from the
		// loaded record, so only the name, flags and pnFlags can differ from it.
		if( this.serverInfo != null )
			return new ServerInfo(
					this.serverId,
					name,
					this.serverInfo.getDescription(),
					this.serverInfo.getUsername(),
					this.serverInfo.getPassword(),
					flags,
					this.serverInfo.getFilters(),
					this.serverInfo.getUdn(),
					this.serverInfo.getConnections(),
					this.serverInfo.getAlarmFilters(),
					this.serverInfo.getAcFilters(),
					pnFlags,
					this.serverInfo.getAssignedToRecent(),
					this.serverInfo.getUserType()
			);
		return null;
	}

	private void openSettings()
	{
		// The extra is keyed by the Setting class's simple name, with the value "Main".
		Intent detailsForm = new Intent( this, SettingsActivity.class );
		detailsForm.putExtra( Setting.class.getSimpleName(), "Main" );

		startActivity( detailsForm );
	}

	/**
	 * Runs from onStart, so the section reflects the state each time the screen becomes visible.
	 * When push is disabled for the app, the whole notifications section and its divider are
	 * hidden.
	 */
	private void updateNotificationsUi()
	{
		if( MainApplication.isPushDisabled(this) )
		{
			svgPushNotifications.setVisibility( View.GONE );
			lblNotifications.setVisibility( View.GONE );
			viewSeparator.setVisibility( View.GONE );
		}
		else
		{
			// The push switch is usable only when vApp.shouldRegisterPush() and
			// vApp.areNotificationsEnabled() are both true; otherwise the disabled description and
			// the link to app settings are shown.
			boolean ns = vApp.shouldRegisterPush() && vApp.areNotificationsEnabled();
			this.enablePushNotifications.setEnabled( ns );
			if( ns )
			{
				pushNotificationsInfo.setText(getString(R.string.lbl_notificationsConfigurationDescription));
				pushNotificationsInfo.setTextColor(getColor(R.color.settingsTitleColor));
				pushNotificationsInfo.setVisibility( this.enablePushNotifications.isChecked() ? View.VISIBLE : View.GONE );
				goToAppSettingsLink.setVisibility( View.GONE );
			}
			else
			{
				pushNotificationsInfo.setText(getString(R.string.lbl_notificationsDisabledDescription));
				pushNotificationsInfo.setTextColor(getColor(R.color.textColorDetails));
				pushNotificationsInfo.setVisibility( View.VISIBLE );
				goToAppSettingsLink.setVisibility( View.VISIBLE );
			}
		}
	}

	/**
	 * Does nothing if the view or the radio button is missing.
	 */
	private void setRadioButtonText( View v, String text, int id )
	{
		if( v != null )
		{
			RadioButton rb = (RadioButton) v.findViewById( id );
			if( rb != null )
				rb.setText( text );
		}
	}

	/**
	 * Returns false and keeps the screen open when the build or the checks fail. On success it
	 * saves, closes the store, sets RESULT_OK and finishes. onBackPressed relies on the return
	 * value.
	 */
	private boolean saveServer()
	{
		ServerInfo si = buildServerInfo();
		if( si == null )
			return false;

		if( !si.usesSources() )
		{
			si.setSources( new ArrayList<>() );
		}

		// The soft keyboard is hidden before the invalid-data toast is shown.
		if( !validateServerName() || !si.isValid() )
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			View v = getCurrentFocus();
			if( v != null )
				imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );

			ViewUtils.makeToastFromResource(this, R.string.msg_invalid_server_data, 0).show();
			return false;
		}
		ServerStore servers = new ServerStore( this );

		// clearDefault runs before save, and the toast appears only when the server was not
		// already the default.
		if( si.isDefault() )
		{
			servers.clearDefault();
			if( this.serverInfo == null || !this.serverInfo.isDefault() )
				ViewUtils.makeToast(this, getResources().getString( R.string.msg_server_set_default, si.getName() ), 0 ).show();
		}

		servers.save( si );
		// Only a change of push notifications from on to off starts an unregister call. It runs on
		// a new thread using the registration id kept in shared preferences, with false passed to
		// registerOnServer.
		if( (this.serverInfo != null) && this.serverInfo.isPushNotificationsEnabled() && !si.isPushNotificationsEnabled() )
		{
			final String url = si.getHost();
			Thread unregThread = new Thread( "Unregister device from cloud" )
			{
				@Override
				public void run()
				{
					MainApplication app = (MainApplication) getApplication();
					SharedPreferences settings = app.getSharedPreferences( "XProtectMobile_Preferences", MODE_PRIVATE );

					String pushID = settings.getString( "PushNotifications_RegistrationId", null );
					app.registerOnServer( pushID, url, false );
				}
			};
			unregThread.start();
		}

		servers.close();

		setResult( RESULT_OK );
		finish();

		return true;
	}

	/**
	 * Tapping the notifications row when the switch is off only turns it on; the settings dialog
	 * opens only when the switch is already on and enabled.
	 */
	private class NotificationsClickListener implements View.OnClickListener
	{
		@Override
		public void onClick( View v )
		{
			if( !enablePushNotifications.isEnabled() )
				return;

			if( !enablePushNotifications.isChecked() )
			{
				enablePushNotifications.setChecked( true );
				return;
			}

			String[] alarms = getResources().getStringArray( R.array.my_alarms_selector );

			final View dialogView = LayoutInflater.from( ServerDetailsForm.this )
					.inflate( R.layout.notifications_settings_dialog, null );

			if( alarms != null && alarms.length >= 2 )
			{
				setRadioButtonText( dialogView, alarms[0], R.id.radioAlarmsMy );
				setRadioButtonText( dialogView, alarms[1], R.id.radioAlarmsAll );
			}

			final Switch switchAlarms = (Switch) dialogView.findViewById( R.id.switchAlarms );
			final RadioGroup radioAlarmsGroup = (RadioGroup) dialogView.findViewById( R.id.radioAlarmsGroup );
			final Switch switchAccessRequests = (Switch) dialogView.findViewById( R.id.switchAccessRequests );

			if( switchAlarms != null )
			{
				// With alarms off, the switch is unchecked and the radios are disabled. The radio
				// to select comes from myAlarmsOnly or allAlarms, or, if neither is set, from the
				// stored 0x8 bit.
				if( alarmMode == 0 )
				{
					switchAlarms.setChecked( false );
					for( int i = 0; i < radioAlarmsGroup.getChildCount(); i++ )
					{
						radioAlarmsGroup.getChildAt( i ).setEnabled( false );
					}

					if( !myAlarmsOnly && !allAlarms )
					{
						if( serverInfo.hasNotificationFlag( 0x8 ) )
							((RadioButton)radioAlarmsGroup.findViewById( R.id.radioAlarmsMy )).setChecked( true );
						else
							((RadioButton)radioAlarmsGroup.findViewById( R.id.radioAlarmsAll )).setChecked( true );
					}
					else if( myAlarmsOnly )
					{
						((RadioButton)radioAlarmsGroup.findViewById( R.id.radioAlarmsMy )).setChecked( true );
					}
					else
					{
						((RadioButton)radioAlarmsGroup.findViewById( R.id.radioAlarmsAll )).setChecked( true );
					}
				}
				else
				{
					// Uses the child index alarmMode - 1, so mode 1 selects the first child and
					// mode 2 the second; the layout's radio order must match.
					switchAlarms.setChecked( true );
					((RadioButton)radioAlarmsGroup.getChildAt( alarmMode - 1 )).setChecked( true );
				}

				switchAlarms.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						for (int i = 0; i < radioAlarmsGroup.getChildCount(); i++)
						{
							radioAlarmsGroup.getChildAt(i).setEnabled( isChecked );
						}
					}
				} );
			}

			if( switchAccessRequests != null )
			{
					switchAccessRequests.setChecked( accessRequestsEnabled );
			}

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					// Fields change only on the positive button; cancelling leaves every field as
					// it was. The radio choice is recorded even when alarms are switched off.
					if( which == DialogInterface.BUTTON_POSITIVE )
					{
						if( ((RadioButton)radioAlarmsGroup.findViewById( R.id.radioAlarmsMy )).isChecked() )
						{
							allAlarms = false;
							myAlarmsOnly = true;
						}

						if( ((RadioButton)radioAlarmsGroup.findViewById( R.id.radioAlarmsAll )).isChecked() )
						{
							allAlarms = true;
							myAlarmsOnly = false;
						}

						// If alarms are on but no radio is checked, alarmMode keeps its previous
						// value.
						if( switchAlarms.isChecked() )
						{
							if( radioAlarmsGroup != null )
							{
								switch( radioAlarmsGroup.getCheckedRadioButtonId() )
								{
									case R.id.radioAlarmsMy:
									{
										alarmMode = 2;
										break;
									}
									case R.id.radioAlarmsAll:
									{
										alarmMode = 1;
										break;
									}
								}
							}
						}
						else
						{
							alarmMode = 0;
						}

						accessRequestsEnabled = switchAccessRequests.isChecked();
					}
				}
			};

			AlertDialog.Builder builder = ViewUtils.createDialogBuilderWithView(ServerDetailsForm.this, -1, dialogView );

			builder.setTitle( R.string.btn_notifications_settings )
					.setPositiveButton( R.string.filters_dialog_done, listener )
					.setNegativeButton( R.string.filters_dialog_cancel, listener );

			SnackbarHelperKt.createHolder().showBuilderInManager( builder, getSupportFragmentManager() );
		}

	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// Request code 1 matches the startActivityForResult call for the connections screen. The
		// record is reloaded whatever the result code, so the next build copies the fresh
		// connections.
		if( requestCode == 1 ) // Reload the server after its connections were edited
		{
			ServerStore servers = new ServerStore( this );
			this.serverInfo = servers.getServer( this.serverId );
			servers.close();
		}
	}

	@Override
	public void onBackPressed()
	{
		//if the user hasn't modified anything, avoid prompting him
		boolean anyModification = true;
		// The screen counts as unmodified when the rebuilt record equals the loaded one. Without a
		// loaded record, it counts as unmodified when the name, username and password are empty
		// and the URL is one of the two blank defaults.
		ServerInfo si = buildServerInfo();
		if( si != null )
		{
			if( this.serverInfo != null )
			{
				if( si.equals( this.serverInfo ) )
					anyModification = false;
			}
			else if( si.getName().isEmpty()
					&& (si.getUrl().equals( "http://:8081/" ) || si.getUrl().equals( "https://:8082/" ))
					&& si.getUsername().isEmpty()
					&& si.getPassword().isEmpty() )
			{
				anyModification = false;
			}
		}

		if( anyModification == false )
		{
			//we make no modifications, nothing to save
			super.onBackPressed();
		}
		else
		{
			// Yes closes the screen only if saveServer succeeds, so invalid data keeps the user on
			// the form; No closes without saving.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if( which == DialogInterface.BUTTON_POSITIVE )
					{
						//try to save. If we can't, don't close the activity
						boolean saved = saveServer();
						if( saved == true )
						{
							ServerDetailsForm.super.onBackPressed();
						}
					}
					else
					{
						//call super's onBackPressed to finish the activity
						ServerDetailsForm.super.onBackPressed();
					}
				}
			};

			AlertDialog.Builder builder = ViewUtils.createDialogBuilder(ServerDetailsForm.this, -1);
			builder.setMessage( R.string.dlgSaveChangesMessage )
					.setPositiveButton( R.string.dlgYesBtn, listener )
					.setNegativeButton( R.string.dlgNoBtn, listener );

			SnackbarHelperKt.createHolder().showBuilderInContext(builder, this);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Intent detailsForm = getIntent();
		// Any missing or non-positive id leaves serverInfo null, and the screen closes before a
		// layout is set.
		this.serverId = detailsForm.getLongExtra( "android.intent.extra.UID", 0 );

		if( this.serverId > 0 )
		{
			ServerStore servers = new ServerStore( this );
			this.serverInfo = servers.getServer( this.serverId );
			servers.close();
		}

		if( this.serverInfo == null )
		{
			finish();
			return;
		}

		setContentView( R.layout.server_edit_form );

		Toolbar toolbar = findViewById( R.id.action_bar );

		setSupportActionBar( toolbar );

		getSupportActionBar().setHomeAsUpIndicator( R.drawable.close_white );
		getSupportActionBar().setTitle( R.string.servers_edit );

		getSupportActionBar().setHomeActionContentDescription( "item_dismiss_server_edit" );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		this.serverNameField = (EditText)this.findViewById( R.id.editServerName );
		this.useSecureConnection = (Switch)this.findViewById( R.id.chkbox_secure_connection );
		this.autoLogin = (Switch)this.findViewById( R.id.chkbox_auto_login );
		this.enablePushNotifications = (Switch)findViewById( R.id.chkbox_push_notifications );
		this.pushNotificationsInfo = (TextView)findViewById( R.id.push_notifications_info );
		this.svgPushNotifications = (ViewGroup)findViewById( R.id.push_notifications_layout );
		this.saveButton = (Button)findViewById( R.id.btn_save_server_info );
		this.saveButton.setOnClickListener( this::onSaveClick );
		this.lblNotifications = (TextView)findViewById( R.id.lblNotifications );
		this.goToAppSettingsLink = (TextView)findViewById( R.id.notifications_go_to_app_settings );
		this.goToAppSettingsLink.setOnClickListener( this::onGoToAppSettingsClick );
		this.viewSeparator = (View)findViewById( R.id.notifications_section_divider );
		this.ServerNameErrorView = (TextView)this.findViewById( R.id.ServerNameErrorMsg );

		this.enableAutomaticConnection = findViewById( R.id.chkbox_automatic_connection );

		// The automatic-connection switch is made visible here unless the application flag hides
		// it.
		if( !MainApplication.automaticConnectionHidden )
			enableAutomaticConnection.setVisibility( View.VISIBLE );

		View connections = this.findViewById( R.id.server_connections_layout );
		connections.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				Intent intent = new Intent( ServerDetailsForm.this, ServerConnectionsActivity.class ).setAction( Intent.ACTION_VIEW );

				intent.putExtra( "ServerListId", ServerDetailsForm.this.serverId );

				startActivityForResult( intent, 1 );
			}
		} );

		this.serverNameField.setText( this.serverInfo.getName() );

		// Decodes the same bits buildServerInfo writes: 0x40 is automatic connection, 0x10 is
		// secure connection and 0x2 is auto login.
		int sFlags = this.serverInfo.getFlags();

		this.enableAutomaticConnection.setChecked( (sFlags & 0x40) != 0 );
		this.useSecureConnection.setChecked( (sFlags & 0x10) != 0 );
		this.autoLogin.setChecked( (sFlags & 0x2) != 0 );
		this.enablePushNotifications.setChecked( this.serverInfo.isPushNotificationsEnabled() );

		// 0x4 set gives mode 0, with myAlarmsOnly taken from 0x8. With 0x4 clear, 0x8 clear gives
		// mode 1 and 0x8 set gives mode 2.
		if( !this.serverInfo.hasNotificationFlag( 0x4 ) )
		{
			if( !this.serverInfo.hasNotificationFlag( 0x8 ) )
			{
				alarmMode = 1;
			}
			else
			{
				alarmMode = 2;
			}
		}
		else
		{
			alarmMode = 0;
			myAlarmsOnly = this.serverInfo.hasNotificationFlag( 0x8 );
		}
		this.accessRequestsEnabled = this.serverInfo.hasNotificationFlag( 0x20 ) == false;

		this.svgPushNotifications.setOnClickListener( new NotificationsClickListener() );

		this.enablePushNotifications.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				pushNotificationsInfo.setVisibility( isChecked ? View.VISIBLE : View.GONE );
			}
		} );

		if( serverInfo.getDescription() != null && !serverInfo.getDescription().isEmpty() )
		{
			((TextView)findViewById(R.id.about_description)).setText( serverInfo.getDescription() );
		}

		// A non-null playback time opens the notifications row through performClick, which goes
		// through the same checks as a tap, and then clears the playback time.
		if( ((MainApplication)getApplication()).getPlaybackTime() != null )
		{
			svgPushNotifications.performClick();
			((MainApplication)getApplication()).setPlaybackTime( null );
		}

		((com.velvoza.mobile.MainApplication)getApplication()).disableAutofill( getWindow() );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Returns true without adding any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			// The home button takes the same path as back, including the unsaved-changes prompt.
			case android.R.id.home :
			{
				onBackPressed();
				break;
			}
			case R.id.item_milestone :
			{
				((com.velvoza.mobile.MainApplication)getApplication()).openHelp();
				break;
			}
			case R.id.item_save_server_edit :
			{
				// RESULT_OK is set before the save is attempted, so it stays set even if
				// saveServer fails and the screen stays open.
				setResult( RESULT_OK );
				saveServer();
				break;
			}
		}
		return true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Updating here rather than only in onCreate picks up notification permission changes made
		// while the screen was in the background.
		updateNotificationsUi();
	}

	private void onSaveClick( View v )
	{
		// The return value is not needed: on failure saveServer has already shown its toast and
		// the screen stays open.
		saveServer();
	}

	private void onGoToAppSettingsClick( View view ) { openSettings(); }
}
