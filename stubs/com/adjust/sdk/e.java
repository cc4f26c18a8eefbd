package com.adjust.sdk;

/**
 * Plain stand-in for Adjust's entry point: one SDK instance, records nothing.
 */
public final class e
{
    private static final j INSTANCE = new j();

    public static j a()
    {
        return INSTANCE;
    }

    /** Turns tracking off (true) or on (false); nothing is tracked either way. */
    public static void a(boolean offline)
    {
    }
}
