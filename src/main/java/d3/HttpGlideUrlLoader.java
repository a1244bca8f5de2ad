/*
 * Loads GlideUrl models over HTTP for Glide: buildLoadData pairs each url with an HttpUrlFetcher
 * that uses the timeout from the request options. A ModelCache shared through the Factory swaps
 * equal urls for one stored instance before fetching. The Object overloads cast to GlideUrl and
 * delegate to the typed methods.
 */
package d3;

import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import com.bumptech.glide.load.data.HttpUrlFetcher;

public class HttpGlideUrlLoader implements ModelLoader {
    /**
     * The 2500 default is used whenever a request sets no timeout, so options.get always yields a
     * value; HttpUrlFetcher reads it as milliseconds.
     */
    public static final com.bumptech.glide.load.Option TIMEOUT = com.bumptech.glide.load.Option.memory("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    private final ModelCache modelCache;

    public HttpGlideUrlLoader(ModelCache modelCache) {
        this.modelCache = modelCache;
    }

    public ModelLoader.LoadData buildLoadData(com.bumptech.glide.load.model.GlideUrl model, int width, int height, com.bumptech.glide.load.Options options) {
        ModelCache local = modelCache;
        // The first time a url is seen it is stored as its own value; later equal urls are
        // replaced by that stored instance, so equal requests share one GlideUrl object.
        if(local!=null) {
            com.bumptech.glide.load.model.GlideUrl url = (com.bumptech.glide.load.model.GlideUrl) local.get(model, 0, 0);
            if(url==null){
                modelCache.put(model, 0, 0, model);
            }else{
                model = url;
            }
        }

        int timeout = (Integer) options.get(TIMEOUT);

        return new ModelLoader.LoadData(model, new HttpUrlFetcher(model, timeout));
    }

    @Override
    public boolean handles(Object model) {
        return handles((com.bumptech.glide.load.model.GlideUrl) model);
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, com.bumptech.glide.load.Options options) {
        return buildLoadData((com.bumptech.glide.load.model.GlideUrl) model, width, height, options);
    }

    /**
     * Every GlideUrl is accepted, so this loader never passes a url on to another loader.
     */
    public boolean handles(com.bumptech.glide.load.model.GlideUrl model) {
        return true;
    }

    public static class Factory implements ModelLoaderFactory {
        /**
         * A single cache of up to 500 urls lives in the factory and is shared by every loader it
         * builds.
         */
        private final ModelCache modelCache = new ModelCache(500L);

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new HttpGlideUrlLoader(modelCache);
        }

        @Override
        public void teardown() {
        }
    }

}
