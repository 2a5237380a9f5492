/*
 * Ordered list of free-layout item parameters; getItemParam returns null for an index past the end
 * instead of throwing.
 */
package net.fenvaro.photogrid.xml;

import java.util.ArrayList;
import java.util.List;

public class FreeLayoutParams
{

	
	private  List<FreeItemParam> paramList;
	
	public FreeLayoutParams()
	{
		super();
		paramList =new  ArrayList<FreeItemParam>();
	}
	
	public  FreeItemParam getItemParam(int index)
	{
		return index < paramList.size() ? paramList.get(index):null;
	}

	public void addItemParam(FreeItemParam param)
	{
		paramList.add(param);
	}

	
}
