/*
 * Holds an immutable record of one weapon's state, kept as a component on its item stack: rounds
 * loaded, six attachment ids and a shot counter. CODEC gives it a saved form in which every field
 * is optional, and STREAM gives it a compact form for the network. get and with reach the
 * attachment fields by slot name, so callers can loop over SLOTS. withAmmo and withShots make
 * copies with the count clamped at zero.
 */
package com.example.servearms;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Состояние экземпляра оружия: боезапас + прикреплённые обвесы. Хранится компонентом стака. */
record GunData(int ammo, String optic, String muzzle, String mag, String grip, String stock, String laser, int shots) {
    /**
     * Default state: no ammo, no attachments and no shots.
     */
    static final GunData EMPTY = new GunData(0, "", "", "", "", "", "", 0);
    /**
     * The order matters: STREAM writes the slots in this order, and the decoder passes them back
     * to the constructor by position.
     */
    static final String[] SLOTS = {"optic", "muzzle", "mag", "grip", "stock", "laser"};

    /**
     * Missing keys fall back to 0 or an empty id, so saved data with only some fields still
     * decodes.
     */
    static final Codec<GunData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("ammo", 0).forGetter(GunData::ammo),
            Codec.STRING.optionalFieldOf("optic", "").forGetter(GunData::optic),
            Codec.STRING.optionalFieldOf("muzzle", "").forGetter(GunData::muzzle),
            Codec.STRING.optionalFieldOf("mag", "").forGetter(GunData::mag),
            Codec.STRING.optionalFieldOf("grip", "").forGetter(GunData::grip),
            Codec.STRING.optionalFieldOf("stock", "").forGetter(GunData::stock),
            Codec.STRING.optionalFieldOf("laser", "").forGetter(GunData::laser),
            Codec.INT.optionalFieldOf("shots", 0).forGetter(GunData::shots)
    ).apply(i, GunData::new));

    /**
     * Writes ammo and shots first as var-ints, then the six slot strings; the decoder below must
     * read them in exactly this order.
     */
    static final StreamCodec<ByteBuf, GunData> STREAM = StreamCodec.of((buf, d) -> {
        ByteBufCodecs.VAR_INT.encode(buf, d.ammo());
        ByteBufCodecs.VAR_INT.encode(buf, d.shots());
        for (String s : SLOTS) ByteBufCodecs.STRING_UTF8.encode(buf, d.get(s));
    }, buf -> {
        int ammo = ByteBufCodecs.VAR_INT.decode(buf), shots = ByteBufCodecs.VAR_INT.decode(buf);
        String[] parts = new String[6];
        for (int i = 0; i < 6; i++) parts[i] = ByteBufCodecs.STRING_UTF8.decode(buf);
        // parts[0] to parts[5] line up with optic, muzzle, mag, grip, stock and laser, matching
        // SLOTS.
        return new GunData(ammo, parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], shots);
    });

    /**
     * An unknown slot name gives an empty id, the same as an empty slot.
     */
    String get(String slot) { return switch (slot) {
        case "optic" -> optic; case "muzzle" -> muzzle; case "mag" -> mag;
        case "grip" -> grip; case "stock" -> stock; case "laser" -> laser; default -> "";
    }; }

    /**
     * An unknown slot name returns this unchanged, and the id is stored without any check.
     */
    GunData with(String slot, String id) { return switch (slot) {
        case "optic" -> new GunData(ammo, id, muzzle, mag, grip, stock, laser, shots);
        case "muzzle" -> new GunData(ammo, optic, id, mag, grip, stock, laser, shots);
        case "mag" -> new GunData(ammo, optic, muzzle, id, grip, stock, laser, shots);
        case "grip" -> new GunData(ammo, optic, muzzle, mag, id, stock, laser, shots);
        case "stock" -> new GunData(ammo, optic, muzzle, mag, grip, id, laser, shots);
        case "laser" -> new GunData(ammo, optic, muzzle, mag, grip, stock, id, shots);
        default -> this;
    }; }

    /**
     * Negative counts become 0, and there is no upper limit; withAmmo(-3) stores 0.
     */
    GunData withAmmo(int n) { return new GunData(Math.max(0, n), optic, muzzle, mag, grip, stock, laser, shots); }
    GunData withShots(int n) { return new GunData(ammo, optic, muzzle, mag, grip, stock, laser, Math.max(0, n)); }
}
