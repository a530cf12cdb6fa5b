/*
 * Container-screen counterpart of WorkspaceScreen: it wraps the menu's normal rendering and input
 * in a WorkspaceFrame whose viewport scales a logical canvas to fit the window. init swaps width
 * and height for the canvas size before the vanilla init, so slots and widgets are laid out in
 * canvas coordinates. Every render and mouse event is converted to canvas coordinates before
 * reaching the overridable *Canvas hooks, which default to the vanilla handlers.
 */
package com.example.servearms.client.workspace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Container variant of the ServeArms workspace. The minimum canvas size grows with the container image. */
public abstract class WorkspaceContainerScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    private WorkspaceFrame frame;

    protected WorkspaceContainerScreen(M menu,Inventory inventory,Component title) { super(menu,inventory,title); }
    /**
     * A 176-wide image gives max(200, 560) = 560, so only images wider than 536 raise the floor.
     */
    protected int minimumWidth() { return Math.max(imageWidth + 24, 560); }
    protected int minimumHeight() { return Math.max(imageHeight + 24, 340); }
    protected int workspaceCategory() { return 3; }

    @Override
    protected final void init() {
        // Once a frame exists, width and height hold canvas sizes, so the physical size is read
        // back from the old viewport; resize and repositionElements clear the frame so the new
        // window size is used instead.
        int sw=frame==null?width:frame.view.physicalWidth, sh=frame==null?height:frame.view.physicalHeight;
        // Choosing a category in the chrome closes this screen before the API opens that category.
        frame=new WorkspaceFrame(sw,sh,minimumWidth(),minimumHeight(),category->{onClose();WorkspaceBridge.open(category);});
        width=frame.view.width; height=frame.view.height; initCanvas();
    }
    protected void initCanvas() { super.init(); }
    @Override protected void repositionElements() { frame=null; super.repositionElements(); }
    @Override public void resize(Minecraft mc,int w,int h) { frame=null; super.resize(mc,w,h); }
    /**
     * Left empty because the frame's begin already fills the whole physical screen with a
     * backdrop.
     */
    @Override public void renderBackground(GuiGraphics g,int mx,int my,float pt) {}
    @Override public final void render(GuiGraphics g,int mx,int my,float pt) {
        frame.begin(g,font,workspaceCategory(),getTitle().getString(),0x42A5F5,mx,my);
        try { renderCanvas(g,(int)frame.view.canvasX(mx),(int)frame.view.canvasY(my),pt); }
        finally { frame.end(g); }
    }
    protected void renderCanvas(GuiGraphics g,int mx,int my,float pt) { super.render(g,mx,my,pt); }
    @Override public final boolean mouseClicked(double x,double y,int b) {
        if(frame.click(x,y,b)) return true; double mx=frame.view.canvasX(x), my=frame.view.canvasY(y);
        // Presses that miss both the chrome and the content area are consumed here and never reach
        // the container.
        if(!frame.view.inside(mx,my)) return true; return clickCanvas(mx,my,b);
    }
    protected boolean clickCanvas(double x,double y,int b) { return super.mouseClicked(x,y,b); }
    @Override public final boolean mouseReleased(double x,double y,int b) { return releaseCanvas(frame.view.canvasX(x),frame.view.canvasY(y),b); }
    protected boolean releaseCanvas(double x,double y,int b) { return super.mouseReleased(x,y,b); }
    @Override public final boolean mouseDragged(double x,double y,int b,double dx,double dy) {
        // Deltas are divided by the scale to get canvas units: at scale 0.5 a 10 pixel drag
        // becomes 20.
        return dragCanvas(frame.view.canvasX(x),frame.view.canvasY(y),b,dx/frame.view.scale,dy/frame.view.scale);
    }
    protected boolean dragCanvas(double x,double y,int b,double dx,double dy) { return super.mouseDragged(x,y,b,dx,dy); }
    @Override public final boolean mouseScrolled(double x,double y,double dx,double dy) {
        double mx=frame.view.canvasX(x), my=frame.view.canvasY(y); return !frame.view.inside(mx,my)||scrollCanvas(mx,my,dx,dy);
    }
    protected boolean scrollCanvas(double x,double y,double dx,double dy) { return super.mouseScrolled(x,y,dx,dy); }
    @Override public final void mouseMoved(double x,double y) { moveCanvas(frame.view.canvasX(x),frame.view.canvasY(y)); }
    protected void moveCanvas(double x,double y) { super.mouseMoved(x,y); }
    @Override protected boolean hasClickedOutside(double x,double y,int left,int top,int button) {
        // Points outside the content rectangle are never reported as outside the container image.
        if(!frame.view.inside(x,y)) return false; return super.hasClickedOutside(x,y,left,top,button);
    }
    @Override protected void renderTooltip(GuiGraphics g,int x,int y) {
        WorkspaceGraphics.nativeTooltip(g,x,y,(mx,my)->super.renderTooltip(g,mx,my));
    }
}
