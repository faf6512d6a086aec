/*
 * Entry screen for a device that is not yet connected, offering a QR code scan or manual
 * credential entry. The scan path runs in this order: button, network check, camera permission
 * (request code 122), then the scanner activity (request code 322). onActivityResult reads the
 * QrPayload and either calls connectToCloud on an existing profile or starts a new one with
 * startCloudConnection. Both routes share the cloudConnector field, set in onCreate, and end in
 * savePendingRegistration or showPendingScreen. Either way, the pending screen opens and this
 * activity finishes. An "UNREGISTER_REASON" extra on the launching intent is shown in a dialog.
 */
package com.selvavel.cloudsensor.ble.common.design;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.CaptureQrCodeActivity;
import com.selvavel.cloudsensor.services.measurement.MeasurementService;

import java.io.Serializable;

import unnamed.CloudConfig;
import unnamed.CloudProfile;
import unnamed.InvalidInputException;
import unnamed.Logger;
import unnamed.QrPayload;
import unnamed.TelephonyUtils;
import unnamed.Dialogs;

public class WelcomeScreenActivity extends Activity
{

  /**
   * The live CloudProfile when this screen opens, else null until startCloudConnection gets valid
   * input. While it is null, connectToCloud and savePendingRegistration do nothing.
   */
  private CloudProfile cloudConnector;
  /**
   * Log tag used by every Logger call in this activity.
   */
  private String tag = WelcomeScreenActivity.class.getCanonicalName();

  /**
   * A scan needs both camera permission and the network. The network is checked by the button
   * handler before this method runs.
   */
  private void checkCameraPermissionAndScan()
  {
    if ( ContextCompat.checkSelfPermission( WelcomeScreenActivity.this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED )
    {
      // camera permission has not been granted yet
      requestCameraPermission();
    }
    else
    {
      launchQrScanner();
    }
  }

  /**
   * The dialog has only an OK button with no listener, so dismissing it leaves the user on this
   * screen.
   */
  private void showUnregisteredDialog( final String message )
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder( this );
    builder.setTitle( getString( R.string.unregistered_from_cloud_title ) );
    builder.setMessage( message );
    builder.setPositiveButton( android.R.string.ok, null );
    builder.show();
  }

  /**
   * Try to connect to Cloud with provided config data - if the device is already managed,
   * display a confirmation popup and let user decide if they want it to be transferred.
   *
   * @param instance   - the Cloud node instance URL to connect
   * @param tenant     - Cloud tenant
   * @param username   - username to manage the device
   * @param password   - password to username
   */
  private void connectToCloud( final String instance, final String tenant, final String username, final String password )
  {
    // With no profile, or a profile without a config, nothing happens. Otherwise there are four
    // cases. If all four values match the stored config and the state is REGISTERED, a toast
    // appears. If they match but the state is not REGISTERED, the pending registration is saved
    // again. If any value differs and the state is REGISTERED, the user must confirm the switch.
    // If any value differs and the state is not REGISTERED, the new registration is saved
    // directly.
    if ( cloudConnector != null )
    {
      final CloudConfig cloudConfig = cloudConnector.getProfile();
      if ( cloudConfig != null )
      {
        final CloudConfig.DeviceState state = cloudConfig.getState();
        // All four fields must be equal. For example, the same instance and tenant with a
        // different password counts as a different connection.
        if ( instance.equals( cloudConfig.getCloudInstance() ) && tenant.equals( cloudConfig.getTenant() ) &&
             password.equals( cloudConfig.getPassword() ) && username.equals( cloudConfig.getDeviceUserName() ) )
        {
          // already connected to this Cloud instance
          if ( CloudConfig.DeviceState.REGISTERED.equals( state ) )
          {
            // already registered
            Toast.makeText( this, getString( R.string.already_connected_to ) + instance, Toast.LENGTH_LONG ).show();
          }
          else
          {
            // registration is pending
            savePendingRegistration( instance, tenant, username, password );
          }
        }
        else
        {
          // different server connection requested
          if ( CloudConfig.DeviceState.REGISTERED.equals( state ) )
          {
            // already registered to another cloud instance
            final AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle( getString( R.string.new_cloud_connection_requested ) );
            builder.setMessage( getString( R.string.unregister_from_previous_instance ) );
            // in case of affirmation, switch to the new instance
            builder.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick( DialogInterface dialog, int which )
              {
                // Switching is only done on the user's "yes". "No" keeps the stored config
                // untouched.
                savePendingRegistration( instance, tenant, username, password );
              }
            } );
            // cancel and let the user know about it
            builder.setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick( DialogInterface dialog, int which )
              {
                Toast.makeText( WelcomeScreenActivity.this, getString( R.string.staying_with_old_distance ), Toast.LENGTH_LONG ).show();
              }
            } );
            // display
            builder.create().show();
          }
          else
          {
            // new registration
            savePendingRegistration( instance, tenant, username, password );
          }
        }
      }
    }
  }

  /**
   * Save or update existing CloudConfig.
   *
   * @param url      - URL of Cloud node instance
   * @param tenant   - tenant ID
   * @param username - username used for device registration
   * @param password - password used for this username
   */
  private void startCloudConnection( final String url, final String tenant, final String username,
                                     final String password, boolean guided )
  {
    // All four values must be non-null and non-empty. If any fails, nothing is saved and
    // cloudConnector keeps its previous value, which the caller checks afterwards.
    if ( url != null && !url.isEmpty() && username != null && !username.isEmpty() &&
         tenant != null && !tenant.isEmpty() && password != null && !password.isEmpty() )
    {
      // create new CloudConfig object
      final CloudConfig config = CloudConfig.create( url, tenant, username, password );
      // setup device ID
      final CloudConfig savedConfig = CloudConfig.load( this );
      // A known device ID carries over to the new config. For example, a saved ID of 42 is copied,
      // while a saved -1 leaves whatever CloudConfig.create set.
      if ( savedConfig != null && savedConfig.getDeviceId() != -1 )
      {
        config.setDeviceId( savedConfig.getDeviceId() );
      }
      // persist new config
      CloudConfig.save( config, this );
      // obtain the cloud profile and enable its notifications
      cloudConnector = CloudProfile.getInstance( this, CloudProfile.defaultInterval, guided );
      cloudConnector.setNotificationEnabled( true );
    }
  }

  private void requestCameraPermission()
  {
    // When a rationale is due, the explanation dialog is shown first. The actual request runs in
    // its dismiss listener, so it follows any way of closing the dialog.
    if ( ActivityCompat.shouldShowRequestPermissionRationale( WelcomeScreenActivity.this, Manifest.permission.CAMERA ) )
    {
      Logger.debug( tag, "Displaying camera permission rationale to provide additional context." );

      final AlertDialog.Builder builder = new AlertDialog.Builder( WelcomeScreenActivity.this );
      builder.setTitle( getString( R.string.camera_access_title ) );
      builder.setMessage( getString( R.string.grant_camera_access_message ) );
      builder.setPositiveButton( android.R.string.ok, null );
      builder.setOnDismissListener( new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss( final DialogInterface dialog )
        {
          // Request code 122 must match the case in onRequestPermissionsResult, or the grant would
          // never launch the scanner.
          ActivityCompat.requestPermissions( WelcomeScreenActivity.this,
                                             new String[]{ Manifest.permission.CAMERA },
                                             122 );
        }
      } );

      builder.show();
      Logger.debug( tag, "checkSelfPermission: not granted" );
    }
    else
    {
      // no rationale needed - request the permission directly
      ActivityCompat.requestPermissions( WelcomeScreenActivity.this,
                                         new String[]{ Manifest.permission.CAMERA },
                                         122 );
    }
  }

  private void savePendingRegistration( final String url, final String tenant, final String username, final String password )
  {
    // The order is: attach the new config to the profile, mark it PENDING, persist it, and refresh
    // the registration. Only then is the pending screen shown, which also finishes this activity.
    // Without a profile, nothing is saved.
    if ( cloudConnector != null )
    {
      final CloudConfig pendingCloud = CloudConfig.create( url, tenant, username, password );
      if ( pendingCloud != null )
      {
        cloudConnector.setProfile( pendingCloud );
        pendingCloud.setState( CloudConfig.DeviceState.PENDING );
        CloudConfig.save( pendingCloud, this );

        // refresh the registration with the updated details
        cloudConnector.refreshRegistration();
        showPendingScreen();
      }
    }
  }

  private void launchQrScanner()
  {
    final Intent captureIntent = new Intent( WelcomeScreenActivity.this, CaptureQrCodeActivity.class );
    // Code 322 is the only request code onActivityResult acts on.
    startActivityForResult( captureIntent, 322 );
  }

  private void showPendingScreen()
  {
    final Intent intent = new Intent( this, PendingActivity.class );
    // The pending screen receives its toolbar title and body text as string extras under these two
    // keys.
    intent.putExtra( "PENDING_TOOLBAR_TITLE", getString( R.string.scan_qr_toolbar_text ) );
    intent.putExtra( "DISPLAYED_PENDING_TEXT", getString( R.string.awaiting_authorization_text ) );
    startActivity( intent );
    // Finishing keeps this welcome screen out of the back stack behind the pending screen.
    finish();
  }

  @Override
  protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
  {
    // process the result of the QR code scan
    if ( ( data != null ) && ( requestCode == 322 ) )
    {
      final Serializable qrPayload = data.getSerializableExtra( "QR_DATA" );
      // instanceof also rejects a missing extra, because a null value fails the test.
      if ( qrPayload instanceof QrPayload )
      {
        final QrPayload payload = (QrPayload) qrPayload;
        final String url = payload.instance();
        final String tenant = payload.tenant();
        final String username = payload.username();
        final String password = payload.password();

        if ( url != null && tenant != null && username != null && password != null )
        {
          // The password is left out of the log line.
          Logger.debug( tag, "Url: " + url + ", tenant: " + tenant + ", username: " + username );

          if ( url != null && !url.isEmpty() && username != null && !username.isEmpty() &&
               tenant != null && !tenant.isEmpty() && password != null && !password.isEmpty() )
          {
            // If a profile already exists, the four-way comparison in connectToCloud decides what
            // happens. Otherwise a fresh config and profile are created.
            if ( cloudConnector != null )
            {
              connectToCloud( url, tenant, username, password );
            }
            else
            {
              try
              {
                startCloudConnection( url, tenant, username, password, true );
                // startCloudConnection may leave cloudConnector null, and the pending screen is
                // shown only when a profile now exists.
                if ( cloudConnector != null )
                {
                  showPendingScreen();
                }
              }
              catch ( InvalidInputException e )
              {
                // An InvalidInputException raised while creating the connection is only logged,
                // and the user stays on this screen.
                Logger.error( tag, "Invalid input for QR code." );
              }
            }
          }

        }
        else
        {
          Logger.error( tag, "Could not fetch cloud configuration." );
        }
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    // The measurement service is stopped before the activity closes, so backing out of this screen
    // does not leave it running.
    stopService( new Intent( this, MeasurementService.class ) );
    finish();
  }

  @Override
  public void onCreate( final Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    setContentView( R.layout.welcome_activity );
    // The no-argument getInstance is used here. Its result may be null, and that decides which
    // branch onActivityResult takes.
    cloudConnector = CloudProfile.getInstance();
    final Button scanQrCodeButton = (Button)findViewById( R.id.scan_qr_code_button );
    scanQrCodeButton.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( final View v )
      {
        // Without a network connection, the error dialog is shown with a null listener and the
        // camera permission is never asked for.
        if ( TelephonyUtils.isNetworkConnected( WelcomeScreenActivity.this ) )
        {
          checkCameraPermissionAndScan();
        }
        else
        {
          Dialogs.showNetworkErrorDialog( WelcomeScreenActivity.this, null );
        }
      }
    } );

    final Button enterCredentialsManuallyButton = (Button) findViewById( R.id.manual_registration_button );
    enterCredentialsManuallyButton.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( final View v )
      {
        if ( TelephonyUtils.isNetworkConnected( WelcomeScreenActivity.this ) )
        {
          // The manual path hands over to ManualBootstrapActivity and finishes this screen.
          final Intent intent = new Intent( WelcomeScreenActivity.this, ManualBootstrapActivity.class );
          startActivity( intent );
          finish();
        }
        else
        {
          Dialogs.showNetworkErrorDialog( WelcomeScreenActivity.this, null );
        }
      }
    } );

    final Intent intent = getIntent();
    if ( intent != null )
    {
      final String reason = intent.getStringExtra( "UNREGISTER_REASON" );
      // The dialog appears only for a non-empty reason. A missing or empty extra opens the screen
      // silently.
      if ( reason != null && !reason.isEmpty() )
      {
        showUnregisteredDialog( reason );
      }
    }
  }

  @Override
  public void onRequestPermissionsResult( final int requestCode,
                                          @NonNull final String[] permissions,
                                          @NonNull int[] grantResults )
  {
    // Only the camera request code 122 is handled. Other codes fall through to the default branch
    // and do nothing.
    switch ( requestCode )
    {
      case 122:
      {
        // if request is cancelled, the result arrays are empty.
        if ( grantResults.length > 0
             && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
        {
          // permission was granted, open the scanner
          launchQrScanner();
        }
        else
        {
          Logger.debug( tag, "Camera permission was NOT granted." );
          // permission was not granted
          Toast.makeText( this, getString( R.string.camera_permission_not_granted ), Toast.LENGTH_LONG ).show();
        }
        break;
      }
      default:
        break;
    }
  }
}
