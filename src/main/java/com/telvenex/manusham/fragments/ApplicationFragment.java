/*
 * Shared helpers for the app's screen fragments: spinners built from JSON with a hint row, a
 * date-then-time picker that writes into an EditText, location and network checks, loading
 * dialogs, phone calls, request status updates over the socket service, and opening the area list.
 * Spinner data goes from DonorSearch through getData into addItemsOnSpinner. Each selection is
 * parsed back to JSON and passed to selectedItemInSpinner, which subclasses override. addCalender
 * must run before DateDialog, because it sets the EditText, the calendar and the starting day,
 * month and year that the dialogs use. The date and time callbacks share selectedTime and et.
 */
package com.telvenex.manusham.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telvenex.auth.vo.User;
import com.telvenex.manusham.BaseFragment;
import com.telvenex.manusham.R;
import com.telvenex.manusham.adapters.SpinnerHintAdapter;
import com.telvenex.manusham.db.adapters.DonorSearch;
import com.telvenex.services.LocationService;
import com.telvenex.services.SERVICE_CONSTANTS;
import com.telvenex.sockets.SocketClient;
import com.telvenex.sockets.SocketService;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationFragment extends BaseFragment {
    private LayoutInflater mInflator;
    /**
     * Captured by addCalender; its time minus one second becomes the earliest date DateDialog
     * allows.
     */
    protected Calendar cal;
    protected int day, month, year;
    protected EditText et;
    /**
     * Holds only the d/m/yyyy text written by onDateSet, before the time is appended to the
     * EditText.
     */
    protected String strDate = "";
    /**
     * Epoch milliseconds of the picked date, later replaced by that date with the picked hour and
     * minute.
     */
    protected long selectedTime;
    protected ProgressDialog progressDialog;
    /**
     * Changed only by networkAvailable and networkUnavailable; isNetworkAvailable queries the
     * system separately and never reads or sets this flag.
     */
    protected boolean booNetworkAvailable;

    /**
     * Expects spinnerData in the shape getData and getKmsData build: "key" names the JSON field to
     * display, and "data" is a List whose first entry is the hint. If "key" is missing, the
     * exception is swallowed, key stays empty and no adapter is attached. A list holding just the
     * hint is still enough to attach one.
     */
    public void addItemsOnSpinner(View root, int id, JSONObject spinnerData) {

        String key = "";
        List<Object> list =  new ArrayList<Object>();
        try {
            key = spinnerData.getString("key");
            // The cast relies on "data" holding the List object that getData and getKmsData put
            // there.
            list = (List)spinnerData.get("data");
        } catch (JSONException e) {}
        if (!key.equals("") && list.size() >= 1) {
            mInflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Spinner spinner = (Spinner) root.findViewById(id);
            SpinnerHintAdapter dataAdapter = new SpinnerHintAdapter(this.getActivity(), key);
            dataAdapter.addAll(list);
            spinner.setAdapter(dataAdapter);
            spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        }
    }


    /**
     * Forwards spinner selections to selectedItemInSpinner; a Spinner also reports its initial
     * selection, position 0, which is the hint row.
     */
    protected class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Recovers the display key from the adapter, so this listener only works on spinners
            // set up by addItemsOnSpinner.
            String key = ((SpinnerHintAdapter) parent.getAdapter()).getKey();
            // Concatenation turns the selected item back into text, which is parsed again. An item
            // that is not JSON is skipped, and the hook is not called for it.
            String selected = ""+parent.getItemAtPosition(pos);
            Log.d("ApplicationFragment key", key.toString());
            Log.d("ApplicationFragment sel", selected);
            try {
                JSONObject data =  new JSONObject(selected);
                selectedItemInSpinner(data, key, parent.getId());
            }catch (JSONException e){}
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    public void networkAvailable() {
        booNetworkAvailable = true;
    }

    public void networkUnavailable() {
        booNetworkAvailable = false;
    }

    /**
     * Empty hook for subclasses. It receives the selected item as JSON, the display key and the
     * spinner's view id, so one override can serve several spinners. It also receives the hint
     * row, whose id is "0", or "2" in the kms list.
     */
    public void selectedItemInSpinner(JSONObject data, String key, int parid) {}

    public void setTitle(String title) {
        getActivity().setTitle(title);
    }

    /**
     * Searches the whole activity's view hierarchy, not only this fragment's root.
     */
    public View findViewById(int id) {
        return getActivity().findViewById(id);
    }

    /**
     * Builds {"key": key, "data": [hint, rows...]}, where the hint is {"id": "0", key: hint}. A
     * null array yields only the hint, and entries that are not objects are skipped. For example,
     * a single blood group row produces a data list of two entries with the prompt first.
     */
    protected JSONObject getData(String hint, JSONArray jArray, String key) {
        JSONObject returnObj = new JSONObject();
        List<Object> dataList = new ArrayList<Object>();
        JSONObject first = new JSONObject();
        try {
                first.put("id", "0");
                first.put(key, hint);
        } catch (JSONException e) {}
        dataList.add(first);
        if(jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    dataList.add(jArray.getJSONObject(i));
                } catch (JSONException e) {}
            }
        }
        try {
            returnObj.put("key", key);
            returnObj.put("data", dataList);
        }catch (JSONException e) {}
        return returnObj;
    }

    /**
     * The keys passed to getData in these builders match the column aliases in BloodGrp, Area and
     * District, so the adapter finds the name in each row.
     */
    protected JSONObject getBloodGroupData() {
        JSONArray jArray = DonorSearch.getInstance().getBloodGroups();
        return getData(getString(R.string.blood_group_prompt), jArray, "bloodgroup");
    }
    protected JSONObject getAreaData() {
        JSONArray jArray = DonorSearch.getInstance().getArea();
        return getData(getString(R.string.area_prompt), jArray, "area");
    }
    /**
     * Produces an area spinner that holds only its prompt, without querying the database.
     */
    protected JSONObject getAreaDataDefault() {
        JSONArray jArray = new JSONArray();
        return getData(getString(R.string.area_prompt), jArray, "area");
    }
    protected JSONObject getDistrictData() {
        JSONArray jArray = DonorSearch.getInstance().getDistricts();
        return getData(getString(R.string.district_prompt), jArray, "district");
    }
    /**
     * Builds a fixed list: a hint plus 2, 5 and 10 kms, where each id is the distance in kms. The
     * hint reuses id "2", so selecting it reports the same id as "2 kms".
     */
    protected JSONObject getKmsData() {
        JSONArray jArray = new JSONArray();
        JSONObject returnObj = new JSONObject();
        List<Object> dataList = new ArrayList<Object>();
        JSONObject first = new JSONObject();
        String key = "kms";
        try {
            first.put("id", "2");
            first.put(key, "Distance/Range");
            dataList.add(first);

            JSONObject sec1 = new JSONObject();
            sec1.put("id", "2");
            sec1.put(key, "2 kms");
            dataList.add(sec1);

            JSONObject sec = new JSONObject();
            sec.put("id", "5");
            sec.put(key, "5 kms");
            dataList.add(sec);

            JSONObject thir = new JSONObject();
            thir.put("id", "10");
            thir.put(key, "10 kms");
            dataList.add(thir);
            returnObj.put("key", key);
            returnObj.put("data", dataList);
        } catch (JSONException e) {}
        return returnObj;
    }

    /**
     * Returns null when the location service cannot give a location (after showing its settings
     * prompt) or when no Geocoder is present, so callers must check for null. Otherwise it returns
     * an object with "latitude" and "longitude".
     */
    public JSONObject getLocationDetails() {
        JSONObject locationData = null;
        LocationService locationTracker = new LocationService(getActivity());
        if(locationTracker.canGetLocation()) {
            if(Geocoder.isPresent()) {
                double latitude = locationTracker.getLatitude();
                double longitude = locationTracker.getLongitude();
                try {
                    locationData = new JSONObject();
                    locationData.put("latitude", latitude);
                    locationData.put("longitude", longitude);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        } else {
            locationTracker.showSettingsAlert();
        }
        return locationData;
    }

    /**
     * Checks the current active network, returning true while it is connected or still connecting
     * and false when there is none.
     */
    public Boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nf = connectivityManager.getActiveNetworkInfo();
        return (nf!=null && nf.isConnectedOrConnecting());
    }

    /**
     * Records today's date as the starting values even when the id is not found; the click
     * listener is attached only when the EditText exists.
     */
    protected void addCalender(View root, int id) {
        et = (EditText) root.findViewById(id);
        cal = Calendar.getInstance();
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        if(et != null) {
            et.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DateDialog();
                }
            });
        }
    }

    /**
     * Reads the string as epoch milliseconds and formats it in the device's default time zone and
     * locale as "Required on :" followed by day, short month, year, two spaces and 24-hour time.
     * An empty string returns empty; text that is not a number throws NumberFormatException.
     */
    protected String dateFromTimeStamp(String timestamp) {
        if (timestamp.equals("")) {
            return "";
        }
        java.util.Date date = new java.util.Date(Long.parseLong(timestamp));
        Format format = new SimpleDateFormat("dd MMM yyyy  HH:mm");
        return "Required on :" + format.format(date);
    }
    /**
     * Does nothing when no client is signed in. Otherwise it posts {"url": the status update path,
     * "data": the handshake fields plus reqBy (the client id), reqId and status} through the
     * socket service. A JSON failure is logged and nothing is sent.
     */
    public void updateRequestStatus(String reqId, String status) {
        User client = SocketClient.getInstance().getClient();
        if( client != null) {
            Log.d("Send message", client.toJSON().toString());
            JSONObject sendObj = new JSONObject();
            try {
                    sendObj.put("url", SERVICE_CONSTANTS.REQUEST_STATUS_UPDATE_PATH);

                    JSONObject sendParams = SocketService.getInstance().getDataWithHandshake();
                    Log.d("client.bloodgroup : ", client.bloodgroup);
                    try {
                        sendParams.put("reqBy", SocketClient.getInstance().getClient().id);
                        sendParams.put("reqId", reqId);
                        sendParams.put("status", status);
                        sendObj.put("data", sendParams);
                        SocketService.getInstance().post(sendObj);
                    } catch (JSONException e) {
                        Log.d("SEND MSG JSONE", e.getMessage());
                    }
            }catch (JSONException e) {
                Log.d("SEND MSG JSONE", e.getMessage());
            }
        }
    }
    /**
     * ACTION_CALL places the call directly instead of opening the dialer, and it needs the call
     * permission. A SecurityException is reported as a short toast.
     */
    protected void addDialerCallIntent(String mobile) {
        Log.d("addDialerCallIntent", mobile);
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + mobile));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(callIntent);
        } catch( SecurityException se) {
            Toast.makeText(getActivity().getApplicationContext(), "Could not able to Connect", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens on the day, month and year saved by addCalender.
     */
    protected void DateDialog() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datepicker, int year, int monthOfYear, int dayOfMonth) {
            // The callback may fire twice per selection; the first call hides the picker, so a second is ignored
            if(datepicker.getVisibility() == View.VISIBLE) {
                    Calendar c = Calendar.getInstance();
                    // Only the date fields change, so selectedTime keeps the current time of day,
                    // including seconds, until the time picker sets the hour and minute.
                    c.set(year, monthOfYear, dayOfMonth);
                    selectedTime = c.getTimeInMillis();
                    Log.d("selectedTime", "" + selectedTime);
                    // The month is zero-based, hence +1: day 5 of month index 2 shows as 5/3/
                    // followed by the year.
                    et.setText((dayOfMonth) + "/" + (monthOfYear + 1) + "/" + year);
                    strDate = et.getText().toString();
                datepicker.setVisibility(View.GONE);
                showTimePickerDialog();
            }
            }
        };
        DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), listener, year, month, day);
        // Days before the one captured by addCalender are disabled; the minimum is set one second
        // before cal's time.
        dpDialog.getDatePicker().setMinDate(cal.getTimeInMillis() - 1000L);
        dpDialog.show();
    }
    private void showTimePickerDialog() {
        Log.d("showTimePickerDialog","show");
        // Opens at the current hour and minute in 12-hour mode, as the false argument below
        // requests.
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        mcurrentTime.get(Calendar.AM_PM);
        TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Applies the chosen hour and minute to the date in selectedTime. This runs on
                // every callback, unlike the text update below; a repeated call sets the same values.
                Calendar c = Calendar.getInstance();
                Date d = new Date(selectedTime);
                c.setTime(d);
                c.set(Calendar.HOUR_OF_DAY,selectedHour);
                c.set(Calendar.MINUTE,selectedMinute);
                selectedTime = c.getTimeInMillis();
                Log.d("selectedTime", "" + selectedTime);
                // The picker is hidden below, so a second callback for the same selection skips this.
                if(timePicker.getVisibility() == View.VISIBLE) {
                    String am_pm = "AM";
                    // Builds 12-hour text appended to the date. Hours 12 to 23 are PM, and hours
                    // 13 to 23 have 12 subtracted. So 14:07 appends " - 02 : 07 PM", 12:30 gives
                    // "12 : 30 PM", and 0:05 gives "00 : 05 AM".
                    am_pm = ((selectedHour) > 11) ? "PM" : "AM";
                    if ((selectedHour) > 12) {
                        selectedHour = selectedHour - 12;
                    }
                    et.setText(et.getText() + " - " + ((selectedHour) < 10 ? "0" + String.valueOf(selectedHour) : (selectedHour))
                            + " : " + ((selectedMinute) < 10 ? "0" + String.valueOf(selectedMinute) : (selectedMinute)) + " " + am_pm);
                }
                timePicker.setVisibility(View.GONE);
            }
        }, hour, minute, false);
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }
    protected void addLoadingDialogueBox() {
        Log.d("addLoadingDialogueBox"," DialogueBox added");
        addLoadingDialogueBox("Loading. Please wait...");
    }

    /**
     * Shows an indeterminate dialog with no title. The field keeps only the newest dialog, so
     * removeLoadingDialogueBox dismisses only the latest one.
     */
    protected void addLoadingDialogueBox(String message) {
        Log.d("addLoadingDialogueBox"," DialogueBox added");
        progressDialog = ProgressDialog.show(getActivity(), "",message , true);
    }

    /**
     * Does nothing if no dialog has been shown yet.
     */
    protected void removeLoadingDialogueBox() {
        Log.d("removeLoading"," DialogueBox removed");
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }
    /**
     * Adds the shared AreaListFragment instance to the given container under the tag "area_list",
     * after telling it which fragment id asked for it. The animations are set before add so they
     * apply to this add, and the back stack entry lets Back remove the list.
     */
    protected void addAreaListingFragment(int Frame, String  fragID) {
        Log.d("Arealisting Fragment"," added area listing");
        Fragment fragment = AreaListFragment.getInstance();
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ((AreaListFragment)fragment).setFragmentId(fragID);
        ft.setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left);
        ft.add(Frame, fragment, "area_list");
        ft.addToBackStack(null);
        ft.commit();
    }
}
