package com.syrenor.libs.gdpr.unity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Helper fragment to monitor app activity states.
 */
public class GDPRHelperFragment extends Fragment {
    private final static String TAG = "GDPRHelperFragment";

    /**
     * Attaches this fragment to the Activity's fragment manager, to track the Activity's start.
     * @param activity the activity that started this fragment
     */
    public static void attach(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();

        // The tag lookup keeps repeated attach calls from adding a second fragment and forwarding
        // each start twice.
        if(fm.findFragmentByTag(TAG) == null) {
            GDPRHelperFragment fragment = new GDPRHelperFragment();
            fm.beginTransaction().add(fragment, TAG).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Forwarding is skipped while the wrapper holds no helper.
        if(GDPRHelperWrapper.instance != null) {
            GDPRHelperWrapper.instance.onActivityStart(getActivity());
        }
    }
}
