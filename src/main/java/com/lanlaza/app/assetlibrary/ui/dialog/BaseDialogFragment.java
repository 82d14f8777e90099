/*
 * Shows a modal dialog described by a Builder. The Builder collects texts and listeners; its
 * show() creates the fragment, hands it the Builder and adds it with state loss allowed.
 * onCreateView inflates dialog_base, fills and reveals only the parts that were given, and wires
 * each button to its listener. onDismiss forwards to the dismiss listener. The Builder lives only
 * in a plain field, so a fragment the system recreates has none and closes itself in onCreate.
 */
package com.lanlaza.app.assetlibrary.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.R;

/**
 * Store dialog: title, message, optional sub-message and check box, and up to two buttons
 * (dialog_base). Made by {@link Builder}.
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

    /**
     * Set only by Builder.show, so it is null after the system recreates the fragment.
     */
    private Builder mBuilder;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No platform title is drawn, since dialog_base has its own title view.
        setStyle(STYLE_NO_TITLE, 0);
        // The listeners are not kept over a restore: a restored dialog closes, and its screen
        // shows it again where it needs to.
        if (mBuilder == null) {
            // Turns off the dialog window for this instance, then removes the fragment even if the
            // state is already saved.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_base, container, false);
        // A title of 0 means none was set; the title view is then left as the layout declares it.
        if (mBuilder.mTitle != 0) {
            show((TextView) view.findViewById(R.id.tv_dialog_title), getText(mBuilder.mTitle));
        }
        // Message and sub-message go through show, so a null or empty one leaves its view
        // untouched.
        show((TextView) view.findViewById(R.id.tv_dialog_message), mBuilder.mMessage);
        show((TextView) view.findViewById(R.id.tv_dialog_sub_message), mBuilder.mSubMessage);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_dialog);
        // The check box is filled only when a checked listener was given; its label comes from
        // setOnCheckedChangeListener.
        if (mBuilder.mCheckedListener != null) {
            show(checkBox, getText(mBuilder.mCheckText));
            checkBox.setChecked(mBuilder.mChecked);
        }
        // A button calls only its listener; the listener closes the dialog where it should. The
        // check box's state counts only when the positive button is pressed.
        if (mBuilder.mPositiveListener != null) {
            Button positive = (Button) view.findViewById(R.id.btn_dialog_positive);
            show(positive, getText(mBuilder.mPositiveText));
            positive.setOnClickListener(v -> {
                if (mBuilder.mCheckedListener != null) {
                    // The check state is reported before the positive listener runs, so that
                    // listener can rely on it being handled.
                    mBuilder.mCheckedListener.onCheck(this, checkBox.isChecked());
                }
                mBuilder.mPositiveListener.onClick(this);
            });
        }
        if (mBuilder.mNegativeListener != null) {
            Button negative = (Button) view.findViewById(R.id.btn_dialog_negative);
            // The label is Cancel unless the two-argument setter gave another.
            show(negative, getText(mBuilder.mNegativeText));
            negative.setOnClickListener(v -> mBuilder.mNegativeListener.onClick(this));
        }
        return view;
    }

    /**
     * Sets the text and shows the view only for non-empty text; it never hides a view.
     */
    private static void show(TextView view, CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The null check is needed because a recreated fragment has no Builder when it is
        // dismissed.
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
        /**
         * Default labels, used when a button setter gets only a listener.
         */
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
            // Resolves the string at once with the builder's context, while title, check and
            // button texts are resolved later in onCreateView.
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
         * Adds a check box with the given label, checked or not at start; the listener hears its
         * state when the positive button is pressed.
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
            // Added without a container view, so it shows as a dialog. Every dialog shares the one
            // tag.
            mFragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            return fragment;
        }
    }
}
