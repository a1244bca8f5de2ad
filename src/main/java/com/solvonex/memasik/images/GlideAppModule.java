/*
 * Configures Glide for the app with a 10 MiB in-memory LRU cache for decoded resources, a 50 MiB
 * disk cache in the app's internal cache directory, and a replacement loader for GlideUrl models.
 * The replacement wraps Glide's standard HTTP loader and passes each URL string through
 * RequestManager.rewriteUrl before the request is built, carrying the original headers along.
 */
package com.solvonex.memasik.images;

import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.module.AppGlideModule;
import com.solvonex.memasik.api.RequestManager;

import java.io.InputStream;

/*
 * Sets up the memory and disk caches for Glide
 */
@GlideModule
public final class GlideAppModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Sizes are in bytes: 10 * 1024 * 1024 = 10,485,760.
        builder.setMemoryCache(new LruResourceCache(10 * 1024 * 1024)); //10 MiB
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 50 * 1024 * 1024)); //50 MiB
    }

    // Image URLs follow the memasik.server setting, as RequestManager's queue does.
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // replace drops the default GlideUrl-to-InputStream loaders, so every GlideUrl load goes
        // through the wrapper below.
        registry.replace(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                // The stock HTTP loader is built once per factory build and reused for each
                // rewritten URL.
                ModelLoader<GlideUrl, InputStream> http = new HttpGlideUrlLoader.Factory().build(factory);
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(GlideUrl url, int width, int height, Options options) {
                        // The headers are passed as a supplier (url::getHeaders), so only the
                        // address string differs from the incoming model.
                        return http.buildLoadData(new GlideUrl(RequestManager.rewriteUrl(url.toStringUrl()), url::getHeaders), width, height, options);
                    }

                    @Override
                    public boolean handles(GlideUrl url) {
                        // Claims every GlideUrl, so no URL bypasses the rewrite.
                        return true;
                    }
                };
            }

            // Empty because the factory keeps no state of its own to release.
            @Override
            public void teardown() {
            }
        });
    }
}
