/*
 * Defines what each edit mode module must do for EditerActivity: take the container, picked Uris
 * and tool controller in init, then answer resume, unconsumed touches, filter results and save
 * requests, and, through its parent interfaces, tool actions and shakes.
 */
package net.fenvaro.photogrid;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.fenvaro.photogrid.ui.MainController.IMainController;

public interface EditerBase extends EditerController,
        ShakeDetector.OnShakeListener {

    void init(EditerActivity activity, View view, ArrayList<Uri> items,
            IMainController maincontroller);
    void unRecoverableRemoveFromActivity();

    void afterSuperOnResume();

    boolean detectedTouchEvent(MotionEvent event);

    void saveBitmap(String dir, String resolution, Bitmap.CompressFormat compressFormat,
            boolean isShowingWatermark, String watermarkText, Typeface font, float textSize,
            int textColor, ContentResolver contentResolver);

    void doAfterBitmapSaved();

    void onFilterResult(Bitmap bitmap, Uri result);

}
