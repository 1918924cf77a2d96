// Stand-in for Forge's LazyOptional: a capability handle that is empty once invalidated.
package net.minecraftforge.common.util;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private Supplier<T> supplier;
    private T value;

    private LazyOptional(Supplier<T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) { return new LazyOptional<>(supplier); }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }

    public boolean isPresent() { return supplier != null; }

    private T resolve() {
        // Here a null result is simply fetched again later, while Forge throws instead.
        if (value == null && supplier != null) value = supplier.get();
        return supplier == null ? null : value;
    }

    public <U> LazyOptional<U> map(Function<? super T, ? extends U> mapper) {
        return isPresent() ? LazyOptional.of(() -> mapper.apply(resolve())) : empty();
    }

    public T orElse(T other) { return isPresent() ? resolve() : other; }

    public T orElseGet(Supplier<? extends T> other) { return isPresent() ? resolve() : other.get(); }

    public void ifPresent(Consumer<? super T> consumer) {
        if (isPresent()) consumer.accept(resolve());
    }

    /**
     * Forge's invalidate also notifies listeners added with addListener, and this stub keeps none.
     */
    public void invalidate() {
        supplier = null;
        value = null;
    }
}
