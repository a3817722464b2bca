/*
 * Runs the donor tab. onCreate marks the donor button as the selected tab, registers this screen
 * with ButtonGroups, places DonorFragment in the donorsearch frame on first creation, sizes that
 * frame and starts the ad. Back presses are routed by whichever ApplicationFragment sits in the
 * frame. The fragment classes and this handler must therefore agree on which page is showing.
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

import com.telvenex.manusham.BaseActivity;
import com.telvenex.manusham.R;
import com.telvenex.manusham.fragments.ApplicationFragment;
import com.telvenex.manusham.fragments.AreaListFragment;
import com.telvenex.manusham.fragments.DonorFragment;
import com.telvenex.manusham.fragments.MessagerequestFragment;
import com.telvenex.manusham.view.ButtonGroups;

import java.util.ArrayList;

public class DonorActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d("DonorActivity", "onCreate");
		setContentView(R.layout.activity_donor);
		// Must run after setContentView, because it looks up the tab buttons and btnGroup in the
		// inflated layout.
		setSelectedButtonState();
		
		// A recreated activity gets its DonorFragment back from the saved state.
		if(savedInstanceState == null)
			addDonorFragment();
		setFrameLayoutHeight();
		setupAd();
	}
	
	protected void setSelectedButtonState(){
		/**
		 * 
		 * Selected button state
		 */
		Button donorbtn = (Button)findViewById(R.id.donor);
		Button userbtn = (Button)findViewById(R.id.signin);
		Button hisorybtn = (Button)findViewById(R.id.history);
		
		donorbtn.setEnabled(false);
		userbtn.setEnabled(true);
		hisorybtn.setEnabled(true);
		
		donorbtn.setTextColor(Color.WHITE);
		donorbtn.setBackgroundResource(R.drawable.main_activity_tab_selected);
		userbtn.setBackgroundResource(R.drawable.main_activity_tab_not_selected);
		hisorybtn.setBackgroundResource(R.drawable.main_activity_tab_not_selected);
		
		/**
		 * Appending created activity into the list
		 */
		ButtonGroups buttonGroups = (ButtonGroups)findViewById(R.id.btnGroup);
		// The listActivity extra goes to ButtonGroups unchanged; openPreviousActivity later
		// receives the same intent when back is pressed.
		buttonGroups.setListActivity((ArrayList<String>)getIntent().getSerializableExtra("listActivity"));
		buttonGroups.setCurrentActivity(ButtonGroups.DONOR);
		
		/**
		 * Dialog Box Listener
		 */
		this.dialogListener(this);
	}
	
	protected void addDonorFragment(){
		
		Log.d("dainMenuFragment", "asadsd");
		Fragment fragment = DonorFragment.getInstance();
		
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		// Tagged "Donor" and pushed onto the back stack, so even the first donor page is a
		// back-stack entry.
		ft.add(R.id.donorsearch, fragment, "Donor");
		ft.addToBackStack(null);
		ft.commit();
	
	}
	
	protected void setFrameLayoutHeight(){
		final FrameLayout target = (FrameLayout) findViewById(R.id.donorsearch);
		
		// Posted to the frame's queue, so it runs after onCreate returns. The frame's height is
		// the display height in pixels minus a fixed 260; for example, 1920 gives 1660.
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
	

	@Override
	public void onBackPressed() {
		
		ApplicationFragment frgment  = (ApplicationFragment) getSupportFragmentManager().findFragmentById(R.id.donorsearch);
		// Each branch handles one page: a message request is popped, a donor search list falls
		// back to the searching page, and an area list removes itself. Only when none match does
		// the activity consider leaving.
		if (frgment instanceof MessagerequestFragment){
			
				if (getSupportFragmentManager().getBackStackEntryCount() >0) {
						getSupportFragmentManager().popBackStackImmediate();
				}
						
						// After the pop, the frame is expected to hold the DonorFragment again,
						// which is sent back to its search list page.
						ApplicationFragment currfrgment  = (ApplicationFragment) getSupportFragmentManager().findFragmentById(R.id.donorsearch);
						((DonorFragment)currfrgment).showSearchListPage();
		}
		else if (frgment instanceof DonorFragment && ((DonorFragment)frgment).ischeckSearchListPage()){
			
			((DonorFragment)frgment).showSearchingPage();
		
		}
		else if (frgment instanceof AreaListFragment){
			((AreaListFragment)frgment).removeCurrentFragment();
		}
		else {
			ButtonGroups buttonGroups = (ButtonGroups)findViewById(R.id.btnGroup);
		    // The screen finishes only when ButtonGroups returns true; the donor form stays in the frame.
		    if(buttonGroups.openPreviousActivity(getIntent()))
		    	finish();
		}
		
	}

}
