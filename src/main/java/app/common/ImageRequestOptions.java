package app.common;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;

import z6.a_2;

/**
 * Request options whose chained calls keep returning this type.
 */
public final class ImageRequestOptions extends z6.h_2 {

    /**
     * Each override calls the parent and casts the result, so chained calls keep this type. The
     * cast works only when the parent returns an instance of this class, and a ClassCastException
     * is thrown otherwise.
     */
    @Override
    public ImageRequestOptions a(a_2<?> options) {
        return (ImageRequestOptions) super.a(options);
    }

    @Override
    public ImageRequestOptions b() {
        return (ImageRequestOptions) super.b();
    }

    @Override
    public ImageRequestOptions d() {
        return (ImageRequestOptions) super.d();
    }

    @Override
    public ImageRequestOptions e() {
        return (ImageRequestOptions) super.e();
    }

    /**
     * The copy is cast back as well, so a cloned set of options can still be chained as this type.
     */
    @Override
    public ImageRequestOptions clone() {
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public ImageRequestOptions g(Class<?> c) {
        return (ImageRequestOptions) super.g(c);
    }

    @Override
    public ImageRequestOptions h(j6.j_2 strategy) {
        return (ImageRequestOptions) super.h(strategy);
    }

    @Override
    public ImageRequestOptions i() {
        return (ImageRequestOptions) super.i();
    }

    @Override
    public ImageRequestOptions j() {
        return (ImageRequestOptions) super.j();
    }

    @Override
    public ImageRequestOptions l(q6.m_2 strategy) {
        return (ImageRequestOptions) super.l(strategy);
    }

    @Override
    public ImageRequestOptions m(int i) {
        return (ImageRequestOptions) super.m(i);
    }

    @Override
    public ImageRequestOptions o(Drawable drawable) {
        return (ImageRequestOptions) super.o(drawable);
    }

    @Override
    public ImageRequestOptions p(int i) {
        return (ImageRequestOptions) super.p(i);
    }

    @Override
    public ImageRequestOptions q() {
        return (ImageRequestOptions) super.q();
    }

    @Override
    public ImageRequestOptions r(long l) {
        return (ImageRequestOptions) super.r(l);
    }

    @Override
    public ImageRequestOptions X() {
        return (ImageRequestOptions) super.X();
    }

    @Override
    public ImageRequestOptions Y() {
        return (ImageRequestOptions) super.Y();
    }

    @Override
    public ImageRequestOptions Z() {
        return (ImageRequestOptions) super.Z();
    }

    @Override
    public ImageRequestOptions a0() {
        return (ImageRequestOptions) super.a0();
    }

    @Override
    public ImageRequestOptions e0(int width, int height) {
        return (ImageRequestOptions) super.e0(width, height);
    }

    @Override
    public ImageRequestOptions f0(int i) {
        return (ImageRequestOptions) super.f0(i);
    }

    @Override
    public ImageRequestOptions g0(Drawable drawable) {
        return (ImageRequestOptions) super.g0(drawable);
    }

    @Override
    public ImageRequestOptions h0(Priority priority) {
        return (ImageRequestOptions) super.h0(priority);
    }

    /**
     * The type parameter Y ties the option to its value, and the cast only narrows the returned
     * type.
     */
    @Override
    public <Y> ImageRequestOptions m0(h6.g_2<Y> option, Y value) {
        return (ImageRequestOptions) super.m0(option, value);
    }

    @Override
    public ImageRequestOptions n0(h6.f_2 key) {
        return (ImageRequestOptions) super.n0(key);
    }

    @Override
    public ImageRequestOptions o0(float f) {
        return (ImageRequestOptions) super.o0(f);
    }

    @Override
    public ImageRequestOptions p0(boolean z) {
        return (ImageRequestOptions) super.p0(z);
    }

    @Override
    public ImageRequestOptions q0(h6.l_2<Bitmap> transformation) {
        return (ImageRequestOptions) super.q0(transformation);
    }

    @Override
    public ImageRequestOptions u0(boolean z) {
        return (ImageRequestOptions) super.u0(z);
    }
}
