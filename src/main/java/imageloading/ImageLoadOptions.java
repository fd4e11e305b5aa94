package imageloading;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/** How the app's covers appear once loaded. */
public final class ImageLoadOptions {

    private ImageLoadOptions() {
    }

    /** Covers fade in over their placeholder. */
    public static DrawableTransitionOptions standard() {
        return DrawableTransitionOptions.withCrossFade();
    }
}
