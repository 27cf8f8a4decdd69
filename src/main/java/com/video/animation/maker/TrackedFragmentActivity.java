/*
 * FragmentActivity base that applies the manufacturer-specific window setup before super.onCreate
 * and forwards start, resume and stop to an entitlement tracker when one is set. It also exposes a
 * help action that opens the market page.
 */
package com.video.animation.maker;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.video.animation.maker.billing.entitlement.EntitlementManager;
import com.video.animation.maker.market.MarketLauncher;

public class TrackedFragmentActivity extends FragmentActivity {
	private EntitlementManager lifecycleTracker;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The window feature request has to happen before super.onCreate adds any content, or the
		// window rejects it.
		if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
    		requestWindowFeature(-2);
    		getWindow().setFlags(-1025, 1024);
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Each hook calls the tracker only when this field is non-null.
		if (lifecycleTracker != null) {
			lifecycleTracker.loadEntitlements();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (lifecycleTracker != null) {
			lifecycleTracker.reset();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (lifecycleTracker != null) {
			lifecycleTracker.release();
		}
	}
	
	public void openHelp() {
		MarketLauncher.openMarketPage(this);
	}
}
