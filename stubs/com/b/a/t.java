package com.b.a;

import android.content.Context;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

/**
 * Stand-in for the image loader (wraps Picasso 2.5.2).
 */
public class t
{
    /** The Picasso instance doing the work. */
    final Picasso picasso;

    t(Picasso picasso)
    {
        this.picasso = picasso;
    }

    /** Builder of the loader (Picasso.Builder). */
    public static class a_2
    {
        private final Context context;
        /** The memory cache; Picasso's default when left null. */
        public Cache a;

        public a_2(Context context)
        {
            this.context = context;
        }

        public t a()
        {
            Picasso.Builder builder = new Picasso.Builder(context);
            if (a != null)
                builder.memoryCache(a);
            return new t(builder.build());
        }
    }
}
