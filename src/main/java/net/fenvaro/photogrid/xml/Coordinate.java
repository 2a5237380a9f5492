/*
 * Stores a point as fractions of a layout's width and height and scales it to pixels on request;
 * for example 0.25,0.5 on a 720 by 1280 layout gives 180,640.
 */
package net.fenvaro.photogrid.xml;

import android.graphics.Point;
import android.graphics.PointF;

public class Coordinate {
    private float coordinate_x = 0f,coordinate_y =  0f;
    private Point point;
    private PointF pointF;
    public Coordinate(float x, float y) {
        coordinate_x = x;
        coordinate_y = y;
    }
    public int getX(int canLayoutWidth){
        // The cast truncates, so 0.333 × 100 gives 33.
        return (int)(coordinate_x*canLayoutWidth);
    }
    public int getY(int canLayoutHeight){
        return (int)(coordinate_y*canLayoutHeight);
    }

    public Point getPoint(int canLayoutWidth, int canLayoutHeight) {
        return point = new Point((int)(coordinate_x*canLayoutWidth), (int)(coordinate_y*canLayoutHeight));
    }

    public PointF getPointF(int canLayoutWidth, int canLayoutHeight) {
        return pointF = new PointF(coordinate_x*canLayoutWidth,coordinate_y*canLayoutHeight);
    }
}
