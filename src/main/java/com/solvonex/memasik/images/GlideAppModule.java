package com.solvonex.memasik.images;

import a3.f_2;
import a3.g_2;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;

import k3.a_2;

/*
 * Sets up the memory and disk caches for Glide
 */
public final class GlideAppModule extends a_2 {

    @Override
    public void b(Context context, GlideBuilder builder) {
        // The cache size is in bytes: 10 * 1024 * 1024 = 10,485,760.
        builder.c(new g_2(10 * 1024 * 1024)); //10 MiB
        builder.b(new f_2(context, 50 * 1024 * 1024)); //50 MiB
    }

}
