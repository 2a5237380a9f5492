/*
 * Describes one item of a fixed grid layout: a start corner, width and height as fractions of the
 * layout, a pixel margin and a clip shape named by one of the LayoutXMLParser shader strings.
 * getRect and getRectF turn the fractions into pixel bounds for a given layout size, and
 * getClipPath builds a rectangle, circle or polygon path from the same data. The shape defaults to
 * rectangle and the inner mode to false.
 */
package net.fenvaro.photogrid.xml;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FixedItemParam
{
	private int margin;
	private Coordinate startVertex;
	private float widthRatio;
	private float heightRatio;
	private String shader = LayoutXMLParser.SHADER_RECT;
	/**
	 * Vertex count as read from the layout file; getClipPath ignores it and uses every stored
	 * coordinate.
	 */
	private int vertex = 0;
	private List<Coordinate> shaderCoordinate;
	private boolean modeInner;
	
	
	
	public FixedItemParam()
	{
		super();
		shaderCoordinate = new ArrayList<Coordinate>();
		modeInner = false;
	}
	
	public int getWidth(int canLayoutWidth)
	{
		return (int)(widthRatio * canLayoutWidth);
	}
	public void setWidth(float width_ratio)
	{
		this.widthRatio = width_ratio;
	}
	
	public int getHeight(int canLayoutHeight)
	{
		return (int)(heightRatio * canLayoutHeight);
	}
	public void setHeight(float height_ratio)
	{
		this.heightRatio = height_ratio;
	}
	

	public int getMargin()
	{
		return margin;
	}
	public void setMargin(int margin)
	{
		this.margin = margin;
	}
	
	
	public Coordinate getStartVertex()
	{
		return startVertex;
	}
	public void setStartVertex(Coordinate start_vertex)
	{
		this.startVertex = start_vertex;
	}
	
	
	public String getShader() {
		return shader;
	}

	public void setShader(String shader) {
		this.shader = shader;
	}
	
	public int getVertex() {
		return vertex;
	}

	public void setVertex(int vertex) {
		this.vertex = vertex;
	}
	
	public List<Coordinate> getShaderCoordinate() {
		return shaderCoordinate;
	}

	public void addShaderCoordinate(Coordinate coordinate) {
		this.shaderCoordinate.add(coordinate);
	}


	public Path getClipPath(int canLayoutWidth, int canLayoutHeight){
    	Path clipPath = new Path();
    	if(LayoutXMLParser.SHADER_RECT.equals(shader)){    		
    		clipPath.addRect(getRectF( canLayoutWidth, canLayoutHeight), Path.Direction.CW);
    	}else if(LayoutXMLParser.SHADER_CIRCLE.equals(shader)){
    		// getX/getY already return pixels, so only the half size is scaled
    		float x = startVertex.getX(canLayoutWidth) + widthRatio/2*canLayoutWidth;
    		float y = startVertex.getY(canLayoutHeight) + heightRatio/2*canLayoutHeight;
    		// Half of the smaller ratio (width when equal), scaled by its own dimension: width 0.5
    		// and height 0.4 on a 1000 by 800 layout give 0.2 × 800 = 160.
    		float radius= widthRatio>heightRatio?heightRatio/2*canLayoutHeight:widthRatio/2*canLayoutWidth;
    		clipPath.addCircle(x, y, radius, Path.Direction.CW);
    	}else if(LayoutXMLParser.SHADER_POLYGON.equals(shader)){
    		Log.d("FixedItemParam", "SHADER_POLYGON ");
    		Coordinate coordinate;
    		float x;
    		float y;
    		for(int i=0;i<shaderCoordinate.size();i++){
    			coordinate = shaderCoordinate.get(i);
    			x = coordinate.getX(canLayoutWidth);
    			y = coordinate.getY(canLayoutHeight);  
    			Log.d("FixedItemParam", "SHADER_POLYGON i = "+i+" x= "+x+" y="+y);
    			
    			// The first point starts the outline and each later one adds a line to it; the
    			// path is not explicitly closed, and an empty list leaves it empty.
    			if(i == 0){
    				clipPath.moveTo(x, y);
    			}else{
    				clipPath.lineTo(x, y);
    			}
    		}   
    	}else{
    		// Any other shader name yields null, so callers must check before clipping.
    		clipPath = null;
    	}
		return clipPath;
    }

	
	public Rect getRect(int canLayoutWidth, int canLayoutHeight){		
		if(startVertex==null)
		{
			return null;
		}
		// Left and width are truncated separately, so start 0.25 and width 0.5 on a 1001-pixel
		// layout give left 250 and right 750.
		int l = startVertex.getX(canLayoutWidth);
		int t = startVertex.getY(canLayoutHeight);
		int r = l + getWidth(canLayoutWidth);
		int b = t + getHeight(canLayoutHeight);
		return new Rect(l,t,r,b);
	}
	
	/**
	 * Same integer bounds as getRect, carried in a RectF for Path.addRect.
	 */
	public RectF getRectF(int canLayoutWidth, int canLayoutHeight){		
		if(startVertex==null)
		{
			return null;
		}
		
		int l = startVertex.getX(canLayoutWidth);
		int t = startVertex.getY(canLayoutHeight);
		int r = l + getWidth(canLayoutWidth);
		int b = t + getHeight(canLayoutHeight);
		return new RectF(l,t,r,b);
	}
	

	public boolean isModeInner() {
		return modeInner;
	}
	public void setModeInner(boolean modeInner) {
		this.modeInner = modeInner;
	}
	
	
	
}
