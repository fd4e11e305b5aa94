package app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;

import java.io.File;

import z6.a_2;

/**
 * Typed subclass of Glide's RequestBuilder. Every override only calls the parent and casts the
 * result back to this class, so a chain of calls keeps the narrowed type and never falls back to
 * plain RequestBuilder.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    /**
     * Package-private, so instances come from GlideRequestManager.as, which passes itself as the
     * request manager.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> override(int width, int height) {
        // Each cast assumes the parent returned an instance of this class. If a parent method
        // returned a plain RequestBuilder, the call would throw ClassCastException here.
        return (GlideRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> f0(int resId) {
        return (GlideRequestBuilder<TranscodeType>) super.f0(resId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> g0(Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>) super.g0(drawable);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> priority(Priority priority) {
        return (GlideRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> GlideRequestBuilder<TranscodeType> m0(h6.g_2<Y> option, Y value) {
        return (GlideRequestBuilder<TranscodeType>) super.m0(option, value);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> n0(h6.f_2 diskCacheStrategy) {
        return (GlideRequestBuilder<TranscodeType>) super.n0(diskCacheStrategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> o0(float sizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>) super.o0(sizeMultiplier);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> p0(boolean skipMemoryCache) {
        return (GlideRequestBuilder<TranscodeType>) super.p0(skipMemoryCache);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> W0(float thumbnailSizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>) super.W0(thumbnailSizeMultiplier);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> q0(h6.l_2<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>) super.q0(transformation);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> u0(boolean isRequired) {
        return (GlideRequestBuilder<TranscodeType>) super.u0(isRequired);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> v0(z6.g_2<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.v0(requestListener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(a_2<?> o) {
        return (GlideRequestBuilder<TranscodeType>) super.a(o);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> d() {
        return (GlideRequestBuilder<TranscodeType>) super.d();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // Copies are cast back as well, so a cloned builder can be chained with the same narrowed
        // methods as the original.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (GlideRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> h(j6.j_2 signature) {
        return (GlideRequestBuilder<TranscodeType>) super.h(signature);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> i() {
        return (GlideRequestBuilder<TranscodeType>) super.i();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> j() {
        return (GlideRequestBuilder<TranscodeType>) super.j();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> l(q6.m_2 decoder) {
        return (GlideRequestBuilder<TranscodeType>) super.l(decoder);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> m(int resId) {
        return (GlideRequestBuilder<TranscodeType>) super.m(resId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> o(Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>) super.o(drawable);
    }

    /**
     * The parameter is a plain RequestBuilder, so builders that are not GlideRequestBuilder are
     * accepted too. Only the return value is narrowed.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> C0(RequestBuilder<TranscodeType> requestBuilder) {
        return (GlideRequestBuilder<TranscodeType>) super.C0(requestBuilder);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> p(int resId) {
        return (GlideRequestBuilder<TranscodeType>) super.p(resId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> q() {
        return (GlideRequestBuilder<TranscodeType>) super.q();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> K0(z6.g_2<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.K0(requestListener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Bitmap bitmap) {
        return (GlideRequestBuilder<TranscodeType>) super.load(bitmap);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> M0(Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>) super.M0(drawable);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Uri uri) {
        return (GlideRequestBuilder<TranscodeType>) super.load(uri);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(File file) {
        return (GlideRequestBuilder<TranscodeType>) super.load(file);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (GlideRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    /**
     * This is the catch-all overload. Calls with a Bitmap, Uri, File, Integer or String resolve at
     * compile time to the specific overloads in this class, not to this one.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> load(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(String string) {
        return (GlideRequestBuilder<TranscodeType>) super.load(string);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> X() {
        return (GlideRequestBuilder<TranscodeType>) super.X();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> Y() {
        return (GlideRequestBuilder<TranscodeType>) super.Y();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> Z() {
        return (GlideRequestBuilder<TranscodeType>) super.Z();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a0() {
        return (GlideRequestBuilder<TranscodeType>) super.a0();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> d0(int timeoutMs) {
        return (GlideRequestBuilder<TranscodeType>) super.d0(timeoutMs);
    }
}
