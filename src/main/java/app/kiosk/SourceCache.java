/*
 * Hands out one shared ViewOptions per source, keyed by the source's hash, creating it on first
 * request and never removing it.
 */
package app.kiosk;

import util.PasswordHasher;

import java.util.HashMap;

public class SourceCache
{
    private static HashMap<String, ViewOptions>  cache = new HashMap<String, ViewOptions>();

    private static String keyFor (String source)
    {
        return(PasswordHasher.hash(source));
    }

    public static ViewOptions obtain (String source)
    {
        String key = keyFor (source);
        if (cache.containsKey(key) == false)
            cache.put (key, new ViewOptions (source));
        return (cache.get (key));
    }
}
