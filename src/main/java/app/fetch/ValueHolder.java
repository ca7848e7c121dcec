package app.fetch;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * Wraps a single non-null value as a {@link Resource}.
 *
 * @param <T>
 *     the type of the wrapped value
 */
public class ValueHolder<T> implements Resource<T> {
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
        this.value = Preconditions.checkNotNull(value);
    }

    /**
     * Returns the value's runtime class, which can be a subclass of T.
     */
    @Override
    public Class<T> getResourceClass() {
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
    public final int getSize() {
        return 1;
    }

    @Override
    public void recycle() {
        // nothing to release
    }
}
