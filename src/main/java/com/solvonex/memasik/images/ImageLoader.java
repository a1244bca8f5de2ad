package com.solvonex.memasik.images;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The app's entry point to Glide, set up by GlideAppModule. Each form returns the Glide request
 * manager tied to the lifecycle of what it is given.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    public static RequestManager with(Activity activity) {
        return Glide.with(activity);
    }

    public static RequestManager with(Fragment fragment) {
        return Glide.with(fragment);
    }

    public static RequestManager with(View view) {
        return Glide.with(view);
    }

    public static RequestManager withContext(Context context) {
        return with(context);
    }

    public static RequestManager withActivity(Activity activity) {
        return with(activity);
    }

    public static RequestManager withView(View view) {
        return with(view);
    }

    public static RequestManager fromContext(Context context) {
        return with(context);
    }

    public static RequestManager fromView(View view) {
        return with(view);
    }
}
