package com.adjust.sdk;

/**
 * Plain stand-in for an Adjust event.
 */
public class AdjustEvent
{
    /**
     * The token is ignored here; Adjust's event keeps it for sending.
     */
    public AdjustEvent(String eventToken)
    {
    }
}
