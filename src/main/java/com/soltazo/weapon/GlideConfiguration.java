/*
 * Tells Glide to prefer ARGB_8888 when decoding images, and registers no extra components.
 */
package com.soltazo.weapon;

import com.bumptech.glide.GlideBuilder;

// Provide configuration options to Glide.
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
        // No components to register.
    }
}
