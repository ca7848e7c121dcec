package app.fetch;

import app.common.ByteUtils;

import s0.v_2;

/**
 * Wraps a single non-null value as a {@link v_2}.
 *
 * @param <T>
 *     the type of the wrapped value
 */
public class ValueHolder<T> implements v_2<T> {
    /**
     * The wrapped value
     */
    protected final T value;

    /**
     * Creates a holder for the given value
     *
     * @param value
     *     the value to wrap, must not be null
     */
    public ValueHolder(T value) {
        super();
        this.value = ByteUtils.requireNonNull(value);
    }

    /**
     * Returns the value's runtime class, which can be a subclass of T.
     */
    @Override
    public Class<T> c() {
        //noinspection unchecked
        return (Class<T>) value.getClass();
    }

    @Override
    public final T get() {
        return value;
    }

    /**
     * Always 1, whatever the value.
     */
    @Override
    public final int b() {
        return 1;
    }

    @Override
    public void d() {
        // nothing to release
    }
}
