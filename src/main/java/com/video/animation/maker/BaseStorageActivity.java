/*
 * Abstract AppCompat activity base that watches external storage. It registers a media
 * mount/remove receiver in onCreate and unregisters it in onDestroy. It reports the current state
 * to the subclass through onStorageStateChanged, both immediately and on every later broadcast. It
 * also adds the same window setup and entitlement lifecycle hooks as the other base activities,
 * plus a help action that opens the market page.
 */
package com.video.animation.maker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.video.animation.maker.billing.entitlement.EntitlementManager;
import com.video.animation.maker.market.MarketLauncher;

public abstract class BaseStorageActivity extends AppCompatActivity {
    private BroadcastReceiver storageReceiver;
	/**
	 * Each lifecycle hook below touches the tracker only when this field is non-null.
	 */
	private EntitlementManager lifecycleTracker;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
    	if (DeviceCacheConfig.isAmazonDevice()) {
    		requestWindowFeature(-2);
    		getWindow().setFlags(-1025, 1024);
    	}

        super.onCreate(savedInstanceState);
        
        // check storage state    
        registerStorageReceiver();
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		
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

	@Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterStorageReceiver();
    }

	public void setupToolbar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
	}

	public ActionBar getActionBarCompat() {
		return getSupportActionBar();
	}

	public void openHelp() {
		MarketLauncher.openMarketPage(this);
	}
	
	public abstract void onStorageStateChanged(boolean available);

	public boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	void checkStorageState() {
        boolean available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        onStorageStateChanged(available);
    }
    
    void registerStorageReceiver() {
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("TEST", "Storage: " + intent.getData());
                checkStorageState();
            }
        };
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media mount and removal broadcasts carry a file URI, so the filter needs the "file"
        // scheme to match them at all.
        filter.addDataScheme("file");
        registerReceiver(storageReceiver, filter);
        
        // Reports the current state right away instead of waiting for the next broadcast.
        checkStorageState();
    }
    
    void unregisterStorageReceiver() {
        // Must pair with the registration in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(storageReceiver);
    }
}
