/*
 * Shows a blood request form for one donor whose details arrive in the fragment arguments, and
 * sends a request message for that donor over the socket service. onCreateView copies the
 * arguments into sendDataToWrite and the visible fields, then parses the donor date. The submit
 * listener is attached only if that date parses. On submit, the listener builds a payload from the
 * signed-in socket client and the handshake data, posts it, and then calls removeCurrentFragment,
 * which drops the fragment tagged "Send Request Message".
 */
package com.telvenex.manusham.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvenex.auth.vo.User;
import com.telvenex.manusham.R;
import com.telvenex.services.SERVICE_CONSTANTS;
import com.telvenex.sockets.SocketClient;
import com.telvenex.sockets.SocketService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagerequestFragment extends ApplicationFragment {

    /**
     * Cached by getInstance; newInstance bypasses it.
     */
    private static MessagerequestFragment fragmentInstance = null;
    protected JSONObject DonorData;
    protected View FragmentRoot;
    /**
     * Rebuilt on every onCreateView from the arguments, using the keys id, area, fullname, mobile,
     * bloodgroup and date.
     */
    protected JSONObject sendDataToWrite;

    public static MessagerequestFragment newInstance() {
        return new MessagerequestFragment();
    }

    public static MessagerequestFragment getInstance() {
        if (fragmentInstance == null) {
            fragmentInstance = MessagerequestFragment.newInstance();
        }
        return fragmentInstance;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pans the window instead of resizing it, so a focused input stays visible above the soft
        // keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Log.d("donor_area", " " + getArguments().getString("donor_area"));
        Log.d("donor_district", " " + getArguments().getString("donor_district"));
        Log.d("donor_fullname", " " + getArguments().getString("donor_fullname"));
        Log.d("donor_mobile", " " + getArguments().getString("donor_mobile"));
        Log.d("donor_bloodgroup", " " + getArguments().getString("donor_bloodgroup"));

        // Arguments must be set before this fragment is shown; a missing key makes getString
        // return null, and the text views below then show "null".
        final String strId = getArguments().getString("donor_id");
        final String strArea = getArguments().getString("donor_area");
        final String strFullname = getArguments().getString("donor_fullname");
        final String strMobile = getArguments().getString("donor_mobile");
        final String strBloodgroup = getArguments().getString("donor_bloodgroup");
        final String strDate = getArguments().getString("donor_date");


        sendDataToWrite = new JSONObject();
        try {
            sendDataToWrite.put("id", strId);
            sendDataToWrite.put("area", strArea);
            sendDataToWrite.put("fullname", strFullname);
            sendDataToWrite.put("mobile", strMobile);
            sendDataToWrite.put("bloodgroup", strBloodgroup);
            sendDataToWrite.put("date", strDate);
        } catch (JSONException e) {

        }
        FragmentRoot = inflater.inflate(R.layout.fragment_messagerequest, container, false);
        TextView tvBloodneeded = (TextView) FragmentRoot.findViewById(R.id.tvBloodneeded);
        TextView tvdonorName = (TextView) FragmentRoot.findViewById(R.id.donorName);
        TextView tvmobileNo = (TextView) FragmentRoot.findViewById(R.id.mobileNo);
        // The view is cast to EditText but held as a TextView, which is enough for setText and
        // getText.
        final TextView etreqDate = (EditText) FragmentRoot.findViewById(R.id.reqDate);
        final TextView etreqHospital = (TextView) FragmentRoot.findViewById(R.id.reqHospital);
        final TextView tvmessageText = (TextView) FragmentRoot.findViewById(R.id.messageText);
        Button submitbtn = (Button) FragmentRoot.findViewById(R.id.btnSubmit);

        tvBloodneeded.setText(strBloodgroup + " Blood required");
        tvdonorName.setText(strFullname);
        tvmobileNo.setText(strMobile);
        etreqDate.setText(strDate);

        // The pattern expects day/month/year. For example, "05/03/2020" parses to midnight on 5
        // March in the device's default time zone. If the text does not match, a ParseException
        // skips the listener, so the button does nothing.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        try {
            final Date reqDateFormatted = simpleDateFormat.parse(strDate);

            // Captured once when the view is created, so later edits to the date field do not
            // change the time that is sent.
            final long time = reqDateFormatted.getTime();


            submitbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("Send message", "onClick");

                    String strPlace = etreqHospital.getText().toString();
                    String strMessage = tvmessageText.getText().toString();

                    // With an empty hospital or place field, nothing is sent and the fragment
                    // stays open.
                    if (!strPlace.isEmpty()) {
                        SocketClient socketClient = SocketClient.getInstance();
                        SocketService socketService = SocketService.getInstance();
                        User client = socketClient.getClient();
                        // With no signed-in socket client, nothing is sent and the fragment is not
                        // removed.
                        if (client != null) {
                            Log.d("Send message", client.toJSON().toString());
                            JSONObject sendObj = new JSONObject();
                            try {
                                sendObj.put("url", SERVICE_CONSTANTS.REQUEST_SOCKET_PATH);
                                // The outgoing data starts from the handshake fields, and the
                                // request fields are added to that object.
                                JSONObject sendParams = socketService.getDataWithHandshake();
                                Log.d("client.bloodgroup : ", "" + client.bloodgroup);
                                try {
                                    // A client with a non-empty bloodgroup is sent as
                                    // "from_donor"; otherwise the same id is sent as "from_user".
                                    if (client.bloodgroup != null && !client.bloodgroup.equals("")) {
                                        sendParams.put("from_donor", client.id);
                                    } else {
                                        sendParams.put("from_user", client.id);
                                    }


                                    // The recipient list is a one-element array holding this
                                    // donor's id.
                                    JSONArray toArray = new JSONArray();
                                    toArray.put(strId);
                                    sendParams.put("to",toArray);
                                    sendParams.put("bloodgroup",strBloodgroup);
                                    sendParams.put("place",strPlace);
                                    // The time is sent as epoch milliseconds parsed from the donor
                                    // date, not from the form field.
                                    sendParams.put("time",time);
                                    sendParams.put("message",strMessage);

                                    sendObj.put("data", sendParams);

                                    socketService.post(sendObj);
                                } catch (JSONException e) {
                                    Log.d("SEND MSG JSONE",e.getMessage());
                                }
                            } catch (JSONException e) {
                                Log.d("SEND MSG JSONE",e.getMessage());
                            }
                           // Runs even when either JSONException was caught and nothing was
                           // posted, so the form closes either way.
                           removeCurrentFragment();
                        }
                    }
                }
            });
        } catch (ParseException e){
            Log.d("SM ParseException",e.getMessage());
        }
        return FragmentRoot;
    }

    /**
     * Finds this screen only through the tag "Send Request Message", so it must have been added
     * under that exact tag. After committing the removal, it also pops the back stack to return to
     * the previous screen.
     */
    public void removeCurrentFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ApplicationFragment mrequestFragment = (ApplicationFragment) fm.findFragmentByTag("Send Request Message");
        FragmentTransaction trans = fm.beginTransaction();
        trans.remove(mrequestFragment);
        trans.commit();
        fm.popBackStack();
        Log.d("setOnItemLongClickLir", "MessageRequest fragment  removed");
    }
}
