package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

import app.bytes.ByteBufferFetcher;
import app.common.GlideRequestManager;

/**
 * The app's Glide module, under the name Glide looks up at start (what Glide's annotation processor
 * would generate): request managers are the app's typed GlideRequestManager, and ByteBuffer data is
 * rewound by the app's ByteBufferFetcher.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.register(new ByteBufferFetcher.Factory());
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return GlideRequestManager::new;
    }
}
