package d3;

import c3.l_2;
import c3.m_2;
import c3.n_2;
import c3.q_2;

import com.bumptech.glide.load.data.j_2;

public class a_2 implements m_2 {
    /**
     * Timeout option looked up by this key, with 2500 as its default value.
     */
    public static final w2.f_2 b = w2.f_2.f("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    private final l_2 a;

    public a_2(l_2 modelCache) {
        this.a = modelCache;
    }

    public m_2.a_2 c(c3.g_2 model, int width, int height, w2.g_2 options) {
        l_2 local = a;
        // Without a model cache, every model is used as given.
        if(local!=null) {
            // Fixed 0,0 dimensions make the lookup ignore the requested size. A miss stores this
            // model, and a hit swaps in the stored instance.
            c3.g_2 url = (c3.g_2) local.a(model, 0, 0);
            if(url==null){
                a.b(model, 0, 0, model);
            }else{
                model = url;
            }
        }

        int timeout = (Integer) options.c(b);

        return new m_2.a_2(model, new j_2(model, timeout));
    }

    @Override
    public boolean a(Object model) {
        return d((c3.g_2) model);
    }

    @Override
    public m_2.a_2 b(Object model, int width, int height, w2.g_2 options) {
        return c((c3.g_2) model, width, height, options);
    }

    public boolean d(c3.g_2 model) {
        return true;
    }

    public static class a_3 implements n_2 {
        /**
         * One instance per factory, shared by every loader that factory builds.
         */
        private final l_2 a = new l_2(500L);

        @Override
        public m_2 b(q_2 multiFactory) {
            return new a_2(a);
        }
    }

}
