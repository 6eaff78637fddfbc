package com.ixsanex.lipostat;

import android.app.Activity;
import android.os.Bundle;

//----------------------------------------------------------------------------
public class ShowCharges extends Activity {
	//------------------------------------------------------------------------
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ShowChargesView reads the accu and its charges from this activity's intent.
		setContentView(R.layout.showcharges);
	}
}
