/*
 * Turns the first occurrence of each of the two bracketed agreement titles in a text into a
 * clickable blue, non-underlined span. Both spans call one shared listener. The listener is held
 * on the singleton INSTANCE and read only when a link is tapped, so it can be set before or after
 * the text is built.
 */
package util;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 协议文本：《用户协议》和《隐私政策》可点击
 */
public final class PrivacyAgreementHelper {
    public static final PrivacyAgreementHelper INSTANCE = new PrivacyAgreementHelper();

    private static final String USER_AGREEMENT = "《用户协议》";
    private static final String PRIVACY_POLICY = "《隐私政策》";

    private OnProtocolClickListener listener;

    public interface OnProtocolClickListener {
        void onUserAgreementClick();

        void onPrivacyPolicyClick();
    }

    public void setOnProtocolClickListener(OnProtocolClickListener listener) {
        this.listener = listener;
    }

    /**
     * context is not used. A title missing from text is skipped, so text without the privacy title
     * gets only the user-agreement link.
     */
    public SpannableString buildProtocolText(Context context, String text) {
        SpannableString spannable = new SpannableString(text);
        link(spannable, text.indexOf(USER_AGREEMENT), USER_AGREEMENT.length(), true);
        link(spannable, text.indexOf(PRIVACY_POLICY), PRIVACY_POLICY.length(), false);
        return spannable;
    }

    private void link(SpannableString spannable, int start, int length, final boolean userAgreement) {
        // indexOf returned -1, so the title is absent and no span is added.
        if (start < 0) {
            return;
        }
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Without a listener a tap does nothing.
                if (listener == null) {
                    return;
                }
                if (userAgreement) {
                    listener.onUserAgreementClick();
                } else {
                    listener.onPrivacyPolicyClick();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#1E88E5"));
                ds.setUnderlineText(false);
            }
        }, start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
