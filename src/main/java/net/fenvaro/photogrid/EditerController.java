/*
 * Declares the tool actions and edit status changes an edit module answers; EditerBase extends it,
 * so every edit module handles them.
 */
package net.fenvaro.photogrid;

import net.fenvaro.photogrid.ui.MainController.TextControllerFragment;
import net.fenvaro.photogrid.utils.PhotoGridUtil;

public interface EditerController {
    void editStatusChanged(PhotoGridUtil.EditStatus status);

    void actionChangeBackground();

    void actionChangeBorder();

    void actionChangeLayout();

    void actionItemBorder(boolean show);

    void actionHorizon();

    void actionChangeRatio();

    void actionFilter();

    void actionDraw();

    void actionText(TextControllerFragment.TEXT_EDITING_MODE mode);

    void actionSticker();

}
