package net.fenvaro.android.xmlparser;

/**
 * Stand-in for the maker's promotion SDK, which can't be had here: one promoted app, plain data.
 */
public class GiftEntity
{

	public String name;
	public String packageName;
}
