/*
 * Base for plain screens whose content is drawn on a scaled workspace canvas inside optional
 * chrome. init builds a WorkspaceFrame from the physical window size, replaces width and height
 * with the logical canvas size, then runs initCanvas, so subclasses lay out widgets as if the
 * screen were that large. Rendering wraps renderCanvas between frame.begin and frame.end, and each
 * mouse event is converted to canvas coordinates before its overridable *Canvas hook, which
 * defaults to the Screen handler.
 */
package com.example.servearms.client.workspace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen base that wraps a content panel in Serveconomy's workspace chrome, renders the panel
 * onto a scalable canvas, and transforms mouse coordinates before click, drag, scroll, or hover
 * widgets receive them.
 */
public abstract class WorkspaceScreen extends Screen {
    private WorkspaceFrame frame;

    protected WorkspaceScreen(Component title) { super(title); }
    protected int minimumWidth() { return 600; }
    protected int minimumHeight() { return 360; }
    protected int workspaceCategory() { return 3; }
    protected int workspaceAccent() { return 0x42A5F5; }

    @Override
    protected final void init() {
        // Reuses the previous viewport's physical size because width and height were overwritten
        // with canvas sizes; resize and repositionElements null the frame so a fresh window size
        // is read.
        int screenWidth=frame==null?width:frame.view.physicalWidth, screenHeight=frame==null?height:frame.view.physicalHeight;
        frame=new WorkspaceFrame(screenWidth,screenHeight,minimumWidth(),minimumHeight(),this::navigate);
        width=frame.view.width; height=frame.view.height;
        initCanvas();
    }
    /**
     * Closes this screen before asking the API to open the category chosen in the chrome.
     */
    private void navigate(int category) { onClose(); WorkspaceBridge.open(category); }

    /** Builds widgets in logical canvas coordinates. */
    protected void initCanvas() { super.init(); }
    @Override protected void repositionElements() { frame=null; super.repositionElements(); }
    @Override public void resize(Minecraft mc,int w,int h) { frame=null; super.resize(mc,w,h); }
    @Override public final void render(GuiGraphics g,int mx,int my,float pt) {
        frame.begin(g,font,workspaceCategory(),getTitle().getString(),workspaceAccent(),mx,my);
        // Canvas mouse positions are truncated to int, and end runs in finally so the pose is
        // popped even if rendering throws.
        try { renderCanvas(g,(int)frame.view.canvasX(mx),(int)frame.view.canvasY(my),pt); }
        finally { frame.end(g); }
    }
    protected void renderCanvas(GuiGraphics g,int mx,int my,float pt) { super.render(g,mx,my,pt); }
    @Override public final boolean mouseClicked(double x,double y,int b) {
        if(frame.click(x,y,b)) return true;
        double mx=frame.view.canvasX(x), my=frame.view.canvasY(y);
        // Presses that miss the chrome and land outside the content are consumed so no widget sees
        // them.
        if(!frame.view.inside(mx,my)) return true;
        return clickCanvas(mx,my,b);
    }
    protected boolean clickCanvas(double x,double y,int b) { return super.mouseClicked(x,y,b); }
    @Override public final boolean mouseReleased(double x,double y,int b) { return releaseCanvas(frame.view.canvasX(x),frame.view.canvasY(y),b); }
    protected boolean releaseCanvas(double x,double y,int b) { return super.mouseReleased(x,y,b); }
    @Override public final boolean mouseDragged(double x,double y,int b,double dx,double dy) {
        return dragCanvas(frame.view.canvasX(x),frame.view.canvasY(y),b,dx/frame.view.scale,dy/frame.view.scale);
    }
    protected boolean dragCanvas(double x,double y,int b,double dx,double dy) { return super.mouseDragged(x,y,b,dx,dy); }
    @Override public final boolean mouseScrolled(double x,double y,double dx,double dy) {
        // Scrolls outside the content are reported as handled without reaching scrollCanvas.
        double mx=frame.view.canvasX(x), my=frame.view.canvasY(y); return !frame.view.inside(mx,my)||scrollCanvas(mx,my,dx,dy);
    }
    protected boolean scrollCanvas(double x,double y,double dx,double dy) { return super.mouseScrolled(x,y,dx,dy); }
    @Override public final void mouseMoved(double x,double y) { moveCanvas(frame.view.canvasX(x),frame.view.canvasY(y)); }
    protected void moveCanvas(double x,double y) { super.mouseMoved(x,y); }
}
