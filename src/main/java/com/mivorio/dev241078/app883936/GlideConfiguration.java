/*
 * Glide module that asks Glide to prefer ARGB_8888 when decoding images.
 */
package com.mivorio.dev241078.app883936;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{

    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {

        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);

    }

    /**
     * Registers nothing, so Glide's components stay as built.
     */
    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }

}
