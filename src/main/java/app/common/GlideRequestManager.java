/*
 * Subclasses Glide's RequestManager so the requests it starts come back as GlideRequestBuilder.
 * as() is overridden to build that type, and the parent's asBitmap, asDrawable, asGif, asFile and
 * load overloads go through it, so the overrides only cast their results to the narrower type.
 * setRequestOptions turns any plain RequestOptions into ImageRequestOptions before the parent
 * stores them.
 */
package app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class GlideRequestManager extends RequestManager {

    /**
     * Takes the same arguments as the parent and adds no state, so all lifecycle handling stays in
     * RequestManager.
     */
    public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // This is the only place here that constructs GlideRequestBuilder. The casts in asBitmap, asDrawable, asGif, asFile
        // and the load overloads hold only while the parent gets its builders from this method.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public GlideRequestBuilder<GifDrawable> asGif() {
        return (GlideRequestBuilder<GifDrawable>) super.asGif();
    }

    @Override
    public GlideRequestBuilder<File> asFile() {
        return (GlideRequestBuilder<File>) super.asFile();
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Bitmap bitmap) {
        // The load overloads on a request manager start from asDrawable, which is why each returns
        // a Drawable builder whatever the model type.
        return (GlideRequestBuilder<Drawable>) super.load(bitmap);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Drawable drawable) {
        return (GlideRequestBuilder<Drawable>) super.load(drawable);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.load(uri);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(File file) {
        return (GlideRequestBuilder<Drawable>) super.load(file);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Integer resourceId) {
        return (GlideRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Object model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(String string) {
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    public synchronized GlideRequestManager setDefaultRequestOptions(RequestOptions target) {
        // Kept synchronized like the parent; the parent returns this manager, so the cast to its
        // own class holds.
        return (GlideRequestManager) super.setDefaultRequestOptions(target);
    }

    @Override
    protected void setRequestOptions(RequestOptions target) {
        // Options are always passed on as the app's own options type.
        if (!(target instanceof ImageRequestOptions)) {
            // A new ImageRequestOptions with the passed options applied on top, so their settings
            // carry over to the app's type.
            target = new ImageRequestOptions().apply(target);
        }
        super.setRequestOptions(target);
    }
}
