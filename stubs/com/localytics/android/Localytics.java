/*
 * Event attributes and customer ids are dropped here, never stored.
 */
package com.localytics.android;

import java.util.Map;

/**
 * Plain stand-in for Localytics analytics: records nothing.
 */
public final class Localytics
{
    public static void tagEvent(String event)
    {
    }

    public static void tagEvent(String event, Map<String, String> attributes)
    {
    }

    public static void tagScreen(String screen)
    {
    }

    public static void setCustomerId(String customerId)
    {
    }
}
