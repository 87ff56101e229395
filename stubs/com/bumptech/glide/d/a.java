package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for the shrunk name of Glide's module interface, which no served jar has: a module
 * applies its options to the builder.
 */
public interface a {
    void a(GlideBuilder builder);
}
