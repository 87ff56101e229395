package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/** Stand-in for Glide's builder as its shrunk form is called: the options a module sets. */
public class GlideBuilder {
    public DecodeFormat decodeFormat;
}
