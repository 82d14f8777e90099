/*
 * Reuses the library's notification screen and changes only the destination, so taps on a
 * notification are sent through EnterActivity and its entry routing instead of going to a screen
 * directly.
 */
package com.lanlaza.app.assetstore.tinno.china;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lanlaza.app.assetlibrary.ui.activity.BaseAssetActivity;
import com.lanlaza.app.assetlibrary.ui.activity.NotificationActivity;

public class NotificationCheckActivity extends NotificationActivity {
	private static final String TAG = "NCheckActivity";
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	@Override
	protected Class<? extends BaseAssetActivity> getTargetActivityClass() {
		return EnterActivity.class;
	}
	
}
