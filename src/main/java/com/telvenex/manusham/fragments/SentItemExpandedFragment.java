/*
 * Shows the fragment_sent_item_expanded layout and keeps its root view only between onCreateView
 * and onDestroyView. getInstance hands out one shared instance that is created on first use.
 */
package com.telvenex.manusham.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenex.manusham.R;

public class SentItemExpandedFragment extends ApplicationFragment {
    
    
    /**
     * Set by the first getInstance call and returned on every later call, while newInstance always
     * creates a new fragment.
     */
    private static SentItemExpandedFragment fragmentInstance = null;
    private View Root;
    
    
    public static SentItemExpandedFragment newInstance() {
        return new SentItemExpandedFragment();
    }
    
    public static SentItemExpandedFragment getInstance(){
        if ( fragmentInstance == null ) {
            fragmentInstance = newInstance();
        }
        return fragmentInstance;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // The view is stored so it can be released again in onDestroyView.
        Root = inflater.inflate(R.layout.fragment_sent_item_expanded, container, false);
        return Root;
    }

    /**
     * The shared instance outlives its activity, so it lets go of the view and its context.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Root = null;
    }

    
    
    
    
}
