package com.lanlaza.app.assetlibrary.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;

/**
 * Test settings: the API server URL that overrides the built-in one. Opened by a hidden gate.
 */
public class TestSettingMenuFragment extends DialogFragment {
    private static final String TAG = "TestSettingMenuFragment";

    /**
     * Taps on the gate, each within this many ms of the last, that open the menu.
     */
    private static final int GATE_TAPS = 7;
    private static final long GATE_TAP_INTERVAL = 600L;

    /**
     * Opens the menu after GATE_TAPS quick taps on the view.
     */
    public static void bindGateToView(final FragmentActivity activity, View view) {
        final long[] last = {0L};
        final int[] taps = {0};
        view.setOnClickListener(v -> {
            long now = SystemClock.uptimeMillis();
            taps[0] = now - last[0] <= GATE_TAP_INTERVAL ? taps[0] + 1 : 1;
            last[0] = now;
            if (taps[0] >= GATE_TAPS) {
                taps[0] = 0;
                new TestSettingMenuFragment().show(activity.getSupportFragmentManager(), TAG);
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final EditText serverUrl = new EditText(getActivity());
        serverUrl.setSingleLine();
        serverUrl.setText(DefaultPreferenceManager.getServerUrl(getActivity()));
        return new AlertDialog.Builder(getActivity())
                .setTitle("API server URL")
                .setView(serverUrl)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        DefaultPreferenceManager.setServerUrl(getActivity(), serverUrl.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
