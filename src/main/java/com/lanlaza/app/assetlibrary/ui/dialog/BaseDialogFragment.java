package com.lanlaza.app.assetlibrary.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.CheckBox;

/**
 * Store dialog: title, message, optional sub-message and check box, and up to two buttons. A
 * button does not close the dialog by itself; its listener decides. Made by {@link Builder}.
 */
public class BaseDialogFragment extends DialogFragment {
    private static final String TAG = "BaseDialogFragment";

    public interface ActionClickListener {
        void onClick(BaseDialogFragment fragment);
    }

    public interface ActionCheckedListener {
        void onCheck(BaseDialogFragment fragment, boolean isChecked);
    }

    public interface ActionDismissListener {
        void onDismiss(BaseDialogFragment fragment);
    }

    private Builder mBuilder;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners are not kept over a restore: a restored dialog closes, and its screen
        // shows it again where it needs to.
        if (mBuilder == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Builder b = mBuilder;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (b.mTitle != 0) {
            builder.setTitle(b.mTitle);
        }
        CharSequence message = b.mMessage;
        if (!TextUtils.isEmpty(b.mSubMessage)) {
            message = TextUtils.isEmpty(message) ? b.mSubMessage : TextUtils.concat(message, "\n\n", b.mSubMessage);
        }
        builder.setMessage(message);
        if (b.mCheckedListener != null) {
            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setText(b.mCheckText);
            checkBox.setChecked(b.mChecked);
            checkBox.setOnCheckedChangeListener((view, isChecked) -> b.mCheckedListener.onCheck(this, isChecked));
            builder.setView(checkBox);
        }
        if (b.mPositiveListener != null) {
            builder.setPositiveButton(b.mPositiveText, null);
        }
        if (b.mNegativeListener != null) {
            builder.setNegativeButton(b.mNegativeText, null);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }
        // Set here, after the dialog is shown, so a tap calls only the listener.
        if (mBuilder.mPositiveListener != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> mBuilder.mPositiveListener.onClick(this));
        }
        if (mBuilder.mNegativeListener != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> mBuilder.mNegativeListener.onClick(this));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mBuilder != null && mBuilder.mDismissListener != null) {
            mBuilder.mDismissListener.onDismiss(this);
        }
    }

    public static class Builder {
        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private int mTitle;
        private CharSequence mMessage;
        private CharSequence mSubMessage;
        private int mPositiveText = android.R.string.ok;
        private ActionClickListener mPositiveListener;
        private int mNegativeText = android.R.string.cancel;
        private ActionClickListener mNegativeListener;
        private int mCheckText;
        private boolean mChecked;
        private ActionCheckedListener mCheckedListener;
        private ActionDismissListener mDismissListener;

        public Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public Builder setTitle(@StringRes int title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(@StringRes int message) {
            return setMessage(mContext.getText(message));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setSubMessage(CharSequence subMessage) {
            mSubMessage = subMessage;
            return this;
        }

        public Builder setPositiveButton(ActionClickListener listener) {
            mPositiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(@StringRes int text, ActionClickListener listener) {
            mPositiveText = text;
            return setPositiveButton(listener);
        }

        public Builder setNegativeButton(ActionClickListener listener) {
            mNegativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(@StringRes int text, ActionClickListener listener) {
            mNegativeText = text;
            return setNegativeButton(listener);
        }

        /**
         * Adds a check box with the given label, checked or not at start.
         */
        public Builder setOnCheckedChangeListener(@StringRes int text, boolean checked, ActionCheckedListener listener) {
            mCheckText = text;
            mChecked = checked;
            mCheckedListener = listener;
            return this;
        }

        public Builder setOnDismissListener(ActionDismissListener listener) {
            mDismissListener = listener;
            return this;
        }

        /**
         * Shows the dialog; allowed after the screen saved its state (results arrive late).
         */
        public BaseDialogFragment show() {
            BaseDialogFragment fragment = new BaseDialogFragment();
            fragment.mBuilder = this;
            mFragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            return fragment;
        }
    }
}
