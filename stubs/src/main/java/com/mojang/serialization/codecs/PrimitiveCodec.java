// Stand-in for DataFixerUpper's PrimitiveCodec (com.mojang.serialization.codecs.PrimitiveCodec): a codec for one plain value.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public interface PrimitiveCodec<A> extends Codec<A> {
    <T> DataResult<A> read(DynamicOps<T> ops, T input);

    <T> T write(DynamicOps<T> ops, A value);

    @Override
    default <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
        // The prefix is dropped here; DataFixerUpper's PrimitiveCodec merges the written value
        // into it (mergeToPrimitive).
        return DataResult.success(write(ops, input));
    }

    @Override
    default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
        return read(ops, input).map(r -> Pair.of(r, ops.empty()));
    }
}
