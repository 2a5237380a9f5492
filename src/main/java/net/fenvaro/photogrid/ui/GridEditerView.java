/*
 * Paints a grid editing canvas: a theme drawable or a plain white fill, then, in FIXED mode, the
 * fixed-layout drawables on top. setAdapter stores a list for one MoveMode. onLayout passes the
 * view's size to each fixed item, and dispatchDraw, which View.draw runs after onDraw, paints
 * them. setRatio resizes the view through its layout params. Most of the EditerView operations are
 * empty or return false.
 */
package net.fenvaro.photogrid.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenvaro.photogrid.ui.MainController.DrawControllerFragment;
import net.fenvaro.photogrid.utils.PhotoGridUtil;
import net.fenvaro.photogrid.xml.LayoutParams;

/**
 * 编辑画布
 */
@Deprecated
public class GridEditerView extends View implements EditerView, DrawableObject.OnClickListener {

    private static final String PAINT        = "paint";
    private static final String PATH         = "path";
    private static final String TAG          = GridEditerView.class.getSimpleName();
    /**
     * When null, onDraw fills the view with white instead.
     */
    private Drawable mBackgroundDrawable;
    private Paint              mMainPaint;

    private List<DrawableObject> mFreeImageList;
    private List<DrawableObject> mFixedImageList;
    private List<DrawableObject> mStickerList;

    /**
     * Chooses which list onLayout and dispatchDraw walk; setAdapter sets it.
     */
    private MoveMode mMoveMode = MoveMode.FIXED;

    // no use
    private IndicatorDrawable mControlIndicator;
    private IndicatorDrawable mDeleteIndicator;

    // paint canvas related
    private Paint mPathPaint;
    private Path mPath = null;

    private Context  mContext;
    private Resources mResources;

    private List<Map<String, Object>> mDrawPaths;

    /**
     * setRatio gives the longer side of the view one of these two values.
     */
    private int maxWidth = 0, maxHeight = 0;
    /**
     * Copied from the view size in onLayout and used by onDraw as the background rectangle.
     */
    private int mLayoutWidth = 0, mLayoutHeight = 0;
    private int indicatorWidth = 0, indicatorHeight = 0;

    private boolean inDrawMode = false;

    public GridEditerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets onDraw run for this plain View.
        setWillNotDraw(false);
        // All drawing for this view, including the items' path clips, is done in software instead
        // of with hardware acceleration.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        this.mContext = context;
        mResources = mContext.getResources();
        // Every list starts empty, so onLayout and dispatchDraw can loop over them before
        // setAdapter is called.
        mFixedImageList = new ArrayList<>();
        mFreeImageList = new ArrayList<>();
        mStickerList = new ArrayList<>();
        mDrawPaths = new ArrayList<>();
    }

    public static enum MoveMode {
        FIXED,
        FREE
    }

    /**
     * Only the list for the given mode is replaced, and the other mode's list is kept; a null list
     * empties it. Every item gets this view as its click listener.
     */
    public void setAdapter(List<DrawableObject> adapter, MoveMode moveMode) {
        mMoveMode = moveMode;
        if (mMoveMode == MoveMode.FIXED) {
            mFixedImageList = adapter != null ? adapter : new ArrayList<DrawableObject>();
        } else if (mMoveMode == MoveMode.FREE) {
            mFreeImageList = adapter != null ? adapter : new ArrayList<DrawableObject>();
        }
        if (adapter != null) {
            for (DrawableObject item : adapter) {
                item.setListener(this);
            }
        }
        // requestLayout makes onLayout run again, so the new items get bounds before the
        // invalidate redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mLayoutWidth = getWidth();
        mLayoutHeight = getHeight();
        if (mMoveMode == MoveMode.FIXED) {
            for (DrawableObject item : mFixedImageList) {
                ((FixedImageDrawable) item).measureChildWithMargins(mLayoutWidth, mLayoutHeight);
                Log.d(TAG, "GridEditerView onLayout");
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * For a plain View, draw calls this after onDraw, so the items land on top of the background.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Log.d(TAG, "GridEditerView dispatchDraw 1");
        if (mMoveMode == MoveMode.FIXED) {
            Log.d(TAG, "GridEditerView dispatchDraw 2");
            for (DrawableObject item : mFixedImageList) {
                ((Drawable) item).draw(canvas);
                Log.d(TAG, "GridEditerView dispatchDraw");
            }
        } else if (mMoveMode == MoveMode.FREE) {
            // Nothing is drawn for the items in FREE mode.
            for (DrawableObject item : mFreeImageList) {

            }
        }
    }

    @Override
    public void drawToCanvas(Canvas canvas) {
        // super.draw runs the whole View pass (background, onDraw, then dispatchDraw), so the
        // given canvas gets the same picture as the screen.
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBackgroundDrawable != null) {
            mBackgroundDrawable.setBounds(0, 0, mLayoutWidth, mLayoutHeight);
            mBackgroundDrawable.draw(canvas);
        } else {
            // A new Paint is made on each draw that has no theme background.
            mMainPaint = new Paint();
            mMainPaint.setColor(Color.WHITE);
            canvas.drawRect(new Rect(0, 0, mLayoutWidth, mLayoutHeight), mMainPaint);
        }
    }


    // **********************
    // api concerned methods.
    // **********************

    @Override
    public void setRatio(int hRatio, int vRatio) {
        // Integer division truncates. Example: maxWidth 1000, maxHeight 1200 and ratio 3:4 take
        // the vRatio branch, giving height 1200 and width 1200*3/4 = 900. A ratio of 4:3 gives
        // 1000 by 750, and equal ratios give a maxWidth square.
        int viewWidth = 0, viewHeight = 0;
        if (hRatio == vRatio) {
            viewWidth = maxWidth;
            viewHeight = maxWidth;
        } else if (hRatio > vRatio) {
            viewWidth = maxWidth;
            viewHeight = viewWidth * vRatio / hRatio;
        } else if (vRatio > hRatio) {
            viewHeight = maxHeight;
            viewWidth = viewHeight * hRatio / vRatio;
        }

        // getLayoutParams is null until the view has layout params, for example from its parent,
        // and this line would then throw.
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.width = viewWidth;
        params.height = viewHeight;
        // Setting the params again triggers a new layout at the computed size.
        this.setLayoutParams(params);
    }

    /**
     * From here on, only setThemeBackground changes what the view shows. The other operations are
     * empty or return false.
     */
    @Override
    public void setEditStatus(PhotoGridUtil.EditStatus status) {

    }

    @Override
    public void setDrawUndoRedoButtons(ImageButton btnUndo, ImageButton btnRedo) {

    }


    @Override
    public void onSingleFilter() {

    }

    @Override
    public void onSingleRotateNinetyDegrees() {

    }

    @Override
    public void onSingleHorizontal() {

    }

    @Override
    public void onSingleSwap() {

    }

    @Override
    public void onSingleZoomIn() {

    }

    @Override
    public void onSingleZoomOut() {

    }

    @Override
    public void onSingleLeft() {

    }

    @Override
    public void onSingleRight() {

    }

    @Override
    public void onSingleUp() {

    }

    @Override
    public void onSingleDown() {

    }

    @Override
    public void onSingleRotateTenDegrees() {

    }

    @Override
    public void onSingleRotateNTenDegrees() {

    }

    @Override
    public void onSingleControllerReturn(boolean apply) {

    }

    @Override
    public void onTextDrawableAdd(DrawableObject textDrawable) {

    }

    @Override
    public void onDrawModeChanged(DrawControllerFragment.DRAW_MODE mode) {

    }

    @Override
    public boolean isItemSelected() {
        return false;
    }

    @Override
    public void onUnRecoverableRemoveFromActivity() {

    }

    /**
     * Items get this view as their listener in setAdapter, but a click does nothing here.
     */
    @Override
    public void onClicked(ItemController item) {

    }

    @Override
    public void setChildrenLayoutParams(LayoutParams layoutParam) {

    }

    @Override
    public void setOnChildBeyondTheAbilityControlListener(OnChildBeyondTheAbilityControl listener) {

    }

    @Override
    public void setOnChildClickListener(OnChildClickListener listener) {

    }

    @Override
    public void setThemeBackground(Drawable background) {
        // invalidate is enough because only onDraw uses the drawable; its bounds are reset on
        // every draw.
        mBackgroundDrawable = background;
        invalidate();
    }

    @Override
    public void setFrameLace(boolean isLace, int topRes, int midRes, int bottomRes) {

    }

    @Override
    public void addDrawable(DrawableObject object) {

    }

    @Override
    public void removeSticker(int position) {

    }

    @Override
    public void removeSticker(DrawableObject object) {

    }

    @Override
    public void setDrawMode(boolean drawMode) {

    }

    @Override
    public boolean isDrawMode() {
        return false;
    }

    @Override
    public boolean isGotEvent() {
        return false;
    }


    @Override
    public void cancelSelection() {

    }

    @Override
    public void onDrawColorPicked(int color) {

    }

    @Override
    public void onDrawStrokePicked(float strokeWidth) {

    }

    @Override
    public void onDrawClean() {

    }

    @Override
    public void onDrawUndo() {

    }

    @Override
    public void onDrawRedo() {

    }

    @Override
    public void onDrawFinish(boolean isApply) {

    }

    @Override
    public void onStickerAdd(StickerDrawable stickerDrawable) {

    }

    @Override
    public void onStickerApply(boolean isApply) {

    }

    @Override
    public void onFilterResult(Bitmap bitmap, Uri imageSrc) {

    }
}
