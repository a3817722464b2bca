/*
 * Runs a sign-in and registration screen. Sign-in sends a mobile number to
 * AuthService.authenticate, and registration builds a JSON params object for AuthService.register.
 * Both paths show a loading dialogue and disable their button. The auth_success and auth_error
 * handlers set up in onCreateView close the dialogue and re-enable whichever buttons exist; on
 * success a profile fragment is added with the user's details in a Bundle. Spinner choices arrive
 * through selectedItemInSpinner and the area through setArea, which store both the chosen JSON row
 * and its text in fields that the submit handler later reads.
 */
package com.telvenex.manusham.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvenex.auth.AuthService;
import com.telvenex.auth.vo.User;
import com.telvenex.events.Event;
import com.telvenex.events.IEventHandler;
import com.telvenex.manusham.R;
import com.telvenex.manusham.adapters.SpinnerHintAdapter;
import com.telvenex.manusham.db.adapters.DonorSearch;
import com.telvenex.manusham.db.dao.Area;
import com.telvenex.manusham.db.dao.District;
import com.telvenex.manusham.db.dao.Location;
import com.telvenex.sockets.SocketClient;
import com.telvenex.sockets.SocketService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One view tree, signInRoot, holds both the sign-in panel (llSignIn) and the register panel
 * (llRegister); the handlers switch between them by toggling visibility instead of swapping
 * fragments.
 */
public class SignInFragment extends ApplicationFragment{

	/**
	 * Mirrors the donor checkbox. Only when true does the submit handler try to add donor details
	 * to the registration params.
	 */
	private Boolean bIsDonor = false;
	/**
	 * The whole selected JSON rows are kept because registration reads the "did" key from
	 * selectedDistrict and the "aid" key from selectedArea.
	 */
	private JSONObject selectedBloodGroup;
	private JSONObject selectedDistrict;
	private JSONObject selectedArea;
	private Button btnSubmit;
	private Button btnSignIn;
	/**
	 * An empty string means nothing has been chosen yet. If any of these four is empty, donor
	 * details are left out of the registration.
	 */
	private String strBloodGroup = "";
	private String strGender = "";
	private String strDistrict = "";
	private String strArea = "";
	private JSONObject selectedGenderData;
	private View signInRoot;
	private View donorRoot;
	private SocketService socketService = SocketService.getInstance();
	private AuthService authService = AuthService.getInstance();
	/**
	 * Static cache filled lazily by getInstance. newInstance always returns a fresh fragment and
	 * bypasses it.
	 */
	private static SignInFragment fragmentInstance = null;
		
	
    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment SignInFragment.
     */
    public static SignInFragment newInstance() {
        return new SignInFragment();
    }
    
    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static SignInFragment getInstance(){
    	if(SignInFragment.fragmentInstance == null){
    		SignInFragment.fragmentInstance = SignInFragment.newInstance();
    	}
    	return SignInFragment.fragmentInstance;
    }

    public SignInFragment() {
        // Required empty public constructor
    }

    /**
     * Only the sign-in and create-new handlers are attached here. The registration handlers wait
     * until the create-new button is clicked, so btnSubmit stays null until then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.signInRoot = inflater.inflate(R.layout.fragment_sign_in, container, false);
     
        this.setTitle("Sign In");
        this.addCreateNewButtonListener();
        this.addSigninButtonListener();      
        // The handlers of an earlier instance of this class are replaced by this instance's.
        this.addAuthenticationListener();
   
		
        return this.signInRoot;
    }
    

    /**
     * Runs on every create-new click. setOnClickListener replaces the earlier handler, so repeated
     * clicks do not stack listeners. Unchecking only hides the donor block and clears bIsDonor;
     * the chosen spinner strings keep their values but are ignored while bIsDonor is false.
     */
    private void addListenerToCheckBox(){
    	CheckBox cb = (CheckBox)this.signInRoot.findViewById(R.id.cbUserAgreed);
    	
    	cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean checked = ((CheckBox) v).isChecked();
				SignInFragment.this.bIsDonor = checked;
				LinearLayout ll = (LinearLayout)SignInFragment.this.signInRoot.findViewById(R.id.userReadyForDonation);
				if(checked){
					ll.setVisibility(View.VISIBLE);
					// Each data object has the shape built by getGenderData: a "key" naming the
					// field to read and a "data" list of rows.
					SignInFragment.this.addItemsOnSpinner(SignInFragment.this.signInRoot, R.id.spinner1, SignInFragment.this.getBloodGroupData());
					SignInFragment.this.addItemsOnSpinner(SignInFragment.this.signInRoot, R.id.spinner2, SignInFragment.this.getGenderData());
					SignInFragment.this.addItemsOnSpinner(SignInFragment.this.signInRoot, R.id.spinner3, SignInFragment.this.getDistrictData());
					// The district is fixed to the first real entry and cannot be changed
					Spinner districtSpinner = (Spinner)SignInFragment.this.signInRoot.findViewById(R.id.spinner3);
					districtSpinner.setSelection(1);
					districtSpinner.setClickable(false);
					districtSpinner.setEnabled(false);
					
					SignInFragment.this.addListeneronAreaTV();
					
				}else{
					ll.setVisibility(View.GONE);
				}
			}
		});
    }
    
    /**
     * Builds {"key":"gender","data":[...]} with the label row "GENDER" (id 0) placed ahead of Male
     * (id 1) and Female (id 2), so the real choices sit at positions 1 and 2. If a put throws, the
     * partly filled returnObj is returned.
     */
    private JSONObject getGenderData(){
    	JSONArray jsonArray = new JSONArray();
		JSONObject returnObj = new JSONObject();	
		String key = "gender";
		try {
			List<Object> dataList = new ArrayList();		
			JSONObject obj = new JSONObject();
			obj.put("id", "0");
			obj.put(key, "GENDER");	
			dataList.add(obj);
			JSONObject objSec = new JSONObject();
			objSec.put("id", "1");
			objSec.put(key, "Male");
			dataList.add(objSec);
			
			JSONObject objThird = new JSONObject();
			objThird.put("id", "2");
			objThird.put(key, "Female");
			dataList.add(objThird);
			
			returnObj.put("key", key);
			returnObj.put("data", dataList);

			
		} catch (JSONException e) {
		}
		return returnObj;
    }
    
    /**
     * Fills spinner2 with "Gender" followed by each entry of gender_arrays, so the list has one
     * more item than the array. For example, two array entries give three rows.
     */
    private void genderSpinnerListener(){

		Spinner genderSpinner = (Spinner)this.signInRoot.findViewById(R.id.spinner2);
		SpinnerHintAdapter genderAdapter = new SpinnerHintAdapter(SignInFragment.this.getActivity(), "");
		genderSpinner.setAdapter(genderAdapter);
		String []items = getResources().getStringArray(R.array.gender_arrays);		
		List<Object> dataList = new ArrayList();
		dataList.add("Gender");
		for(int i = 0; i < items.length;i++){
			dataList.add(items[i]);
		}
		genderAdapter.addAll(dataList);
		genderSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
		
    }
	
    /**
     * Hides the sign-in panel, shows the register panel and then attaches the three registration
     * handlers. Those handlers need the register views to exist, and this click is the point where
     * they are first wired.
     */
    private void addCreateNewButtonListener(){
    	Button btnCreateNew = (Button)this.signInRoot.findViewById(R.id.btnCreateNewAccount);
    	btnCreateNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LinearLayout llRegister = (LinearLayout)SignInFragment.this.signInRoot.findViewById(R.id.llRegister);
				LinearLayout llSignIn = (LinearLayout)SignInFragment.this.signInRoot.findViewById(R.id.llSignIn);
				llRegister.setVisibility(View.VISIBLE);
				llSignIn.setVisibility(View.GONE);
				SignInFragment.this.setTitle("Sign Up");
				SignInFragment.this.addListenerToCheckBox();
				SignInFragment.this.addListenerOnAlreadySignIn();				
				SignInFragment.this.addRegisterListener();
			}
		});
    }
    
    /**
     * The button is enabled here in case an earlier request left it disabled. It is disabled again
     * after each request until an auth event re-enables it.
     */
    private void addSigninButtonListener(){
    	
  	  
    	this.btnSignIn = (Button)this.signInRoot.findViewById(R.id.btnSignIn);  
    	this.btnSignIn.setEnabled(true);
    	
	  	  this.btnSignIn.setOnClickListener(new View.OnClickListener() {
					  		
					@Override
			  		public void onClick(View v) {
			  			EditText etSignInPhone = (EditText)SignInFragment.this.signInRoot.findViewById(R.id.etSignInPhone);
			  			String strMobile = etSignInPhone.getText().toString();
			  			Log.d("addSigninButtonListener", "hello "+strMobile);
			  			
			  			// Only the exact empty string is rejected. Unlike hasContent, this check
			  			// does not trim, so input made only of spaces is sent as is.
			  			if(strMobile.equals("")){
			  				etSignInPhone.setError("Please enter Mobile No.");
			  			}
			  			else{		  				
			  				// The outcome does not return here. It comes back through the
			  				// auth_success or auth_error handlers, which close the dialogue opened
			  				// below.
			  				SignInFragment.this.authService.authenticate(strMobile);	
			  				SignInFragment.this.addLoadingDialogueBox("Processing. Please wait...");
			  				SignInFragment.this.btnSignIn.setEnabled(false);
			  			}
			
			  		}
				});
    }
    
    /**
     * Reverses the switch made by the create-new button. The registration handlers stay attached,
     * so a later return to the register panel keeps working.
     */
    private void addListenerOnAlreadySignIn(){
    	Button btnAlready = (Button)this.signInRoot.findViewById(R.id.btnAleardySignIn);
    	btnAlready.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				LinearLayout llRegister = (LinearLayout)SignInFragment.this.signInRoot.findViewById(R.id.llRegister);
				LinearLayout llSignIn = (LinearLayout)SignInFragment.this.signInRoot.findViewById(R.id.llSignIn);
				llRegister.setVisibility(View.GONE);
				llSignIn.setVisibility(View.VISIBLE);
				SignInFragment.this.setTitle("Sign In");
			}
		});
    }
    
    /**
     * Validation runs in order: name present, then mobile present, then mobile length exactly 10.
     * For example, "98765" fails with the third message, while "9876543210" passes. The length is
     * taken from the raw text, not the trimmed text.
     */
    private void addRegisterListener(){
    	this.btnSubmit = (Button)this.signInRoot.findViewById(R.id.btnSubmit);
    	this.btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Validate the full name and mobile number
				EditText txtFullName = (EditText)SignInFragment.this.signInRoot.findViewById(R.id.txtFullname);
				EditText txtMobleNum = (EditText)SignInFragment.this.signInRoot.findViewById(R.id.txtMobileNumber);				
				Log.d("addRegisterListener", txtFullName.getText().toString());
				//Check if the name is filled
				if(!SignInFragment.this.hasContent(txtFullName)){	
					txtFullName.setError("Please enter name");
				}
				//Check if the mobile number is filled
				else if(!SignInFragment.this.hasContent(txtMobleNum)){
					txtMobleNum.setError("Please enter mobile number");
				}
				//checks if the user has entered more than or less than 10 digit number.
				else if(SignInFragment.this.hasContent(txtMobleNum) && txtMobleNum.getText().length()!= 10){
					txtMobleNum.setError("Please enter valid mobile number");
				}//If the user has not selected donor, still register him and authenticate him
				
				else if(SignInFragment.this.hasContent(txtFullName) && SignInFragment.this.hasContent(txtMobleNum)){
					JSONObject params = new JSONObject();
					try {
						params.put("fullname", txtFullName.getText().toString());
						params.put("mobile", txtMobleNum.getText().toString());	
						params.put("donor", SignInFragment.this.bIsDonor);
						// A donor with any field missing is still registered with donor=true, but
						// with no blood group, location or age in params.
						if(SignInFragment.this.bIsDonor){
							EditText txtAge = (EditText)SignInFragment.this.signInRoot.findViewById(R.id.txtAge);
							String strAge = txtAge.getText().toString();	
							Log.d("Register click", SignInFragment.this.strBloodGroup+" :: "+SignInFragment.this.strGender+" :: "+SignInFragment.this.strDistrict+" :: "+SignInFragment.this.strArea);
							//Donor details are added only when all of them are filled
							
							if(SignInFragment.this.strBloodGroup.equals("")
									|| SignInFragment.this.strGender.equals("")
									|| SignInFragment.this.strDistrict.equals("")
									|| SignInFragment.this.strArea.equals("")
									|| strAge.equals("")){
								//Do nothing for now
							}else{

								Location locationobj = Location.getInstance();
								com.telvenex.manusham.utils.Location loc = com.telvenex.manusham.utils.Location.getInstance();
								Area areaObj = Area.getInstance();
								District districtObj = District.getInstance();
								String strDid = SignInFragment.this.selectedDistrict.getString("did");
								String strAid = SignInFragment.this.selectedArea.getString("aid");
								
								// The coordinates come from the first row returned for the chosen
								// district and area ids. If no row comes back, getJSONObject(0)
								// throws JSONException, so register is not called and the button
								// stays enabled.
								JSONArray locArray = DonorSearch.getInstance().getLocation(strDid, strAid);
								JSONObject obj = locArray.getJSONObject(0);
								params.put("latitude", Double.parseDouble(obj.getString("latitude")));
								params.put("longitude", Double.parseDouble(obj.getString("longitude")));	
								params.put("age", strAge);
								params.put("bloodgroup", SignInFragment.this.strBloodGroup);
								params.put("gender", SignInFragment.this.strGender);
								params.put("district", SignInFragment.this.strDistrict);
								params.put("area", SignInFragment.this.strArea);
							}						
							
						}
						// The dialogue and the disabled button are undone by the auth handlers,
						// whichever event arrives.
						SignInFragment.this.authService.register(params);
					
						SignInFragment.this.addLoadingDialogueBox("Processing. Please wait...");
						SignInFragment.this.btnSubmit.setEnabled(false);

						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});
    	
    }
    
    
    /**
     * Scans every stored location, measures its distance from the current one with unit "K" and
     * keeps the smallest. Because the comparison is strict, ties keep the earlier row; for
     * example, distances 5, 3, 3 return the second row. An empty table returns an empty
     * JSONObject. A missing current location, or a JSONException, returns null.
     */
    protected JSONObject getNearestLocation(){
    	Location locationobj = Location.getInstance();
		com.telvenex.manusham.utils.Location loc = com.telvenex.manusham.utils.Location.getInstance();
		Area areaObj = Area.getInstance();
		District districtObj = District.getInstance();		
		JSONArray all_locations = locationobj.find().execute().json();
		JSONObject curr_location = this.getLocationDetails();
		if (curr_location != null) {
			try {
				double curr_latitutde = curr_location.getDouble("latitude");
				double curr_longitude = curr_location.getDouble("longitude");
				double least_distance = 0;
				JSONObject this_location;
	 			JSONObject object=new JSONObject();
				for (int i=0; i < all_locations.length(); i++) {
					this_location = (JSONObject)all_locations.get(i);
					double this_latitude = this_location.getDouble("latitude");
					double this_longitude = this_location.getDouble("longitude");
					double curr_distance=loc.distance(curr_latitutde, curr_longitude, this_latitude, this_longitude, "K");
					// The first location is the first best; an exact match can't be beaten.
					if (i == 0) {
						least_distance=curr_distance;
						object=this_location;
					}else if (curr_distance < least_distance) {
						least_distance=curr_distance;
						object=this_location;
					}
				}
				return object;
				
			} catch (JSONException e) {
				Log.d("getNearestLoc JSONE", e.getMessage());
			}
		}
		return null;
    }
    /**
     * Trims before measuring, so "   " counts as empty and " Ann " counts as content.
     */
    protected boolean hasContent(EditText et) {
    	boolean bHasContent = false;
        CharSequence str = et.getText().toString();

        if (str.toString().trim().length() > 0) {
            bHasContent = true;
        } 

        return bHasContent;
    }
    
    /**
     * Receives a chosen row, the key to read from it and the spinner id, and stores both the row
     * and its text for that spinner. The row is assigned before getString, so if the key is absent
     * the row field changes while the string keeps its old value. For example, spinner2 with key
     * "gender" and row {"id":"1","gender":"Male"} sets strGender to "Male".
     */
    @Override
    public void selectedItemInSpinner(JSONObject data, String key, int id){
    	Log.d("selectedItemInSpinner", ""+id);    	
    	
    	Log.d("selectedItemInSpinner", ""+data.toString());
    	Log.d("selectedItemInSpinner", ""+key);
    	switch(id){
    	case R.id.spinner1:
    		try {
				this.selectedBloodGroup = data;
				this.strBloodGroup = data.getString(key);
			} catch (JSONException e) {
			}
    		break;
    		
    	case R.id.spinner3:
    		try {
				this.selectedDistrict = data;
				this.strDistrict = data.getString(key);
			} catch (JSONException e) {
			}
    		break;
    		
    	case R.id.spinner2:
    		try {
				this.selectedGenderData = data;
				this.strGender = data.getString(key);
				Log.d("selectedItemInSpinner g", this.strGender);
			} catch (JSONException e) {
			}
    		break;
    		
    	case R.id.spinner4:
    		try {
				this.selectedArea = data;
				this.strArea = data.getString(key);
			} catch (JSONException e) {
			}
    		break;
    	default: 
    		break;
    	}

    }
    
    /**
     * Appends the current address as an extra {"area": ...} row to the area list, then loads that
     * list into spinner4. The row only shows in the spinner because list.add changes the list held
     * inside jsArea itself.
     */
    private void setCurrentArea(){
    	Log.d("SignInFragment", "setCurrentArea");
    	JSONObject jsArea = this.getAreaData();
    	try {
    		
			// The cast works only when "data" was stored as a Java List, as getGenderData does,
			// rather than as a JSONArray.
			List<Object> list = (List<Object>)jsArea.get("data");
			List<Object> curr_list = new ArrayList();
			
			if(this.getLocationDetails()!=null){
				String area_str = this.getLocationDetails().getString("address");
				JSONObject obj = new JSONObject();
				obj.put("area", area_str);
				list.add(obj);
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	
		this.addItemsOnSpinner(this.signInRoot, R.id.spinner4, jsArea);
		Spinner spinnerAreaText = (Spinner)this.signInRoot.findViewById(R.id.spinner4);
	
    }
    
    /**
     * Both handlers close the dialogue and null-check the buttons. btnSubmit is set only after the
     * create-new flow, so it can still be null when an event arrives.
     */
    private void addAuthenticationListener(){
    	SignInFragment.this.authService.removeEventListener("auth_success");
    	SignInFragment.this.authService.removeEventListener("auth_error");
     	SignInFragment.this.authService.addEventListener("auth_success", new IEventHandler() {
   			public void callback(Event event) {
   				
   				Log.d("AUTH_SUCCESS", "authentication success"+SocketClient.getInstance().getClient());   					
   				// The profile is built from the client user held by SocketClient, not from the
   				// data typed on this screen.
   				SignInFragment.this.addProfileFragment(SocketClient.getInstance().getClient());
   				SignInFragment.this.removeLoadingDialogueBox();
   				
   				if(SignInFragment.this.btnSubmit != null){
   					SignInFragment.this.btnSubmit.setEnabled(true);
   				}
   				
   				if(SignInFragment.this.btnSignIn != null){
   					SignInFragment.this.btnSignIn.setEnabled(true);
   				}
 
   			};
   		});
     	
     	SignInFragment.this.authService.addEventListener("auth_error", new IEventHandler() {
   			public void callback(Event event) {
   				SignInFragment.this.removeLoadingDialogueBox();
   				if(SignInFragment.this.btnSubmit != null){
   					SignInFragment.this.btnSubmit.setEnabled(true);
   				}
   				
   				if(SignInFragment.this.btnSignIn != null){
   					SignInFragment.this.btnSignIn.setEnabled(true);
   				}
   				
   				Log.d("AUTH_ERROR", "authentication failed");
   				Toast.makeText(SignInFragment.this.getActivity(), "Your authentication is failed. Please check the number you have entered and try again. ", Toast.LENGTH_LONG).show();
   			};
   		});
    }
    
    /**
     * Each string detail that is null or empty is stored as "", and a null age is stored as 0, so
     * the profile fragment always finds every key in its arguments.
     */
    private void addProfileFragment(User user){

    	Log.d("addProfileFragment", "profile added  "+user.fullname);
    	Bundle profileBundle = new Bundle();
    	profileBundle.putString("user_id", (user.id!= null && !user.id.equals("")) ? user.id : "");
    	profileBundle.putString("user_name", (user.fullname!= null && !user.fullname.equals("")) ? user.fullname : "");
    	profileBundle.putString("user_area", (user.area!= null && !user.area.equals("")) ? user.area : "");
    	profileBundle.putString("user_bloodgroup", (user.bloodgroup!= null && !user.bloodgroup.equals("")) ? user.bloodgroup : "");
    	profileBundle.putString("user_mobile", (user.mobile!= null && !user.mobile.equals("")) ? user.mobile : "");
    	profileBundle.putString("user_district", (user.district!= null && !user.district.equals("")) ? user.district : "");
    	Log.d("UserAGE", "user age"+user.age);
    	profileBundle.putInt("user_age",(user.age!= null && !user.age.equals("")) ? user.age.intValue() : 0);


    	
    	FragmentManager fm = this.getFragmentManager();
    	if(fm != null){
	    	Fragment currentVisible = fm.findFragmentByTag("Profile"); 
	    	// A new profile is added only when no fragment tagged "Profile" is visible. If one
	    	// exists but is hidden, another is added under the same tag.
	    	if(currentVisible == null || !currentVisible.isVisible()){
				FragmentTransaction ft = fm.beginTransaction();
				Fragment profileFr = ProfileFragment.getInstance();
				profileFr.setArguments(profileBundle);
				ft.add(R.id.userframe, profileFr,"Profile");
		        ft.commit();
	    	}
    	}
    	
    	
    }
    
    /**
     * Tapping the area text opens an area list in userframe. setArea is the public entry that
     * stores a chosen area object and shows its name.
     */
    protected void addListeneronAreaTV(){
    	TextView tvArea = (TextView)this.signInRoot.findViewById(R.id.tvarea);
    	tvArea.setOnClickListener(new tvClickListener());
    }
    
    protected class tvClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			SignInFragment.this.addAreaListingFragment(R.id.userframe, "User");
		}
    	
    }
    
    /**
     * A null area is ignored. If the "area" key is missing, the stack trace is printed, and
     * strArea keeps its earlier value, which is still written to the text view.
     */
    public void setArea(JSONObject areaObj){
    	Log.d("setArea ", "setArea called in ");
    	if(areaObj != null){
    		Log.d("DonorFragment", "aread "+areaObj.toString());
    		this.selectedArea = areaObj;
    		try {
				this.strArea = areaObj.getString("area");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		TextView tvArea = (TextView)this.signInRoot.findViewById(R.id.tvarea);
    		tvArea.setText(this.strArea);
    	}
    }
    
}
