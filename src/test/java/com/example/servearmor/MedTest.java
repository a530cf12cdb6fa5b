package com.example.servearmor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.example.serveadmin.AdminSettings;
import com.example.servearmor.combat.Ballistics;
import com.example.servearmor.combat.MedWheelScreen;
import com.example.servearmor.combat.WoundNet;
import com.example.servearmor.combat.Wounds;
import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearSlot;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** Treatments with items, assisting and dragging downed players, the downed player's own keys, the wound HUD and NVG. */
class MedTest {
    static final ResourceLocation DRAG_SPEED = ResourceLocation.fromNamespaceAndPath("servearmor", "drag_speed");
    static final String[] KEYS = {"wound.fractureChance", "wound.bleedChance", "wound.heavyChance", "wound.enabled",
            "nvg.enabled", "med.cooldownSecs", "med.dragMaxDist"};
    ServerPlayer me, mate;

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @BeforeEach
    void setUp() {
        me = A.fresh(A.X + 0.5, 30.5);
        mate = A.other("Mate", A.X + 0.5, 32.5);
        AdminSettings.set("wound.fractureChance", 1);
        AdminSettings.set("wound.bleedChance", 1);
        AdminSettings.set("wound.heavyChance", 0);
        AdminSettings.set("med.cooldownSecs", 0);
        Host.tick(1);
    }

    @AfterEach
    void tearDown() {
        Minecraft.getInstance().options.keyUse.release();
        Host.localPlayer().setShiftKeyDown(false);
        for (int k : new int[] {49, 50, 88}) InputConstants.setKeyDown(k, false);
        Minecraft.getInstance().setScreen(null);
        PacketDistributor.sendToServer(new WoundNet.MedAct(5, 0));
        A.gone(mate);
        for (String k : KEYS) AdminSettings.reset(k);
        if (Host.player().isDeadOrDying()) Host.respawn();
        Wounds.clear(Host.player());
        Gear.set(Host.player(), GearSlot.FACE, ItemStack.EMPTY);
        A.fresh(0.5, 0.5);
        Host.tick(2);
    }

    /** A penetrating hit on that zone, as the ballistics would hand it to the wounds. */
    static void wound(ServerPlayer p, Ballistics.Zone zone) {
        Wounds.apply(p, new Ballistics.Result(zone, true, true, 1, 1,
                new Ballistics.Profile(Ballistics.AmmoType.FMJ, 1, 1, 1, "test")), p.getRandom());
    }

    static void hold(ServerPlayer p, String id, int n) {
        ItemStack s = A.stack(id);
        s.setCount(n);
        p.setItemInHand(InteractionHand.MAIN_HAND, s);
    }

    /** ARMOR-11: holding use with a bandage stops one's own bleeding; a splint on an ally fixes the fracture; damage or
     *  distance refuse or cancel. */
    @Test
    void itemTreatment() {
        wound(me, Ballistics.Zone.CHEST);
        assertTrue(Wounds.bleedLight(me));
        hold(me, "bandage", 2);
        Host.useItem(InteractionHand.MAIN_HAND);
        assertTrue(me.isUsingItem());
        Host.tick(61);
        assertFalse(Wounds.bleedLight(me));
        assertEquals(1, me.getMainHandItem().getCount());
        assertTrue(A.said(me, "Бинт применён"));

        // not needed any more
        me.messages.clear();
        Host.useItem(InteractionHand.MAIN_HAND);
        assertFalse(me.isUsingItem());

        // damage cancels a running treatment
        wound(me, Ballistics.Zone.CHEST);
        Host.useItem(InteractionHand.MAIN_HAND);
        assertTrue(me.isUsingItem());
        A.hit(me, me.damageSources().generic(), 1f);
        Host.tick(61);
        assertTrue(Wounds.bleedLight(me));
        assertEquals(1, me.getMainHandItem().getCount());

        // an ally: splint on the fractured mate
        wound(mate, Ballistics.Zone.LEGS);
        assertTrue(Wounds.fracture(mate));
        hold(me, "splint", 1);
        Host.interact(mate, InteractionHand.MAIN_HAND);
        assertTrue(A.said(mate, "оказывает помощь: Шина"));
        Host.tick(121);
        assertFalse(Wounds.fracture(mate));
        assertTrue(me.getMainHandItem().isEmpty());

        // out of range: refused
        wound(mate, Ballistics.Zone.LEGS);
        hold(me, "splint", 1);
        mate.moveTo(A.X + 0.5, 64, 40.5, 0f, 0f);
        Host.interact(mate, InteractionHand.MAIN_HAND);
        assertFalse(me.isUsingItem());
    }

    /** ARMOR-11: a wall between medic and ally refuses; creative keeps the item; a finished treatment starts
     *  med.cooldownSecs. */
    @Test
    void treatmentSightCreativeCooldown() {
        wound(mate, Ballistics.Zone.LEGS);
        hold(me, "splint", 1);
        BlockPos wall = new BlockPos(A.X, 65, 31);
        A.level().setBlock(wall, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        Host.interact(mate, InteractionHand.MAIN_HAND);
        A.air(wall);
        assertFalse(me.isUsingItem());

        AdminSettings.set("med.cooldownSecs", 2);
        me.setGameMode(true, false);
        wound(me, Ballistics.Zone.CHEST);
        hold(me, "bandage", 2);
        Host.useItem(InteractionHand.MAIN_HAND);
        Host.tick(61);
        assertFalse(Wounds.bleedLight(me));
        assertEquals(2, me.getMainHandItem().getCount());
        me.setGameMode(false, false);

        wound(me, Ballistics.Zone.CHEST);
        Host.useItem(InteractionHand.MAIN_HAND);
        assertFalse(me.isUsingItem());
        assertTrue(A.said(me, "Повторное применение через"));
        Host.tick(41);
        Host.useItem(InteractionHand.MAIN_HAND);
        assertTrue(me.isUsingItem());
    }

    /** ARMOR-12: holding use on a downed ally sends med_act(1), the assist job picks a medkit and revives him. */
    @Test
    void assistDowned() {
        Wounds.goDown(mate);
        me.getInventory().add(A.stack("medkit_small"));
        Host.tick(5);
        assertEquals(4, WoundNet.stateOf(mate.getId()));
        // ARMOR-15/16 from the ally's side: the downed mate calls for help, the ping is drawn with distance and arrow
        com.example.servearmor.combat.MedAssist.handle(mate, 10, 0);
        Host.pump();
        assertTrue(A.shown("Mate ранен — 2 м ↑"));
        me.moveTo(me.getX(), 64, me.getZ(), 0f, 35f); // look down at the lying ally
        Minecraft.getInstance().options.keyUse.press();
        Host.tick(3);
        assertTrue(A.said(mate, "Dev помогает: Малая аптечка"));
        Host.tick(100);
        Minecraft.getInstance().options.keyUse.release();
        Host.tick(1);
        assertFalse(Wounds.downed(mate));
        assertEquals(0, ArmorBench.count(me, A.item("medkit_small")));
        assertEquals(20f * 0.3f + 4f, mate.getHealth(), 1e-3);

        // moving away aborts
        Wounds.goDown(mate);
        me.getInventory().add(A.stack("medkit_small"));
        PacketDistributor.sendToServer(new WoundNet.MedAct(1, mate.getId()));
        Host.tick(2);
        me.moveTo(me.getX() + 1.5, 64, me.getZ(), 0f, 0f);
        Host.tick(2);
        assertTrue(A.said(me, "Стойте на месте"));
        assertTrue(Wounds.downed(mate));
    }

    /** ARMOR-13: shift + use on an ally opens the med wheel; «Жгут» applies a tourniquet. */
    @Test
    void medWheel() {
        wound(mate, Ballistics.Zone.CHEST);
        me.getInventory().add(A.stack("tourniquet"));
        Host.tick(1);
        Host.localPlayer().setShiftKeyDown(true);
        Host.pressKey("key.use");
        Host.localPlayer().setShiftKeyDown(false);
        assertTrue(Minecraft.getInstance().screen instanceof MedWheelScreen);
        var s = Minecraft.getInstance().screen;
        Host.clickAt(s.width / 2.0 + 78, s.height / 2.0, 0);
        Host.tick(82);
        assertFalse(Wounds.bleedLight(mate));
        assertEquals(0, ArmorBench.count(me, A.item("tourniquet")));
    }

    /** ARMOR-14: action 4 drags a downed ally behind the slowed medic; a second one releases, so does falling behind
     *  med.dragMaxDist; so do the patient's revival by another medic and his death. */
    @Test
    void dragging() {
        Wounds.goDown(mate);
        PacketDistributor.sendToServer(new WoundNet.MedAct(4, mate.getId()));
        Host.tick(1);
        var speed = me.getAttribute(Attributes.MOVEMENT_SPEED);
        assertNotNull(speed.getModifier(DRAG_SPEED));
        me.moveTo(me.getX(), 64, me.getZ() + 3, 0f, 0f);
        Host.tick(3);
        assertEquals(1.1, me.distanceTo(mate), 0.3);
        assertFalse(Host.attack(mate));
        PacketDistributor.sendToServer(new WoundNet.MedAct(4, mate.getId()));
        Host.tick(1);
        assertNull(speed.getModifier(DRAG_SPEED));

        // a patient left farther behind than med.dragMaxDist is let go
        AdminSettings.set("med.dragMaxDist", 2);
        PacketDistributor.sendToServer(new WoundNet.MedAct(4, mate.getId()));
        Host.tick(1);
        assertNotNull(speed.getModifier(DRAG_SPEED));
        me.moveTo(me.getX(), 64, me.getZ() + 3, 0f, 0f);
        Host.tick(1);
        assertNull(speed.getModifier(DRAG_SPEED));
        assertTrue(A.said(me, "Раненый отстал"));
        AdminSettings.reset("med.dragMaxDist");
        me.moveTo(me.getX(), 64, me.getZ() - 3, 0f, 0f);

        // another medic getting the dragged patient up releases the drag and its slowdown
        me.moveTo(A.X + 0.5, 64, 30.5, 0f, 0f);
        mate.moveTo(A.X + 0.5, 64, 29.5, 0f, 0f);
        A.floor(A.X + 0.5, 29.5, "stone");
        PacketDistributor.sendToServer(new WoundNet.MedAct(4, mate.getId()));
        Host.tick(3);
        ServerPlayer medic = A.other("Medic", A.X + 1.5, 29.5);
        try {
            medic.getInventory().add(A.stack("medkit_small"));
            com.example.servearmor.combat.MedAssist.handle(medic, 1, mate.getId());
            Host.tick(100);
            assertFalse(Wounds.downed(mate));
            assertNull(speed.getModifier(DRAG_SPEED));
            assertTrue(A.said(me, "Раненый больше не лежит"));
        } finally {
            A.gone(medic);
            A.floor(A.X + 0.5, 29.5, "air");
        }
        Wounds.goDown(mate);

        PacketDistributor.sendToServer(new WoundNet.MedAct(4, mate.getId()));
        Host.tick(1);
        assertNotNull(speed.getModifier(DRAG_SPEED));
        var tag = mate.getPersistentData().getCompound("tn_wounds");
        tag.putLong("du", mate.level().getGameTime());
        mate.getPersistentData().put("tn_wounds", tag);
        Host.tick(2);
        assertTrue(mate.isDeadOrDying());
        assertNull(speed.getModifier(DRAG_SPEED));
    }

    /** ARMOR-15 + ARMOR-16: downed, key 1 calls help (then wound.helpCooldown), key 2 starts and cancels the
     *  self-injection, a finished one gets the player up; the HUD shows the downed overlay; holding X surrenders. */
    @Test
    void downedOwnActions() {
        Wounds.goDown(me);
        me.getInventory().add(A.stack("adrenaline"));
        Host.tick(20);
        assertEquals(8, WoundNet.flags & 8);

        InputConstants.setKeyDown(49, true);
        Host.tick(1);
        InputConstants.setKeyDown(49, false);
        Host.tick(1);
        assertTrue(A.said(mate, "ранен и зовёт на помощь"));
        assertTrue(A.said(me, "Союзники получили ваш вызов (1)"));
        PacketDistributor.sendToServer(new WoundNet.MedAct(10, 0)); // wound.helpCooldown
        Host.tick(1);
        assertTrue(A.said(me, "Подождите"));

        assertTrue(A.shown("ВЫ РАНЕНЫ"));
        assertTrue(A.shown("[2] уколоть себе адреналин"));

        InputConstants.setKeyDown(50, true);
        Host.tick(1);
        InputConstants.setKeyDown(50, false);
        Host.tick(5);
        assertTrue(WoundNet.remaining() > 0);
        assertTrue(A.shown("[2] отменить укол"));
        InputConstants.setKeyDown(50, true);
        Host.tick(1);
        InputConstants.setKeyDown(50, false);
        Host.tick(1);
        assertTrue(A.said(me, "Самоукол отменён"));
        Host.tick(200);
        assertTrue(Wounds.downed(me));

        // the server toggles as well: 12 starts, 12 again cancels
        PacketDistributor.sendToServer(new WoundNet.MedAct(12, 0));
        Host.tick(1);
        me.messages.clear();
        PacketDistributor.sendToServer(new WoundNet.MedAct(12, 0));
        Host.tick(1);
        assertTrue(A.said(me, "Самоукол отменён"));

        // a finished self-injection (med.selfAdrenSecs 8 s) gets the player up and uses the adrenaline
        PacketDistributor.sendToServer(new WoundNet.MedAct(12, 0));
        Host.tick(161);
        assertFalse(Wounds.downed(me));
        assertEquals(0, ArmorBench.count(me, A.item("adrenaline")));
        Wounds.goDown(me);

        InputConstants.setKeyDown(88, true);
        Host.tick(1);
        try {
            Thread.sleep(1600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Host.tick(1);
        InputConstants.setKeyDown(88, false);
        Host.tick(1);
        assertTrue(me.isDeadOrDying());
    }

    /** ARMOR-25: NVG in the face slot keeps night vision amplifier 7, also with wounds off; the client draws
     *  the tint; nvg.enabled=0 removes only that effect. */
    @Test
    void nvgGoggles() {
        Gear.set(me, GearSlot.FACE, A.stack("nvg_goggles"));
        AdminSettings.set("wound.enabled", 0);
        Host.tick(21);
        assertEquals(7, me.getEffect(MobEffects.NIGHT_VISION).getAmplifier());
        A.Canvas g = new A.Canvas();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g, DeltaTracker.of(0f)));
        assertTrue(g.fills > 0);
        AdminSettings.set("nvg.enabled", 0);
        Host.tick(21);
        assertFalse(me.hasEffect(MobEffects.NIGHT_VISION));
    }

    /** ARMOR-16: a new bleeding or fracture shows a one-time hint, counted in config/servemil-med-hints.properties. */
    @Test
    void woundHints() throws Exception {
        wound(me, Ballistics.Zone.LEGS);
        Host.tick(21);
        java.util.Properties p = new java.util.Properties();
        try (var r = java.nio.file.Files.newBufferedReader(net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get()
                .resolve("servemil-med-hints.properties"))) {
            p.load(r);
        }
        assertTrue(Integer.parseInt(p.getProperty("bleed", "0")) >= 1);
        assertTrue(Integer.parseInt(p.getProperty("fracture", "0")) >= 1);
    }
}
