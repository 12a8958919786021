// Stand-in for DataFixerUpper's Products (com.mojang.datafixers.Products): the fields of a record codec, grouped to be applied to a constructor.
package com.mojang.datafixers;

import com.mojang.datafixers.util.*;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class Products {
    private Products() {}

    /**
     * DataFixerUpper's product classes keep each field as a separate App value of the applicative
     * functor, while these keep the record builders together in one list.
     */
    abstract static class Fields<O> {
        final List<RecordCodecBuilder<O, ?>> fields;

        Fields(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }
    }

    public static final class P1<O, T1> extends Fields<O> {
        public P1(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        /**
         * DataFixerUpper's apply accepts any Applicative and returns an App that
         * RecordCodecBuilder.create unwraps, whereas this asks the instance for the MapCodec
         * directly and hands the function the field values as an Object array indexed by position.
         */
        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, O> function) {
            return instance.apply(fields, a -> function.apply((T1) a[0]));
        }
    }

    public static final class P2<O, T1, T2> extends Fields<O> {
        public P2(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, O> function) {
            return instance.apply(fields, a -> function.apply((T1) a[0], (T2) a[1]));
        }
    }

    public static final class P3<O, T1, T2, T3> extends Fields<O> {
        public P3(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, O> function) {
            return instance.apply(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }
    }

    public static final class P4<O, T1, T2, T3, T4> extends Fields<O> {
        public P4(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, O> function) {
            return instance.apply(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]));
        }
    }

    public static final class P5<O, T1, T2, T3, T4, T5> extends Fields<O> {
        public P5(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, O> function) {
            return instance.apply(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
        }
    }

    public static final class P6<O, T1, T2, T3, T4, T5, T6> extends Fields<O> {
        public P6(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6,
                O> function) {
            return instance.apply(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4],
                    (T6) a[5]));
        }
    }

    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> extends Fields<O> {
        public P7(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7,
                O> function) {
            return instance.apply(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4],
                    (T6) a[5], (T7) a[6]));
        }
    }

    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> extends Fields<O> {
        public P8(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8,
                O> function) {
            return instance.apply(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4],
                    (T6) a[5], (T7) a[6], (T8) a[7]));
        }
    }

    public static final class P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> extends Fields<O> {
        public P12(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, Function12<T1, T2, T3, T4, T5, T6, T7, T8,
                T9, T10, T11, T12, O> function) {
            return instance.apply(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4],
                    (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11]));
        }
    }

    public static final class P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> extends Fields<O> {
        public P14(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, Function14<T1, T2, T3, T4, T5, T6, T7, T8,
                T9, T10, T11, T12, T13, T14, O> function) {
            return instance.apply(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4],
                    (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12],
                    (T14) a[13]));
        }
    }

    public static final class P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14,
            T15> extends Fields<O> {
        public P15(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        public MapCodec<O> apply(RecordCodecBuilder.Instance<O> instance, Function15<T1, T2, T3, T4, T5, T6, T7, T8,
                T9, T10, T11, T12, T13, T14, T15, O> function) {
            return instance.apply(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4],
                    (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12],
                    (T14) a[13], (T15) a[14]));
        }
    }
}
