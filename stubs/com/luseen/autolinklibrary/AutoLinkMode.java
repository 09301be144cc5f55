/*
 * Stand-in for AutoLinkTextView's link kinds (com.luseen.autolinklibrary), which no registry serves
 * here. Written from this app's calls: only URLs are linked.
 */
package com.luseen.autolinklibrary;

public enum AutoLinkMode {
    MODE_URL
}
