package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

/**
 * Makes Glide prefer ARGB_8888 when decoding images.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel, so decoded bitmaps cost more memory than RGB_565.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
