/*
 * A Glide module whose options ask Glide to prefer the ARGB_8888 decode format, four bytes per
 * pixel, for the images it decodes.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Makes Glide prefer ARGB_8888 when decoding images.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no custom loaders or decoders are registered.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
