// Stand-in for the tap callback of viewer.ImageViewer (no served package holds it).
package viewer;

import android.view.View;

public interface OnTapListener {
    void onTap(View view);
}
