/*
 * Shows the splash screen while startup work runs. When the local database file exists, it listens
 * for the sync event, starts a sync with the current network state and checks authentication. The
 * first sync event sets a flag and, one second later, opens DonorActivity and closes the splash.
 */
package com.telvenex.manusham.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.telvenex.auth.AuthService;
import com.telvenex.events.Event;
import com.telvenex.events.IEventHandler;
import com.telvenex.manusham.R;
import com.telvenex.sqlite.SqliteAdapter;
import com.telvenex.sqlite.SyncAdapter;
import com.telvenex.utils.UtilityScripts;

public class SplashActivity extends Activity {

	protected AuthService authService;
	protected SyncAdapter syncAdapter;
	private Boolean bIsInitComplete = false; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		// This check gates all the startup work below. When the file is missing, no sync,
		// authentication or navigation is started from this class.
		Boolean dbExists = UtilityScripts.doesDBExists(this, "manusham_v5.db");
		Log.d("SplashActivity", "dbExists : "+dbExists.toString());
		SqliteAdapter.getInstance(this);
		this.syncAdapter = SyncAdapter.getInstance(this);
		Log.d("checkAuthentication", "fsdfs");
		if(dbExists){
			this.addSyncEvents();
			// The listener is registered before sync starts, so a sync event fired during this
			// call is not missed.
			this.syncAdapter.sync(this.isNetworkAvailable(this));
			this.checkAuthentication();
		}
	}
	
	
	private Boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager conMgr = (ConnectivityManager) (context)
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nf = conMgr.getActiveNetworkInfo();
        // No active network gives false.
        return nf != null && nf.isConnectedOrConnecting();
    }

	private void checkAuthentication() {
		this.authService = AuthService.getInstance();
		this.authService.checkAuthentication();
	}

	private void addSyncEvents() {
		this.syncAdapter.addEventListener("sync", new IEventHandler() {
			public void callback(Event event) {
				initComplete();
			}
		});
	}

	public void initComplete() {
		// The flag makes repeated sync events schedule checkFile only once.
		if (!this.bIsInitComplete) {
			this.bIsInitComplete = true;
			Log.d("initComplete", "initComplete");
			this.checkFile();
		}
	}

	private void checkFile() {
		Handler handler = new Handler();

		Runnable r = new Runnable() {
			public void run() {
				Log.d("initComplete", bIsInitComplete.toString());
				if (bIsInitComplete) {
					openWelcomeActivity();
				}
			}
		};
		// Runs the check after 1000 ms on the main thread; the flag is read again at that point.
		handler.postDelayed(r, 1000);
	}

	/**
	 * Opens the donor screen and closes the splash screen.
	 */
	public void openWelcomeActivity() {
		// The sync listener is dropped before starting DonorActivity and finishing the splash.
		this.syncAdapter.removeEventListener("sync");
		Intent i = new Intent(SplashActivity.this, DonorActivity.class);
		startActivity(i);
		finish();
	}

}
