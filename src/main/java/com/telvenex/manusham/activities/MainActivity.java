/*
 * Sets up the dialog listener, builds the layout into android.R.id.content through the inherited
 * setLayout, then shows the main screen fragment.
 */
package com.telvenex.manusham.activities;

import android.os.Bundle;

import com.telvenex.manusham.BaseActivity;
import com.telvenex.manusham.R;

public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.dialogListener(this);
		this.setLayout(getIntent(),android.R.id.content,R.layout.activity_main,savedInstanceState); 
		
		this.displayViewMainScreenFragment();
		
	}

}
