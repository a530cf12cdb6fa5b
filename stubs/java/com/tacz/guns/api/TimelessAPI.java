/* Stand-in for TaCZ's TimelessAPI (stubs/): gun, ammo and attachment indexes read from the data file
   stubs/resources/standin/tacz.json (in place of TaCZ's gun packs). */
package com.tacz.guns.api;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.AmmoIndexPOJO;
import com.tacz.guns.resource.pojo.AttachmentIndexPOJO;
import com.tacz.guns.resource.pojo.GunIndexPOJO;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.ExtraDamage;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.resource.pojo.data.gun.GunReloadData;
import com.tacz.guns.resource.pojo.data.gun.GunReloadTime;

import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private static final String FILE = "/standin/tacz.json";
    private static Map<ResourceLocation, CommonGunIndex> guns;
    private static Map<ResourceLocation, CommonAmmoIndex> ammo;
    private static Map<ResourceLocation, CommonAttachmentIndex> attachments;

    private TimelessAPI() {
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation id) {
        load();
        return Optional.ofNullable(guns.get(id));
    }

    public static Optional<CommonAmmoIndex> getCommonAmmoIndex(ResourceLocation id) {
        load();
        return Optional.ofNullable(ammo.get(id));
    }

    public static Optional<CommonAttachmentIndex> getCommonAttachmentIndex(ResourceLocation id) {
        load();
        return Optional.ofNullable(attachments.get(id));
    }

    public static Set<Map.Entry<ResourceLocation, CommonGunIndex>> getAllCommonGunIndex() {
        load();
        return guns.entrySet();
    }

    public static Set<Map.Entry<ResourceLocation, CommonAmmoIndex>> getAllCommonAmmoIndex() {
        load();
        return ammo.entrySet();
    }

    public static Set<Map.Entry<ResourceLocation, CommonAttachmentIndex>> getAllCommonAttachmentIndex() {
        load();
        return attachments.entrySet();
    }

    /**
     * Reads the JSON once, on the first lookup, and keeps the resulting maps for the rest of the
     * run, with no reload path. TaCZ instead rebuilds its indexes when its gun packs are reloaded.
     */
    private static synchronized void load() {
        if (guns != null) {
            return;
        }
        JsonObject root;
        try (InputStream in = TimelessAPI.class.getResourceAsStream(FILE)) {
            if (in == null) {
                throw new IllegalStateException("Missing gun data file " + FILE);
            }
            root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read " + FILE, e);
        }
        Map<ResourceLocation, CommonGunIndex> g = new LinkedHashMap<>();
        for (JsonElement el : root.getAsJsonArray("guns")) {
            JsonObject o = el.getAsJsonObject();
            g.put(ResourceLocation.parse(o.get("id").getAsString()), gun(o));
        }
        Map<ResourceLocation, CommonAmmoIndex> a = new LinkedHashMap<>();
        for (JsonElement el : root.getAsJsonArray("ammo")) {
            JsonObject o = el.getAsJsonObject();
            a.put(ResourceLocation.parse(o.get("id").getAsString()),
                    new CommonAmmoIndex(new AmmoIndexPOJO(o.get("name").getAsString()), o.get("sort").getAsInt()));
        }
        Map<ResourceLocation, CommonAttachmentIndex> t = new LinkedHashMap<>();
        for (JsonElement el : root.getAsJsonArray("attachments")) {
            JsonObject o = el.getAsJsonObject();
            t.put(ResourceLocation.parse(o.get("id").getAsString()), new CommonAttachmentIndex(
                    new AttachmentIndexPOJO(o.get("name").getAsString(), o.has("hidden") && o.get("hidden").getAsBoolean()),
                    AttachmentType.byName(o.get("type").getAsString()), o.get("sort").getAsInt()));
        }
        guns = Collections.unmodifiableMap(g);
        ammo = Collections.unmodifiableMap(a);
        attachments = Collections.unmodifiableMap(t);
    }

    private static CommonGunIndex gun(JsonObject o) {
        List<FireMode> modes = new ArrayList<>();
        Map<FireMode, Integer> modeRpm = new EnumMap<>(FireMode.class);
        int rpm = o.get("rpm").getAsInt();
        for (JsonElement m : o.getAsJsonArray("fire_modes")) {
            FireMode mode = FireMode.valueOf(m.getAsString());
            modes.add(mode);
            modeRpm.put(mode, mode == FireMode.BURST && o.has("burst_rpm") ? o.get("burst_rpm").getAsInt() : rpm);
        }
        Map<AttachmentType, ResourceLocation> builtIn = new EnumMap<>(AttachmentType.class);
        if (o.has("builtin")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("builtin").entrySet()) {
                builtIn.put(AttachmentType.byName(e.getKey()), ResourceLocation.parse(e.getValue().getAsString()));
            }
        }
        Set<AttachmentType> allow = EnumSet.noneOf(AttachmentType.class);
        for (JsonElement s : o.getAsJsonArray("allow")) {
            allow.add(AttachmentType.byName(s.getAsString()));
        }
        JsonObject reload = o.getAsJsonObject("reload");
        GunData data = new GunData(rpm, modeRpm, modes, o.get("ammo_amount").getAsInt(),
                ResourceLocation.parse(o.get("ammo").getAsString()), o.get("aim_time").getAsFloat(),
                new GunReloadData(new GunReloadTime(reload.get("empty").getAsFloat(), reload.get("tactical").getAsFloat())),
                builtIn, allow);
        JsonObject b = o.getAsJsonObject("bullet");
        JsonObject x = b.getAsJsonObject("extra");
        List<ExtraDamage.DistanceDamagePair> adjust = new ArrayList<>();
        JsonArray points = x.getAsJsonArray("adjust");
        for (JsonElement p : points) {
            JsonArray pair = p.getAsJsonArray();
            adjust.add(new ExtraDamage.DistanceDamagePair(pair.get(0).getAsFloat(), pair.get(1).getAsFloat()));
        }
        BulletData bullet = new BulletData(b.get("damage").getAsFloat(), b.get("amount").getAsInt(),
                b.get("speed").getAsFloat(), b.get("life").getAsFloat(),
                new ExtraDamage(x.get("headshot").getAsFloat(), x.get("armor_ignore").getAsFloat(), adjust));
        return new CommonGunIndex(new GunIndexPOJO(o.get("name").getAsString()), o.get("type").getAsString(),
                o.get("sort").getAsInt(), data, bullet);
    }
}
