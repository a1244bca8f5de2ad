/*
 * Builds Glide loads for MediaStore video URIs that fetch the system's ready-made thumbnail.
 * handles picks out video content URIs, and buildLoadData takes one only when the requested size
 * is thumbnail-sized and the default frame is asked for. The load is keyed by the uri itself. The
 * Object overloads cast to Uri and delegate to the typed methods.
 */
package d3;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

public class MediaStoreVideoThumbLoader implements ModelLoader {
    private final Context context;

    public MediaStoreVideoThumbLoader(Context context) {
        // The application context is kept rather than the given one, so a loader held by Glide
        // does not keep a screen alive.
        this.context = context.getApplicationContext();
    }

    /**
     * True only when the requested frame is -1, meaning no particular frame; any other frame means
     * a plain thumbnail would be the wrong picture.
     */
    private boolean isRequestingDefaultFrame(com.bumptech.glide.load.Options options) {
        Long l = (Long) options.get(VideoDecoder.TARGET_FRAME);
        return l != null && l.longValue() == -1L;
    }

    public ModelLoader.LoadData buildLoadData(Uri uri, int width, int height, com.bumptech.glide.load.Options options) {
        // Both checks must pass; returning null leaves the uri to any other loader that takes
        // video URIs, for example one that decodes the chosen frame.
        if (com.bumptech.glide.load.data.mediastore.MediaStoreUtil.isThumbnailSize(width, height) && isRequestingDefaultFrame(options)) {
            return new ModelLoader.LoadData(new com.bumptech.glide.signature.ObjectKey(uri), com.bumptech.glide.load.data.mediastore.ThumbFetcher.buildVideoFetcher(this.context, uri));
        }
        return null;
    }

    @Override
    public boolean handles(Object model) {
        return handles((Uri) model);
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, com.bumptech.glide.load.Options options) {
        return buildLoadData((Uri) model, width, height, options);
    }

    public boolean handles(Uri uri) {
        return com.bumptech.glide.load.data.mediastore.MediaStoreUtil.isMediaStoreVideoUri(uri);
    }

    public static class Factory implements ModelLoaderFactory {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new MediaStoreVideoThumbLoader(this.context);
        }

        @Override
        public void teardown() {
        }
    }
}
