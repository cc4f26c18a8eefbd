package b.a.b;

/**
 * Stand-in for the event bus's thread mode: PostThread handlers ({@code onEvent}) run on the
 * posting thread, MainThread handlers ({@code onEventMainThread}) on the main looper.
 */
public enum n
{
    PostThread, MainThread
}
