/*
 * Builds the main tabbed screen: onCreateView inflates the shared tab layout and passes it to
 * initializeTabLayout, and addTabs chooses which tabs go into it. The first tab is always Donor,
 * and the second depends on getUserRegistered, which currently returns false.
 */
package com.telvenex.manusham.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenex.manusham.R;
import com.telvenex.manusham.TabbedFragment;
import com.telvenex.manusham.constants.TABS_CONSTANTS;

public class MainScreenFragment extends TabbedFragment {

    private  static  MainScreenFragment fragmentInstance = null;

    public static MainScreenFragment newInstance(){
        return new MainScreenFragment();
    }

    /**
     * Creates one instance on first call and caches it in the static field, so later calls return
     * that same instance; newInstance always builds a fresh one instead.
     */
    public static MainScreenFragment getInstance(){
        if(fragmentInstance == null){
            fragmentInstance = MainScreenFragment.newInstance();
        }
        return fragmentInstance;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);
        initializeTabLayout(view);
        return view;
    }

    protected void addTabs(){
        addTabsInWidget(TABS_CONSTANTS.DONOR, TABS_CONSTANTS.DONOR_LABEL, DonorFragment.class);

        // Because getUserRegistered always returns false as written, the Sign In tab is added here
        // and the Profile tab never is.
        if(this.getUserRegistered()){
            addTabsInWidget(TABS_CONSTANTS.PROFILE, TABS_CONSTANTS.PROFILE_LABEL, ProfileFragment.class);
        }else{
            addTabsInWidget(TABS_CONSTANTS.SIGN_IN, TABS_CONSTANTS.SIGN_IN_LABEL, SignInFragment.class);
        }
    }

    protected Boolean userSignIn(){
        return false;
    }

    protected Boolean getUserRegistered(){
        return false;
    }
}
