/* Stand-in for Mojang's RecordCodecBuilder (stubs/): a record codec from named fields and a constructor;
   encodes to and decodes from a compound tag. Only the arity the code uses (8). */
package com.mojang.serialization.codecs;

import java.util.function.Function;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    private void write(O value, CompoundTag into) { field.encode(getter.apply(value), into); }
    private F read(CompoundTag from) { return field.decode(from); }

    public static <O> Codec<O> create(Function<Instance<O>, Built<O>> builder) {
        Built<O> built = builder.apply(new Instance<>());
        return new Codec<>() {
            @Override public Tag encodeTag(O value) {
                CompoundTag t = new CompoundTag();
                built.encoder.accept(value, t);
                return t;
            }
            @Override public O decodeTag(Tag tag) {
                // A non-compound tag throws here, while a DataFixerUpper record codec reports such
                // input as an error result instead of throwing.
                if (!(tag instanceof CompoundTag c)) throw new IllegalArgumentException("Not a compound: " + tag);
                return built.decoder.apply(c);
            }
        };
    }

    /** A finished record description: how to write a value and how to read one back. */
    public static final class Built<O> {
        final java.util.function.BiConsumer<O, CompoundTag> encoder;
        final Function<CompoundTag, O> decoder;

        Built(java.util.function.BiConsumer<O, CompoundTag> encoder, Function<CompoundTag, O> decoder) {
            this.encoder = encoder;
            this.decoder = decoder;
        }
    }

    public static final class Instance<O> {
        public <T1, T2, T3, T4, T5, T6, T7, T8> P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8) {
            return new P8<>(f1, f2, f3, f4, f5, f6, f7, f8);
        }
    }

    @FunctionalInterface
    public interface Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8);
    }

    public record P8<O, T1, T2, T3, T4, T5, T6, T7, T8>(
            RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
            RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
            RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8) {
        /**
         * The instance argument is unused here, while in DataFixerUpper it is the applicative that
         * combines the fields; this stub writes f1 to f8 in order into one compound and passes
         * their decoded values to the constructor.
         */
        public Built<O> apply(Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> ctor) {
            return new Built<>((v, t) -> {
                f1.write(v, t); f2.write(v, t); f3.write(v, t); f4.write(v, t);
                f5.write(v, t); f6.write(v, t); f7.write(v, t); f8.write(v, t);
            }, t -> ctor.apply(f1.read(t), f2.read(t), f3.read(t), f4.read(t), f5.read(t), f6.read(t), f7.read(t), f8.read(t)));
        }
    }
}
