/*
 * Draws a player's worn equipment each frame from one baked mesh of named parts. render reads the
 * gear slots and the chest slot, then stores the frame's pose stack, buffer, light, overlay, armor
 * flag and parent model in fields. It then calls draw once per part name; draw copies the anchor
 * bone's pose onto the part and renders it. A medical bag adds a textured quad drawn by cross,
 * which also relies on those fields being set first.
 */
package com.example.servearmor.gear.client;

import com.example.servearmor.CarrierItem;
import com.example.servearmor.Plates;
import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearItem;
import com.example.servearmor.gear.GearParts;
import com.example.servearmor.gear.GearSlot;
import com.example.servearmor.gear.MedBagItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the worn equipment from the gear model. Each part copies the pose
 * of the player model part it is anchored to.
 */
public final class GearLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("servearmor", "textures/entity/gear/gear.png");

    /** part name -> anchor: 1 head, 2 right leg, 3 left leg, anything else torso */
    private static final Map<String, Integer> ANCHOR = new HashMap<>();

    static {
        // Built once from GearParts, so anchors are fixed for the life of the class.
        for (GearParts.P p : GearParts.ALL) ANCHOR.put(p.name(), p.anchor());
    }

    private final ModelPart root;
    /**
     * Per-frame state written by render before any drawing; draw and cross read it instead of
     * taking parameters.
     */
    private PoseStack ps;
    private VertexConsumer vc;
    private int light;
    private int overlay;
    private boolean armored;
    private PlayerModel<AbstractClientPlayer> model;

    public GearLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent, ModelPart root) {
        super(parent);
        this.root = root;
    }

    /**
     * The anchor is looked up by the name passed in, while the child is fetched by drawName, so a
     * shifted variant follows the same bone as its base part.
     */
    private void draw(String name) {
        // With chest armor worn, use the shifted variant so the part clears the armor.
        String drawName = armored && GearModels.shift(name) != 0 ? name + "_a" : name;
        Integer anchor = ANCHOR.get(name);
        if (anchor == null) return;
        ModelPart child;
        // getChild throws when the child is absent, so a missing part is skipped without stopping
        // the rest of the frame.
        try {
            child = root.getChild(drawName);
        } catch (RuntimeException missing) {
            return; // part not present in the model
        }
        ModelPart part = switch (anchor) {
            case 1 -> model.head;
            case 2 -> model.rightLeg;
            case 3 -> model.leftLeg;
            default -> model.body;
        };
        // Parts are built with PartPose.ZERO, so copying the bone's position and rotation is what
        // makes them follow head, leg or torso animation.
        child.copyFrom(part);
        child.render(ps, vc, light, overlay);
    }

    @Override
    public void render(PoseStack ps, MultiBufferSource source, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (player.isInvisible() || player.isSpectator()) return;

        ItemStack vest = Gear.get(player, GearSlot.VEST);
        ItemStack rig = Gear.get(player, GearSlot.RIG);
        ItemStack belt = Gear.get(player, GearSlot.BELT);
        ItemStack backpack = Gear.get(player, GearSlot.BACKPACK);
        ItemStack face = Gear.get(player, GearSlot.FACE);
        ItemStack radio = Gear.get(player, GearSlot.RADIO);
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // The plate carrier is the vest slot if it is filled, otherwise a CarrierItem worn in the
        // chest slot, otherwise nothing.
        ItemStack plate = !vest.isEmpty() ? vest : chest.getItem() instanceof CarrierItem ? chest : ItemStack.EMPTY;
        boolean hasHead = !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty();

        // Returns early when nothing would be drawn. A face item counts only when no head item
        // covers it, matching the face check further down.
        if (plate.isEmpty() && rig.isEmpty() && belt.isEmpty() && backpack.isEmpty()
                && radio.isEmpty() && !(!face.isEmpty() && !hasHead)) return;

        this.ps = ps;
        vc = source.getBuffer(RenderType.entityCutoutNoCull(TEX));
        this.light = light;
        // The overlay is taken from the player so the gear shows the same hurt tint.
        overlay = LivingEntityRenderer.getOverlayCoords(player, 0.0F);
        // Any chest item, not only armor, selects the shifted variants.
        armored = !chest.isEmpty();
        this.model = getParentModel();

        if (!vest.isEmpty()) draw(armored ? "vest_a" : "vest");

        // Level is clamped to tier 0-2, and condition below half picks the odd row. For example,
        // level 4 at condition 0.3 gives tier min(2,2)=2 and row 2*2+1=5, drawing plate_f_5 and
        // plate_b_5. Level 1 gives tier 0.
        if (!plate.isEmpty() && Plates.has(plate)) {
            // plate part picked by plate level and whether condition is below half
            int tier = Math.max(0, Math.min(2, Plates.level(plate) - 2));
            int row = tier * 2 + (Plates.condition(plate) < 0.5f ? 1 : 0);
            draw("plate_f_" + row);
            draw("plate_b_" + row);
        }

        if (rig.getItem() instanceof GearItem item) {
            // The rig body clamps variant to 0-2. The switch below treats every variant other than
            // 0 and 1, negatives included, as the full pouch set.
            draw("rig_" + Math.max(0, Math.min(2, item.variant)));
            switch (item.variant) {
                case 0 -> { draw("pouch_0"); draw("pouch_3"); }
                case 1 -> { for (int i = 0; i < 4; i++) draw("pouch_" + i); draw("med"); }
                default -> { for (int i = 0; i < 4; i++) draw("pouch_" + i); draw("med"); draw("rpouch"); }
            }
        }

        if (!radio.isEmpty()) {
            draw("radio_box");
            draw("radio_ant");
        }

        if (belt.getItem() instanceof GearItem) {
            draw("belt");
            draw("holster");
            draw("utility");
        }

        if (backpack.getItem() instanceof GearItem item) {
            // Capacity chooses the size: 27 or more slots draws pack_l, fewer draws pack_s.
            draw(item.slots >= 27 ? "pack_l" : "pack_s");
        }

        if (!hasHead && face.getItem() instanceof GearItem item) {
            switch (item.variant) {
                case 0 -> draw("bal");
                case 1 -> { draw("gog_strap"); draw("gog_lens"); }
                default -> { draw("mask_shell"); draw("mask_filter"); draw("mask_lens"); }
            }
        }

        // a worn medical bag gets a red cross on the back
        if (backpack.getItem() instanceof MedBagItem) cross(ps, source, light);
    }

    // ---- medical bag cross, a flat quad attached to the torso
    private static final ResourceLocation CROSS =
            ResourceLocation.fromNamespaceAndPath("servearmor", "textures/entity/gear/red_cross.png");

    /**
     * Draws a square quad on the torso with its own texture. It reuses the overlay and model
     * fields, so it must run after render has set them.
     */
    private void cross(PoseStack stack, MultiBufferSource source, int light) {
        // Push and pop keep the body transform from leaking into later rendering.
        stack.pushPose();
        // Moves into the body bone's space so the quad follows torso movement.
        model.body.translateAndRotate(stack);
        VertexConsumer buffer = source.getBuffer(RenderType.entityCutoutNoCull(CROSS));
        PoseStack.Pose pose = stack.last();
        // Coordinates are in model units after the body transform. Width and height are both
        // 0.2125 (2*0.10625 and 0.375-0.1625), and the normal faces +z.
        float z = 0.3475F, left = -0.10625F, right = 0.10625F, bottom = 0.1625F, top = 0.375F;
        // Vertices run top-left, top-right, bottom-right, bottom-left, with v=1 at the top, so the
        // texture's v axis runs upward across the quad.
        buffer.addVertex(pose, left, top, z).setColor(255, 255, 255, 255).setUv(0.0F, 1.0F)
                .setOverlay(overlay).setLight(light).setNormal(pose, 0.0F, 0.0F, 1.0F);
        buffer.addVertex(pose, right, top, z).setColor(255, 255, 255, 255).setUv(1.0F, 1.0F)
                .setOverlay(overlay).setLight(light).setNormal(pose, 0.0F, 0.0F, 1.0F);
        buffer.addVertex(pose, right, bottom, z).setColor(255, 255, 255, 255).setUv(1.0F, 0.0F)
                .setOverlay(overlay).setLight(light).setNormal(pose, 0.0F, 0.0F, 1.0F);
        buffer.addVertex(pose, left, bottom, z).setColor(255, 255, 255, 255).setUv(0.0F, 0.0F)
                .setOverlay(overlay).setLight(light).setNormal(pose, 0.0F, 0.0F, 1.0F);
        stack.popPose();
    }
}
