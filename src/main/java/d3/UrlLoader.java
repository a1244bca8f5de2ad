/*
 * Adapts java.net.URL models for Glide by wrapping each one in a GlideUrl and delegating to the
 * GlideUrl-to-InputStream loader that the registry supplies. It fetches nothing itself: the size,
 * the options and the resulting LoadData all pass through to the wrapped loader.
 */
package d3;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.net.URL;

public class UrlLoader implements ModelLoader {
    private final ModelLoader glideUrlLoader;

    public UrlLoader(ModelLoader urlLoader) {
        this.glideUrlLoader = urlLoader;
    }

    @Override
    public boolean handles(Object model) {
        // The cast means a model that is not a URL throws ClassCastException instead of being
        // declined.
        return handles((URL) model);
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, com.bumptech.glide.load.Options options) {
        return buildLoadData((URL) model, width, height, options);
    }

    /**
     * Wraps the URL in GlideUrl and passes it to the GlideUrl-to-InputStream loader chosen in the
     * factory.
     */
    public ModelLoader.LoadData buildLoadData(URL url, int width, int height, com.bumptech.glide.load.Options options) {
        return this.glideUrlLoader.buildLoadData(new com.bumptech.glide.load.model.GlideUrl(url), width, height, options);
    }

    public boolean handles(URL url) {
        // Every URL is accepted here; the wrapped loader gets the request.
        return true;
    }

    public static class StreamFactory implements ModelLoaderFactory {
        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            // The delegate is looked up on each build, from the registry passed in, so it is
            // whatever loader is registered for GlideUrl to InputStream at that time.
            return new UrlLoader(multiFactory.build(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}
