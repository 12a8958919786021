// Stand-in for DataFixerUpper's DataResult (com.mojang.serialization.DataResult): a value, or the error that stopped encoding or decoding.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * An error here holds only its message, never a partial value as DataFixerUpper's can, so map and
 * flatMap on an error just carry the message on.
 */
public final class DataResult<R> {
    private final R result;
    private final Supplier<String> error;

    private DataResult(R result, Supplier<String> error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(result) : Optional.empty();
    }

    public Optional<PartialResult<R>> error() {
        return error == null ? Optional.empty() : Optional.of(new PartialResult<>(error));
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return error == null ? success(function.apply(result)) : error(error);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        return error == null ? function.apply(result) : error(error);
    }

    /** The value; an error goes to onError and gives nothing. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) onError.accept(error.get());
        return result();
    }

    /** The value; an error goes to onError and is thrown. */
    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        // allowPartial is ignored, since errors here have no partial value to return.
        if (error == null) return result;
        onError.accept(error.get());
        throw new RuntimeException(error.get());
    }

    public static final class PartialResult<R> {
        private final Supplier<String> message;

        PartialResult(Supplier<String> message) {
            this.message = message;
        }

        public String message() {
            return message.get();
        }
    }
}
