/*
 * Serves thumbnails for media-store image Uris through Glide. handles filters the Uri, and
 * buildLoadData then returns a LoadData keyed by that Uri with a ThumbFetcher image fetcher, or
 * null for sizes outside the thumbnail range so that Glide can try another loader. The Factory
 * builds a new loader on each build call and passes its context along.
 */
package d3;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class MediaStoreImageThumbLoader implements ModelLoader {
    private final Context context;

    public MediaStoreImageThumbLoader(Context context) {
        // Keeps only the application context, so the loader does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public ModelLoader.LoadData buildLoadData(Uri uri, int width, int height, com.bumptech.glide.load.Options options) {
        // Returns null when MediaStoreUtil.isThumbnailSize rejects the requested size, meaning this loader does not
        // handle the request.
        if (com.bumptech.glide.load.data.mediastore.MediaStoreUtil.isThumbnailSize(width, height)) {
            // The ObjectKey wraps only the Uri, so width and height are not part of this key.
            return new ModelLoader.LoadData(new com.bumptech.glide.signature.ObjectKey(uri), com.bumptech.glide.load.data.mediastore.ThumbFetcher.buildImageFetcher(this.context, uri));
        }
        return null;
    }

    @Override
    public boolean handles(Object model) {
        return handles((Uri) model);
    }

    /**
     * Both Object overloads cast the model to Uri, so a model of another type throws
     * ClassCastException instead of being declined.
     */
    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, com.bumptech.glide.load.Options options) {
        return buildLoadData((Uri) model, width, height, options);
    }

    public boolean handles(Uri uri) {
        // Decides which Uris this loader accepts.
        return com.bumptech.glide.load.data.mediastore.MediaStoreUtil.isMediaStoreImageUri(uri);
    }

    public static class Factory implements ModelLoaderFactory {
        private final Context context;

        /**
         * Stores the context as given; each loader it builds then keeps only the application
         * context.
         */
        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new MediaStoreImageThumbLoader(this.context);
        }

        @Override
        public void teardown() {
        }
    }
}
