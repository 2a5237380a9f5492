/*
 * Reads layout XML with an Android pull parser, walking the events once and keeping the currently
 * open elements in local variables. The stream parse builds fixed layouts: a layout tag starts a
 * LayoutParams, an item tag a FixedItemParam, and nested coordinate, measure, clipShader and
 * clipMode tags fill in the open item, which joins its layout on the item end tag. The second
 * parse keeps only the items of the layout whose count matches. Attributes are read by position,
 * not by name, so the XML must list them in the order each branch expects.
 */
package net.fenvaro.photogrid.xml;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.fenvaro.photogrid.utils.PhotoGridUtil;

import org.xmlpull.v1.XmlPullParser;

public class PullLayoutXMLParser implements LayoutXMLParser
{

	@Override
	public List<LayoutParams> parse(InputStream input, float density) throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(input, "UTF-8");
		  List<LayoutParams> layouts = null;
		  LayoutParams layout = null;
		  FixedItemParam item = null;
		  boolean isClipShaderTag = false;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			String tagName;
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
				// The list exists only after the start-of-document event, and it gains each layout
				// as that layout's end tag is read.
				layouts = new ArrayList<LayoutParams>();
				break;
			case XmlPullParser.START_TAG:
				tagName = parser.getName();
				if (tagName.equals(TAG_LAYOUT))
				{
					layout = new LayoutParams();
					
					// the id attribute is parsed but not kept
					Integer.parseInt(parser.getAttributeValue(0));
					float dip = Float. parseFloat(parser.getAttributeValue(1));
					// Padding and margin are written in dp in the file and stored in pixels for
					// the given density.
					layout.setPadding(PhotoGridUtil.dpiToPixel(density, dip));
					dip = Float. parseFloat(parser.getAttributeValue(2));
					layout.setMargin(PhotoGridUtil.dpiToPixel(density, dip));
					
					
				}else if(tagName.equals(TAG_ITEM))
				{
					item = new FixedItemParam();
					float dip =Float.parseFloat(parser.getAttributeValue(0));
					item.setMargin( PhotoGridUtil.dpiToPixel(density, dip));
				}
				else if(tagName.equals(TAG_COORDINATE) )
				{
					float x = Float.parseFloat(parser.getAttributeValue(0));
					float y = Float.parseFloat(parser.getAttributeValue(1));	
					
					Coordinate coordinate = new Coordinate(x, y);
					// A coordinate inside clipShader becomes a polygon point; outside it sets the
					// start corner, and a later one replaces an earlier one.
					if(isClipShaderTag){
						item.addShaderCoordinate(coordinate);
					}else{
						item.setStartVertex(coordinate);
					}
					
				}
				else if(tagName.equals(TAG_MEASURE) )
				{
					float width = Float.parseFloat(parser.getAttributeValue(0));
					float height = Float.parseFloat(parser.getAttributeValue(1));
					
					item.setWidth(width);
					item.setHeight(height);
				}else if(tagName.equals(TAG_CLIPSHADER))
				{
					isClipShaderTag = true;
					String shader = parser.getAttributeValue(0);
					item.setShader(shader);
					
					if(LayoutXMLParser.SHADER_POLYGON.equals(shader)){
						// The vertex attribute is read only for polygons, so rect and circle need
						// just the shape attribute.
						int vertex = Integer.parseInt(parser.getAttributeValue(1));
						item.setVertex(vertex);
					}
					
					
				}else if(tagName.equals(TAG_MODE))
				{
					String mode = parser.getAttributeValue(0);
					// Any other value leaves the item's inner flag false.
					if(mode.equals(LayoutXMLParser.MODE_INNER)){
						item.setModeInner(true);
					}
				}
				
				break;
			case XmlPullParser.END_TAG:
				
				tagName = parser.getName();
				if (tagName.equals(TAG_ITEM))
				{
					layout.addItemParam(item);
					item = null;
				} else if(tagName.equals(TAG_LAYOUT))
				{
					layouts.add(layout);
					layout = null;
				}
				else if(tagName.equals(TAG_CLIPSHADER) )
				{
					// Cleared here so later coordinates set the start corner again.
					isClipShaderTag = false;
				}
				break;

			default:
				break;
			}
			eventType = parser.next();
		}
		return layouts;
	}

	@Override
	public FreeLayoutParams parse(XmlPullParser parser, int count)
			throws Exception
	{	
		boolean inMatchingLayout = false;
		FreeLayoutParams layoutParam = null;
		FreeItemParam itemParam = null;
		
		// Starts from the event the caller's parser is on and reads to the end of the document.
		int eventType = parser.getEventType();
		int layoutForCount ;
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			String tagName;
			switch (eventType)
			{
			case XmlPullParser.START_TAG:
				tagName = parser.getName();
				if (tagName.equals(TAG_LAYOUT))
				{
					layoutForCount = Integer.parseInt(parser.getAttributeValue(0));
					// When several layouts match, each starts a new object and the last is
					// returned; with no match the result is null.
					if(layoutForCount == count){
						inMatchingLayout = true;
						layoutParam = new FreeLayoutParams();
						
					}					
				}else if(tagName.equals(TAG_ITEM))
				{
					// Items of other layouts are skipped, and their child tags too, because
					// inMatchingLayout stays false until a matching layout opens.
					if(inMatchingLayout){
						itemParam = new FreeItemParam();
					}
				}
				else if(tagName.equals(TAG_COORDINATE) )
				{
					if(inMatchingLayout){
						float x = Float.parseFloat(parser.getAttributeValue(0));
						float y = Float.parseFloat(parser.getAttributeValue(1));							
						Coordinate coordinate = new Coordinate(x,y);
						itemParam.setStartVertex(coordinate);
					}																
				}
				else if(tagName.equals(TAG_MEASURE) )
				{
					if(inMatchingLayout){
						float width = Float.parseFloat(parser.getAttributeValue(0));
						float height = Float.parseFloat(parser.getAttributeValue(1));							
						itemParam.setWidthRatio(width);
						itemParam.setHeightRatio(height);
					}																
				}else if(tagName.equals(TAG_ROTATE))
				{
					if(inMatchingLayout){
						int degree = Integer.parseInt(parser.getAttributeValue(0));						
						itemParam.setDegree(degree);
					}		
					
				}
				
				break;
			case XmlPullParser.END_TAG:
				
				tagName = parser.getName();
				if (tagName.equals(TAG_ITEM))
				{
					if(inMatchingLayout){
						layoutParam.addItemParam(itemParam);
						itemParam = null;
					}						
				} else if(tagName.equals(TAG_LAYOUT))
				{
					inMatchingLayout = false;
				}
				break;

			default:
				break;
			}
			eventType = parser.next();
		}
		return layoutParam;
	}


}
