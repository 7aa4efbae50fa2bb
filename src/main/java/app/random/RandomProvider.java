/*
 * Gives each thread its own java.util.Random, created on that thread's first getImplementation
 * call, so threads never share generator state.
 */
package app.random;

import java.util.Random;

public final class RandomProvider extends RandomBase {
    private final ThreadLocal<Random> implStorage = new ThreadLocal<Random>() {
        @Override
        protected Random initialValue() {
            return new Random();
        }
    };

    @Override
    public Random getImplementation() {
        return implStorage.get();
    }
}
