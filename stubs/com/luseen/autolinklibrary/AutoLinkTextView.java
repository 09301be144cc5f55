/*
 * Stand-in for AutoLinkTextView (com.luseen.autolinklibrary), which no registry serves here. Written
 * from this app's calls: setAutoLinkText finds the URLs in the text (Android's Patterns.WEB_URL),
 * colours them with the URL colour, underlines them once enableUnderLine was called, and reports a tap
 * on one to the listener with the matched text.
 */
package com.luseen.autolinklibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.regex.Matcher;

public class AutoLinkTextView extends TextView {

    private final EnumSet<AutoLinkMode> modes = EnumSet.noneOf(AutoLinkMode.class);
    private int urlModeColor = Color.BLUE;
    private boolean underLine;
    private AutoLinkOnClickListener listener;

    public AutoLinkTextView(Context context) {
        super(context);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAutoLinkMode(AutoLinkMode... autoLinkModes) {
        for (AutoLinkMode mode : autoLinkModes) {
            modes.add(mode);
        }
    }

    public void setUrlModeColor(int color) {
        urlModeColor = color;
    }

    public void enableUnderLine() {
        underLine = true;
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        this.listener = listener;
    }

    public void setAutoLinkText(String text) {
        SpannableString spannable = new SpannableString(text);
        if (modes.contains(AutoLinkMode.MODE_URL)) {
            Matcher matcher = Patterns.WEB_URL.matcher(text);
            while (matcher.find()) {
                final String matched = matcher.group();
                int start = matcher.start(), end = matcher.end();
                spannable.setSpan(new ForegroundColorSpan(urlModeColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (underLine) {
                    spannable.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (listener != null) {
                            listener.onAutoLinkTextClick(AutoLinkMode.MODE_URL, matched);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        // colour and underline come from the spans above
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
