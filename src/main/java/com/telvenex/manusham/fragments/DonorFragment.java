/*
 * Lets the user pick a blood group, district, area and search range, then finds matching donors
 * and shows them in two lists, "online" and "offline", each sorted by distance in kilometres. The
 * search button checks the fields and then runs a local database search when there is no network,
 * or an HTTP post to the server otherwise. A server error, an unparseable reply or a missing
 * device location falls back to the local search. Spinner callbacks and setArea fill the shared
 * selection fields, and the search methods set selected_latitude and selected_longitude before
 * getDonorsData measures each donor's distance from that point. onCreateView must run first,
 * because the methods that look up views read donorRoot.
 */
package com.telvenex.manusham.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvenex.auth.vo.User;
import com.telvenex.events.Event;
import com.telvenex.events.IEventHandler;
import com.telvenex.manusham.R;
import com.telvenex.manusham.db.adapters.DonorSearch;
import com.telvenex.manusham.db.dao.Area;
import com.telvenex.manusham.db.dao.District;
import com.telvenex.manusham.db.dao.Location;
import com.telvenex.services.HTTPService;
import com.telvenex.services.NetworkStateReciever;
import com.telvenex.services.SERVICE_CONSTANTS;
import com.telvenex.sockets.SocketClient;
import com.telvenex.sockets.SocketService;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonorFragment extends ApplicationFragment
{

	/**
	 * Shared instance handed out by getInstance. It is created on the first call and kept
	 * afterwards, while newInstance builds a fresh fragment each time without storing it.
	 */
	private static DonorFragment fragmentInstance = null;
	/**
	 * Root view inflated in onCreateView. Every view lookup in this class goes through it, so
	 * those methods fail if they are called before the view exists.
	 */
	private View donorRoot;

	private NetworkStateReciever networkStateReciever;
	/**
	 * Whole JSON rows for the current choices. The searches read "did" from the district, "aid"
	 * from the area and "bloodgroup_id" from the blood group.
	 */
	private JSONObject selectedArea,selectedBloodGroup,selectedDistrict,selectedKms;
	/**
	 * Display text of each choice. The empty string means nothing is chosen yet, and
	 * validateFields rejects a search while blood group, district or area is still empty.
	 */
	private String strKms = "";
	private String strBloodGroup = "";
	private String strDistrict = "";
	private String strArea = "";
	/**
	 * Centre of the search. doOfflineSearch and doOnlineSearch set it, and getDonorsData later
	 * measures each donor's distance from it, so it must be set before results are parsed.
	 */
	private double selected_latitude , selected_longitude;


	/**
	 * True while the result screen is showing. The search click and showSearchListPage set it,
	 * showSearchingPage clears it, and ischeckSearchListPage reports it.
	 */
	private Boolean isSearchClicked  = false;


	/**
	 * Device location from getLocationDetails, read for the keys "latitude", "longitude", "city"
	 * and "address". It is null when no location is known, and the searches then cannot fall back
	 * to the device position.
	 */
	private JSONObject currLocationData =  null;

	public static DonorFragment newInstance()
	{
		return new DonorFragment();
	}

	public static DonorFragment getInstance()
	{
		if (fragmentInstance == null)
		{
			fragmentInstance = newInstance();
		}
		return fragmentInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		donorRoot = inflater.inflate(R.layout.fragment_donor, container, false);
		// Blood groups go into spinner1 and ranges into spinner4. selectedItemInSpinner tells the
		// spinners apart by these ids.
		addItemsOnSpinner(donorRoot, R.id.spinner1, getBloodGroupData());
		addItemsOnSpinner(donorRoot, R.id.spinner4, getKmsData());

		setTitle("Search Donors");


		Log.d("network avail","");
		Boolean isNetwork = isNetworkAvailable(getActivity());
		Log.d("network avail",isNetwork.toString());


		// The location is read before the district spinner is filled, so the nearest-area check
		// below can use it.
		currLocationData = getLocationDetails();
		addItemsOnSpinner(donorRoot, R.id.spinner2, getDistrictData());

		// The district spinner is fixed on its second entry and disabled, so the user cannot
		// change the district.
		Spinner spinner = (Spinner) donorRoot.findViewById(R.id.spinner2);
		spinner.setSelection(1);
		spinner.setClickable(false);
		spinner.setEnabled(false);


		// An area is preselected only when both a device location and a network connection are
		// present.
		if(currLocationData != null && isNetwork) {
			setArea(getNearestLocation());
		}
				
		addCalender(donorRoot, R.id.editText);
		// Listeners are attached only after the spinners and the area text have their values.
		addListenerSearchBtn();
		addListenerBackToSearchBtn();
		addListeneronAreaTV();
		
		return donorRoot;

	}

	/**
	 * Loads every location row joined with its area and returns the row nearest the device,
	 * measured in kilometres. For example, rows 3.2, 1.5 and 4.0 km away give the 1.5 km row. It
	 * returns null when there is no device location or a row lacks coordinates, and it returns an
	 * empty object when there are no rows at all.
	 */
	protected JSONObject getNearestLocation(){
		Location location = Location.getInstance();
		// Written out in full because the imported Location name refers to the database class.
		com.telvenex.manusham.utils.Location locationCls = com.telvenex.manusham.utils.Location.getInstance();
		Area area = Area.getInstance();
		District.getInstance();

		JSONArray all_locations = location
				.select(area)
				.join(area)
				.execute()
				.json();

		JSONObject currentLocation = getLocationDetails();


		if(currentLocation != null) {
			try {
				double curr_latitude = currentLocation.getDouble("latitude");
				double curr_longitude = currentLocation.getDouble("longitude");

				double this_latitude, this_longitude, curr_distance;
				double least_distance = 0;
				JSONObject this_location,object = new JSONObject();

				for (int i = 0; i < all_locations.length(); i++) {
					this_location = (JSONObject) all_locations.get(i);

					this_latitude = this_location.getDouble("latitude");
					this_longitude = this_location.getDouble("longitude");


					curr_distance = locationCls.distance(
							curr_latitude,
							curr_longitude,
							this_latitude,
							this_longitude,
							"K"
					);


					// A least distance of 0 means no row has been taken yet, so the first row is
					// kept and later rows replace it only when strictly closer.
					if (least_distance == 0) {
						least_distance = curr_distance;
						object = this_location;
					} else {
						if (curr_distance < least_distance) {
							least_distance = curr_distance;
							object = this_location;
						}
					}
				}

				return object;
			}
			catch (JSONException e){
				Log.d("getNearestLoc JSONE",e.getMessage());

			}
		}
		return null;
	}

	/**
	 * Tapping the area text opens the area picker rather than a spinner.
	 */
	protected void addListeneronAreaTV(){
		TextView tvArea = (TextView) donorRoot.findViewById(R.id.tvarea);
		tvArea.setOnClickListener(new tvClickListener());
	}

	protected class tvClickListener implements  View.OnClickListener {

		@Override
		public void onClick(View v) {
			addAreaListingFragment(R.id.donorsearch, "Donor");
		}
	}

	/**
	 * Adds the area list over the donorsearch container with slide animations. It is added, not
	 * replaced, so the search views stay underneath, and the back stack entry lets Back remove it.
	 */
	protected void addAreaListingFragment() {
		Log.d("Arealisting Fragment"," added area listing");

		Fragment fragment = AreaListFragment.getInstance();
		FragmentManager manager = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.setCustomAnimations(
				R.anim.enter_from_right,
				R.anim.exit_to_left
		);
		ft.add(R.id.donorsearch, fragment, "area_list");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * A null row is ignored. The whole row is kept in selectedArea, because the search later reads
	 * its "aid". If "area" is missing, strArea keeps its old value and the text view shows that
	 * value.
	 */
	public void setArea(JSONObject areaObj){
		if(areaObj != null) {
			Log.d("DonorFragment", "aread " + areaObj.toString());
			selectedArea = areaObj;
			try {
				strArea = areaObj.getString("area");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			TextView tvArea = (TextView) donorRoot.findViewById(R.id.tvarea);
			tvArea.setText(strArea);
		}
	}

	/**
	 * Appends a row {"district": city}, built from the device location, to the district data's
	 * "data" list. It then refills spinner2 and selects that appended last entry.
	 */
	private void setCurrentDistrict() {
		JSONObject districtData = getDistrictData();
		List<Object> list = new ArrayList<Object>();
		try {
			list = (List<Object>) districtData.get("data");

			String dt_str = currLocationData.getString("city");
			JSONObject obj = new JSONObject();
			obj.put("district",dt_str);
			list.add(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		addItemsOnSpinner(donorRoot, R.id.spinner2, districtData);
		Spinner spinner = (Spinner) donorRoot.findViewById(R.id.spinner2);
		spinner.setSelection(list.size()-1);
	}
	
	/**
	 * Does the same for areas: it appends {"area": address} from the device location to the area
	 * data and selects it in spinner3.
	 */
	private void setCurrentArea() {
		JSONObject areaData = getAreaData();
		List<Object> list = new ArrayList<Object>();
		try {
			list = (List<Object>) areaData.get("data");
			
			String area_str = currLocationData.getString("address");
			JSONObject obj = new JSONObject();
			obj.put("area",area_str);
			list.add(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		addItemsOnSpinner(donorRoot, R.id.spinner3, areaData);
		Spinner spinner = (Spinner) donorRoot.findViewById(R.id.spinner3);
		spinner.setSelection(list.size()-1);
	}

	/**
	 * Records a spinner choice by spinner id. The row is stored before the key is read, so when
	 * the key is missing the row changes but the display string keeps its previous value.
	 */
	@Override
	public void selectedItemInSpinner(JSONObject data, String key, int id) {
		switch (id) {
		case R.id.spinner1:
			try {
				selectedBloodGroup = data;
				Log.d("selectedBloodGroup", selectedBloodGroup.toString());
				strBloodGroup = data.getString(key);
				
			} catch (JSONException e) {
			}
			break;
		case R.id.spinner2:
			try {
				selectedDistrict = data;
				strDistrict = data.getString(key);
			} catch (JSONException e) {
			}
			break;
		case R.id.spinner3:
			try {
				selectedArea = data;
				strArea = data.getString(key);
			} catch (JSONException e) {
			}
			break;
		case R.id.spinner4:
			try {
				selectedKms = data;
				strKms = data.getString(key);
				// The range row's "id" is parsed as a number and stored as the current diameter on
				// the shared Location helper. A non-numeric id raises NumberFormatException, which
				// this catch does not handle.
				com.telvenex.manusham.utils.Location.getInstance().setCurrentDiameter(Double.parseDouble(data.getString("id")));
			} catch (JSONException e) {
			}
			break;
		}

	}

	

	private void addListenerSearchBtn() {
		Button btnSubmit = (Button) donorRoot.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSearchClicked = true;
				Log.d("DonorFrag","I am clicked");
				LinearLayout llSearchScreen = (LinearLayout) donorRoot
						.findViewById(R.id.llSearchScreen);
				LinearLayout llSearchResultScreen = (LinearLayout) donorRoot
						.findViewById(R.id.llSearchResultScreen);
				// Clears any earlier error text before the new check.
				messageText("");
				
				Log.d("DonorFrag valid",validateFields().toString());
				if (validateFields()) {
					// The loading box is shown here and removed once results are displayed.
					addLoadingDialogueBox();
					networkStateReciever = NetworkStateReciever.getInstance();

					Log.d("network avail",isNetworkAvailable(getActivity()).toString());
					Boolean isNetWorkAvailable = isNetworkAvailable(getActivity()) ;

					// Without a network the local database is searched directly. Otherwise the
					// server is asked, and its failures fall back to the local search.
					if(!isNetWorkAvailable){
						fetchOfflineSearchData();
					}
					else{
						doOnlineSearch();
					}

				} else {
					messageText("please fill in all fields");
				}
			}

		});
	}
	
	/**
	 * Wraps the local results as "offline", with an empty "online" array. This matches the shape
	 * of the server's "result" object, so setUpSearchResultUI handles both paths. The screens
	 * switch only after the lists are built.
	 */
	private void fetchOfflineSearchData(){
		JSONArray searchResult = doOfflineSearch();
		// A null result, with no place to search around, shows as nothing found.
		if(searchResult == null){
			searchResult = new JSONArray();
		}
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		LinearLayout llSearchScreen = (LinearLayout) donorRoot
				.findViewById(R.id.llSearchScreen);
		LinearLayout llSearchResultScreen = (LinearLayout) donorRoot
				.findViewById(R.id.llSearchResultScreen);

		try {
			jsonObject.put("offline", searchResult);
			jsonObject.put("online", jsonArray);
			setUpSearchResultUI(jsonObject);
			llSearchScreen.setVisibility(View.GONE);
			llSearchResultScreen.setVisibility(View.VISIBLE);
			setTitle("Result For "+strBloodGroup);
			removeLoadingDialogueBox();
		} catch (JSONException e) {
			Log.d("DonorFragOf JSOnE",e.getMessage());
		}	
	}

	/**
	 * An empty string hides the message view, and any other text shows it.
	 */
	private void messageText(String str) {
		TextView message = (TextView) donorRoot.findViewById(R.id.message);
		message.setText(str);
		message.setVisibility(View.GONE);
		if (!(str.equals(""))) {
			message.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns from the result screen to the search screen. Unlike showSearchingPage, it leaves
	 * isSearchClicked unchanged.
	 */
	private void addListenerBackToSearchBtn() {
		ImageButton btnBackToSearch = (ImageButton) donorRoot
				.findViewById(R.id.btnBackToSearch);
		btnBackToSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout llSearchScreen = (LinearLayout) donorRoot
						.findViewById(R.id.llSearchScreen);
				LinearLayout llSearchResultScreen = (LinearLayout) donorRoot
						.findViewById(R.id.llSearchResultScreen);
				llSearchScreen.setVisibility(View.VISIBLE);
				llSearchResultScreen.setVisibility(View.GONE);

				setTitle("Search Donors");

				messageText("");

			}

		});
	}

	private Boolean validateFields() {
		Boolean bIsValid = true;

		// strDate, the date field, is also required, in addition to the three spinner choices.
		if (strBloodGroup.equals("") || strDistrict.equals("") || strArea.equals("") || strDate.equals("")) {
			bIsValid = false;
		}

		return bIsValid;
	}

	/**
	 * Finds the search centre, puts a bounding box around it and queries the local donor table by
	 * blood group id within that box. It returns null when no centre can be found, and it also
	 * returns null when the box or the query fails.
	 */
	private JSONArray doOfflineSearch(){
		JSONArray donorsDBData = null;

		try {
			String strDid = selectedDistrict.getString("did");
			String strAid = selectedArea.getString("aid");
			// Looks up the coordinates stored for the chosen district and area ids. Only the first
			// returned row is used.
			JSONArray location = DonorSearch.getInstance().getLocation(strDid,strAid);
			JSONObject obj = (JSONObject)(location.get(0));
			selected_latitude = Double.parseDouble(obj.getString("latitude"));
			selected_longitude = Double.parseDouble(obj.getString("longitude"));
		} catch ( JSONException e) {
			Log.d("DonorFrag JSOnE",e.getMessage());
			// When the district and area lookup fails, the device position is the fallback centre.
			// If there is no device position either, there is nothing to search around.
			if(currLocationData == null){
				return null;
			}
			try {
				selected_latitude = currLocationData.getDouble("latitude");
				selected_longitude = currLocationData.getDouble("longitude");
			} catch (JSONException e1) {
				Log.d("DonorFrag JSOnE",e.getMessage());
				return null;
			}

		}


		JSONObject boundinBox = new JSONObject();
		try {
			// The box size comes from the helper's current diameter, which the range spinner sets.
			boundinBox = com.telvenex.manusham.utils.Location.getInstance().getLocationBoaundary(selected_latitude, selected_longitude);

			donorsDBData = DonorSearch.getInstance().doSearch(
					selectedBloodGroup.getString("bloodgroup_id"),
					boundinBox.getJSONObject("lat_bounding").getDouble("latmin"),
					boundinBox.getJSONObject("lat_bounding").getDouble("latmax"),
					boundinBox.getJSONObject("lon_bounding").getDouble("lonmin"),
					boundinBox.getJSONObject("lon_bounding").getDouble("lonmax")
			);
		} catch (JSONException e ) {
			Log.d("DonorFrag JSOnE",e.getMessage());
		}
		
		return donorsDBData;
	}

	/**
	 * Resolves the centre the same way as doOfflineSearch, then posts the blood group name and box
	 * bounds to the server. The reply is handled asynchronously through event listeners, and both
	 * failure events lead to fetchOfflineSearchData.
	 */
	private void doOnlineSearch() {
		Log.d("selectedBloodGroup", selectedBloodGroup.toString());
		Log.d("selectedDistrict", selectedDistrict.toString());
		Log.d("selectedArea", selectedArea.toString());
		JSONObject boundinBox = new JSONObject();
		try {
			String strDid = selectedDistrict.getString("did");
			String strAid = selectedArea.getString("aid");
			JSONArray location = DonorSearch.getInstance().getLocation(strDid,strAid);
			JSONObject obj = (JSONObject)(location.get(0));
			selected_latitude = Double.parseDouble(obj.getString("latitude"));
			selected_longitude = Double.parseDouble(obj.getString("longitude"));

		}

		catch (JSONException e){
			Log.d("DonorFragOl JSOnE",e.getMessage());

			// With no device location the server request is skipped. The local search then repeats
			// the same failed lookup, returns null and shows an empty result.
			if(currLocationData == null){
				fetchOfflineSearchData();
				return;
			}

			Log.d("DonorFragOl cl",currLocationData.toString());

			// If the device location lacks coordinates, the centre keeps whatever values it held
			// before.
			try {
				selected_latitude = currLocationData.getDouble("latitude");
				selected_longitude = currLocationData.getDouble("longitude");
			} catch (JSONException e1) {
				Log.d("DonorFragOl JSOnE",e1.getMessage());
			}

		}

		try{

			boundinBox = com.telvenex.manusham.utils.Location.getInstance().getLocationBoaundary(selected_latitude, selected_longitude);

			double latmin = boundinBox.getJSONObject("lat_bounding").getDouble("latmin");
			double latmax = boundinBox.getJSONObject("lat_bounding").getDouble("latmax");
			double lonmin = boundinBox.getJSONObject("lon_bounding").getDouble("lonmin");
			double lonmax = boundinBox.getJSONObject("lon_bounding").getDouble("lonmax");

			
			// The request body starts from the socket handshake data, and the search keys are
			// added on top of it.
			JSONObject sendData = SocketService.getInstance().getDataWithHandshake();
			try {
				// The server receives the blood group display text, whereas the local search
				// passes "bloodgroup_id".
				sendData.put("bloodgroup", strBloodGroup);
				sendData.put("latmin", latmin);
				sendData.put("latmax", latmax);
				sendData.put("lonmin", lonmin);
				sendData.put("lonmax", lonmax);

			
				HTTPService httpService = new HTTPService();
				httpService.addEventListener("service_response",
						new IEventHandler() {
							@Override
							public void callback(Event event) {

								// The reply is expected as {"result": {"offline": [...], "online":
								// [...]}}.
								String response = event.getParams().toString();
								Log.d("Search Response", response);

								LinearLayout llSearchScreen = (LinearLayout) donorRoot
										.findViewById(R.id.llSearchScreen);
								LinearLayout llSearchResultScreen = (LinearLayout) donorRoot
										.findViewById(R.id.llSearchResultScreen);
								try {
									JSONObject searchResult = (new JSONObject(
											response)).getJSONObject("result");

									setUpSearchResultUI(searchResult);

									llSearchScreen.setVisibility(View.GONE);
									llSearchResultScreen
											.setVisibility(View.VISIBLE);

									setTitle("Result For " + strBloodGroup);

									removeLoadingDialogueBox();

								} catch (JSONException e) {
									Log.d("DonorFragOl JSOnE", e.getMessage());
									
									// An unreadable reply is treated like a failed request, and
									// the local results are shown instead.
									fetchOfflineSearchData();
								}

							}
						});
				httpService.addEventListener("service_error",
						new IEventHandler() {
							@Override
							public void callback(Event event) {
								// Unreachable server: the local database is searched instead.
								fetchOfflineSearchData();
							}
						});

				Log.d("doOnlineSearch","i am posting");
				httpService.post(SERVICE_CONSTANTS.SEARCH_DONORS_API_PATH, sendData);
			} catch (JSONException e) {

				Log.d("DonorFragOl JSOnE",e.getMessage());
			}
		}catch (JSONException e) {
			Log.d("DonorFragOl JSOnE",e.getMessage());
		}
	}
	
	
	/**
	 * Holds one donor row for the list adapters. Each field is read in its own try, so a missing
	 * key leaves only that field null (or distance 0.0) and the rest are still filled.
	 */
	private class Donors{
		private String id;
		private String socket;
		private String fullname;
		private String mobile;
		private String area;
		private String district;
		private double distance;
		private String bloodgroup;
		private String age;
		private String email;



		
		public Donors(JSONObject obj){
			try {
				id = obj.getString("id");
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE",e.getMessage());
			}
			try {
				socket = obj.getString("socket");
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE",e.getMessage());
			}
			try {
				fullname = obj.getString("fullname");
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE",e.getMessage());
			}

			try {
				mobile = obj.getString("mobile");
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE",e.getMessage());
			}

			try {
				district = obj.getString("district");
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE",e.getMessage());
			}

			try {
				area = obj.getString("area");
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE",e.getMessage());
			}

			try {
				distance = obj.getDouble("distance");
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE",e.getMessage());
			}
			try {
				bloodgroup = obj.getString("bloodgroup");
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE",e.getMessage());
			}
			try {
				age = obj.getString("age");
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE",e.getMessage());
			}
			try {
				email = obj.getString("email");
			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE",e.getMessage());
			}
		}
		
		/**
		 * Writes the fields back under the same keys. A null field leaves its key out, because
		 * Android's JSONObject removes the mapping when given null.
		 */
		public JSONObject toJSON(){
		    JSONObject jsonObject = new JSONObject();
			try {
			    jsonObject.put("id",id);
			} catch (JSONException e) {
				Log.d("Donors JSONE",e.getMessage());
			}
			
			try {
			    jsonObject.put("socket",socket);
			} catch (JSONException e) {
				Log.d("Donors JSONE",e.getMessage());
			}
			
			try {
			    jsonObject.put("fullname",fullname);
			} catch (JSONException e) {
				Log.d("Donors JSONE",e.getMessage());
			}
			
			try {
			    jsonObject.put("mobile",mobile);
			} catch (JSONException e) {
				Log.d("Donors JSONE",e.getMessage());
			}
			try {
			    jsonObject.put("area",area);
			} catch (JSONException e) {
				Log.d("Donors JSONE",e.getMessage());
			}
			
			try {
			    jsonObject.put("district",district);
			} catch (JSONException e) {
				Log.d("Donors JSONE",e.getMessage());
			}
			try {
			    jsonObject.put("distance",distance);
			} catch (JSONException e) {
				Log.d("Donors JSONE",e.getMessage());
			}
			try {
			    jsonObject.put("bloodgroup",bloodgroup);
			} catch (JSONException e) {
				Log.d("Donors JSONE",e.getMessage());
			}
			try {
			    jsonObject.put("age",age);
			} catch (JSONException e) {
				Log.d("Donors JSONE",e.getMessage());
			}
			try {
			    jsonObject.put("email",email);
			} catch (JSONException e) {
				Log.d("Donors JSONE",e.getMessage());
			}
			
			
			return jsonObject;
		}
		
		
		public String getId(){
			return id;
		}
		
		public String getSocket(){
			return socket;
		}
		
		public String getFullname(){
			return fullname;
		}
		
		public String getMobile(){
			return mobile;
		}
		
		public double getDistance(){
			return distance;
		}
		
		public String getArea(){
			Log.d("getArea",area);
			return area;
		}
		
		
		public String getDistrict(){
			return district;
		}
		
		
		public String getBloodgroup(){
			return bloodgroup;
		}
		
		public String getAge(){
			return age;
		}
		
		public String getEmail(){
			return email;
		}
		
	}
	
	/**
	 * Builds both result lists from a {"offline", "online"} object. Donors are sorted by distance
	 * and the signed-in user is removed. Online donors get DonorsAdapter, with message and call
	 * actions, and offline donors get DonorAdapterOffline, with call only. It then sets labels,
	 * the summary line and the no-result hint. A missing key stops the whole update, which is only
	 * logged.
	 */
	private void setUpSearchResultUI(JSONObject searchResult){

		ArrayList<Donors> donorsOnlineList = new ArrayList<Donors>();
		ArrayList<Donors> donorsOfflineList = new ArrayList<Donors>();

		try {
			JSONArray donorsOfflineData = searchResult.getJSONArray("offline");
			JSONArray donorsOnlineData = searchResult.getJSONArray("online");

			donorsOnlineList = getDonorsData(donorsOnlineData);
			donorsOfflineList = getDonorsData(donorsOfflineData);
			
			
			// removeCurrentLoggedInUser edits and returns the list it is given, so the size checks
			// below already exclude the user.
			DonorsAdapter Onlineadapter = new DonorsAdapter(getActivity()
					.getApplicationContext(), R.layout.donor_search_list_item,
					removeCurrentLoggedInUser(donorsOnlineList), SocketClient
					.getInstance().getClient());

			DonorsAdapter Offlineadapter = new DonorAdapterOffline(getActivity()
					.getApplicationContext(), R.layout.donor_search_list_offline_item,
					removeCurrentLoggedInUser(donorsOfflineList), SocketClient
					.getInstance().getClient());


			ListView donorsOnlineListView = (ListView) donorRoot
					.findViewById(R.id.searchOnlineResultList);

			Log.d("setUpOnlineUI size",""+donorsOnlineList.size());
			// An empty online list is hidden entirely rather than shown with no rows.
			if (donorsOnlineList.size() <= 0) {
				donorsOnlineListView.setVisibility(View.GONE);
			} else {
				donorsOnlineListView.setVisibility(View.VISIBLE);
			}

			donorsOnlineListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			donorsOnlineListView.setAdapter(Onlineadapter);
			addListeneronListViewItem(donorsOnlineListView);
			// Each list is stretched to the full height of its rows, so both can sit inside the
			// outer scroll view.
			justifyListViewHeightBasedOnChildren(donorsOnlineListView);
			
			
			
			ListView donorsOfflineListView = (ListView) donorRoot
					.findViewById(R.id.searchResultList);
			// Keeps the offline list from resizing for the keyboard, since the outer scroll view
			// handles scrolling.
			donorsOfflineListView.setScrollContainer(false);
			donorsOfflineListView.setAdapter(Offlineadapter);
			justifyListViewHeightBasedOnChildren(donorsOfflineListView);

			TextView tvOnlineCount = (TextView) donorRoot.findViewById(R.id.tvOnlineCount);
			TextView tvOfflineCount = (TextView) donorRoot.findViewById(R.id.tvOfflineCount);

			tvOnlineCount.setVisibility(View.VISIBLE);
			tvOfflineCount.setVisibility(View.VISIBLE);

			// The label counts come from the adapters, after the signed-in user has been removed.
			if(Onlineadapter.getCount()>0){
				tvOnlineCount.setText("Online ("+Onlineadapter.getCount()+")");
			}
			else{
				tvOnlineCount.setVisibility(View.GONE);
			}

			if(Offlineadapter.getCount()>0){
				tvOfflineCount.setText("Offline ("+Offlineadapter.getCount()+")");
			}
			else{
				tvOfflineCount.setVisibility(View.GONE);
			}
			
			
			TextView textView = (TextView) donorRoot
					.findViewById(R.id.searchContent);
        int LIMIT =5;
				// Area and district are cut to at most five characters: "Madhapur" becomes
				// "Madha", and "Goa" stays "Goa".
				textView.setText(strBloodGroup + "..." + strArea.substring(0, Math.min(strArea.length(), LIMIT)) + "..."
						+ strDistrict.substring(0, Math.min(strDistrict.length(), LIMIT))+ "...");

			ScrollView scrollView = (ScrollView) donorRoot
					.findViewById(R.id.scrollView);
			
			if(scrollView != null)
			{
			// Returns the result screen to the top after a new search.
			scrollView.fullScroll(View.FOCUS_UP);	
			}
			
			
			/* Check if search has Data */
			LinearLayout noDataContainer = (LinearLayout) donorRoot.findViewById(R.id.searchNoDataCon);
			// Hidden first, so a hint left over from an earlier empty search disappears when
			// results exist.
			noDataContainer.setVisibility(View.GONE);
			
			
			// Both count labels are hidden only when both lists are empty.
			if (tvOfflineCount.getVisibility() == View.GONE && tvOnlineCount.getVisibility() == View.GONE) {
				TextView noDataTV = (TextView) donorRoot.findViewById(R.id.searchNoData);
				noDataContainer.setVisibility(View.VISIBLE);
				noDataTV.setVisibility(View.VISIBLE);
				
				Spinner sp = (Spinner) donorRoot.findViewById(R.id.spinner4);
				// Suggests the range entry just after the one currently selected in the range
				// spinner, or the last one when that is selected.
				JSONObject next = (JSONObject) sp.getItemAtPosition(Math.min(sp.getSelectedItemPosition()+1, sp.getCount()-1));
				try {
					noDataTV.setText("No result found. Please search with "+ next.getString("kms") + " range");
				}
				catch (JSONException e) {
				
				}
			}		
		} catch (JSONException e) {
			Log.d("DonorFrag JSOnE",e.getMessage());
		}
	}
	
	
	/**
	 * Does nothing here. It is called for the online list so that a subclass can add row handling.
	 */
	protected void addListeneronListViewItem(ListView ltView){	}
	
	/**
	 * The back button handler only logs the online adapter's checked positions.
	 */
	protected void addEventListenertoActionbarBackButton(ImageButton btn){
		btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				ListView donorsOnlineListView = (ListView) donorRoot.findViewById(R.id.searchOnlineResultList);
				DonorsAdapter donorsAdapter = (DonorsAdapter) donorsOnlineListView.getAdapter();

				ArrayList<Integer> itempositions = donorsAdapter.checkedpositions;
				Log.d("setOnBackClickListener",String.valueOf(itempositions.size()));
				for (Integer integer : itempositions) {
					Log.d("setOnBackClickListener",String.valueOf(integer));
				}

            }

		});
	}

	
	/**
	 * Turns JSON rows into Donors. Latitude and longitude are parsed from strings, and each
	 * distance is the kilometre distance from the current search centre, stored under "distance"
	 * before the Donors is built. A row without coordinates or "area" is logged and skipped, and
	 * the result is sorted nearest first.
	 */
	private ArrayList<Donors> getDonorsData(JSONArray jsonArray){
		ArrayList<Donors> donorsData = new ArrayList<Donors>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject obj = jsonArray.getJSONObject(i);
				Double latitude  = Double.parseDouble(obj.getString("latitude"));
				Double longitude  = Double.parseDouble(obj.getString("longitude"));

				// The value is not used. The call makes a row without "area" throw and be skipped.
				obj.getString("area");
				double distance = com.telvenex.manusham.utils.Location.getInstance().distance(selected_latitude, selected_longitude, latitude, longitude, "K");
				obj.put("distance", distance);
				Log.d("setUpSearchResultUI d",""+distance);
				
				
				donorsData.add(new Donors(obj));

			} catch (JSONException e) {
				Log.d("DonorFrag JSOnE",e.getMessage());
			}
		}
		
		return sortDonorsWithDistance(donorsData);
	}
	
	/**
	 * Runs a local search around the chosen district and area and puts the donors, unsorted by any
	 * new distance, into searchResultList with the online-style adapter. It returns "Select All
	 * Data" when a choice is missing and "" otherwise. Distances here come only from a "distance"
	 * key in the rows, or 0.0.
	 */
	private String getDonorsDetailData() {

		String s = "";
		if (!(strBloodGroup.equals("")) && !(strDistrict.equals("")) && !(strArea.equals(""))) {

			ArrayList<Donors> donorsData = new ArrayList<Donors>();

			JSONArray location = null;
			int did = -1;
			int aid = -1;
			try {
				String strDid = "";
				String strAid = "";
				try{
					strDid = selectedDistrict.getString("did");
					strAid = selectedArea.getString("aid");
					location = DonorSearch.getInstance().getLocation(strDid,strAid);
				}catch( JSONException e ){

				}
				// An empty or non-numeric id leaves did and aid at -1. They are only logged.
				did = Integer.parseInt(strDid);
				aid = Integer.parseInt(strAid);
			} catch (NumberFormatException nfe) {
				System.out.println("Could not parse " + nfe);
			}
			
			Log.d("Donor Fragment","location"+did+","+aid);

			JSONObject boundinBox = new JSONObject();
			JSONArray donorsDBData = null;
			try{
				JSONObject obj = (JSONObject)(location.get(0));
				double lat = Double.parseDouble(obj.getString("latitude"));
				double lon  = Double.parseDouble(obj.getString("longitude"));
				
				boundinBox = com.telvenex.manusham.utils.Location.getInstance().getLocationBoaundary(lat, lon);
				
				Log.d("Donor Fragment","boundinBox"+boundinBox+"--"+Integer.parseInt(selectedBloodGroup.getString("bloodgroup_id")));
				donorsDBData = DonorSearch.getInstance().doSearch(
						selectedBloodGroup.getString("bloodgroup_id"),
						boundinBox.getJSONObject("lat_bounding").getDouble("latmin"),
						boundinBox.getJSONObject("lat_bounding").getDouble("latmax"),
						boundinBox.getJSONObject("lon_bounding").getDouble("lonmin"),
						boundinBox.getJSONObject("lon_bounding").getDouble("lonmax")
				);
			}catch( JSONException e){

			}
			

			if (donorsDBData.equals(null)) {
				s = "No Records Found";
			} else {

				for (int i = 0; i < donorsDBData.length(); i++) {
					try {
						JSONObject obj = donorsDBData.getJSONObject(i);
						
						donorsData.add(new Donors(obj));

					} catch (JSONException e) {
						Log.d("DonorFrag JSOnE",e.getMessage());
					}
				}
				donorsData = sortDonorsWithDistance(donorsData);
				DonorsAdapter adapter = new DonorsAdapter(getActivity()
						.getApplicationContext(), R.layout.donor_search_list_item,
						removeCurrentLoggedInUser(donorsData), SocketClient
								.getInstance().getClient());

				ListView donorsList = (ListView) donorRoot
						.findViewById(R.id.searchResultList);
				donorsList.setAdapter(adapter);

				TextView textView = (TextView) donorRoot
						.findViewById(R.id.searchContent);
				// This summary requires area and district names of at least five characters,
				// because substring(0, 5) is used without a length check.
				textView.setText(strBloodGroup + "..." + strArea.substring(0, 5) + "..."
						+ strDistrict.substring(0, 5)+ "...");
			}

		} else {
			s = "Select All Data";
		}

		return s;
	}
	
	/**
	 * Removes the signed-in user's own entry, at most one, by comparing donor id with user id.
	 * Without a signed-in user the list is returned unchanged.
	 */
	private ArrayList<Donors> removeCurrentLoggedInUser(ArrayList<Donors> items) {
		User user = SocketClient.getInstance().getClient();
			if(user != null) {
			for (int i = 0; i < items.size(); i++) {

				if (items.get(i).getId().equals(user.id)) {
					items.remove(i);
					break;
				}
			}
		}
		return items;
	}

		
	 /**
	  * Exchange sort in place, ascending by distance. For example, [5.0, 2.1, 3.4] becomes [2.1,
	  * 5.0, 3.4] at i=0, then [2.1, 3.4, 5.0] at i=1. An empty or single-entry list is left as it
	  * is.
	  */
	 private ArrayList<Donors> sortDonorsWithDistance(ArrayList<Donors> donorsData) {
			for (int i=0; i < donorsData.size()-1; i++)
			for (int j=i+1; j < donorsData.size(); j++)
				if (donorsData.get(j).getDistance() < donorsData.get(i).getDistance()) {
					Donors temp = donorsData.get(i);
					donorsData.set(i, donorsData.get(j));
					donorsData.set(j, temp);
				}
			return donorsData;
		}
	 
	 
	 

	 /**
	  * Returns an empty string when no Geocoder is present, the lookup throws IOException or
	  * finds no address.
	  * Otherwise it returns the first line of the first address.
	  */
	 protected String getCurrectLocationFromLatLong(double latitude,double longitude)
	 {
	        String currLocation="";
		    Log.d("currloc",""+Geocoder.isPresent());
	        if(Geocoder.isPresent())
	        {
	            // Address text comes back in the device's default locale, and at most one result
	            // is asked for.
	            Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());

	            try {
	                List<Address>  addresses = geocoder.getFromLocation(
	                        latitude,
	                        longitude, 1);

                if (addresses != null && !addresses.isEmpty()) {
                    currLocation = addresses.get(0).getAddressLine(0);
                }

	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        return currLocation;
	    }
	 

	 public Boolean ischeckSearchListPage(){
		return isSearchClicked;
	 }
	 
	 
    /**
     * Switches to the search screen, resets the title and message, and clears isSearchClicked.
     */
    public void showSearchingPage() {
    	LinearLayout llSearchScreen = (LinearLayout) donorRoot
                .findViewById(R.id.llSearchScreen);
        LinearLayout llSearchResultScreen = (LinearLayout) donorRoot
                .findViewById(R.id.llSearchResultScreen);
        llSearchScreen.setVisibility(View.VISIBLE);
        llSearchResultScreen.setVisibility(View.GONE);
        setTitle("Search Donors");
    	messageText("");
    	isSearchClicked = false;
    }
	 
	 
  /**
   * Switches to the result screen and sets the flag, but leaves the title and message as they are.
   */
  public void showSearchListPage() {
	  LinearLayout llSearchScreen = (LinearLayout) donorRoot
	  	.findViewById(R.id.llSearchScreen);
	  LinearLayout llSearchResultScreen = (LinearLayout) donorRoot
	     .findViewById(R.id.llSearchResultScreen);
	  llSearchScreen.setVisibility(View.GONE);
	  llSearchResultScreen.setVisibility(View.VISIBLE);
	  isSearchClicked = true;
}



	 
	 

	/**
	 * Uses the offline row layout, which has only a call button. ivMessage is never set up here,
	 * so offline donors cannot be messaged.
	 */
	public class DonorAdapterOffline extends DonorsAdapter {
		public DonorAdapterOffline(Context context, int resourceID,
							   List<Donors> items, User user) {
			super(context, resourceID, items, user);

		}
		public View getView(int position, View convertView, ViewGroup parent) {
			// stat, row and viewHolder are adapter fields overwritten on every call. They are
			// meaningful only within the current getView.
			stat = getItem(position);
			row = convertView;

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.donor_search_list_offline_item, parent,
						false);

				viewHolder = new ItemViewHolder();
				viewHolder.tvFullName = (TextView) row
						.findViewById(R.id.tvFullName);
				viewHolder.tvAddress = (TextView) row
						.findViewById(R.id.tvAddress);
				viewHolder.tvContactNumber = (TextView) row
						.findViewById(R.id.tvContactNumber);
				viewHolder.tvKms = (TextView) row
						.findViewById(R.id.tvRange);


				viewHolder.ivPhonecall = (ImageView) row
						.findViewById(R.id.ivPhonecall);
				// The donor object itself is stored as the tag below, on each bind, and the click
				// handler reads it back from the view.
				viewHolder.ivPhonecall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Donors selectDonor = (Donors) v.getTag();
						Log.d("onClickPosition", selectDonor.mobile);
						if (!(selectDonor.equals(null))) {
							addDialerCallIntent(selectDonor);
						}
					}
				});

				row.setTag(viewHolder);
			} else {
				viewHolder = (ItemViewHolder) row.getTag();
			}
			// Tagged on every bind, because a recycled row would otherwise still dial the donor it
			// showed before.
			viewHolder.ivPhonecall.setTag(getItem(position));


			double distance = stat.getDistance();
			double distance_rounded = new BigDecimal(distance)
					.setScale(1, BigDecimal.ROUND_HALF_UP)
					.doubleValue();

			String strRangeText = "";

			// Distances under 1 km read "less than 1 km". Otherwise the distance is rounded
			// half-up to one decimal, so 2.36 shows "2.4 kms away" and 1.0 shows "1.0 kms away".
			if(distance < 1){
				strRangeText = "less than 1 km";
			}
			else{
				strRangeText = distance_rounded +" kms away";
			}


			viewHolder.tvKms.setText(strRangeText);


			viewHolder.tvFullName.setText(stat.fullname);
			viewHolder.tvAddress.setText(stat.area);
			viewHolder.tvContactNumber.setText(stat.mobile);


			return row;
		}

	}

	/**
	 * List adapter for online donors. Rows are reused through ItemViewHolder, and a non-null user
	 * passed to the constructor enables the message button. checkedpositions is the list returned
	 * by getcheckeditemcount and read by the back-button handler.
	 */
	public class DonorsAdapter extends ArrayAdapter<Donors> {
		protected View row;
		protected Donors stat;
		private User currentUser = null;
		protected ItemViewHolder viewHolder;

		private ArrayList<Integer> checkedpositions = new ArrayList<Integer>();

		public DonorsAdapter(Context context, int resourceID,
				List<Donors> items, User user) {
			super(context, resourceID, items);
			currentUser = user;

		}
		
		
		
		
		public View getView(int position, View convertView, ViewGroup parent) {

			stat = getItem(position);
			row = convertView;

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.donor_search_list_item, parent,
						false);

				viewHolder = new ItemViewHolder();
				viewHolder.tvFullName = (TextView) row
						.findViewById(R.id.tvFullName);
				viewHolder.tvAddress = (TextView) row
						.findViewById(R.id.tvAddress);
				viewHolder.tvContactNumber = (TextView) row
						.findViewById(R.id.tvContactNumber);
				viewHolder.tvKms = (TextView) row
						.findViewById(R.id.tvRange);
				viewHolder.ivMessage = (ImageView) row
						.findViewById(R.id.ivMessage);
				viewHolder.ivPhonecall = (ImageView) row
						.findViewById(R.id.ivPhonecall);
				// The message icon's tag holds the row position, set below on each bind, which the
				// click handler turns back into a donor via getItem.
				// Messaging is wired only when a signed-in user was passed in. Otherwise the icon
				// is dimmed to alpha 50 and has no click action.
				if (currentUser != null) {
					viewHolder.ivMessage
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									int position = (Integer) v.getTag();
									Donors donor = getItem(position);
									addMessageFragment(donor);
								}
							});
					viewHolder.ivMessage.setAlpha(255);
				} else {
					viewHolder.ivMessage.setAlpha(50);
				}

				viewHolder.ivPhonecall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Donors selectDonor = (Donors) v.getTag();
						Log.d("onClickPosition", selectDonor.mobile);
						if (!(selectDonor.equals(null))) {
							addDialerCallIntent(selectDonor);
						}
					}
				});

				row.setTag(viewHolder);
			} else {
				viewHolder = (ItemViewHolder) row.getTag();
			}
			// Both tags are reset on every bind, because recycled rows keep the tags from their
			// previous position.
			viewHolder.ivMessage.setTag(position);
			viewHolder.ivPhonecall.setTag(getItem(position));


			double distance = stat.getDistance();
			double distance_rounded = new BigDecimal(distance)
		    .setScale(1, BigDecimal.ROUND_HALF_UP)
		    .doubleValue();
			
			String strRangeText = "";
			
			if(distance < 1){
				strRangeText = "less than 1 km";
			}
			else{
				strRangeText = distance_rounded +" kms away";
			}


			viewHolder.tvKms.setText(strRangeText);
			

			viewHolder.tvFullName.setText(stat.fullname);
			viewHolder.tvAddress.setText(stat.area);
			viewHolder.tvContactNumber.setText(stat.mobile);
			

			return row;
		}


		public ArrayList<Integer> getcheckeditemcount(){
			Log.d("getcheckeditemcount   ",String.valueOf(checkedpositions.size()));
			return checkedpositions;
		}

		/**
		 * Passes the donor's details and the chosen date as arguments to the shared message
		 * request fragment. It adds that fragment over the donorsearch container on the back
		 * stack, so Back returns to the results.
		 */
		protected void addMessageFragment(Donors donor) {
			Bundle donorBundle = new Bundle();
			donorBundle.putString("donor_id", donor.getId());
			donorBundle.putString("donor_area", donor.getArea());
			donorBundle.putString("donor_district", donor.getDistrict());
			donorBundle.putString("donor_fullname", donor.getFullname());
			donorBundle.putString("donor_mobile", donor.getMobile());
			donorBundle.putString("donor_bloodgroup",donor.getBloodgroup());
			donorBundle.putString("donor_age",donor.getAge());
			donorBundle.putString("donor_email",donor.getEmail());
			donorBundle.putString("donor_date", strDate);

            FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment MessageFr = MessagerequestFragment
					.getInstance();
			
			MessageFr.setArguments(donorBundle);
			ft.add(R.id.donorsearch, MessageFr,
					"Send Request Message");
			ft.addToBackStack(null);
			ft.commit();
		}

		/**
		 * ACTION_CALL places the call directly rather than opening the dialer. When the call
		 * permission is not held, the SecurityException is turned into a short toast.
		 */
		protected void addDialerCallIntent(Donors donor) {
			Log.d("addDialerCallIntent", donor.mobile);

			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + donor.mobile));
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(callIntent);
			} catch (SecurityException e) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						"Could not able to Connect",
						Toast.LENGTH_SHORT).show();
			}
		}





		/**
		 * Caches the views of one row so a recycled row is not searched again. ivMessage stays
		 * unset in rows built by DonorAdapterOffline.
		 */
		public class ItemViewHolder {
			TextView tvFullName;
			TextView tvAddress;
			TextView tvContactNumber;
			TextView tvKms;
			TextView tvEmail;
			ImageView ivMessage;
			ImageView ivPhonecall;
		}

	}

	/**
	 * Measures every row unconstrained and sets the list's height to fit them all, so it does not
	 * scroll inside the outer scroll view. Each row gets 30 px extra plus one divider. For
	 * example, three rows of 120 px with a 2 px divider give 3×150 + 6 = 456 px. Rows are built
	 * fresh with no convertView, and this rewrites the adapter's current-row fields.
	 */
	public void justifyListViewHeightBasedOnChildren (ListView listView){
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {return;}
		ViewGroup vg = listView;
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++){
			View listItem = adapter.getView(i, null, vg);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight() + 30;
		}
		ViewGroup.LayoutParams par = listView.getLayoutParams();
		par.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount()));
		listView.setLayoutParams(par);
		listView.requestLayout();
	}
}
