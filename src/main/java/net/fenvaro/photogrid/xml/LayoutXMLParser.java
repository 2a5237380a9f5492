/*
 * Names the tags, attributes, clip shapes and clip modes of the layout XML and declares two
 * parsing entry points. One reads every fixed layout from a stream, scaling dp values by a display
 * density; the other picks the free layout whose first attribute equals a given item count.
 */
package net.fenvaro.photogrid.xml;

import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public interface LayoutXMLParser
{
	public final static String ATTRIBUTE_ID = "id";
	public final static String ATTRIBUTE_PADDING = "padding";
	public final static String ATTRIBUTE_MARGIN = "margin";
	public final static String ATTRIBUTE_X = "x";
	public final static String ATTRIBUTE_Y = "y";
	public final static String ATTRIBUTE_WIDTH = "width";
	public final static String ATTRIBUTE_HEIGHT = "height";
	public final static String ATTRIBUTE_VERTEX = "vertex";
	public final static String ATTRIBUTE_MODE = "mode";
				
	
	public final static String TAG_LAYOUTS = "layouts";
	public final static String TAG_LAYOUT = "layout";
	public final static String TAG_ITEM = "item";
	public final static String TAG_COORDINATE = "coordinate";
	public final static String TAG_MEASURE = "measure";
	public final static String TAG_ROTATE = "rotate";
	public final static String TAG_CLIPSHADER = "clipShader";
	public final static String TAG_MODE = "clipMode";
	
	/**
	 * FixedItemParam compares against these to choose the clip path shape.
	 */
	public final static String SHADER_RECT = "rect";
	public final static String SHADER_CIRCLE = "circle";
	public final static String SHADER_POLYGON = "polygon";
	
	public final static String MODE_INNER = "inner";
	public final static String MODE_OUTER = "outer";
	
	
	
	public List<LayoutParams> parse(InputStream input, float density) throws Exception;

	public FreeLayoutParams parse(XmlPullParser parser, int count) throws Exception;


}
