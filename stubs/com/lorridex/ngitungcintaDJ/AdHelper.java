// Stand-in for the ad service, which is not rebuilt: it shows no ad and leaves the ad area empty.
package com.lorridex.ngitungcintaDJ;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
