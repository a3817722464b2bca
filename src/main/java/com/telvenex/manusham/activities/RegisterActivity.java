/*
 * Hosts registration. onCreate adds RegisterFragment to registerFrame and sets the tab bar with no
 * tab highlighted. The action bar is replaced by a custom title layout carrying a dimmed sign-in
 * button. Back closes an open area list first; otherwise ButtonGroups decides whether to leave.
 */
package com.telvenex.manusham.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.telvenex.manusham.BaseActivity;
import com.telvenex.manusham.R;
import com.telvenex.manusham.fragments.ApplicationFragment;
import com.telvenex.manusham.fragments.AreaListFragment;
import com.telvenex.manusham.fragments.RegisterFragment;
import com.telvenex.manusham.view.ButtonGroups;

import java.util.ArrayList;

public class RegisterActivity extends BaseActivity {

	private LayoutInflater mInflator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Added on every onCreate with no saved-state check, tagged "Register" and pushed onto the
		// back stack.
		this.addRegisterFragmant();
		
		this.setSelectedButtonState();
	}
	
	protected void addRegisterFragmant(){
		
		
		Log.d("Register Fragment", "asadsd");
		Fragment fragment = RegisterFragment.getInstance();
		
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(R.id.registerFrame, fragment, "Register");
		ft.addToBackStack(null);
		ft.commit();
		
	}
	
	/**
	 * No tab is marked current here: all three buttons stay enabled with the not-selected
	 * background, and no dialog listener is attached.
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
		hisorybtn.setEnabled(true);
		
		donorbtn.setBackgroundResource(R.drawable.main_activity_tab_not_selected);
		userbtn.setBackgroundResource(R.drawable.main_activity_tab_not_selected);
		hisorybtn.setBackgroundResource(R.drawable.main_activity_tab_not_selected);
		
		/**
		 * Appending created activity into the list
		 */
		ButtonGroups buttonGroups = (ButtonGroups)findViewById(R.id.btnGroup);
		buttonGroups.setListActivity((ArrayList<String>)getIntent().getSerializableExtra("listActivity"));
		// Registers this screen with ButtonGroups as REGISTER, using the listActivity extra from
		// the starting intent.
		buttonGroups.setCurrentActivity(ButtonGroups.REGISTER);
	}
	
	@Override
	public void onBackPressed() {
		ApplicationFragment frgment  = (ApplicationFragment) getSupportFragmentManager().findFragmentById(R.id.registerFrame);
		// An area list on top closes itself. Otherwise the activity finishes only when
		// openPreviousActivity returns true.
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
	
	@Override
	protected void setupActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		View view = getLayoutInflater().inflate(
				R.layout.actionbar_titletext_layout, null);

		/*
		 * Setting custom layout to actionbar
		 */

		android.support.v7.app.ActionBar.LayoutParams layoutParams = new android.support.v7.app.ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		ab.setCustomView(view, layoutParams);
		ab.setDisplayShowCustomEnabled(true);

		// The button is stored in the inherited ibSigningBtn field before
		// setVisibilitySigninButton runs, so that call sees this bar's button. An alpha of 70 out
		// of 255 draws it dimmed.
		ibSigningBtn = (ImageButton) view.findViewById(R.id.ibMultiSign);
		ibSigningBtn.setImageAlpha(70);
		this.setVisibilitySigninButton();
	}

}
