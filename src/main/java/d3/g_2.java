package d3;

import c3.m_2;
import c3.n_2;
import c3.q_2;

import java.io.InputStream;
import java.net.URL;

public class g_2 implements m_2 {
    private final m_2 a;

    public g_2(m_2 urlLoader) {
        this.a = urlLoader;
    }

    @Override
    public boolean a(Object model) {
        return d((URL) model);
    }

    @Override
    public m_2.a_2 b(Object model, int width, int height, w2.g_2 options) {
        return c((URL) model, width, height, options);
    }

    /**
     * Wraps the URL in c3.g_2 and passes it to the c3.g_2-to-InputStream loader chosen in the
     * factory.
     */
    public m_2.a_2 c(URL url, int width, int height, w2.g_2 options) {
        return this.a.b(new c3.g_2(url), width, height, options);
    }

    public boolean d(URL url) {
        // Every URL is accepted here; the wrapped loader gets the request.
        return true;
    }

    public static class a_2 implements n_2 {
        @Override
        public m_2 b(q_2 multiFactory) {
            return new g_2(multiFactory.d(c3.g_2.class, InputStream.class));
        }
    }
}
