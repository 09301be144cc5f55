/*
 * Abstract base for this app's fragments: a shared root view field and a required updateUI hook.
 */
package com.selvevik.forphone8.foros11.fragment.base;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {
    public View rootView;
    public abstract void updateUI();
}
