/*
 * Draws named icons onto a Canvas, with coordinates inside a 0 to 24 box on both axes. Outlines
 * use the caller's Paint. Fills and thinner strokes use copies, so the caller's Paint is never
 * changed. hasArt names the same thirteen icons that draw's switch handles, and any other name
 * draws nothing.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class PlayerIconArt {
    private PlayerIconArt(){}
    /**
     * Keep this list in step with the cases in draw.
     */
    static boolean hasArt(String name){return "back".equals(name)||"music".equals(name)||"sliders".equals(name)||"rotate".equals(name)||"aspect".equals(name)||"lock".equals(name)||"play".equals(name)||"pause".equals(name)||"prev".equals(name)||"next".equals(name)||"screenshot".equals(name)||"headset".equals(name)||"exitfs".equals(name);}

    /**
     * Scales the width on a copy; for example, width 2 with ratio 0.727 gives 1.454.
     */
    private static Paint stroke(Paint p,float ratio){Paint out=new Paint(p);out.setStrokeWidth(p.getStrokeWidth()*ratio);return out;}
    private static Paint fill(Paint p){Paint out=new Paint(p);out.setStyle(Paint.Style.FILL);return out;}

    /**
     * name must be non-null, because a switch on a null String throws NullPointerException.
     */
    static void draw(Canvas c,String name,Paint p){
        Path path=new Path();
        switch(name){
            case "back":
                // A horizontal shaft from x 20 to x 5 at y 12, with a chevron meeting it at the
                // left end.
                path.moveTo(20,12); path.lineTo(5,12); path.moveTo(11,6); path.lineTo(5,12); path.lineTo(11,18); c.drawPath(path,p); break;
            case "music":{
                // A filled note head and a filled flag, joined by a slightly thinner stem.
                Paint thin=stroke(p,0.909f); c.drawOval(new RectF(5.6f,14.8f,11.6f,20.6f),fill(p));
                path.moveTo(11.4f,17.6f); path.lineTo(11.4f,5.2f); c.drawPath(path,thin); c.drawOval(new RectF(11.4f,4.0f,17.2f,8.6f),fill(p)); break; }
            case "sliders":{
                Paint s=stroke(p,0.727f);
                // Each pair holds a track's x position and its knob's y position.
                float[][] y={{6,15},{12,9},{18,14}};
                for(float[] a:y){path.moveTo(a[0],4.5f);path.lineTo(a[0],19.5f);}
                c.drawPath(path,s); for(float[] a:y)c.drawCircle(a[0],a[1],1.9f,fill(p)); break; }
            case "rotate":{
                // save and restore keep the -42 degree tilt of the rounded frame from affecting
                // the arcs drawn next.
                c.save(); c.rotate(-42f,12f,12f); c.drawRoundRect(new RectF(8.2f,3.6f,15.8f,20.4f),1.8f,1.8f,stroke(p,0.523f)); c.restore();
                // Each pair is a start angle and a sweep on a circle of radius 10.1 around
                // (12,12). The arcs end at -18 and 162 degrees, which puts the two arrowheads on
                // opposite sides.
                Paint arrow=stroke(p,0.432f); double[][] arcs={{-70,52},{110,52}};
                // each arc end gets a two-line arrowhead, turned +-32 degrees from the reversed tangent
                for(double[] a:arcs){Path arc=new Path();arc.addArc(new RectF(1.9f,1.9f,22.1f,22.1f),(float)a[0],(float)a[1]);c.drawPath(arc,arrow);double mid=Math.toRadians(a[0]+a[1]);double ex=12+10.1*Math.cos(mid),ey=12+10.1*Math.sin(mid),tx=Math.sin(mid),ty=-Math.cos(mid);for(int s=-1;s<=1;s+=2){double r=Math.toRadians(s*32);double ax=tx*Math.cos(r)-ty*Math.sin(r),ay=tx*Math.sin(r)+ty*Math.cos(r);Path head=new Path();head.moveTo((float)ex,(float)ey);head.lineTo((float)(ex+3.2*ax),(float)(ey+3.2*ay));c.drawPath(head,arrow);}} break; }
            case "lock":{
                // The shackle is the top half of an oval, with straight legs running down into the
                // body.
                Paint s=stroke(p,0.682f); path.addRoundRect(new RectF(6,11,18,21),2,2,Path.Direction.CW); path.addArc(new RectF(8.5f,3,15.5f,12),180,180);
                path.moveTo(8.5f,7.5f); path.lineTo(8.5f,11); path.moveTo(15.5f,7.5f); path.lineTo(15.5f,11); c.drawPath(path,s); c.drawCircle(12,16,1.5f,fill(p)); break; }
            case "aspect":{
                // An outlined frame around a filled inner block.
                path.addRoundRect(new RectF(3.5f,6,20.5f,18),1.8f,1.8f,Path.Direction.CW); c.drawPath(path,p); c.drawRect(6.8f,8.8f,17.2f,15.2f,fill(p)); break; }
            case "play":{
                // Stroking after filling widens the triangle by half the stroke width and uses the
                // Paint's join at the corners.
                path.moveTo(6.1f,4.95f); path.lineTo(17.9f,12); path.lineTo(6.1f,19.05f); path.close(); c.drawPath(path,fill(p)); c.drawPath(path,stroke(p,0.727f)); break; }
            case "pause":
                // Two filled bars of equal height.
                path.addRect(new RectF(7,4.95f,10.4f,19.05f),Path.Direction.CW); path.addRect(new RectF(13.6f,4.95f,17,19.05f),Path.Direction.CW); c.drawPath(path,fill(p)); break;
            case "prev":
                // A bar on the left and a triangle pointing left toward it.
                path.addRect(new RectF(5,6,6.6f,18),Path.Direction.CW); path.moveTo(18,6); path.lineTo(9.5f,12); path.lineTo(18,18); path.close(); c.drawPath(path,fill(p)); break;
            case "next":
                // The mirror of prev, with the triangle pointing right at a bar on the right.
                path.addRect(new RectF(17.4f,6,19,18),Path.Direction.CW); path.moveTo(6,6); path.lineTo(14.5f,12); path.lineTo(6,18); path.close(); c.drawPath(path,fill(p)); break;
            case "screenshot":{
                // Four corner brackets frame a camera body with a raised top and a round lens.
                Paint s=stroke(p,0.591f); path.moveTo(3,7.4f); path.lineTo(3,3); path.lineTo(7.4f,3); path.moveTo(16.6f,3); path.lineTo(21,3); path.lineTo(21,7.4f); path.moveTo(21,16.6f); path.lineTo(21,21); path.lineTo(16.6f,21); path.moveTo(7.4f,21); path.lineTo(3,21); path.lineTo(3,16.6f); c.drawPath(path,s); c.drawRoundRect(new RectF(7.8f,9.8f,16.2f,16.8f),1.2f,1.2f,s); path.moveTo(9.9f,9.8f); path.lineTo(10.7f,8.2f); path.lineTo(13.3f,8.2f); path.lineTo(14.1f,9.8f); c.drawPath(path,s); c.drawCircle(12,13.2f,2.1f,s); break; }
            case "headset":{
                // A half-circle band joins two rounded ear cups.
                Paint s=stroke(p,0.705f); Path band=new Path(); band.addArc(new RectF(4.6f,4.2f,19.4f,19.4f),180,180); c.drawPath(band,s); c.drawRoundRect(new RectF(4.2f,12.6f,7.6f,18.8f),1.5f,1.5f,s); c.drawRoundRect(new RectF(16.4f,12.6f,19.8f,18.8f),1.5f,1.5f,s); break; }
            case "exitfs":{
                // A diagonal ends in an arrowhead at (15.6,15.6), with a filled block in the
                // lower-right corner.
                Paint s=stroke(p,0.614f); c.drawRoundRect(new RectF(4,4,20,20),2.2f,2.2f,s); path.moveTo(8.2f,8.2f); path.lineTo(15.6f,15.6f); c.drawPath(path,s); path.moveTo(11.4f,15); path.lineTo(15.6f,15.6f); path.lineTo(15,11.4f); c.drawPath(path,s); c.drawRoundRect(new RectF(14.2f,14.2f,20,20),1.6f,1.6f,fill(p)); break; }
        }
    }
}
