package d3;

import android.content.Context;
import android.net.Uri;

import c3.m_2;
import c3.n_2;
import c3.q_2;

public class b_2 implements m_2 {
    private final Context a;

    public b_2(Context context) {
        // Keeps only the application context, so the loader does not hold on to an activity.
        this.a = context.getApplicationContext();
    }

    public m_2.a_2 c(Uri uri, int width, int height, w2.g_2 options) {
        // Returns null when x2.b_2.d rejects the requested size, meaning this loader does not
        // handle the request.
        if (x2.b_2.d(width, height)) {
            return new m_2.a_2(new o3.d_2(uri), x2.c_2.f(this.a, uri));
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
        // Decides which Uris this loader accepts.
        return x2.b_2.a(uri);
    }

    public static class a_2 implements n_2 {
        private final Context a;

        public a_2(Context context) {
            this.a = context;
        }

        @Override
        public m_2 b(q_2 multiFactory) {
            return new b_2(this.a);
        }
    }
}
