/*
 * Describes one item of a free layout: a start corner, width and height as fractions of a parent
 * size, and a rotation in whole degrees. getWidth and getHeight scale the fractions to pixels by
 * truncation.
 */
package net.fenvaro.photogrid.xml;

public class FreeItemParam
{
					private Coordinate startVertex;
					private float widthRatio;
					private float heightRatio; 
					private int degree;
	
	public Coordinate getStartVertex()
	{
		
		return startVertex;
	}
	public void setStartVertex(Coordinate start_vertex)
	{
		this.startVertex = start_vertex;
	}
	
	public int getWidth(int parentWidth)
	{
		return (int)(widthRatio * parentWidth);
	}
	
	public void setWidthRatio(float width_ratio)
	{
		this.widthRatio = width_ratio;
	}
	
	public int getHeight(int parentHeight)
	{
		return (int)(heightRatio * parentHeight);
	}
	
	public void setHeightRatio(float height_ratio)
	{
		this.heightRatio = height_ratio;
	}
	
	public int getDegree()
	{
		return degree;
	}
	public void setDegree(int degree)
	{
		this.degree = degree;
	}


}
