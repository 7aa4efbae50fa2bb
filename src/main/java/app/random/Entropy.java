/*
 * Supplies integer seeds through a provider that the platform chooses and that is fetched once
 * when the class initializes. DEFAULT is a shared serializable instance whose nextSeed forwards to
 * that provider on every call.
 */
package app.random;

import app.runtime.ConstructorMarker;

import java.io.Serializable;

public abstract class Entropy {

    public static final DefaultEntropy DEFAULT = new DefaultEntropy(null);

    private static final Entropy provider = app.platform.Platform.current.defaultEntropy();

    public abstract int nextSeed();

    public static final Entropy getProvider() {
        return provider;
    }

    public static final class DefaultEntropy extends Entropy implements Serializable {

        private DefaultEntropy() {
        }

        @Override
        public int nextSeed() {
            return Entropy.getProvider().nextSeed();
        }

        public DefaultEntropy(ConstructorMarker marker) {
            this();
        }
    }
}
