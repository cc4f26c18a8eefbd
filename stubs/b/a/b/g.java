package b.a.b;

/**
 * Stand-in for the event the bus posts when an event had no subscriber.
 */
public final class g
{
}
