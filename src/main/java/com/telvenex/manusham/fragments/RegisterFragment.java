/*
 * Runs a registration form: name, mobile number, age, blood group, gender, a locked district and
 * an area picked from a separate listing. Spinner choices arrive through selectedItemInSpinner and
 * the area through setArea, and both are kept in the fields below. The submit button checks the
 * inputs, looks up coordinates for the chosen district and area, and sends everything to the
 * shared AuthService with addUser. The button stays disabled until a register_success or
 * register_error event arrives. The success handler then clears the stored choices and the form.
 */
package com.telvenex.manusham.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvenex.auth.AuthService;
import com.telvenex.events.Event;
import com.telvenex.events.IEventHandler;
import com.telvenex.manusham.R;
import com.telvenex.manusham.db.adapters.DonorSearch;
import com.telvenex.manusham.db.dao.Area;
import com.telvenex.manusham.db.dao.District;
import com.telvenex.manusham.db.dao.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends ApplicationFragment {
    
    /**
     * Created lazily by the first getInstance call and shared after that, while newInstance always
     * builds a fresh fragment.
     */
    private static RegisterFragment fragmentInstance = null;

    /**
     * These four strings hold the labels of the current choices, and an empty string means nothing
     * is chosen yet, which is exactly what the donor check on submit compares against.
     */
    private String strArea="";
    private String strBloodGroup="";
    private String strGender="";
    private String strDistrict="";
    /**
     * Only this class can assign it and nothing here does, so every submission takes the donor
     * branch and needs all the donor fields.
     */
    private Boolean bIsDonor = true;
    /**
     * These hold the whole chosen rows, not just their labels, because submit reads "did" from the
     * district and "aid" from the area to look up coordinates.
     */
    private JSONObject selectedDistrict,selectedArea;
    protected View Root;
    protected Button btnSubmit;
    private AuthService authService ;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    public static RegisterFragment getInstance(){
        if ( fragmentInstance == null ) {
            fragmentInstance = newInstance();
        }
        return fragmentInstance;
    }

    public RegisterFragment(){
        // Listeners are added to and removed from this shared service, so every instance works
        // with the same event registry.
        authService = AuthService.getInstance();
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
            // Root must be set before the calls below, because each of them finds its views
            // through it.
            Root = inflater.inflate(R.layout.fragment_register, container, false);
            addItemsOnSpinner(Root,R.id.spinner1,getBloodGroupData());

            JSONObject genderData = getGenderData();
            addItemsOnSpinner(Root,R.id.spinner2, genderData);

            addItemsOnSpinner(Root,R.id.spinner3,getDistrictData());

            // The district spinner is moved to index 1 and disabled, so the user cannot pick
            // another district, and ClearAllInputData later restores the same index.
            Spinner spinner = (Spinner) Root.findViewById(R.id.spinner3);
            spinner.setSelection(1);
            spinner.setClickable(false);
            spinner.setEnabled(false);
            addListeneronAreaTV();
            addRegisterButtonListener();
            addRegistrationEventListener();
            return Root;
    }

    /**
     * Builds {"key":"gender","data":[...]} with rows whose "id" is "0", "1" and "2" and whose
     * "gender" label is "GENDER", "Male" and "Female". The row at index 0 is the heading shown
     * before a real choice is made.
     */
    private JSONObject getGenderData() {
        JSONArray dataArray = new JSONArray();
        JSONObject returnObj = new JSONObject();
        List    dataList  = new ArrayList();

        JSONObject first = new JSONObject();
        String key = "gender";

        try {
            first.put( "id", "0");
            first.put( key, "GENDER");
            dataList.add(first);

            JSONObject sec = new JSONObject();
            sec.put( "id", "1");
            sec.put( key, "Male");
            dataList.add(sec);

            JSONObject thir = new JSONObject();
            thir.put( "id", "2");
            thir.put( key, "Female");
            dataList.add(thir);

            returnObj.put("key", key);
            returnObj.put("data", dataList);

        }catch ( JSONException e ) {

        }
        return returnObj;
    }

    /**
     * Opens the area listing inside R.id.registerFrame with the label "Register", since the area
     * is not chosen on this screen.
     */
    protected class tvClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            addAreaListingFragment(R.id.registerFrame, "Register");
        }
    }

    protected void addListeneronAreaTV() {
        TextView tvArea = (TextView) Root.findViewById(R.id.tvarea1);
        tvArea.setOnClickListener(new tvClickListener());
    }

    /**
     * A null row is ignored. If the row has no "area" field, selectedArea still changes but
     * strArea keeps its old label, and only the stack trace is printed.
     */
    public void setArea(JSONObject areaObj) {
        Log.d("setArea ", "setArea called in ");
        if ( areaObj != null ) {
            Log.d("DonorFragment", "aread " + areaObj.toString());
            this.selectedArea = areaObj;
            try {
                strArea = areaObj.getString("area");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TextView tvArea = (TextView) Root.findViewById(R.id.tvarea1);
            tvArea.setText(strArea);
        }
    }
    
    /**
     * The text is trimmed first, so "   " counts as empty while " a " has content.
     */
    protected boolean hasContent(EditText et) {
        boolean bHasContent = false;
        if (et.getText().toString().trim().length() > 0) {
            bHasContent = true;
        }
        return bHasContent;
    }

    @Override
    public void selectedItemInSpinner(JSONObject data, String key ,int id) {
        Log.d("selectedItemInSpinner",""+ id);
        Log.d("selectedItemInSpinner",""+ data.toString());
        Log.d("selectedItemInSpinner",""+ key);
        switch ( id ) {
            case R.id.spinner1:
                try {
                    strBloodGroup = data.getString(key);
                } catch (JSONException e) {
                }
                break;
            case R.id.spinner2:
                try {
                    strGender = data.getString(key);
                    Log.d("selectedItemInSpinner g",strGender);
                } catch (JSONException e) {
                }
                break;
            case R.id.spinner4:
                try {
                    this.selectedArea = data;
                    strArea = data.getString(key);
                } catch (JSONException e) {
                }
                break;
            case R.id.spinner3:
                try {
                    this.selectedDistrict = data;
                    strDistrict = data.getString(key);
                } catch (JSONException e) {
                }
                break;
        }
    }
    

    private void addRegisterButtonListener() {
        btnSubmit = (Button) Root.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("RegisterButtinClicked","clicked");
                    EditText txtFullName =  (EditText) Root.findViewById(R.id.txtFullname);
                    EditText txtMobleNum =  (EditText) Root.findViewById(R.id.txtMobileNumber);

                    Log.d("addRegisterListener", txtFullName.getText().toString());
                    // Only the first failing check shows an error, in this order: name, mobile
                    // present, mobile length. The length check uses the untrimmed text, so "98765"
                    // (5 characters) or a 10-digit number with a trailing space is rejected.
                    if (!hasContent(txtFullName)) {
                        txtFullName.setError("Please enter name");
                    } else if (!hasContent(txtMobleNum)) {
                        txtMobleNum.setError("Please enter mobile number");
                    }else if (hasContent(txtMobleNum) && txtMobleNum.getText().length() != 10 ) {
                        txtMobleNum.setError("Please enter valid mobile number");
                    } else if  (hasContent(txtFullName) && hasContent(txtMobleNum)) {
                        JSONObject params = new JSONObject();
                        try {
                            params.put( "fullname",  txtFullName.getText().toString());
                            params.put( "mobile",    txtMobleNum.getText().toString());
                            // The flag is always sent, while the donor fields below are added only
                            // when it is true.
                            params.put( "donor",  bIsDonor );

                            if ( bIsDonor ) {
                                EditText txtAge =  (EditText) Root.findViewById(R.id.txtAge);
                                String strAge = txtAge.getText().toString();

                                // If any donor field is blank nothing is sent and the user is asked
                                // to fill them in.
                                if ( !strBloodGroup.equals("") &&
                                        !strGender.equals("") &&
                                        !strDistrict.equals("") &&
                                        !strArea.equals("") &&
                                        !strAge.equals("") ) {

                                    Log.d("Enterthiscondition",strBloodGroup);

                                    Location loc = Location.getInstance();
                                    com.telvenex.manusham.utils.Location locationUtil = com.telvenex.manusham.utils.Location.getInstance();
                                    Area areaUtil = Area.getInstance();
                                    District disUtil = District.getInstance();

                                    // A missing "did" or "aid" throws JSONException, which skips
                                    // the send and shows the failure toast at the catch below.
                                    String strDid = selectedDistrict.getString("did");
                                    String strAid = selectedArea.getString("aid");

                                    // coordinates of the selected district and area
                                    JSONArray locArray = DonorSearch.getInstance().getLocation(strDid, strAid);
                                    // Only the first matching row is used, and an empty result
                                    // throws JSONException so nothing is sent and the failure is
                                    // shown. The stored
                                    // coordinate strings are converted so the request carries
                                    // numbers.
                                    JSONObject obj = locArray.getJSONObject(0);
                                    params.put("latitude", Double.parseDouble(obj.getString("latitude")));
                                    params.put("longitude", Double.parseDouble(obj.getString("longitude")));


                                    params.put( "age",    strAge);
                                    params.put( "bloodgroup",   strBloodGroup);
                                    params.put( "gender",   strGender );
                                    params.put( "district",   strDistrict );
                                    params.put( "area",  strArea );
                                    Log.d("RegisterclickOnRegister", obj.getString("latitude")+" : "+obj.getString("longitude")+ " "+strAge +" : "+strBloodGroup+" :: "+strGender+" :: "+ strDistrict+ " :: "+strArea);
                                } else {
                                    Toast.makeText(getActivity(), "please fill in all fields", Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            Log.d("RegisterBtnClick", "Add User");
                            // The result does not come back from this call; it arrives later as
                            // the register_success or register_error event handled in
                            // addRegistrationEventListener.
                            authService.addUser(params);
                            addLoadingDialogueBox("Processing. Please wait...");
                            // This blocks repeat submissions while the request is pending. The
                            // register_success and register_error handlers enable it again.
                            btnSubmit.setEnabled(false);

                        }catch(JSONException e) {
                            // Any JSONException from building the request or from the location
                            // lookup lands here, before the button is disabled, so the user can
                            // correct the details and submit again.
                            e.printStackTrace();
                            Toast.makeText(getActivity(),"Registration Failed. Please check the details you have entered and try again. ", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
    }
                
    private void addRegistrationEventListener() {

        // onCreateView runs again each time the view is recreated, and the service is shared, so
        // the handlers of an earlier view or fragment are replaced by this one's.
        authService.removeEventListener("register_success");
        authService.removeEventListener("register_error");
        // On success the loading box is closed, the stored choices and the form are cleared, and
        // the button is enabled for the next registration.
        authService.addEventListener("register_success", new IEventHandler() {
            @Override
            public void callback(Event event) {
                Log.d("REGISTER_SUCCESS", "Registration success");
                removeLoadingDialogueBox();
                // resetAllData empties the stored labels, so a second submission cannot reuse the
                // old blood group, gender or area without new picks.
                resetAllData();
                ClearAllInputData();
                btnSubmit.setEnabled(true);
                Toast.makeText(getActivity(),"Registration Completed. ", Toast.LENGTH_LONG).show();
            }
        });


        // On failure the loading box is closed and the button is enabled, but the form keeps what
        // was entered so the user can correct it.
        authService.addEventListener("register_error", new IEventHandler() {

            @Override
            public void callback(Event event) {
                Log.d("REGISTER_ERROR", "registration failed");
                removeLoadingDialogueBox();
                btnSubmit.setEnabled(true);
                Toast.makeText(getActivity(),"Registration Failed. Please check the details you have entered and try again. ", Toast.LENGTH_LONG).show();
            }
        });


    }
    
    
    /**
     * Clears the picked values so the next donor submission needs fresh selections. bIsDonor and
     * the district, which is fixed, are left unchanged.
     */
    private void resetAllData() {
        this.selectedArea = null;
        strArea="";
        strBloodGroup="";
        strGender="";
    }
    
    /**
     * Empties the form fields, restores their hints and moves every spinner back to index 0, but
     * the locked district spinner to its fixed index 1.
     */
    private void ClearAllInputData() {
        // All views are looked up through Root, so this needs the view created in onCreateView.
        EditText name =  (EditText) Root.findViewById(R.id.txtFullname);
        EditText mobile =  (EditText) Root.findViewById(R.id.txtMobileNumber);
        EditText age = (EditText) Root.findViewById(R.id.txtAge);
        Spinner spinnerBloodgroup = (Spinner) Root.findViewById(R.id.spinner1);
        Spinner spinnerGender = (Spinner) Root.findViewById(R.id.spinner2);
        Spinner spinnerDistrict = (Spinner) Root.findViewById(R.id.spinner3);
        TextView textArea = (TextView) Root.findViewById(R.id.tvarea1);
        
        name.setText("");
        mobile.setText("");
        age.setText("");
        textArea.setText("");
        
        name.setHint("Name");
        mobile.setHint("Mobile Number");
        age.setHint("Age");
        textArea.setHint("Area");

        spinnerBloodgroup.setSelection(0);
        spinnerGender.setSelection(0);
        spinnerDistrict.setSelection(1);
       
        spinnerBloodgroup.setPrompt("Blood Group");
        spinnerGender.setPrompt("Gender");
        spinnerDistrict.setPrompt("District");
        
        
    }
                
}
