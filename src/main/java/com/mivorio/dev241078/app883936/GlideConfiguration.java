package com.mivorio.dev241078.app883936;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{

    @Override
    public final void a(f_2 builder)
    {

        // ARGB_8888 keeps alpha and full colour, at 4 bytes per pixel.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;

    }

}
