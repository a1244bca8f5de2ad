package d3;

import android.content.Context;
import android.net.Uri;

import c3.m_2;
import c3.n_2;
import c3.q_2;

import com.bumptech.glide.load.resource.bitmap.l0_2;

public class c_2 implements m_2 {
    private final Context a;

    public c_2(Context context) {
        // Keeps only the application context, so the loader does not hold on to an activity.
        this.a = context.getApplicationContext();
    }

    /**
     * True only when the option is set to exactly -1L. An absent option or any other value gives
     * false.
     */
    private boolean e(w2.g_2 options) {
        Long l = (Long) options.c(l0_2.d);
        return l != null && l.longValue() == -1L;
    }

    public m_2.a_2 c(Uri uri, int width, int height, w2.g_2 options) {
        // Needs both an accepted size and the -1L option. Otherwise it returns null.
        if (x2.b_2.d(width, height) && e(options)) {
            return new m_2.a_2(new o3.d_2(uri), x2.c_2.g(this.a, uri));
        }
        return null;
    }

    @Override
    public boolean a(Object model) {
        return d((Uri) model);
    }

    @Override
    public m_2.a_2 b(Object model, int width, int height, w2.g_2 options) {
        return c((Uri) model, width, height, options);
    }

    public boolean d(Uri uri) {
        return x2.b_2.c(uri);
    }

    public static class a_2 implements n_2 {
        private final Context a;

        public a_2(Context context) {
            this.a = context;
        }

        @Override
        public m_2 b(q_2 multiFactory) {
            return new c_2(this.a);
        }
    }
}
