package com.b.a;

import android.content.Context;

import com.squareup.picasso.LruCache;

/**
 * Stand-in for the image loader's memory cache (Picasso 2.5.2 LruCache).
 */
public class m extends LruCache
{
    public m(Context context)
    {
        super(context);
    }

    /** Evicts the cached images loaded from that link. */
    public void b(String key)
    {
        clearKeyUri(key);
    }

    /** Clears the whole cache. */
    public void c()
    {
        clear();
    }
}
