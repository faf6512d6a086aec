/*
 * Shows the splash layout, fetches the cloud server list and then routes to the next screen.
 * onCreate queues an OkHttp request whose callback runs off the main thread. The callback hands
 * its delayed work to the activity's Handler. On success, parseServerList turns the XML reply into
 * names stored in the static CloudConfig.instanceNames. After one second, isDeviceRegistered
 * chooses between the device and welcome screens. On failure, a network error dialog appears after
 * four seconds, and its button closes the app's splash.
 */
package com.selvavel.cloudsensor.ble.common.design;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.selvavel.cloudsensor.R;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.SAXException;

import unnamed.CloudConfig;
import unnamed.Dialogs;
import unnamed.HttpRequests;
import unnamed.ServerListException;
import unnamed.XmlDocument;
import unnamed.XmlElement;
import unnamed.XmlNode;
import unnamed.XmlParser;
import unnamed.XmlTextNode;

/**
 * {@link Activity} presenting the Cloud Sensor splash screen.
 */
public class SplashScreenActivity extends Activity
{
  /**
   * Base delay in milliseconds: a successful reply waits 1000 ms before navigating, and a failed
   * request waits 1000 * 4 = 4000 ms before the error dialog.
   */
  private final int splashDelay = 1000;
  /**
   * A no-argument Handler binds to the looper of the thread that builds the activity, so runnables
   * posted here from the OkHttp callback thread run on that thread instead.
   */
  Handler handler = new Handler();

  /**
   * Reads the whole response body as bytes and collects the text of each child of the "servers"
   * element. Parse-related exceptions are printed, and the names gathered so far are returned,
   * possibly an empty list. An IOException from reading the body goes to the caller.
   */
  private ArrayList<String> parseServerList( Response response )
    throws IOException
  {
    final ArrayList<String> serverNames = new ArrayList<>();

    try
    {
      final XmlDocument document = (XmlDocument) XmlParser.parse( response.body().bytes() );
      final XmlElement servers = (XmlElement) document.getElement( "servers" );

      for ( XmlNode node : servers.getChildren() )
      {
        final XmlTextNode server = (XmlTextNode) node;
        serverNames.add( server .getText() );
      }
    }
    catch ( ServerListException e )
    {
      e.printStackTrace();
    }
    catch ( ParseException e )
    {
      e.printStackTrace();
    }
    catch ( ParserConfigurationException e )
    {
      e.printStackTrace();
    }
    catch ( SAXException e )
    {
      e.printStackTrace();
    }

    return serverNames;
  }

  /**
   * Helper method allowing to find out if this device is currently registered in the Cloud.
   *
   * @return true if the device is registered, false otherwise
   */
  private boolean isDeviceRegistered()
  {
    final CloudConfig cloudConfig = CloudConfig.load( this );
    // Reports false when there is no saved config, the state is null, the state is
    // UNREGISTERED_IDLING, or the tenant is "bootstrap". Any other saved state counts as
    // registered.
    return cloudConfig != null && cloudConfig.getState() != null &&
           !CloudConfig.DeviceState.UNREGISTERED_IDLING.equals( cloudConfig.getState() ) &&
           !"bootstrap".equals( cloudConfig.getTenant() );
  }

  @Override
  public void onCreate( final Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.splash_screen );

    // request the list of cloud servers
    final Request request = HttpRequests.buildConfigRequest();
    // The connect timeout is 5 * 1000 = 5000 ms. A slower connection ends in onFailure.
    final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout( 5 * 1000, TimeUnit.MILLISECONDS ).build();

    final Call call = httpClient.newCall( request );
    call.enqueue( new Callback()
    {
      @Override
      public void onFailure( final Call call, final IOException e )
      {
        handler.postDelayed( new Runnable() {
          @Override
          public void run() {
            Dialogs.showNetworkErrorDialog(SplashScreenActivity.this, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                SplashScreenActivity.this.finish();
              }
            });
          }
        }, splashDelay * 4);
      }

      @Override
      public void onResponse( final Call call, final Response response ) throws IOException
      {
        // The list is stored even when parsing yielded nothing, so instanceNames may be empty.
        ArrayList<String> serverNames = parseServerList( response );

        // save server list
        CloudConfig.instanceNames = serverNames;

        handler.postDelayed( new Runnable()
        {
          @Override
          public void run()
          {
            final Intent newIntent;
            if ( isDeviceRegistered() )
            {
              // user is registered, navigate to Device screen
              newIntent = new Intent( SplashScreenActivity.this, DeviceViewActivity.class );
            }
            else
            {
              // first launch or no registration, navigate to Welcome screen
              newIntent = new Intent( SplashScreenActivity.this, WelcomeScreenActivity.class );
            }
            startActivity( newIntent );
            // Finishing removes the splash from the back stack, so pressing back on the next
            // screen does not return here.
            finish();
          }
        }, splashDelay );
      }
    } );
  }
}
