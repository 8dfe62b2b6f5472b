/*
 * Turns the two document names inside an agreement sentence into tappable spans that only show a
 * short notice. Text already in the view is used when present, otherwise the localized sentence
 * built from both names. Each name is found by its first occurrence and is skipped when it doesn't
 * appear.
 */
package org.telegram.ui;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

public class GatAgreementActivity {

    // No address of the agreement or privacy pages is known in this tree, so a link says that its page can't be opened.
    public static void applyLinks(Activity activity, TextView textView) {
        String agreement = LocaleController.getString(R.string.UserAgreement);
        String privacy = LocaleController.getString(R.string.PrivacyPolicy);
        CharSequence current = textView.getText();
        String text = current.length() > 0 ? current.toString() : activity.getString(R.string.AgreementText, agreement, privacy);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (String part : new String[]{agreement, privacy}) {
            int start = text.indexOf(part);
            if (start < 0) {
                continue;
            }
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Toast.makeText(activity, R.string.PageUnavailable, Toast.LENGTH_SHORT).show();
                }
            }, start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(builder);
        // The movement method is what lets the clickable spans receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
