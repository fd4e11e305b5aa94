package app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;

/**
 * RequestManager whose builders are GlideRequestBuilder instances. The lifecycle and tree node are
 * passed to the parent unchanged.
 */
public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(Glide glide, w6.l_2 lifecycle, w6.q_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // This is the only place here that constructs GlideRequestBuilder. The casts in b, c, d, g
        // and the load overloads hold only while the parent gets its builders from this method.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> b() {
        return (GlideRequestBuilder<Bitmap>) super.b();
    }

    @Override
    public GlideRequestBuilder<Drawable> c() {
        return (GlideRequestBuilder<Drawable>) super.c();
    }

    @Override
    public GlideRequestBuilder<u6.c_2> d() {
        return (GlideRequestBuilder<u6.c_2>) super.d();
    }

    @Override
    public GlideRequestBuilder<File> g() {
        return (GlideRequestBuilder<File>) super.g();
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Bitmap bitmap) {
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
    public synchronized GlideRequestManager v(z6.h_2 target) {
        // The method is synchronized, so it runs exclusively with other synchronized methods on
        // this manager. It returns this manager narrowed for chaining.
        return (GlideRequestManager) super.v(target);
    }

    @Override
    protected void w(z6.h_2 target) {
        // Options are always passed on as the app's own options type.
        if (!(target instanceof DefaultTransitionWrapper)) {
            target = new DefaultTransitionWrapper().wrap(target);
        }
        super.w(target);
    }
}
