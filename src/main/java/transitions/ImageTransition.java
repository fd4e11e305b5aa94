package transitions;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/** How a loaded picture appears. */
public final class ImageTransition {
    private ImageTransition() {
    }

    /** Fades in over the placeholder. */
    public static DrawableTransitionOptions defaultTransition() {
        return DrawableTransitionOptions.withCrossFade();
    }
}
