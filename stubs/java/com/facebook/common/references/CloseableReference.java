// Stands in for Fresco's CloseableReference (com.facebook.fresco): a reference that closes its value when closed.
package com.facebook.common.references;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableReference<T extends Closeable> implements Closeable {

    private T value;

    private CloseableReference(T value) {
        this.value = value;
    }

    public static <T extends Closeable> CloseableReference<T> of(T value) {
        return value == null ? null : new CloseableReference<>(value);
    }

    public static void closeSafely(CloseableReference<?> ref) {
        if (ref != null) ref.close();
    }

    /**
     * Gives null after close, where Fresco's throws IllegalStateException.
     */
    public synchronized T get() {
        return value;
    }

    @Override
    public synchronized void close() {
        if (value != null) {
            try {
                value.close();
            } catch (IOException ignored) {
            }
            value = null;
        }
    }
}
