/*
 * Stand-in for AutoLinkTextView's tap listener (com.luseen.autolinklibrary), which no registry serves
 * here. Written from this app's calls: told the kind of link and the matched text.
 */
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
