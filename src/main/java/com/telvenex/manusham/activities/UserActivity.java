/*
 * Hosts the user tab and decides between a profile and a sign-in page. When SocketClient holds a
 * client with a non-empty id, ProfileFragment is added with that user's details as arguments.
 * Otherwise SignInFragment is added and the frame is resized. In both cases the user button is
 * then marked as the current tab. Back closes an area list first; otherwise ButtonGroups decides
 * whether to leave.
 */
package com.telvenex.manusham.activities;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.telvenex.auth.vo.User;
import com.telvenex.manusham.BaseActivity;
import com.telvenex.manusham.R;
import com.telvenex.manusham.fragments.ApplicationFragment;
import com.telvenex.manusham.fragments.AreaListFragment;
import com.telvenex.manusham.fragments.ProfileFragment;
import com.telvenex.manusham.fragments.SignInFragment;
import com.telvenex.manusham.view.ButtonGroups;
import com.telvenex.sockets.SocketClient;

import java.util.ArrayList;

public class UserActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("UserActivity", "on create");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		setupAd();
		SocketClient socketClient = SocketClient.getInstance();
		// A profile needs both a client and a non-null, non-empty id. A missing client or a blank
		// id both lead to the sign-in page.
		if (socketClient.getClient() != null){
			
			if (SocketClient.getInstance().getClient().id != null && 
					!(SocketClient.getInstance().getClient().id.equals(""))){
								Log.d("SocketClientPresent", "Socket client id  present");
								addProfileFragment(SocketClient.getInstance().getClient());
					
			}else{
				//add Signin fragment
						addSigninFragment();
						// Only the sign-in path resizes userframe; the profile path keeps the
						// layout's own height.
						setFrameLayoutHeight();
						Log.d("SocketClientNotPresent", "Socket client id not  present");
					}
		}else{
			addSigninFragment();
			setFrameLayoutHeight();
			Log.d("SocketClientNotPresent", "Socket client id not  present");
		}
		
		
		// Runs after the fragment is chosen, in either branch.
		this.setSelectedButtonState();
	}
	
	/**
	 * Marks the user tab as current: it is disabled and highlighted, while the donor and history
	 * tabs stay enabled. The listActivity extra and USER then go to ButtonGroups.
	 */
	protected void setSelectedButtonState(){
		/**
		 * 
		 * Selected button state
		 */
		Button donorbtn = (Button)findViewById(R.id.donor);
		Button userbtn = (Button)findViewById(R.id.signin);
		Button hisorybtn = (Button)findViewById(R.id.history);
		
		donorbtn.setEnabled(true);
		userbtn.setEnabled(false);
		hisorybtn.setEnabled(true);
		
		userbtn.setTextColor(Color.WHITE);
		donorbtn.setBackgroundResource(R.drawable.main_activity_tab_not_selected);
		userbtn.setBackgroundResource(R.drawable.main_activity_tab_selected);
		hisorybtn.setBackgroundResource(R.drawable.main_activity_tab_not_selected);
		
		/**
		 * Appending created activity into the list
		 */
		ButtonGroups buttonGroups = (ButtonGroups)findViewById(R.id.btnGroup);
		buttonGroups.setListActivity((ArrayList<String>)getIntent().getSerializableExtra("listActivity"));
		buttonGroups.setCurrentActivity(ButtonGroups.USER);
		
		/**
		 * Dialog Box Listener
		 */
		this.dialogListener(this);
	}
	protected void setFrameLayoutHeight(){
		final FrameLayout target = (FrameLayout) findViewById(R.id.userframe);
		
		// Posted so it runs after onCreate returns. The height becomes the display height in
		// pixels minus 260; for example, 1280 gives 1020.
		target.post(new Runnable() {
			
			@Override
			public void run() {
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int height = size.y;
				Log.d("height of Framelayout"," "+height);
				
				ViewGroup.LayoutParams lp = target.getLayoutParams();
				lp.height = height-260;
				target.setLayoutParams(lp);
				}
			});
	}
	
	protected void addSigninFragment(){
		
		Log.d("User Fragment", "asadsd");
		Fragment fragment = SignInFragment.getInstance();
		
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		// Tagged "User" and pushed onto the back stack.
		ft.add(R.id.userframe, fragment, "User");
		ft.addToBackStack(null);
		ft.commit();
	
	}
	
	private void addProfileFragment(User user){
		
		Log.d("addProfileFragment", "profile added  "+user.fullname);
		Bundle profileBundle = new Bundle();
		// Each text field is passed on as is, or as "" when it is null or empty. For example, a
		// null area arrives in ProfileFragment as "user_area" = "".
		profileBundle.putString("user_id", !(user.id == null || user.id.equals(""))? user.id : "");
		profileBundle.putString("user_name", !(user.fullname == null || user.fullname.equals("")) ? user.fullname: "");
		profileBundle.putString("user_area", !(user.area == null || user.area.equals("")) ? user.area: "");
		profileBundle.putString("user_bloodgroup", !(user.bloodgroup == null || user.bloodgroup.equals("")) ? user.bloodgroup: "");
		profileBundle.putString("user_mobile", !(user.mobile == null || user.mobile.equals("")) ? user.mobile: "");
		profileBundle.putString("user_district", !(user.district == null || user.district.equals("")) ? user.district: "");
	   Log.d("UserAGE","user age"+user.age);
		// A null age is sent as 0.
		profileBundle.putInt("user_age", !(user.age == null || user.age.equals("")) ? user.age: 0);
		 FragmentManager fm = getSupportFragmentManager();
	     FragmentTransaction ft = fm.beginTransaction();
		
		Fragment profileFr = ProfileFragment.getInstance();
		
		// Arguments are set before the fragment is added.
		profileFr.setArguments(profileBundle);
		ft.add(R.id.userframe, profileFr, "Profile");
		ft.addToBackStack(null);
		ft.commit();
	}

	
	@Override
	public void onBackPressed() {
		
		ApplicationFragment frgment  = (ApplicationFragment) getSupportFragmentManager().findFragmentById(R.id.userframe);
		
		Log.d("frgment name", frgment.toString());
		// An area list on top closes itself. Otherwise ButtonGroups decides, and
		// the screen finishes only when it returns true.
		if (frgment instanceof AreaListFragment){
			((AreaListFragment)frgment).removeCurrentFragment();
		}
		
		else
		{
			ButtonGroups buttonGroups = (ButtonGroups)findViewById(R.id.btnGroup);
		    if(buttonGroups.openPreviousActivity(getIntent()))
		    	finish();
			
		}
		
	}
}
