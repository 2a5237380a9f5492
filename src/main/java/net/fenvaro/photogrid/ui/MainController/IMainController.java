/*
 * Declares the operations a main editing controller offers: the layout, background, frame and
 * ratio decks for an EditerView, the single-item controller, the draw bar, the sticker box and the
 * text panels, each with the listener for its results, plus hooks for swap changes and returning
 * to idle.
 */
package net.fenvaro.photogrid.ui.MainController;

import java.util.List;

import net.fenvaro.photogrid.ui.EditerView;
import net.fenvaro.photogrid.utils.PhotoGridUtil;
import net.fenvaro.photogrid.xml.LayoutParams;

public interface IMainController {
	public void showLayoutDeck(int layoutType,EditerView mEditerView,List<LayoutParams> params);
	public void showBackgroundDeck(EditerView mEditerView);
	public void showSingleController(SingleControllerFragment.OnSingleControlListener listener,PhotoGridUtil.EditMode mode);
	public void showFrameDeck(EditerView mEditerView);
	public void showRatioDeck(EditerView mEditerView);
	public void showDrawControlBar(DrawControllerFragment.OnDrawControllerChangedListener listener);
	public void showStickerBox(StickerBoxThemeFragment.OnStickerAddListener mListener);
	/**
	 * Overloaded by listener type: one takes the listener for added text drawables, the other the
	 * listener for text control changes.
	 */
	public void showTextControlPanel(TextControllerFragment.OnTextDrawableAddListener listener);
	public void showTextControlPanel(TextControllerFragment.OnTextControlerChangedListener listener);
	public void onSwapChanged();
	public void statusToIdle();
}
