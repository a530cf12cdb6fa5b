/*
 * Checks that worn gear is drawn on the client and tests the medic-pose handlers of the humanoid
 * model mixin, on a booted host that has a server player and its client-side local player. draw
 * reaches into the player renderer by reflection and marks every mesh part of its GearLayer with a
 * sentinel scale. It then renders once through a recording buffer source and reports which parts
 * lost the sentinel, along with the render types requested. gearLayerDraws sets gear on the server
 * player and ticks before calling draw. tearDown clears gear slots, chest and head armor and the
 * medic state, so one test's setup does not leak into the next.
 */
package com.example.servearmor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import com.example.Mixins;
import com.example.servearmor.combat.WoundNet;
import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearSlot;
import com.example.servearmor.gear.client.GearLayer;
import com.example.servearmor.mixin.client.HumanoidModelMixin;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** ARMOR-19's drawing through the registered player renderer, and the MedPose join of the humanoid model mixin. */
class GearDrawTest {
    static final double X = 55000.5;
    ServerPlayer me;

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void tearDown() {
        // Empties every gear slot on the server player after each test, whatever the test wore.
        for (GearSlot s : GearSlot.values()) Gear.set(Host.player(), s, ItemStack.EMPTY);
        // Armor is cleared on both the server player and the local player because gearLayerDraws
        // sets chest and head items on both directly.
        for (Player p : new Player[] {Host.player(), Host.localPlayer()}) {
            p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        }
        // A MedState of 0 for the server player undoes the states medPoseJoin sends; pumping
        // delivers it before the next test runs.
        PacketDistributor.sendToPlayer(Host.player(), new WoundNet.MedState(Host.player().getId(), 0, 0));
        Host.pump();
        A.fresh(0.5, 0.5);
    }

    /** Parts of the gear mesh the local player's renderer drew (posed from their bone) in one render, and the textures. */
    static Set<String> draw(List<RenderType> used) throws ReflectiveOperationException {
        var player = Host.localPlayer();
        // The dispatcher picks the renderer for this entity; the cast assumes it is a
        // LivingEntityRenderer, whose private "layers" list is read next.
        var r = (LivingEntityRenderer<?, ?>) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
        Field lf = LivingEntityRenderer.class.getDeclaredField("layers");
        lf.setAccessible(true);
        GearLayer layer = null;
        // If more than one GearLayer were present, the last in the list would win; a null here
        // means none was added, and the assert fails with its message.
        for (Object l : (List<?>) lf.get(r)) if (l instanceof GearLayer g) layer = g;
        assertNotNull(layer, "AddLayers put a GearLayer on the player renderer");
        // Private fields are read by name, so a renamed field makes draw throw
        // NoSuchFieldException instead of returning.
        Field rf = GearLayer.class.getDeclaredField("root");
        rf.setAccessible(true);
        ModelPart root = (ModelPart) rf.get(layer);
        Field cf = ModelPart.class.getDeclaredField("children");
        cf.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, ModelPart> parts = (Map<String, ModelPart>) cf.get(root);
        // A part counts as drawn only if the render overwrote this marker; a part that keeps 7 was
        // not posed during the render.
        for (ModelPart p : parts.values()) p.xScale = 7f; // draw copies the bone's pose over this
        // Records each RenderType asked for into the caller's list and returns
        // VertexConsumer.NONE, so nothing is written and only the requests are kept.
        MultiBufferSource buffers = type -> {
            used.add(type);
            return VertexConsumer.NONE;
        };
        // Renders at the origin with zero yaw and partial tick; 0xF000F0 is the packed light value
        // with block and sky light both at 15.
        Minecraft.getInstance().getEntityRenderDispatcher().render(player, 0, 0, 0, 0f, 0f, new PoseStack(), buffers, 0xF000F0);
        // A TreeSet keeps the names sorted, so assertion messages list the drawn parts in a stable
        // order.
        Set<String> drawn = new TreeSet<>();
        parts.forEach((n, p) -> { if (p.xScale != 7f) drawn.add(n); });
        return drawn;
    }

    /** ARMOR-19: worn gear synced to the client is drawn by the player renderer's GearLayer: vest, plates by level and
     *  condition, rig with pouches, belt, pack, face gear and the medic cross; chest armor picks the "_a" parts, a
     *  helmet hides the face gear. */
    @Test
    void gearLayerDraws() throws Exception {
        me = A.fresh(X, 40.5);
        ItemStack vest = A.stack("carrier_heavy");
        // Level 4 with no wear; the expected names below then carry _4 for the front and back
        // plates.
        Plates.set(vest, 4, 0);
        Gear.set(me, GearSlot.VEST, vest);
        Gear.set(me, GearSlot.RIG, A.stack("rig_assault"));
        Gear.set(me, GearSlot.BELT, A.stack("tac_belt"));
        Gear.set(me, GearSlot.BACKPACK, A.stack("pack_medic"));
        Gear.set(me, GearSlot.FACE, A.stack("gas_mask"));
        Host.tick(5);
        List<RenderType> used = new ArrayList<>();
        Set<String> drawn = draw(used);
        // Each name is one expected part: the assault rig shows as rig_2 with its pouches, and the
        // medic pack uses the small shape pack_s plus the med parts.
        for (String n : new String[] {"vest", "plate_f_4", "plate_b_4", "rig_2", "pouch_0", "pouch_3", "med", "rpouch",
                "belt", "holster", "utility", "pack_s", "mask_shell", "mask_filter", "mask_lens"})
            assertTrue(drawn.contains(n), n + " in " + drawn);
        // Without chest armor no "_a" variant may appear, and the medic pack must not fall back to
        // the large pack part.
        assertFalse(drawn.contains("vest_a") || drawn.contains("rig_2_a") || drawn.contains("pack_l"), drawn.toString());
        // The medic cross is detected by the texture of a requested render type, not by a part
        // name; String.valueOf copes with a null texture.
        assertTrue(used.stream().anyMatch(t -> String.valueOf(t.texture()).contains("red_cross")), used.toString());

        // chest armor: shifted parts; a helmet: no face gear
        for (Player p : new Player[] {me, Host.localPlayer()}) {
            p.setItemSlot(EquipmentSlot.CHEST, A.stack("ru_t1_chestplate"));
            p.setItemSlot(EquipmentSlot.HEAD, A.stack("ru_t1_helmet"));
        }
        Gear.set(me, GearSlot.RIG, A.stack("rig_light"));
        // Heavy wear on the same level-4 plates makes the expected names switch from _4 to _5, so
        // the plate part depends on wear as well as level.
        Plates.set(vest, 4, 1_000_000);
        Gear.set(me, GearSlot.VEST, vest.copy());
        Host.tick(5);
        // A fresh list; textures are not checked in this second render.
        drawn = draw(new ArrayList<>());
        for (String n : new String[] {"vest_a", "plate_f_5_a", "plate_b_5_a", "rig_0_a", "pouch_0_a", "pouch_3_a",
                "pack_s_a"})
            assertTrue(drawn.contains(n), n + " in " + drawn);
        // With chest armor the plain vest part must be gone, the light rig shows pouches 0 and 3
        // but not 1, and the helmet hides the mask.
        assertFalse(drawn.contains("vest") || drawn.contains("pouch_1_a") || drawn.contains("mask_shell"), drawn.toString());
    }

    /** The MedPose join: the mixin's HEAD handler crouches a helping player's model before setupAnim, its TAIL handler
     *  sets the arms of states 1, 2 and 5 after it; other states and entities keep the model's own pose. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    void medPoseJoin() throws Exception {
        me = A.fresh(X, 44.5);
        // Maps each injection point name ("HEAD", "TAIL") to its handler; every declared method of
        // the mixin is expected to be an @Inject on setupAnim with this descriptor.
        Map<String, Method> at = new HashMap<>();
        for (Method m : HumanoidModelMixin.class.getDeclaredMethods()) {
            Inject i = m.getAnnotation(Inject.class);
            assertEquals("setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", i.method()[0]);
            at.put(i.at()[0].value(), m);
        }
        Class<?> c = Mixins.onto(HumanoidModelMixin.class, HumanoidModel.class, ModelPart.class);
        Map<String, ModelPart> bones = new HashMap<>();
        // HumanoidModel's constructor looks up these seven children by name, so each must exist;
        // empty parts with no cubes are enough.
        for (String n : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"})
            bones.put(n, new ModelPart(1, new HashMap<>()));
        HumanoidModel model = (HumanoidModel) c.getConstructor(ModelPart.class).newInstance(new ModelPart(0, bones));
        // Handlers are looked up again on c by name and parameter types, so they can be invoked on
        // an instance of c rather than of the mixin class.
        Method head = c.getDeclaredMethod(at.get("HEAD").getName(), at.get("HEAD").getParameterTypes());
        Method tail = c.getDeclaredMethod(at.get("TAIL").getName(), at.get("TAIL").getParameterTypes());
        head.setAccessible(true);
        tail.setAccessible(true);
        LivingEntity e = Host.localPlayer();
        // Indexed by state number, so size 6 fits state 5; index 4 stays null because state 4 is
        // not tested.
        float[][] arms = new float[6][];
        for (int s : new int[] {0, 1, 2, 3, 5}) {
            PacketDistributor.sendToPlayer(me, new WoundNet.MedState(me.getId(), s, 0));
            Host.pump();
            // The client's recorded state is read by the local player's id, so this holds only if
            // that id matches the server player the packet was sent for.
            assertEquals(s, WoundNet.stateOf(e.getId()));
            // Reset before each state so a crouch or arm angle from the previous iteration cannot
            // carry over; 0.25 survives only where the handlers leave the arms alone.
            model.crouching = false;
            model.rightArm.xRot = model.leftArm.xRot = 0.25f;
            // HEAD handler, then setupAnim, then TAIL handler, in the order the injected method
            // runs them; each call gets its own non-cancellable CallbackInfo.
            head.invoke(model, e, 0f, 0f, 0f, 0f, 0f, new CallbackInfo("setupAnim", false));
            model.setupAnim(e, 0f, 0f, 0f, 0f, 0f);
            tail.invoke(model, e, 0f, 0f, 0f, 0f, 0f, new CallbackInfo("setupAnim", false));
            // Only state 2 may set crouching.
            assertEquals(s == 2, model.crouching, "state " + s);
            arms[s] = new float[] {model.rightArm.xRot, model.leftArm.xRot};
        }
        // State 1 sets the right arm to -1.05, state 2 the left arm to -0.7, and state 5 the right
        // arm to 0.55, each checked within 1e-6.
        assertEquals(-1.05f, arms[1][0], 1e-6);
        assertEquals(-0.7f, arms[2][1], 1e-6);
        assertEquals(0.55f, arms[5][0], 1e-6);
        // States 0 and 3 must leave the marker exactly at 0.25, so these comparisons use no
        // tolerance.
        assertEquals(0.25f, arms[0][0]);
        assertEquals(0.25f, arms[3][1]);
    }
}
