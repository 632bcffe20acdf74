package com.soltazo.weapon;

import com.bumptech.glide.GlideBuilder;

// Provide configuration options to Glide.
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Decoding prefers 32-bit ARGB over the lower-memory default format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
