/*
 * Stand-in for the ViewAnimator library's listener types (com.github.florent37.viewanimator), which no
 * registry serves here. Written from this app's calls: a step's onStart and onStop callbacks.
 */
package com.github.florent37.viewanimator;

public interface AnimationListener {

    interface Start {
        void onStart();
    }

    interface Stop {
        void onStop();
    }
}
