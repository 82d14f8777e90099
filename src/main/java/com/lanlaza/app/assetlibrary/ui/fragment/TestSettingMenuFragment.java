package com.lanlaza.app.assetlibrary.ui.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;

/**
 * Test settings: the store server URL that overrides the built-in one (empty: the built-in one).
 * Opened by a hidden gate.
 */
public class TestSettingMenuFragment extends DialogFragment {
    private static final String TAG = "TestSettingMenuFragment";

    /**
     * Taps on the gate, each within GATE_TAP_INTERVAL ms of the last, that open the menu.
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

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test_setting_menu, container, false);
        final EditText serverUrl = (EditText) view.findViewById(R.id.et_test_setting_server_url);
        serverUrl.setText(DefaultPreferenceManager.getApiServerUrl(getActivity()));
        view.findViewById(R.id.btn_test_setting_save).setOnClickListener(v -> {
            DefaultPreferenceManager.setApiServerUrl(getActivity(), serverUrl.getText().toString().trim());
            dismissAllowingStateLoss();
        });
        return view;
    }
}
