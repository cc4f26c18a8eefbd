package com.b.a;

import android.content.Context;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Stand-in for the image loader (wraps Picasso 2.5.2).
 */
public class t
{
    private final Picasso picasso;

    t(Picasso picasso)
    {
        this.picasso = picasso;
    }

    /** Starts a load of the image at that link (Picasso.load). */
    public RequestCreator a(String link)
    {
        return picasso.load(link);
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
