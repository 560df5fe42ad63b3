/*
 * Shows a privacy consent dialog whose text carries two clickable phrases that open the terms of
 * service and the privacy policy in WebViewActivity. Back presses and outside touches leave the
 * dialog open, so the user closes it with the exit or agree button. Each button first reports the
 * choice to the host activity through PrivacyActionListener and then dismisses the dialog. A host
 * that does not implement the interface gets no callback, but the dialog still closes.
 */
package cn.com.ry.app.mark.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.common.ui.WebViewActivity;

public class PrivacyDialogFragment extends DialogFragment {

    private TextView contentText;
    private Button exitButton;
    private Button agreeButton;

    /**
     * setCancelable(false) on the fragment is what stops the back key from dismissing the dialog;
     * the argument bundle stays empty.
     */
    public static PrivacyDialogFragment newInstance() {

        Bundle args = new Bundle();
        PrivacyDialogFragment fragment = new PrivacyDialogFragment();
        fragment.setArguments(args);
        fragment.setCancelable(false);

        return fragment;
    }

    /**
     * Builds the text from four string resources in order and tracks offsets so each clickable
     * span covers exactly its own phrase: with lengths 10, 6 and 4 for the first three parts, the
     * spans cover [10,16) and [16,20).
     */
    private void setupPrivacyText() {

        SpannableStringBuilder builder = new SpannableStringBuilder();

        String text;
        int begin, end = 0;

        // 普通文本
        text = getString(R.string.privacy_content_1);
        builder.append(text);
        end += text.length();

        // 可点击文本
        begin = end;
        text = getString(R.string.privacy_content_2);
        builder.append(text);
        // The end offset is assigned inside this setSpan call, so end already points past this
        // phrase when the next span starts from it.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.start(getActivity(),
                                      "https://static.vendor.example/tms/app/service_terms.html",
                                      getString(R.string.terms_of_service));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour applied by the superclass and removes only the underline.
                ds.setUnderlineText(false);
            }
        }, begin, end = begin + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 可点击文本
        begin = end;
        text = getString(R.string.privacy_content_3);
        builder.append(text);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.start(getActivity(),
                                      "https://static.vendor.example/tms/app/privacy_agreement.html",
                                      getString(R.string.privacy_policy));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, begin, end += text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 普通文本
        text = getString(R.string.privacy_content_4);
        builder.append(text);

        contentText.setText(builder);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns quietly when the fragment is no longer attached, and swallows the cast failure when
     * the host does not implement PrivacyActionListener.
     */
    private void notifyExit() {
        try {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            ((PrivacyActionListener) activity).onExit();

        } catch (ClassCastException ignored) {}
    }

    private void notifyAgree() {
        try {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            ((PrivacyActionListener) activity).onAgree();

        } catch (ClassCastException ignored) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_privacy_agreement, container);

        // contentText must be assigned before setupPrivacyText runs, because that method writes
        // the built text into it.
        contentText = (TextView) view.findViewById(R.id.tv_content);
        setupPrivacyText();

        exitButton = (Button) view.findViewById(R.id.btn_exit_app);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyExit();
                PrivacyDialogFragment.this.dismiss();
            }
        });
        agreeButton = (Button) view.findViewById(R.id.btn_agree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAgree();
                PrivacyDialogFragment.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(false);
        // Together with the fragment's setCancelable(false), this keeps taps outside the dialog
        // from closing it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Implemented by the host activity. onExit follows the exit button and onAgree follows the
     * agree button, and each is called just before the dialog is dismissed.
     */
    public interface PrivacyActionListener {

        void onExit();

        void onAgree();
    }
}
