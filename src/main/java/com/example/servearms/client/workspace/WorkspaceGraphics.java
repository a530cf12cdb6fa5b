/*
 * Draws things that must not inherit the canvas scale, or that need screen pixels, while a scaled
 * workspace pose is active. Each helper maps its input points through the current pose matrix to
 * screen positions, then either uses them directly or pushes an identity pose, draws there and
 * pops in a finally block, so the pose stack stays balanced even if drawing throws. The tooltip
 * helpers all go through nativeTooltip.
 */
package com.example.servearms.client.workspace;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Native Minecraft graphics helpers that stay correct inside a scaled workspace canvas. */
public final class WorkspaceGraphics {
    private WorkspaceGraphics() {}

    /** Enables a scissor from pose-relative coordinates, accounting for active translations/scale. */
    public static void scissor(GuiGraphics g,int left,int top,int right,int bottom) {
        Matrix4f matrix=g.pose().last().pose();
        Vector4f first=new Vector4f(left,top,0,1).mul(matrix), second=new Vector4f(right,bottom,0,1).mul(matrix);
        // Floor and ceil widen the box to whole pixels so partly covered edges stay visible, and
        // min and max order the corners whichever way the transform maps them.
        g.enableScissor((int)Math.floor(Math.min(first.x,second.x)),(int)Math.floor(Math.min(first.y,second.y)),
            (int)Math.ceil(Math.max(first.x,second.x)),(int)Math.ceil(Math.max(first.y,second.y)));
    }

    /** Draws a tooltip at the same screen position through an unscaled pose. */
    public static void nativeTooltip(GuiGraphics g,int x,int y,BiConsumer<Integer,Integer> draw) {
        // The rounded screen point is what the callback receives, so it draws in raw screen
        // coordinates under the identity pose.
        Vector4f screen=new Vector4f(x,y,0,1).mul(g.pose().last().pose());
        g.pose().pushPose(); g.pose().setIdentity();
        try { draw.accept(Math.round(screen.x),Math.round(screen.y)); }
        finally { g.pose().popPose(); }
    }
    public static void components(GuiGraphics g,Font font,List<Component> lines,int x,int y) {
        nativeTooltip(g,x,y,(mx,my)->g.renderComponentTooltip(font,lines,mx,my));
    }
    public static void text(GuiGraphics g,Font font,Component line,int x,int y) {
        nativeTooltip(g,x,y,(mx,my)->g.renderTooltip(font,line,mx,my));
    }
    public static void lines(GuiGraphics g,Font font,List<Component> lines,int x,int y) {
        nativeTooltip(g,x,y,(mx,my)->g.renderTooltip(font,lines,Optional.empty(),mx,my));
    }
    /** Renders a living-entity preview through the active scaled pose, but with native scale. */
    public static void entity(GuiGraphics g,int x0,int y0,int x1,int y1,int size,float yOffset,float mouseX,float mouseY,LivingEntity entity) {
        Matrix4f matrix=g.pose().last().pose();
        Vector4f first=new Vector4f(x0,y0,0,1).mul(matrix), second=new Vector4f(x1,y1,0,1).mul(matrix);
        Vector4f mouse=new Vector4f(mouseX,mouseY,0,1).mul(matrix);
        // m00 is taken as the horizontal scale: size 30 at scale 0.5 gives 15, and the floor of 1
        // keeps tiny scales from yielding a zero size.
        int scaledSize=Math.max(1,Math.round(size*matrix.m00()));
        g.pose().pushPose(); g.pose().setIdentity();
        try { InventoryScreen.renderEntityInInventoryFollowsMouse(
            g,Math.round(first.x),Math.round(first.y),Math.round(second.x),Math.round(second.y),scaledSize,yOffset,mouse.x,mouse.y,entity
        ); }
        finally { g.pose().popPose(); }
    }
}
