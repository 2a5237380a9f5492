/*
 * Hosts a ColorPicker view as a fragment. The listener from the constructor and the color from
 * setInitColor are held in fields and handed to the picker in onCreateView, so setInitColor must
 * be called before the view is created.
 */
package net.fenvaro.photogrid.ui.MainController;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.ui.ColorPicker;

@SuppressLint("ValidFragment") 
public class ColorPickerFragment extends Fragment {
	
	private ColorPicker.RGBListener mRGBListener;
	private int initColor;
	
	/**
	 * Used when the system re-creates the fragment, which leaves the listener null.
	 */
	public ColorPickerFragment(){
	}
	
	public ColorPickerFragment(ColorPicker.RGBListener listener){
		this.mRGBListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.editer_color_panel, null);
		
		final ColorPicker colorPicker = (ColorPicker) v.findViewById(R.id.color_picker);
		colorPicker.setRGBListener(mRGBListener);
		
		colorPicker.setInitColor(initColor);
		
		return v;
	}
	
	public void setInitColor(int color){
		initColor = color;
	}
}
