package unity.mentions.libs.apl.com.aplmentions.utils;

import android.view.View;

/**
 * Looks up views under a root view and shows or hides them.
 */
public class ViewUtils {

    public static View findViewById(View root, int id) {
        return root.findViewById(id);
    }

    public static void showView(View root, int id) {
        findViewById(root, id).setVisibility(View.VISIBLE);
    }

    public static void hideView(View root, int id) {
        findViewById(root, id).setVisibility(View.GONE);
    }
}
