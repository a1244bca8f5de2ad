package com.solvonex.memasik.images;

import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;

import com.bumptech.glide.module.AppGlideModule;

/*
 * Sets up the memory and disk caches for Glide
 */
public final class GlideAppModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // The cache size is in bytes: 10 * 1024 * 1024 = 10,485,760.
        builder.setMemoryCache(new LruResourceCache(10 * 1024 * 1024)); //10 MiB
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 50 * 1024 * 1024)); //50 MiB
    }

}
