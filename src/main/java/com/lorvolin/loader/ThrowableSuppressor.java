/*
 * Attaches one throwable to another by reflectively invoking a method of Throwable whose name is
 * decoded at run time, absorbing any Exception raised along the way.
 */
package com.lorvolin.loader;

/**
 * Adds suppressed exceptions to a throwable through reflection.
 */
public final class ThrowableSuppressor {
    private static final short[] shortTable =
            {2910, 2907, 2907, 2924, 2890, 2895, 2895, 2893, 2906, 2892, 2892, 2906, 2907};

    public static void addSuppressed(final Throwable target, final Throwable suppressed) {
        try {
            // The method must take one Throwable parameter; if none matches, NoSuchMethodException
            // lands in the catch below.
            final java.lang.reflect.Method method =
                    Throwable.class.getDeclaredMethod(
                            StringDecoder.decode(shortTable, 0, 13, 2879),
                            Throwable.class);
            method.invoke(target, suppressed);
        } catch (final Exception ignored) {
            // Reflection failures are ignored.
        }
    }
}
