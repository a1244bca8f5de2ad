// Stand-in for the Zoomy zoom helper's tap callback (not served).
package com.ablanco.zoomy;

import android.view.View;

public interface TapListener {
    void onTap(View v);
}
