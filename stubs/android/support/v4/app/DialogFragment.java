// Stand-in for the support library's DialogFragment, built on the framework Fragment and Dialog.
package android.support.v4.app;

/**
 * The real name of the dialog fragment, whose body lives under its obfuscated name {@link h}:
 * one type under two names, so a subclass of this is accepted wherever either name is expected.
 */
public class DialogFragment extends h {
}
