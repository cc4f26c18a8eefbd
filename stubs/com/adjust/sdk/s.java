package com.adjust.sdk;

/**
 * Plain stand-in for Adjust's log level.
 */
public enum s
{
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT
}
