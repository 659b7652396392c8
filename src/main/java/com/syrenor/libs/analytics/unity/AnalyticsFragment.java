package com.syrenor.libs.analytics.unity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Headless fragment that starts the analytics session of {@link AnalyticsWrapper#instance} when
 * the activity starts and ends it when the activity stops.
 */
public class AnalyticsFragment extends Fragment {
    private final static String TAG = "AnalyticsFragment";

    /**
     * Attaches this fragment to the Activity's fragment manager once.
     * @param activity the activity whose start and stop make the session
     */
    public static void attach(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();

        if (fm.findFragmentByTag(TAG) == null) {
            fm.beginTransaction().add(new AnalyticsFragment(), TAG).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (AnalyticsWrapper.instance != null) {
            AnalyticsWrapper.instance.startSession(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AnalyticsWrapper.instance != null) {
            AnalyticsWrapper.instance.endSession(getActivity());
        }
    }
}
