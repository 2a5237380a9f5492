package net.fenvaro.photogrid.ui;

/**
 * Contract for items on the editing canvas: measured against the parent, hit-tested by action and
 * point, exposing border coordinates, click state and a click callback.
 */
public interface DrawableObject {
	public enum DrawableAction {
		IDLE, TRANSLATE, ROTATE, SCALE
	}
	
	public interface OnClickListener {
		public void onClicked(ItemController current);
	}
	
	public void onMeasure(int parentWidth, int parentHeight);
	
	public boolean isPressed(int action, float x, float y);
	
	public void setListener(OnClickListener listener);
	
	public float[] getBorderCoordinate();
	
	public boolean isClicked();
}
