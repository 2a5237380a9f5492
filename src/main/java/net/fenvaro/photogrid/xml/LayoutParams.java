package net.fenvaro.photogrid.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * One fixed layout: its padding and item margin in pixels, and its cells in order.
 */
public class LayoutParams
{

	private int padding;
	private int margin;
	private List<FixedItemParam> paramList;

	public LayoutParams()
	{
		super();
		paramList = new ArrayList<FixedItemParam>();
	}

	public int getPadding()
	{
		return padding;
	}

	public void setPadding(int padding)
	{
		this.padding = padding;
	}

	public int getMargin()
	{
		return margin;
	}

	public void setMargin(int margin)
	{
		this.margin = margin;
	}

	/**
	 * An index at or past the end returns null. A negative index still throws from the list.
	 */
	public FixedItemParam getItemParam(int index)
	{
		return index < paramList.size() ? paramList.get(index) : null;
	}

	public void addItemParam(FixedItemParam param)
	{
		paramList.add(param);
	}
}
