package app.hooks;

import errors.ErrorUtil;

import functions.Mapper;

import reactive.Source;
import reactive.UntypedSource;

/**
 * Plugin lookup and handling for APIs with wrapper hooks
 */
public final class Hooks {

    static volatile Mapper<? super Source, ? extends Source> sourceHook;
    static volatile Mapper<? super UntypedSource, ? extends UntypedSource> untypedSourceHook;

    /**
     * Calls the associated hook function.
     *
     * @param <T>  the value type
     * @param <R>  the result type
     * @param f    the hook function
     * @param arg  the argument
     * @return the result of the function call
     */
    static <T, R> R callHook(Mapper<T, R> f, T arg) {
        // Any Throwable from the hook is rethrown as whatever ErrorUtil.wrap returns.
        try {
            return f.apply(arg);
        } catch (Throwable ex) {
            throw ErrorUtil.wrap(ex);
        }
    }

    /**
     * Calls the hook function wrapping the {@link UntypedSource}
     *
     * @param source  the source {@link UntypedSource} instance
     * @return the resulting {@link UntypedSource} instance
     */
    public static UntypedSource hookUntypedSource(UntypedSource source) {
        // The volatile field is read once, so the null check and the call use the same hook even
        // if it is replaced concurrently. With no hook set, the source is returned unchanged.
        Mapper<? super UntypedSource, ? extends UntypedSource> f = untypedSourceHook;
        return f != null ? callHook(f, source) : source;
    }

    /**
     * Calls the hook function wrapping the {@link Source}
     *
     * @param <T>  the value type
     * @param source  the source {@link Source} instance
     * @return the resulting {@link Source} instance
     */
    public static <T> Source<T> hookSource(Source<T> source) {
        // The hook is typed on raw Source, so its result is returned as Source<T> without a type
        // check.
        Mapper<? super Source, ? extends Source> f = sourceHook;
        return f != null ? callHook(f, source) : source;
    }
}
