/*
 * Builds the gear mesh from GearParts, with each part becoming a single-box child of the root.
 * Parts that shift classifies as front or back also get an "_a" copy moved along z. GearLayer
 * draws those copies when a chest item is worn.
 */
package com.example.servearmor.gear.client;

import com.example.servearmor.gear.GearParts;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Builds the gear model from {@link GearParts}, including shifted
 * variants of some parts for players wearing chest armor.
 */
public final class GearModels {

    /** Z offset applied to the "_a" variants: front parts (plates, rig,
     *  pouches, radio) move by minus this, back plates and packs by plus this. */
    static final float ARMOR_SHIFT = 0.7f;

    /**
     * Front-group names return -0.7, back-group names +0.7, and all others 0. A result of 0 means
     * no "_a" copy is built and draw keeps the plain name.
     */
    static float shift(String name) {
        if (name.startsWith("plate_f") || name.startsWith("rig_")
                || name.startsWith("pouch_") || name.equals("med") || name.equals("rpouch")
                || name.startsWith("radio_")) return -ARMOR_SHIFT;
        if (name.startsWith("plate_b") || name.startsWith("pack_")) return ARMOR_SHIFT;
        return 0;
    }
    private GearModels() {}

    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (GearParts.P p : GearParts.ALL) {
            add(root, p.name(), p, 0);
            // shifted variant used when chest armor is worn
            float s = shift(p.name());
            if (s != 0) add(root, p.name() + "_a", p, s);
        }
        // SIZE by SIZE is the texture size that the parts' u and v offsets index into.
        return LayerDefinition.create(mesh, GearParts.SIZE, GearParts.SIZE);
    }

    private static void add(PartDefinition root, String name, GearParts.P p, float dz) {
        // Only the box origin's z moves. For example, a plate_f at z -3 yields plate_f_a at -3.7,
        // with the same size, UV and inflation.
        root.addOrReplaceChild(name,
                CubeListBuilder.create().texOffs(p.u(), p.v())
                        .addBox(p.x(), p.y(), p.z() + dz, p.dx(), p.dy(), p.dz(), new CubeDeformation(p.def())),
                PartPose.ZERO);
    }
}
