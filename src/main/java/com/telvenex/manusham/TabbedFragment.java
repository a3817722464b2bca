/*
 * Base for fragments that show a FragmentTabHost holding nested child fragments. A subclass calls
 * initializeTabLayout with its inflated root view. That sets up the host on the child fragment
 * manager, lets addTabs add tabs through addTabsInWidget, and sends tab changes to
 * tabChangeTriggered. Once willDestroy has been called, the next onStop clears the tab content and
 * drops the host and the root view.
 */
package com.telvenex.manusham;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class TabbedFragment extends BaseFragment {
    protected FragmentTabHost mTabHost;
    protected View rootView;

    private boolean booWillDestroy = false;

    /**
     * Resets the destroy flag so a reused instance is not torn down at its next stop; setup comes
     * before addTabs so the host has its child manager when tabs are added.
     */
    public void initializeTabLayout(View rv) {
        this.booWillDestroy = false;
        rootView = rv;
        mTabHost = (FragmentTabHost) rootView.findViewById(R.id.fragmentTabHost);
        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        addTabs();
        addListener();
    }

    protected void addListener() {
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                tabChangeTriggered(tabId);
            }
        });
    }

    /**
     * Empty hook; subclasses add their tabs here.
     */
    protected void addTabs() {

    }

    /**
     * Hides the indicator at the given index while the tab stays in the host; the index must
     * exist, since the view is used without a null check.
     */
    protected void haveFakeTabAt(int hiddenTabIndex) {
        if (mTabHost != null) {
            TabWidget widget = mTabHost.getTabWidget();
            View view = widget.getChildTabViewAt(hiddenTabIndex);
            view.setVisibility(View.GONE);
        }
    }

    protected void addTabsInWidget(String strTab, String name, Class c) {
        if (mTabHost != null) {
            TabHost.TabSpec tab = mTabHost.newTabSpec(strTab);
            tab.setIndicator(getTabIndicator(mTabHost.getContext(), name));
            mTabHost.addTab(tab, c, null);
        }
    }

    private View getTabIndicator(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    /**
     * Hook for subclasses; here it only reads the current tab and discards it.
     */
    public void tabChangeTriggered(String tabId) {
        mTabHost.getCurrentTab();
    }

    @Override
    public void onStop() {
        Log.d("TabbedFragment", "onStop");
        // Teardown happens only after willDestroy; an ordinary stop keeps the tab host for when
        // the fragment returns.
        if(booWillDestroy) {
            if(rootView != null) {
                //if only content of the tab is removed when other fragment replaces this fragment tabwidget still holds this hence the below code to remove everything
                FrameLayout fl = (FrameLayout)rootView.findViewById(android.R.id.tabcontent);
                if(fl != null) {
                    fl.removeAllViewsInLayout();
                }
                rootView = null;
            }
            if(mTabHost != null) {
                mTabHost.setOnTabChangedListener(null);
                mTabHost = null;
            }
        }
        super.onStop();
    }

    public void willDestroy() {
        Log.d("TabbedFragment", "willDestroy");
        this.booWillDestroy = true;
    }

    public void showFirst() {
        if(mTabHost != null) {
            mTabHost.setCurrentTab(0);
        }
    }
}
