/*
 * Base screen for the app's activities. It locks portrait, builds a custom action bar with a
 * title, an icon and a sign-in button, and starts a five-second loop. For a donor client whose
 * location is readable, that loop posts the nearest stored location over the socket service
 * whenever the GPS fix changes. It also registers a shared connectivity receiver and passes
 * network changes to the visible ApplicationFragment, routes button ids to the other activities,
 * swaps fragments into R.id.container, and shows a delayed notification for incoming "request"
 * socket events. The polling loop, the location service and the receiver start in onCreate and are
 * released in onDestroy.
 */
package com.telvenex.manusham;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telvenex.events.Event;
import com.telvenex.events.EventDispatcher;
import com.telvenex.events.IEventDispatcher;
import com.telvenex.events.IEventHandler;
import com.telvenex.manusham.activities.DonorActivity;
import com.telvenex.manusham.activities.HistoryActivity;
import com.telvenex.manusham.activities.RegisterActivity;
import com.telvenex.manusham.activities.UserActivity;
import com.telvenex.manusham.db.dao.Location;
import com.telvenex.manusham.fragments.ApplicationFragment;
import com.telvenex.manusham.fragments.MainScreenFragment;
import com.telvenex.manusham.service.LocationUpdateService;
import com.telvenex.manusham.service.NotifierService;
import com.telvenex.manusham.view.ButtonGroups;
import com.telvenex.services.NetworkStateReciever;
import com.telvenex.services.SERVICE_CONSTANTS;
import com.telvenex.sockets.SocketClient;
import com.telvenex.sockets.SocketEvent;
import com.telvenex.sockets.SocketService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements IEventDispatcher, NetworkStateReciever.NetworkStateReceiverListener {
    /* Action bar */
    protected TextView txtActionBar;
    protected ImageButton icActionBar;
    protected ImageButton ibSigningBtn;
    protected CharSequence mTitle;

    protected Context activity;
    protected Dialog dialog;

    protected FrameLayout frame;

    /**
     * This activity's own dispatcher, to which the IEventDispatcher methods at the end of the
     * class delegate; it is separate from the socket service's listeners.
     */
    protected EventDispatcher eventDispatcher = new EventDispatcher();

    protected NetworkStateReciever networkStateReciever;
    protected AdView mAdView;

    /**
     * Location singleton, initialized in onCreate and read by every polling tick; removeHandler
     * sets it to null after stopping GPS.
     */
    private LocationUpdateService lus;

    private Handler handler;
    private Runnable runnable;
    /**
     * Last posted fix. Because these start at 0,0, any fix other than exactly 0,0 counts as a
     * change on the first tick: a fix of 17.4,78.5 is posted and stored here, and later ticks at
     * that same fix post nothing.
     */
    private double prevLat = 0;
    private double prevLong = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("BLOODDONOR", "OnCREATE");

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.getResources();

        setupActionBar();

        // The service is initialized with this activity before canGetLocation is asked; a donor
        // without location access is shown the settings alert.
        lus = LocationUpdateService.getInstance();
        lus.initialize(this);

        SocketClient socketClient = SocketClient.getInstance();
        if(socketClient.getClient() != null) {
            if(socketClient.getClient().isDonor() && !lus.canGetLocation()) {
                lus.showSettingsAlert();
            }
        }

        // Polling starts here; gpsTracking posts its first tick without delay, and the receiver is
        // registered after it.
        gpsTracking();
        initNetworkStateChangeReceiver();
    }

    /**
     * Needs a view with id adView in the layout already set on this activity. Once mAdView is set,
     * the pause, resume and destroy hooks below pass on to it.
     */
    protected void setupAd(){
        // Look up the AdView as a resource and load a request.
        mAdView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Each activity replaces the "request" handler of the one before, so the handler looks up the
     * current activity's views.
     */
    protected void dialogListener(final Context context) {
        activity = this;
        final SocketService socketService = SocketService.getInstance();
        if(socketService == null) {
            return;
        }

        // Removing first keeps a single "request" handler on the shared socket service, whichever
        // activity registered last.
        socketService.removeEventListener("request");
        socketService.addEventListener("request", new IEventHandler() {
            @Override
            public void callback(Event event) {
                SocketEvent socketEvent = (SocketEvent) event;
                JSONObject jsonObject = socketEvent.getData();

                try {
                    // The unused lookups act as a check: if message, bloodgroup, place or the
                    // sender's mobile is missing, getString throws, the catch only logs, and no
                    // notification is shown.
                    final String message = jsonObject.getString("message");
                    jsonObject.getString("bloodgroup");
                    jsonObject.getString("place");
                    // The mobile is read from from_donor when that object is present, otherwise
                    // from from_user.
                    if(jsonObject.optJSONObject("from_donor") != null) {
                        jsonObject.getJSONObject("from_donor").getString("mobile");
                    } else {
                        jsonObject.getJSONObject("from_user").getString("mobile");
                    }

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ButtonGroups buttonGroups = (ButtonGroups) findViewById(R.id.btnGroup);
                            NotifierService.getInstance().showNotification(message,buttonGroups);
                        }
                    };
                    // The notification runs one second later and looks up btnGroup in this
                    // activity's views at that moment, not when the event arrived.
                    new Handler().postDelayed(r, 1*1000);

                } catch (JSONException e) {
                    Log.d("Revision JSONE", e.getMessage());
                }
            }
        });

    }

    /**
     * Maps a clicked view id to the activity it opens; any other id leaves intent null and nothing
     * happens. listActivity must not be null, since it is logged with toString, and it is passed
     * on as the "listActivity" extra.
     */
    public void openNewIntent(int id, ArrayList<String> listActivity) {
        Log.d("openNewIntent","openNewIntent Called  "+id);
        Intent intent = null;
        switch(id) {
            case R.id.ibMultiSign:
                intent = new Intent(this, RegisterActivity.class);
                break;
            case R.id.donor:
                intent = new Intent(this, DonorActivity.class);
                break;
            case R.id.signin:
                intent = new Intent(this, UserActivity.class);
                break;
            case R.id.history:
                intent = new Intent(this, HistoryActivity.class);
                break;
        }

        if(intent != null) {
            Log.d("ButtonGroups", "OnClickListener() " + listActivity.toString());

            ButtonGroups buttonGroups = (ButtonGroups) findViewById(R.id.btnGroup);
            if(buttonGroups != null) {
                buttonGroups.destroyDialog();
            }

            intent.putExtra("listActivity",listActivity);

            // Calling finish right after starting means Back from the new screen does not return
            // to this one; the button group's dialog has already been closed.
            startActivity(intent);
            finish();
        }
    }

    /**
     * The support action bar is used without a null check, so the theme must supply one. The
     * inflated custom view holds the icon, the title text and the sign-in button, and their
     * references are kept for setTitle and the subclass hooks.
     */
    protected void setupActionBar() {
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.actionbar_titletext_layout, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        ab.setCustomView(view, layoutParams);
        ab.setDisplayShowCustomEnabled(true);

        icActionBar = (ImageButton) view.findViewById(R.id.actionbar_icon);
        // Runs once icActionBar is looked up; setIcActionBar skips the call if the layout had no
        // actionbar_icon.
        setIcActionBar(R.drawable.people_icon);

        txtActionBar = (TextView) view.findViewById(R.id.actionbar_textview);

        ibSigningBtn = (ImageButton) view.findViewById(R.id.ibMultiSign);

        // Visibility is settled before the listener step because addEventListenertoSigninBtn
        // attaches a click handler only to a visible button; a subclass that hides it in
        // setVisibilitySigninButton gets no listener.
        setVisibilitySigninButton();
        addEventListenertoSigninBtn();

    }

    protected void setVisibilitySigninButton(){
        ibSigningBtn.setVisibility(View.VISIBLE);
    }

    protected void addEventListenertoSigninBtn(){
        if(ibSigningBtn.getVisibility() == View.VISIBLE) {
            ibSigningBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ibSigningBtn", "signing button clicked");
                    ButtonGroups buttonGroups = (ButtonGroups) findViewById(R.id.btnGroup);
                    // The click passes the button's own id, ibMultiSign, so openNewIntent opens
                    // RegisterActivity. btnGroup must be in the layout, because its listActivity
                    // is read without a null check.
                    openNewIntent(v.getId(), buttonGroups.listActivity);
                }
            });
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Needs txtActionBar from setupActionBar. showFragments calls this with the fragment tag,
        // so the bar shows e.g. "main".
        mTitle = title;
        txtActionBar.setText(title);
    }

    protected void setIcActionBar(int id){
        if(icActionBar != null) {
            icActionBar.setImageResource(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; any other item goes to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears whatever frameId holds and inflates layoutId into it. Because from is static, the
     * inflater actually used is built from the application context, not taken from linflater.
     */
    protected void setLayout(Intent intent, int frameId, int layoutId, Bundle savedInstanceState)
    {
        frame = (FrameLayout) findViewById(frameId);
        if(frame != null) {
            frame.removeAllViews();
        }

        LayoutInflater linflater=this.getLayoutInflater();

        linflater.from(getApplicationContext()).inflate(layoutId, frame, true);
    }

    protected void displayViewMainScreenFragment() {
        Fragment fragment = MainScreenFragment.getInstance();
        String tabId = "main";
        showFragments(tabId, fragment);
    }

    protected void showFragments(String tag, Fragment fragment) {
        setTitle(tag);

        FragmentManager manager = getSupportFragmentManager();
        Fragment myFragment = manager.findFragmentByTag(tag);
        // A fragment already visible under this tag is not replaced again. Otherwise the given
        // fragment replaces the container's content and the change is added to the back stack, so
        // Back restores the previous screen.
        if (myFragment == null || !myFragment.isVisible()) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.container, fragment, tag);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Returns the first visible fragment in the manager's list, or null when none is visible or
     * the list is empty or null.
     */
    public Fragment getVisibleFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments != null && fragments.size() > 0){
            for(Fragment fragment : fragments){
                if(fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    /**
     * The receiver is a shared instance, registered once per activity and unregistered, with its
     * listener, in onDestroy.
     */
    protected void initNetworkStateChangeReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkStateReciever = NetworkStateReciever.getInstance();
        // Each live activity adds itself to the shared receiver and gets the callbacks; onDestroy
        // removes it again.
        networkStateReciever.addListener(this);
        this.registerReceiver(networkStateReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Polling and GPS are stopped however the screen is left.
        removeHandler();
        Log.d("onDestroy:", "onDestroy!");
        super.onDestroy();
        // Removing the listener and unregistering both happen only if the receiver was set up in
        // onCreate.
        if(networkStateReciever != null) {
            networkStateReciever.removeListener(this);
            this.unregisterReceiver(networkStateReciever);
        }
    }

    @Override
    public void networkAvailable() {
        Log.d("INTERNET:", "connected!");

        // Only the visible fragment is told, and only if it is an ApplicationFragment; other
        // fragments see no network change.
        Fragment visibleFragment = this.getVisibleFragment();
        if(visibleFragment instanceof ApplicationFragment) {
            ((ApplicationFragment)visibleFragment).networkAvailable();
        }
    }

    @Override
    public void networkUnavailable() {
        Log.d("INTERNET:", "not connected!");

        Log.d("VisibleFragment",""+this.getVisibleFragment());

        Fragment visibleFragment = this.getVisibleFragment();
        if(visibleFragment instanceof ApplicationFragment) {
            ((ApplicationFragment)visibleFragment).networkUnavailable();
        }
    }

    /**
     * Acts only while a polling loop exists: it stops GPS, drops the location service and cancels
     * the pending tick, so no further locationUpdate runs.
     */
    private void removeHandler() {
        if(handler != null && runnable != null) {
            if(lus != null) {
                lus.stopUsingGPS();
            }
            lus = null;
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }
    }

    public void locationUpdate() {
        SocketClient socketClient = SocketClient.getInstance();

        if(socketClient.getClient() != null) {

            // Nothing is sent unless a client exists, it is a donor and a location can be read; a
            // fix equal to the last posted one is skipped.
            if(socketClient.getClient().isDonor() && lus.canGetLocation()) {
                double latitude = lus.getLatitude();
                double longitude = lus.getLongitude();
                if ((prevLat != latitude) || (prevLong != longitude)) {
                    prevLong = longitude;
                    prevLat = latitude;

                    Toast.makeText(getApplicationContext(), "update Location" + longitude + latitude,
                            Toast.LENGTH_LONG).show();

                    JSONObject sendData = new JSONObject();
                    SocketService socketService = SocketService.getInstance();
                    // The payload starts from the socket service's handshake data and then gets
                    // the client id and the nearest table row's area and coordinates.
                    JSONObject data = socketService.getDataWithHandshake();

                    JSONObject fromLocationTable = getNearestLocation(prevLat, prevLong);
                    // A malformed row gives null: nothing is posted.
                    if(fromLocationTable == null) {
                        return;
                    }

                    try {
                        data.put("id", socketClient.getClient().id);
                        data.put("area",fromLocationTable.getString("area"));
                        // The coordinates sent are those of the nearest stored location, not the
                        // raw GPS fix. If the row lacks area, latitude or longitude, this throws,
                        // the catch logs it and nothing is posted, and the same fix is not retried
                        // because prevLat and prevLong are already updated.
                        data.put("latitude", fromLocationTable.getString("latitude"));
                        data.put("longitude", fromLocationTable.getString("longitude"));
                        sendData.put("url", SERVICE_CONSTANTS.UPDATE_LATITUDE_LONGITUDE);
                        sendData.put("data", data);
                        socketService.post(sendData);
                    }catch (JSONException e) {
                        Log.d("UpdateLoactionJSONE", e.getMessage());
                    }
                }
            }
        }
    }

    /*
        @description find Nearest location from table to current location
        @latitude, longitude - Current location
        @return object with values - area, latitude, longitude
     */
    protected JSONObject getNearestLocation(double curr_latitude, double curr_longitude){
        // Scans every stored location and keeps the one closest to the current point. With an
        // empty table the loop never runs, and the empty JSONObject created below is returned
        // rather than null.
        Location location = Location.getInstance();
        com.telvenex.manusham.utils.Location locationCls = com.telvenex.manusham.utils.Location.getInstance();
        JSONArray all_locations = location.find().execute().json();
        JSONObject nearest_location = null;
        // The first row is chosen first. Among equal distances, the earliest row wins.
        double least_distance = 0.0;
        try {
            nearest_location = new JSONObject();
            for(int i=0;i<all_locations.length();i++) {
                JSONObject this_location = (JSONObject) all_locations.get(i);
                double this_latitude = this_location.getDouble("latitude");
                double this_longitude = this_location.getDouble("longitude");
                double curr_distance = locationCls.distance(curr_latitude, curr_longitude, this_latitude, this_longitude, "K");
                // Row 0 seeds the best distance, so the starting 0.0 is never compared. For
                // distances 3.0, 1.5, 0.9 the best moves to row 1 and then to row 2.
                if (i == 0){
                    least_distance = curr_distance;
                    nearest_location = this_location;
                } else if( curr_distance < least_distance) {
                    least_distance = curr_distance;
                    nearest_location = this_location;
                }
            }
        } catch (JSONException e) {
            Log.d("getNearestLoc JSONE", e.getMessage());
            // A row without a numeric latitude or longitude ends the scan, and the result becomes
            // null.
            nearest_location = null;
        }

        return nearest_location;
    }
    public void gpsTracking() {
        // Cancels any loop already scheduled, so only one chain of ticks runs.
        removeHandler();

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                locationUpdate();
                // Repeat this the same runnable code block again after 5 seconds
                handler.postDelayed(runnable, 5000);
            }
        };
        // The first tick is posted without delay; each tick then posts itself again until
        // removeHandler removes the pending callback.
        handler.post(runnable);
    }

    /**
     * These IEventDispatcher methods pass every call on to this activity's own eventDispatcher.
     */
    @Override
    public void addEventListener(String type, IEventHandler handler) {
        eventDispatcher.addEventListener(type,handler);
    }
    @Override
    public void removeEventListener(String type) {
        eventDispatcher.removeEventListener(type);
    }
    @Override
    public void dispatchEvent(Event event) {
        eventDispatcher.dispatchEvent(event);
    }
    @Override
    public Boolean hasEventListener(String type) {
        return eventDispatcher.hasEventListener(type);
    }
    @Override
    public void removeAllListeners() {
        eventDispatcher.removeAllListeners();
    }
}
