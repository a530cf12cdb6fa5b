/*
 * Computes, once per window size, how a logical workspace is scaled and centred on the screen, and
 * converts screen points into outer (chrome) and canvas (content) coordinates. The outer area is
 * at least the minimum size plus the chrome strip, and the scale is capped at 1, so it only
 * shrinks to fit.
 */
package com.example.servearms.client.workspace;

/**
 * Maps physical screen coordinates onto the scaled workspace and the logical content rectangle
 * that lies below the chrome when the chrome is present.
 */
public final class WorkspaceViewport {
    public static final int EXTRA_W = 0, EXTRA_H = 34; // Space taken by the chrome around the content.
    public static final int CONTENT_X = 0, CONTENT_Y = EXTRA_H;
    public final int physicalWidth, physicalHeight, outerWidth, outerHeight, width, height, x, y;
    public final float scale, offsetX, offsetY;

    public WorkspaceViewport(int physicalWidth, int physicalHeight, int minWidth, int minHeight, boolean hasChrome) {
        this.physicalWidth=physicalWidth; this.physicalHeight=physicalHeight;
        x=hasChrome?CONTENT_X:0; y=hasChrome?CONTENT_Y:0;
        outerWidth=Math.max(physicalWidth,minWidth+(hasChrome?EXTRA_W:0));
        outerHeight=Math.max(physicalHeight,minHeight+(hasChrome?EXTRA_H:0));
        width=outerWidth-(hasChrome?EXTRA_W:0); height=outerHeight-(hasChrome?EXTRA_H:0);
        // Example: a 427x240 window with minimum 600x360 and chrome gives outer 600x394, scale
        // min(0.712, 0.609) = 0.609, and offsets of about 30.8 and 0.
        scale=Math.min(1F,Math.min(physicalWidth/(float)outerWidth,physicalHeight/(float)outerHeight));
        offsetX=(physicalWidth-outerWidth*scale)/2F; offsetY=(physicalHeight-outerHeight*scale)/2F;
    }
    public double outerX(double screen){return (screen-offsetX)/scale;}
    public double outerY(double screen){return (screen-offsetY)/scale;}
    public double canvasX(double screen){return outerX(screen)-x;}
    public double canvasY(double screen){return outerY(screen)-y;}
    public boolean inside(double canvasMouseX,double canvasMouseY){
        return canvasMouseX>=0&&canvasMouseY>=0&&canvasMouseX<width&&canvasMouseY<height;
    }
}
