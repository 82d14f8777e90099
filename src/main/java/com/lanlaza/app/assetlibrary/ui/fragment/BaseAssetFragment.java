/*
 * Binds an asset management service while the fragment is started and turns its binder callbacks
 * into overridable hooks, keyed by integer asset id. onStart binds, using the service class
 * supplied by the hosting BaseActivity. On connection the interface is stored, the download and
 * install callbacks are registered, and onAssetManageServiceConnected runs. Each incoming event is
 * posted to the UI thread before its hook is called. onStop unregisters both callbacks and
 * unbinds. The shared mAssetManageService is null until a connection arrives and is cleared in
 * onServiceDisconnected.
 */
package com.lanlaza.app.assetlibrary.ui.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.download.DownloadError;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.download.IDownloadCallback;
import com.lanlaza.app.assetlibrary.model.CategoryAssetItem;
import com.lanlaza.app.assetlibrary.service.AssetManageService;
import com.lanlaza.app.assetlibrary.service.IAssetManageCallback;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.ui.activity.BaseActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.AssetItemHolder;

/**
 * Asset Library base fragment
 */
public abstract class BaseAssetFragment extends BaseFragment {
	private static final String TAG = "BaseAssetFragment";

	/**
	 * Set only in onServiceConnected and nulled only in onServiceDisconnected.
	 */
	private IAssetManageService mAssetManageService;

	/**
	 * Binder calls arrive off the main thread, so every method re-posts to the UI thread. Started
	 * and failed check for a null info or id, then parse the raw id inside the Runnable. Progress,
	 * completed and canceled trim and parse before posting, inside a try that logs any exception
	 * and drops the event.
	 */
	private IDownloadCallback.Stub downloadCallback = new IDownloadCallback.Stub() {
		@Override
		public void onDownloadStarted(final DownloadInfo downloadInfo) throws RemoteException {
			// A detached fragment has no activity to post to, so the event is discarded.
			if (getActivity() == null || downloadInfo == null || downloadInfo.getId() == null) return;
			getActivity().runOnUiThread( () -> {
				int assetId = Integer.parseInt(downloadInfo.getId());
				onDownloadAssetStarted(assetId);
			});
		}

		@Override
		public void onDownloadProgress(final DownloadInfo downloadInfo, final int progress, final int total) throws RemoteException {
			if (getActivity() == null) return;
			try {
				// Trimming lets an id such as " 42 " parse to 42. A null id or a non-numeric id
				// throws here and is caught below.
				final int assetId = Integer.parseInt(downloadInfo.getId().trim());
				getActivity().runOnUiThread( () -> {
					onDownloadAssetProgress(assetId, progress, total);
				});

			} catch (Exception e) {
				Log.w(TAG, "onDownloadProgress: ", e);
			}
		}

		@Override
		public void onDownloadCompleted(DownloadInfo downloadInfo) throws RemoteException {
			if (getActivity() == null) return;
			try {
				final int assetId = Integer.parseInt(downloadInfo.getId().trim());
				getActivity().runOnUiThread( () -> {
					onDownloadAssetCompleted(assetId);
				});
			} catch (Exception e) {
				Log.w(TAG, "onDownloadCompleted: ", e);
			}
		}

		@Override
		public void onDownloadCanceled(final DownloadInfo downloadInfo) throws RemoteException {
			if (getActivity() == null) return;
			try {
				final int assetId = Integer.parseInt(downloadInfo.getId().trim());
				getActivity().runOnUiThread( () -> {
					onDownloadAssetCanceled(assetId);
				});

			} catch (Exception e) {
				Log.w(TAG, "onDownloadProgress: ", e);
			}
		}

		@Override
		public void onDownloadFailed(final DownloadInfo downloadInfo, final DownloadError downloadError) throws RemoteException {
			if (getActivity() == null || downloadInfo == null || downloadInfo.getId() == null) return;
			getActivity().runOnUiThread( () -> {
				int assetId = Integer.parseInt(downloadInfo.getId());
				onDownloadAssetFailed(assetId, downloadError);
			});
		}
	};

	/**
	 * Install events already carry int ids, so nothing is parsed. Each event is still moved onto
	 * the UI thread.
	 */
	private IAssetManageCallback.Stub assetManageCallback = new IAssetManageCallback.Stub() {
		@Override
		public void onInstallStarted(final int assetId) throws RemoteException {
			if (getActivity() == null) return;
			getActivity().runOnUiThread( () -> {
				BaseAssetFragment.this.onInstallAssetStarted(assetId);
			});
		}

		@Override
		public void onInstallFinished(final int assetId) throws RemoteException {
			if (getActivity() == null) return;
			getActivity().runOnUiThread( () -> {
				BaseAssetFragment.this.onInstallAssetFinished(assetId);
			});
		}

		@Override
		public void onInstallProgress(final int assetId, final int current, final int total) throws RemoteException {
			if (getActivity() == null) return;
			getActivity().runOnUiThread( () -> {
				BaseAssetFragment.this.onInstallAssetProgress(assetId, current, total);
			});
		}

		@Override
		public void onInstallFailed(final int assetId, String error) throws RemoteException {
			if (getActivity() == null) return;
			getActivity().runOnUiThread( () -> {
				// The service reports only a message string, so it is wrapped in an Exception to
				// fit the hook's signature.
				BaseAssetFragment.this.onInstallAssetFailed(assetId, new Exception(error));
			});
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface returns either a local object or a proxy, depending on whether the
			// binder is in this process.
			mAssetManageService = IAssetManageService.Stub.asInterface(service);
			try {
				// Each registration has its own try, so a failure in one still lets the other
				// registration and the connected hook run.
				mAssetManageService.registerAssetManageCallback(assetManageCallback);
			} catch (RemoteException e) {
				Log.e(TAG, "onAttach: ", e);
			}
			try {
				mAssetManageService.registerDownloadCallback(downloadCallback);
			} catch (RemoteException e) {
				Log.e(TAG, "onAttach: ", e);
			}
			// Runs after both registrations, even if they failed. ServiceConnection callbacks are
			// delivered on the main thread.
			onAssetManageServiceConnected(mAssetManageService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The guard avoids calling into a service that was never stored.
			if (mAssetManageService != null) {
				try {
					mAssetManageService.unregisterAssetManageCallback(assetManageCallback);
				} catch (RemoteException e) {
					Log.e(TAG, "onDetach: ", e);
				}
				try {
					mAssetManageService.unregisterDownloadCallback(downloadCallback);
				} catch (RemoteException e) {
					Log.e(TAG, "onDetach: ", e);
				}
			}
			mAssetManageService = null;
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflates without attaching, because the fragment manager adds the returned view to the
		// container itself.
		final View view = inflater.inflate(R.layout.fragment_category, container, false);
		return view;
	}


	/**
	 * No-op by default. Subclasses get the service here once the callbacks are in place.
	 */
	protected void onAssetManageServiceConnected(IAssetManageService manageService) {

	}

	/**
	 * Does nothing if the item or its asset info is null, or if the host is not a BaseActivity.
	 * Otherwise the unlock is handed to the activity.
	 */
	protected void unlockAsset(AssetItemHolder holder, CategoryAssetItem assetItem) {
		if (assetItem == null || assetItem.getAssetInfo() == null) {
			return;
		}
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).doUnlock(assetItem.getAssetInfo());
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding happens only under a BaseActivity, which names the service class.
		// BIND_AUTO_CREATE starts the service if it is not running.
		if (getActivity() != null && getActivity() instanceof BaseActivity) {
			Intent bindIntent = new Intent(getActivity(), ((BaseActivity) getActivity()).getServiceClass());
			bindIntent.setAction(AssetManageService.ACTION_BIND);
			getActivity().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null && getActivity() instanceof BaseActivity) {
			// Pairs with the bind in onStart, so the service stays bound only while the fragment
			// is started. An unbind reports no disconnection, so the callbacks are dropped here.
			if (mAssetManageService != null) {
				try {
					// Both calls share one try, so if the first throws, the second is skipped.
					mAssetManageService.unregisterAssetManageCallback(assetManageCallback);
					mAssetManageService.unregisterDownloadCallback(downloadCallback);
				} catch (RemoteException e) {
					Log.e(TAG, "onStop: ", e);
				}
			}
			// Uses the same condition as onStart so each unbind matches a bind. Unbinding a
			// connection that was never bound throws IllegalArgumentException.
			getActivity().unbindService(serviceConnection);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void updateAssets() {
	}

	/**
	 * Returns null before the first connection and after a disconnection, so callers must check.
	 */
	protected IAssetManageService getAssetManageService() {
		return mAssetManageService;
	}

	/**
	 * Like all the hooks below, this runs on the UI thread and is called only while an activity is
	 * attached.
	 */
	protected void onDownloadAssetStarted(int assetId) {
		Log.i(TAG, "onDownloadAssetStarted: " + assetId);
	}

	/**
	 * Can be called for every progress report, so overrides should stay light. The default does
	 * nothing.
	 */
	protected void onDownloadAssetProgress(int assetId, int progress, int total) {
	}

	protected void onDownloadAssetCompleted(int assetId) {
		Log.i(TAG, "onDownloadAssetCompleted: " + assetId);
	}

	protected void onDownloadAssetCanceled(int assetId) {
		Log.i(TAG, "onDownloadAssetCanceled: " + assetId);
	}

	protected void onDownloadAssetFailed(int assetId, DownloadError downloadError) {
		Log.i(TAG, "onDownloadAssetFailed: " + assetId);
	}

	protected void onInstallAssetStarted(int assetId) {
		Log.i(TAG, "onInstallAssetStarted: " + assetId);
	}

	protected void onInstallAssetFinished(int assetId) {
		Log.i(TAG, "onInstallAssetCompleted: " + assetId);
	}

	protected void onInstallAssetProgress(int assetId, int current, int total) {
		Log.i(TAG, "onInstallAssetCompleted: " + assetId);
	}

	/**
	 * The default ignores install failures.
	 */
	protected void onInstallAssetFailed(int assetId, Exception error) {

	}

	/**
	 * Throws IllegalStateException if the fragment is detached or the host is not a BaseActivity.
	 * The message names the host class, or null when there is no host.
	 */
	public BaseActivity getBaseActivity() {
		if (!(getActivity() instanceof BaseActivity)) {
			throw new IllegalStateException("This Activity is not BaseActivity : " + (getActivity() != null ? getActivity().getClass().getName() : null));
		}
		return (BaseActivity) getActivity();
	}
}
