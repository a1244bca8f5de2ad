// Stand-in for Modder.Hub, outside code that DrawActivity.onCreate calls and that no file holds or
// describes (see README). It does nothing.
package Modder;

import android.content.Context;

public final class Hub {
    private Hub() {
    }

    public static void Mod(Context context) {
    }
}
