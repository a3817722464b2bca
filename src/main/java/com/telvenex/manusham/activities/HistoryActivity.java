/*
 * Shows saved message history. It reads the sent and received records through
 * HistoryFileWriterService and starts with an alert text and a hidden filter spinner. Only when
 * SocketClient holds a client and some history exists does it fill and show the spinner. Each
 * spinner choice then replaces the fragment in historyframe with the received or sent history
 * view. Back never walks those fragments and goes straight to ButtonGroups.
 */
package com.telvenex.manusham.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvenex.auth.vo.User;
import com.telvenex.manusham.BaseActivity;
import com.telvenex.manusham.R;
import com.telvenex.manusham.fragments.HistoryRecievedFragment;
import com.telvenex.manusham.fragments.HistorySentFragment;
import com.telvenex.manusham.service.HistoryFileWriterService;
import com.telvenex.manusham.view.ButtonGroups;
import com.telvenex.sockets.SocketClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HistoryActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("HistoryActivity", "");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		setupAd();
		
		TextView alertMessage = (TextView)findViewById(R.id.alertMessage);
		HistoryFileWriterService historyFileWriterService = HistoryFileWriterService.getInstance();
		ArrayList<JSONObject> sent = historyFileWriterService.readSend();
		ArrayList<JSONObject> received = historyFileWriterService.readReceived();
		setSelectedButtonState();
		// With both lists empty the alert says there is no data. Otherwise it asks the user to
		// sign in, and that text stays visible only when the signed-in block below is skipped.
		if (sent.size() == 0 && received.size() == 0) { 
			
			alertMessage.setText("There is no data to view");
		}else{
			alertMessage.setText("Please SignIn to view history");
		}
		// The spinner starts hidden; only setSpinnersData makes it visible.
		Spinner sItems = (Spinner) findViewById(R.id.sp_historyfilter);
		sItems.setVisibility(Spinner.INVISIBLE);
		alertMessage.setVisibility(TextView.VISIBLE);
		
		SocketClient socketClient = SocketClient.getInstance();
		// Both conditions are needed. For example, no client but three sent records leaves the
		// spinner hidden and the sign-in alert showing.
		if (socketClient.getClient() != null &&	(sent.size() != 0 || received.size() != 0)){
			// The listener is attached before the adapter and selection are set. The selection
			// made in setSpinnersData then reaches addFragment and loads the first history view.
			addListenerOnDropDown();
			alertMessage.setVisibility(TextView.INVISIBLE);
			setSpinnersData(socketClient.getClient());
		}
	}
			
	/**
	 * With a user the choices are "Received" then "Send"; without one the only choice is "Send". A
	 * donor starts on index 0 (Received) and anyone else on index 1 (Send). For example, a
	 * non-donor gets "Send", which addFragment turns into the sent fragment. A null user selects
	 * index 0, which is "Send".
	 */
	protected void setSpinnersData(User user){
		List<String> spinnerArray =  new ArrayList<String>();
		if (user != null)
			spinnerArray.add("Received");
		spinnerArray.add("Send");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
		        this, android.R.layout.simple_spinner_item, spinnerArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner sItems = (Spinner) findViewById(R.id.sp_historyfilter);
		sItems.setAdapter(adapter);
		sItems.setVisibility(Spinner.VISIBLE);
		if(user != null){
			if(user.isDonor())
				sItems.setSelection(0);
			else
				sItems.setSelection(1);		
		}else{
			sItems.setSelection(0);	
		}
	}
	
	protected void addListenerOnDropDown(){
		// historyfilter
				Spinner filtersp = (Spinner) findViewById(R.id.sp_historyfilter);
				filtersp.setOnItemSelectedListener(new CustomSpinnerItemSelectedListener());
	}
	
	 protected class CustomSpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

		 
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				
				// The shown label is the key, so these strings must match the case labels in
				// addFragment exactly.
				String selected = "" + parent.getItemAtPosition(pos);
				Log.d("ONITEMCHANGE", selected +"  -  " + parent.getId());
			    addFragment(selected);
		
				
			}
			
			@Override
			public void onNothingSelected(AdapterView <?> parent) {
				
			}
			
	 }
	 
	 protected void addFragment(String fragmentname){
		
		// Labels other than the two known ones fall to default and leave the frame unchanged.
		switch(fragmentname) {
		    case "Received":
		    	addRecievedFragment();
		        break;
		    case "Send":
		    	addSentFragment();
		        break;
		    default:
		        break;
		}
	}
	 
	 protected void addRecievedFragment(){
		 
		 Log.d("User Fragment", "Recieved Fragment");
			Fragment fragment = HistoryRecievedFragment.getInstance();
			
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			// Replace swaps out whichever history fragment is in historyframe and records the
			// change, tagged "historyRec", on the back stack.
			ft.replace(R.id.historyframe, fragment, "historyRec");
			ft.addToBackStack(null);
			ft.commit();
	 }  
	 
	 protected void addSentFragment(){
		 
		 Log.d("User Fragment", "Send Fragment");
			Fragment fragment = HistorySentFragment.getInstance();
			
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			// Same swap for the sent view, tagged "historySend".
			ft.replace(R.id.historyframe, fragment, "historySend");
			ft.addToBackStack(null);
			ft.commit();
	 }
	 
		/**
		 * Marks the history tab as current: it is disabled and highlighted, while the donor and
		 * sign-in tabs stay enabled.
		 */
		protected void setSelectedButtonState(){
			/**
			 * Selected button state
			 */
			Button donorbtn = (Button)findViewById(R.id.donor);
			Button userbtn = (Button)findViewById(R.id.signin);
			Button hisorybtn = (Button)findViewById(R.id.history);
			
			donorbtn.setEnabled(true);
			userbtn.setEnabled(true);
			hisorybtn.setEnabled(false);
			
			hisorybtn.setTextColor(Color.WHITE);
			donorbtn.setBackgroundResource(R.drawable.main_activity_tab_not_selected);
			userbtn.setBackgroundResource(R.drawable.main_activity_tab_not_selected);
			hisorybtn.setBackgroundResource(R.drawable.main_activity_tab_selected);
			
			/**
			 * Appending created activity into the list
			 */
			ButtonGroups buttonGroups = (ButtonGroups)findViewById(R.id.btnGroup);
			// Hands the listActivity extra to ButtonGroups and records HISTORY as the current
			// screen.
			buttonGroups.setListActivity((ArrayList<String>)getIntent().getSerializableExtra("listActivity"));
			buttonGroups.setCurrentActivity(ButtonGroups.HISTORY);
			
			/**
			 * Dialog Box Listener
			 */
			this.dialogListener(this);
		}
	 
	 /**
	  * Back here never pops the history fragments. ButtonGroups decides whether to leave, and
	  * the screen finishes only when it returns true.
	  */
	 @Override
		public void onBackPressed() {
				ButtonGroups buttonGroups = (ButtonGroups)findViewById(R.id.btnGroup);
			    if(buttonGroups.openPreviousActivity(getIntent()))
			    	finish();
			}
		@Override
		public void onResume() {
			super.onResume();
			Log.d("onResume", "HistoryActivity");
			
		}
}
