/*
 * Decides which players get a launch alert and delivers it. recipients picks players by horizontal
 * distance to the impact and by membership in a country holding the impact territory. info
 * recomputes detection from current satellite and radar coverage, writes it back onto the flight
 * and counts ready defense sites. AlertPlan.build then gets the result. send renders one Info as a
 * title, a subtitle, an action-bar line, a chat line and a siren, taking a negative stage for the
 * launch alert.
 */
package com.example.servearms.ballistic;

import com.example.servearms.Countries;
import com.example.servearms.Snd;
import com.example.serveradar.BallisticDefense;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Launch-alert delivery. Resolves WHO to alert (players in a radius of the impact, and/or
 * members of the impact zone's country) and WHAT they see (a title, a subtitle, a siren, and
 * a chat line). Fog of war is preserved: the source is revealed only when
 * {@link AlertPlan.Info#sourceKnown()} is true, which the planner forces false whenever
 * nothing detected the launch.
 *
 * The alarm sound is {@code serveradar:air_raid}, resolved by id at runtime, with the vanilla
 * raid horn as fallback.
 */
final class BalAlerts {
    private BalAlerts() {}

    /** The shared "air raid" siren — serveradar:air_raid when present, else a vanilla horn. */
    static SoundEvent alarm() {
        // getOptional is empty when no sound with that id is registered, in which case the vanilla
        // raid horn is used.
        return BuiltInRegistries.SOUND_EVENT
                .getOptional(ResourceLocation.fromNamespaceAndPath("serveradar", "air_raid"))
                .orElse(SoundEvents.RAID_HORN.value());
    }

    /** Players to alert: within range of impact, and/or members of the impact zone's country. */
    static List<ServerPlayer> recipients(MinecraftServer srv, ServerLevel tl, BalData.Fl f) {
        TerritoryMath.Result tr = Territories.resolve(tl, f.tx, f.tz);
        Set<String> countries = new HashSet<>();
        // Owned territory always alerts its countries, while contested territory alerts its
        // claimants only when contestedAll is set. Any other status adds none, which leaves only
        // the radius test.
        if (tr.status() == TerritoryMath.Status.OWNED
                || (tr.status() == TerritoryMath.Status.CONTESTED && BalConfig.contestedAll())) {
            countries.addAll(tr.countries());
        }
        List<ServerPlayer> out = new ArrayList<>();
        int r = BalConfig.alertRadius();
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            // Distance ignores height: with r at 300 and an impact 180 and 240 blocks off on the
            // two axes, hypot gives 300 and the player qualifies. An r of 0 or less disables this
            // test, and players in another level never qualify by distance.
            boolean near = r > 0 && p.level() == tl
                    && Math.hypot(p.getX() - f.tx, p.getZ() - f.tz) <= r;
            String c = Countries.of(p);
            // An empty country or "*" never matches, so such players are reached only by distance.
            boolean cty = !c.isEmpty() && !c.equals("*") && countries.contains(c);
            if (near || cty) out.add(p);
        }
        return out;
    }

    /** Build an AlertPlan for this flight from the CURRENT world (coverage now) + remaining time. */
    static AlertPlan.Info info(ServerLevel launchLevel, BalData.Fl f, long remainingTicks) {
        // Silo and underwater launches are hidden from radar; only a satellite watcher
        // detects them. Other launches are also detectable by radar coverage of the launch point.
        boolean stealth = f.silo || f.underwater;
        // Satellite watching counts for any launch, but radar coverage of the launch point counts
        // only for launches that are neither silo nor underwater. A null launchLevel leaves the
        // satellite as the only means of detection.
        boolean det = SatBE.anyWatcher(f.country)
                || (!stealth && launchLevel != null && BallisticDefense
                        .radarCoverage(launchLevel, new Vec3(f.sx, f.sy, f.sz), f.country) > 0);
        f.detected = det;   // record the current detection state on the flight
        int ready = 0;
        if (launchLevel != null) {
            // Sites are looked up in the launch level around the impact position. Only
            // operational, long-range, ready sites holding at least one missile count toward
            // defendersReady.
            for (BallisticDefense.Site s : BallisticDefense
                    .sites(launchLevel, new Vec3(f.tx, f.ty, f.tz), f.country, 500.0)) {
                if (s.operational() && s.longRange() && s.ready() && s.missiles() > 0) ready++;
            }
        }
        // remainingTicks is clamped at 0 before the cast, so an overdue flight reports an ETA of
        // 0.
        return AlertPlan.build(det, f.country, BalConfig.revealSource(),
                f.tx, f.tz, f.sx, f.sz,
                BalConfig.zoneRound(), (int) Math.max(0, remainingTicks),
                BalConfig.etaStep(), ready);
    }

    /**
     * Send one alert to a player. {@code stageSec} < 0 => the launch-detection alert; else the
     * time-to-impact arming stage.
     */
    static void send(ServerPlayer p, AlertPlan.Info in, int stageSec) {
        Component zone = Component.translatable("servearms.bal.alert.zone",
                in.zoneX(), in.zoneZ(), in.zoneRadius());

        Component title;
        Component sub;
        if (stageSec < 0) {
            title = Component.translatable("servearms.bal.alert.title.launch")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
            // The sector key is used only for a detected launch with a non-empty sector; otherwise
            // a literal question mark is shown.
            Component sector = in.launchDetected() && !in.sector().isEmpty()
                    ? Component.translatable("servearms.bal.sector." + in.sector())
                    : Component.literal("?"); // deliberately vague when not detected
            sub = Component.translatable("servearms.bal.alert.sub.launch",
                    sector, zone, in.etaSeconds()).withStyle(ChatFormatting.GOLD);
        } else {
            // Stage alerts show the rounded ETA from Info, not stageSec, so the figure is the time
            // left when info was built.
            title = Component.translatable("servearms.bal.alert.title.stage", in.etaSeconds())
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
            sub = zone.copy().withStyle(ChatFormatting.GOLD);
        }

        // Big on-screen alert.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 70, 15));
        // The timing packet sent just before (5, 70 and 15 ticks of fade-in, stay and fade-out)
        // governs this title and subtitle.
        p.connection.send(new ClientboundSetTitleTextPacket(title));
        p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
        p.displayClientMessage(title.copy().append(" ").append(sub), true);

        // A known source shows the country, a detected launch without a revealed source shows an
        // unknown-source line, and anything else shows the undetected line.
        Component src = in.sourceKnown()
                ? Component.translatable("servearms.bal.alert.source", in.sourceCountry())
                : Component.translatable(in.launchDetected()
                    ? "servearms.bal.alert.source.unknown" : "servearms.bal.alert.undetected");
        p.sendSystemMessage(Component.translatable("servearms.bal.alert.chat",
                title, sub, src, in.defendersReady()));

        // Launch alerts play the siren at pitch 1.0 and stage alerts at 1.15, so the two kinds
        // sound different.
        Snd.to(p, "ballistic_siren", SoundSource.MASTER, 1.0f, stageSec < 0 ? 1.0f : 1.15f);
    }
}
