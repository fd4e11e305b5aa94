package imaging;

import com.bumptech.glide.request.RequestOptions;

/** Glide options the screens share. */
public final class ImageRequestOptions {
    private ImageRequestOptions() {
    }

    /** A profile picture: cropped to a circle. */
    public static RequestOptions avatar() {
        return RequestOptions.circleCropTransform();
    }
}
