/*
 * Shows one of three panels in the deck_content slot: a first deck listing the constructor's
 * items, a second deck with another list, or a background color picker. Each show method replaces
 * the slot's fragment, puts that step on the child back stack and remembers the new fragment in a
 * shared field. onResume puts the first deck back. The return buttons on the second deck and on
 * the color panel remove the current panel and show the first deck again through the parent
 * fragment. onCreate must run before any show method, because it sets the child fragment manager.
 */
package net.fenvaro.photogrid.ui.MainController;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.List;
import java.util.Map;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.ui.ColorPicker;
import net.fenvaro.photogrid.ui.HListView;
import net.fenvaro.photogrid.ui.OnHListViewItemClickedListener;

@SuppressLint("ValidFragment") 
public class DoubleDeckFragment extends Fragment{

	/**
	 * The panel last placed in deck_content; dismissDeck removes this one.
	 */
	private Fragment fragment;
	private FragmentManager fragmentManager;
	/**
	 * Items and listener for the first deck, kept so that onResume and both return buttons can
	 * rebuild it.
	 */
	private List<? extends Map<String,Object>> mData;
	private OnHListViewItemClickedListener mListener;
	
	public DoubleDeckFragment(){
	}
	
	public DoubleDeckFragment(List<? extends Map<String,Object>> data,OnHListViewItemClickedListener listener){
		mData = data;
		mListener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The decks are nested in this fragment's view, so their transactions go to the child
		// manager. Until onCreate runs the field is null.
		fragmentManager = this.getChildFragmentManager();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this fragment resets the slot to the first deck
		// even if another panel was showing.
		showDeckOne(mData, mListener);
	}
	
	private void showDeckOne(List<? extends Map<String,Object>> data,OnHListViewItemClickedListener listener){
		fragment = new DeckOne(data, listener);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.deck_content, fragment);
		// Each replace is put on the back stack, so popping the child back stack reverts the last
		// one.
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	public void showColorPanel(ColorPicker.RGBListener listener){
		// No initial color is set here, so the picker gets BGColorPicker's field default of 0.
		fragment = new BGColorPicker(listener);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.deck_content, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	public void showDeckTwo(List<? extends Map<String,Object>> data,OnHListViewItemClickedListener listener){
		fragment = new DeckTwo(data, listener);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.deck_content, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * This removal is not put on the back stack. With no panel remembered, the transaction is
	 * begun but never committed.
	 */
	private void dismissDeck(){
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if(fragment != null){
			transaction.remove(fragment);
			transaction.commit();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.editer_double_deck_base, null);
	}
	
	/**
	 * These nested fragments are public static, as the support library requires. They are added to
	 * the child fragment manager, so each reaches its enclosing DoubleDeckFragment through
	 * getParentFragment() and calls dismissDeck and showDeckOne on it.
	 */
	public static class DeckOne extends Fragment{

		/**
		 * Set only by the two-argument constructor; a DeckOne built with no arguments keeps both
		 * fields null.
		 */
		private List<? extends Map<String,Object>> data;
		private OnHListViewItemClickedListener listener;	
		
		public DeckOne(){
		}
		
		public DeckOne(List<? extends Map<String,Object>> data,OnHListViewItemClickedListener listener){
			this.data = data;
			this.listener = listener;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			HListView v = (HListView) inflater.inflate(R.layout.double_deck_one, null);
			
			// Binds the list with the shared item layout, and item clicks go to the listener the
			// parent passed in.
			v.setAdapter(data, R.layout.editer_main_controller_item, listener);
			return v;
		}
		
	}
	
	public static class DeckTwo extends Fragment{

		/**
		 * Kept from onCreateView so that onResume can reach the list.
		 */
		private HListView listView;
		private List<? extends Map<String,Object>> data;
		private OnHListViewItemClickedListener listener;
		
		public DeckTwo(){
		}
		
		public DeckTwo(List<? extends Map<String,Object>> data,OnHListViewItemClickedListener listener){
			this.data = data;
			this.listener = listener;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.editer_double_deck, null);
			ImageButton returnBtn = (ImageButton) v.findViewById(R.id.deck_two_return);
			returnBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The parent is the DoubleDeckFragment whose child manager added this deck.
					// The current panel is removed first, and then the first deck is shown with
					// the parent's stored data and listener.
					final DoubleDeckFragment outer = (DoubleDeckFragment) getParentFragment();
					outer.dismissDeck();
					// A nested class may read the parent's private fields directly.
					outer.showDeckOne(outer.mData, outer.mListener);
				}
			});
			listView = (HListView) v.findViewById(R.id.deck_two_list);
			
			listView.setAdapter(data, R.layout.editer_main_controller_item, listener);
			return v;
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// onResume runs after onCreateView, so listView is already assigned here.
			listView.invalidateItemDecorations();
		}
		
	}
	
	/**
	 * The background variant of ColorPickerFragment, with a return button that goes back to the
	 * first deck.
	 */
	public static class BGColorPicker extends Fragment{

		private ColorPicker.RGBListener mRGBListener;
		private int initColor;
		
		public BGColorPicker(){
		}
		
		public BGColorPicker(ColorPicker.RGBListener listener){
			this.mRGBListener = listener;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.editer_bg_color_panel, null);
			
			final ColorPicker colorPicker = (ColorPicker) v.findViewById(R.id.bg_color_picker);
			colorPicker.setRGBListener(mRGBListener);
			
			colorPicker.setInitColor(initColor);
			
			// Uses the same id, deck_two_return, as DeckTwo's layout, and the same return action.
			ImageButton returnBtn = (ImageButton) v.findViewById(R.id.deck_two_return);
			returnBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final DoubleDeckFragment outer = (DoubleDeckFragment) getParentFragment();
					outer.dismissDeck();
					outer.showDeckOne(outer.mData, outer.mListener);
				}
			});
			
			return v;
		}
		
		public void setInitColor(int color){
			initColor = color;
		}
	}
	
}
