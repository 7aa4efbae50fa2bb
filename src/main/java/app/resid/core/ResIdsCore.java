/*
 * Holds one resource id as a compile-time constant that callers inline.
 */
package app.resid.core;

public final class ResIdsCore {

    public static final int resource = 2131296927;
}
