/*
 * Draws a free-form collage and routes touch input to its items. Images in mImageList are painted
 * in onDraw over a background drawable or a white fill, with an optional lace frame on top.
 * Stickers and text in mDrawableList, freehand strokes, and the selection border with its delete
 * and control handles are painted afterwards in dispatchDraw. dispatchTouchEvent hit-tests the
 * items from the top down on press and release, and items report clicks back through onClicked,
 * which sets mSelectedItem; later drags, pinches, handle drags and the onSingle* callbacks
 * transform that one item. setDrawMode(true) must run before strokes, undo and redo work, because
 * it creates the stroke list and the redo stack.
 */
package net.fenvaro.photogrid.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.ui.MainController.DrawControllerFragment;
import net.fenvaro.photogrid.utils.PhotoGridUtil;
import net.fenvaro.photogrid.utils.PhotoGridUtil.EditStatus;
import net.fenvaro.photogrid.xml.LayoutParams;

@SuppressLint("WrongCall")
public class FreeView extends View implements DrawableObject.OnClickListener, EditerView {

    
    private static final String TAG = FreeView.class.getCanonicalName();
    
    /**
     * Keys of each stroke map in mDrawPaths: one holds the stroke's Path, the other the Paint
     * copied from mPathPaint when the stroke began.
     */
    private static final String PATH = "path", PAINT = "paint";
    
    /**
     * maxWidth and maxHeight come from the public constructor and cap the size chosen by setRatio.
     * mWidth and mHeight are refreshed from the view size on every layout and size the white fill
     * and the lace.
     */
    private int maxWidth = 0, maxHeight = 0, mWidth = 0, mHeight = 0;
    
    /**
     * downPosX and downPosY hold the last primary-pointer position and are moved to the current
     * point after every move, so each move applies only the change since the previous event.
     * pointDownPos* track the second finger for two-finger rotation.
     */
    private float downPosX = 0, downPosY = 0, movePosX = 0,
            movePosY = 0, pointDownPosX = 0, pointDownPosY = 0, pointMovePosX = 0,
            pointMovePosY = 0, moveX = 0, moveY = 0;
    
    /**
     * Step factor from the pinch detector, clamped to MIN_SCALE..MAX_SCALE before it is applied to
     * the selection.
     */
    private float scaleFactor = 1;
    
    /**
     * Cleared after the first layout that finds an image list, so images are measured once and not
     * on later layouts.
     */
    private boolean isFirstLayout = true;
    
    /**
     * Image items, drawn in list order in onDraw beneath everything in mDrawableList. setAdapter
     * assigns the caller's list itself, so later edits here change that list.
     */
    private List<DrawableObject> mImageList;
    
    /**
     * Sticker and text items. They are drawn above the images and are hit-tested before them; the
     * last entry is both drawn last and tested first.
     */
    private List<DrawableObject> mDrawableList;
    
    /**
     * Target of moves, scales, rotations and filter results. While it is null, no border or
     * handles are drawn and the transform callbacks do nothing.
     */
    private ItemController mSelectedItem;
    
    /**
     * The two ActionDown flags record which list the press hit, so that ACTION_UP re-tests the
     * same list. isInTouch hides the handles while a finger is down.
     */
    private boolean isStickerActionDown = false, isImageActionDown = false, isInTouch = false;
    
    /**
     * Half extents of the handles: each handle is drawn in a box reaching this far on every side
     * of its anchor point, so it is twice these sizes.
     */
    private int indicatorWidth = 0, indicatorHeight = 0;
    
    private IndicatorDrawable mDeleteIndicator, mControlIndicator;
    
    /**
     * Set when the press lands on a handle. The control flag turns one-finger drags into scale
     * plus rotate. The delete flag makes the release return early without re-testing items.
     */
    private boolean isIndicatorControl = false, isIndicatorDelete = false;
    
    private float mSelectedLineStrokeWidth;
    
    /**
     * Scratch paint that onDraw and dispatchDraw reassign each time; in the stroke loop it points
     * briefly at each stroke's own paint.
     */
    private Paint mMainPaint;
    
    /**
     * In LAYOUT, BACKGROUND, BORDER or STICKER, dispatchTouchEvent refuses every touch.
     */
    private EditStatus mEditState = EditStatus.IDLE;
    
    /**
     * Self reference for ScaleListener, where `this` means the listener rather than the view.
     */
    private FreeView mFreeView;
    
    /**
     * Layout size used to measure images, to bound the background and to size the offscreen stroke
     * layer.
     */
    private int canLayoutWidth, canLayoutHeight;

    
    /**
     * Set by every accepted touch event and cleared by isGotEvent, which reports it only once.
     */
    private boolean gotEvent = false;
    
    private Context mContext;
    
    private ScaleGestureDetector mScaleDetector;
    
    /**
     * 要不要划线，加个标志位，当要保存的时候就不需要划线
     */
    private boolean drawLinesForSelection = true;
    
    /**
     * Stickers currently on the canvas. onStickerAdd compares it with MAX_STICKER_COUNT, and a
     * confirmed handle delete of a sticker lowers it.
     */
    private int mStickerAddedCount = 0;
    
    /**
     * When true, a touch draws a stroke instead of selecting or moving items.
     */
    private boolean inDrawMode = false;
    
    private boolean mIsLace = false;
    
    /**
     * Lace resource ids; they stay -1 until setFrameLace, and onDraw reads them only while mIsLace
     * is true.
     */
    private int mLaceTopRes = -1, mLaceMidRes = -1, mLaceBottomRes = -1;
    
    /**
     * Theme background stretched over the layout size; when it is null, onDraw paints a white
     * rectangle instead.
     */
    private Drawable mBackgroundDrawable;
    
    /** 涂鸦所需字段 */
    
    private List<Map<String, Object>> mDrawPaths;
    
    /**
     * Stroke that ACTION_MOVE is extending. It is null between strokes, so moves in draw mode add
     * nothing until the next press.
     */
    private Path mPath = null;
    
    /**
     * Template for new strokes. Each press copies it, so later colour, width or eraser changes
     * affect only strokes started afterwards.
     */
    private Paint mPathPaint;
    
    /**
     * Number of strokes that undo may still remove. onDrawFinish resets it to 0 while the strokes
     * stay in mDrawPaths, so strokes from a finished session cannot be undone.
     */
    private int mUndoableCount = 0;
    
    /**
     * Strokes taken off by undo, the newest on top. setDrawMode(true) creates it empty, and
     * onDrawFinish sets it to null.
     */
    private Stack<Map<String, Object>> mRedoDrawStack = null;
    
    /**
     * Optional buttons whose enabled state follows undo and redo availability; each update is
     * skipped while a button is unset.
     */
    private ImageButton mUndoButton, mRedoButton;

    private OnChildBeyondTheAbilityControl mOnBeyondTheAbilityCtlListener;
    
    private OnChildClickListener mListener;
    
    /**
     * Passed to every image on each draw to turn its border on or off.
     */
    private boolean mHasItemBorder = true;
    
    private Resources mRes;

    /**
     * The sizes given here are the caps that setRatio fits the requested aspect ratio into.
     */
    public FreeView(Context context, int width, int height) {
        this(context, null);
        maxWidth = width;
        maxHeight = height;
        setBackgroundColor(Color.TRANSPARENT);
    }

    private FreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view renders through a software layer. mImageList stays null until setAdapter, while
        // the sticker list starts empty.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mFreeView = this;
        mDrawableList = new ArrayList<>();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        
        mContext = context;
        mRes = getResources();
        indicatorWidth = mRes.getDimensionPixelSize(R.dimen.indicator_width);
        indicatorHeight = mRes.getDimensionPixelSize(R.dimen.indicator_height);
        // Both handles wrap resource drawables; dispatchDraw positions them around border points
        // on every frame.
        mDeleteIndicator = new IndicatorDrawable(mRes.getDrawable(R.drawable.kx_editer_sticker_delete));
        mControlIndicator = new IndicatorDrawable(mRes.getDrawable(R.drawable.kx_editer_sticker_rotate));
        mSelectedLineStrokeWidth = mRes.getDimensionPixelSize(R.dimen.editer_selected_line_stroke_width);
        
        // Sets up the default brush that every new stroke copies.
        initPathPaint();
    }

    private void initPathPaint() {
        // Default brush: blue, 10-pixel round-capped strokes whose corners a CornerPathEffect of
        // radius 10 rounds off.
        mPathPaint = new Paint();
        mPathPaint.setColor(Color.BLUE);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeWidth(10);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setAntiAlias(true);
        mPathPaint.setPathEffect(new CornerPathEffect(10));
    }

    public void setAdapter(List<DrawableObject> adapter) {
        // Every image reports its clicks to this view. The layout request measures the images only
        // if no earlier layout has already found a list.
        mImageList = adapter;
        if (mImageList != null) {
            for (DrawableObject image : adapter)
                image.setListener(this);
        }
        requestLayout();
    }
    
    /**
     * 设置 是否需要画图片边框
     */
    public void setHasItemBorder(boolean hasItemBorder) {
        mHasItemBorder = hasItemBorder;
        invalidate();
    }
    
    /**
     * 滤镜处理后的新图片
     */
    @Override
    public void onFilterResult(Bitmap result, Uri uri) {
        // Swaps the selected image for a new ImageDrawable built from the filtered bitmap at the
        // same hint rect. The new one keeps the list position, becomes the selection and records
        // the file path resolved from the uri. A selection that is not an image is left as it is.
        if (mSelectedItem != null && mSelectedItem instanceof ImageDrawable) {
            Rect bounds = new Rect(mSelectedItem.getExHintRect());
            ImageDrawable change = new ImageDrawable(mRes, result, bounds);
            change.setListener(this);
            String path = PhotoGridUtil.getRealFilePath(mContext, uri);
            change.setPath(path);
            int index = mImageList.indexOf(mSelectedItem);
            mImageList.set(index, change);
            invalidate();
            mSelectedItem = change;
        }
    }
    
    /**
     * Adds a sticker or text drawable on top of the images and listens for its clicks.
     */
    @Override
    public void addDrawable(DrawableObject dobj) {
        // The item is appended to the end of the list, which is drawn last and tested first on
        // touch.
        dobj.setListener(this);
        mDrawableList.add(dobj);
        invalidate();
    }

    @Override
    public boolean isGotEvent() {
        // Read-and-clear: it returns true once after any accepted touch event, then false until
        // the next one.
        if (gotEvent) {
            gotEvent = false;
            return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Sizes are refreshed on every layout, but images are measured against the layout size
        // only on the first layout after a list exists.
        canLayoutWidth = getWidth();
        canLayoutHeight = getHeight();
        mWidth = getWidth();
        mHeight = getHeight();

        if (isFirstLayout && mImageList != null) {
            for (DrawableObject image : mImageList) {
               image.onMeasure(canLayoutWidth, canLayoutHeight);
            }
            invalidate();
            isFirstLayout = false;
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false declines the whole gesture in these edit states, so none of the handling
        // below runs.
        if (mEditState == EditStatus.LAYOUT || mEditState == EditStatus.BACKGROUND
                || mEditState == EditStatus.BORDER || mEditState == EditStatus.STICKER) {
            return false;
        }
        gotEvent = true;

        // The pinch detector sees every accepted event before the switch, including in draw mode,
        // so a two-finger pinch scales the selection alongside any rotation below.
        mScaleDetector.onTouchEvent(ev);

        int pointCount = ev.getPointerCount();
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isInTouch = true;
                downPosX = ev.getX(0);
                downPosY = ev.getY(0);
                
                // In draw mode, the press starts a new stroke and skips handles and item
                // hit-testing. mDrawPaths is non-null only after setDrawMode(true).
                if (inDrawMode && mDrawPaths != null) {
                    Path path = new Path();
                    // The count is raised before onDrawDo so that the undo button turns on for
                    // this stroke, and the redo history is dropped.
                    mUndoableCount++;
                    onDrawDo();
                    // Copying the paint freezes this stroke's colour, width and mode against later
                    // brush changes.
                    Paint paint = new Paint(mPathPaint);
                    Map<String, Object> drawPath = new HashMap<>();
                    drawPath.put(PATH, path);
                    drawPath.put(PAINT, paint);
                    mDrawPaths.add(drawPath);

                    mPath = path;
                    mPath.moveTo(downPosX, downPosY);
                    break;
                }
                
                // The handles belong to the current selection and are tested first. Item
                // hit-testing below still runs for the same press.
                //是否点中OperationIndicator
                if (mSelectedItem != null) {
                    // It is control indicator
                    if (mControlIndicator.isPressed(MotionEvent.ACTION_DOWN,downPosX, downPosY)) {
                        isIndicatorControl = true;
                     // It is delete indicator
                    } else if (mDeleteIndicator.isPressed(MotionEvent.ACTION_DOWN,downPosX, downPosY)) {
                        isIndicatorDelete = true;
                        // The item is removed only when OK is pressed. An OK on a sticker (3)
                        // decrements the count checked against the nine-sticker limit in
                        // onStickerAdd.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(R.string.hint_to_delete);
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (mSelectedItem.getType() == ItemController.TYPE_STICKER_DRAWABLE) {
                                            mStickerAddedCount -- ;
                                        }
                                        // removeSticker also accepts an image, which it removes
                                        // from mImageList; it clears the selection either way.
                                        removeSticker((DrawableObject) mSelectedItem);
                                    }
                                });
                        builder.setNegativeButton(R.string.exit,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.show();
                    }
                }

                // Stickers and text are tried from the top of the list, and the first hit gets
                // ACTION_DOWN. Images are tried only when no sticker or text item was hit.
                int index = 0;
                //Sticker
                for (index = mDrawableList.size() - 1; index >= 0; index--) {
                    DrawableObject item = mDrawableList.get(index);
                    if (item.isPressed(MotionEvent.ACTION_DOWN,downPosX, downPosY)) {
                        isStickerActionDown = true;
                        break;
                    }
                }
                //Image
                if (!isStickerActionDown) {
                   for (index = mImageList.size() - 1; index >= 0; index--){
                      DrawableObject item = mImageList.get(index);
                      if (item.isPressed(MotionEvent.ACTION_DOWN,downPosX, downPosY)) {
                          isImageActionDown = true;
                          break;
                      }
                   }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger's start is recorded; it anchors two-finger rotation.
                if (ev.getPointerCount() == 2) {
                    pointDownPosX = ev.getX(ev.getActionIndex());
                    pointDownPosY = ev.getY(ev.getActionIndex());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The release point is stored in downPosX and downPosY so that the re-test below
                // uses the position where the finger lifted.
                isInTouch = false;
                downPosX = ev.getX(0);
                downPosY = ev.getY(0);
                // This is the event actually is delete selected sticker
                if (isIndicatorControl || isIndicatorDelete) {
                    isIndicatorControl = false;
                    if (isIndicatorDelete) {
                        isIndicatorDelete = false;
                        // A delete-handle release returns before the reset and redraw below, and
                        // the dialog performs any removal.
                        return true;
                    }
                } else {
                	// Only the list hit on ACTION_DOWN is re-tested, top first, and the first item
                	// whose ACTION_UP test matches stops the search.
                	index = 0;
                    if (isStickerActionDown) {
                      isStickerActionDown = false;
                      for (index = mDrawableList.size() - 1; index >= 0; index--) {
                          DrawableObject item = mDrawableList.get(index);
                          if (item.isPressed(MotionEvent.ACTION_UP,
                                  downPosX, downPosY)) {
                              break;
                          }
                      }
                   }
                  
                   if (isImageActionDown) {
                     isImageActionDown = false;
                     for (index = mImageList.size() - 1; index >= 0; index--){
                        DrawableObject item = mImageList.get(index);
                        if (item.isPressed(MotionEvent.ACTION_UP,
                                downPosX, downPosY)) {
                            break;
                        }
                     }
                   }
                }

                // The position is cleared after release; a one-finger move transforms the
                // selection only while downPosX is non-zero.
                downPosX = 0;
                downPosY = 0;
                if (inDrawMode) {
                    // Ends the stroke, so moves that follow add nothing until the next press.
                    mPath = null;
                } 
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After a finger lifts from a two-finger gesture, the first one-finger move only
                // re-anchors at the current point, because downPosX is zero. The item does not
                // jump by the distance between the fingers.
                downPosX = 0;
                downPosY = 0;
                pointDownPosX = 0;
                pointDownPosY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                movePosX = ev.getX(0);
                movePosY = ev.getY(0);
                
                if (inDrawMode) {
                    if (mPath != null) {
                        // The stroke is extended with straight segments; its paint's
                        // CornerPathEffect rounds the joins when it is drawn.
                        mPath.lineTo(movePosX, movePosY);
                        invalidate();
                    }
                } else {
                    
                    // One finger either moves the selection by the change since the last event,
                    // or, on the control handle, scales and rotates it about its hint-rect centre.
                    // Example: with the centre at (100,100), a previous point of (150,100) is 50
                    // away and a new point of (200,100) is 100 away, giving scale 2 for this step.
                    if (pointCount == 1) {
                        if (downPosX != 0) {
                            moveX = movePosX - downPosX;
                            moveY = movePosY - downPosY;
                            Log.d(TAG, "sticker translate1");
                            if (mSelectedItem != null) {
                                Log.d(TAG, "sticker translate 2");
                                if (isIndicatorControl) {
                                    Rect rect = mSelectedItem.getExHintRect();
                                    int centerX = rect.centerX();
                                    int centerY = rect.centerY();
                                    float distanceOld =  (float) Math.sqrt(Math.pow((centerX - downPosX), 2) + Math.pow((centerY - downPosY), 2));
                                    float distanceNew =  (float) Math.sqrt(Math.pow((centerX - movePosX), 2) + Math.pow((centerY - movePosY), 2));
                                    float scale = distanceNew/ distanceOld;
                                    mSelectedItem.scale(this, scale, scale);
                                    float degrees = PhotoGridUtil.calculateRotateDegrees(centerX, centerY, downPosX,
                                            downPosY, centerX, centerY, movePosX, movePosY);
                                    mSelectedItem.rotate(this, degrees);
                                } else {
                                    mSelectedItem.translate(this, moveX, moveY);
                                }
                            }
                        }

                    } else if (pointCount == 2) {
                        // With two fingers, rotation follows the change in the line between them.
                        // The second finger's anchor is advanced here, and the first finger's
                        // anchor after the switch.
                        movePosX = ev.getX(0);
                        movePosY = ev.getY(0);

                        pointMovePosX = ev.getX(1);
                        pointMovePosY = ev.getY(1);

                        float degrees = PhotoGridUtil.calculateRotateDegrees(downPosX, downPosY,
                                pointDownPosX, pointDownPosY, movePosX, movePosY,
                                pointMovePosX, pointMovePosY);
                        if (mSelectedItem != null) {
                            mSelectedItem.rotate(this, degrees);
                        }
                        pointDownPosX = pointMovePosX;
                        pointDownPosY = pointMovePosY;
                    }
                }
                // The anchor moves to the current point, so every translate, scale and rotate
                // applied above is an increment per event, not a total since the press.
                downPosX = movePosX;
                downPosY = movePosY;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void drawToCanvas(Canvas canvas) {
        // Renders the whole view into the given canvas with the selection border and handles left
        // out, then turns them back on for drawing on screen.
        drawLinesForSelection = false;
        super.draw(canvas);
        drawLinesForSelection = true;    
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is stretched over the layout size; without one, a white rectangle of the
        // current size fills the view.
        if (mBackgroundDrawable != null) {
            mBackgroundDrawable.setBounds(0, 0, canLayoutWidth, canLayoutHeight);
            mBackgroundDrawable.draw(canvas);
        } else {
            mMainPaint = new Paint();
            mMainPaint.setColor(Color.WHITE);
            canvas.drawRect(new Rect(0, 0, mWidth, mHeight), mMainPaint);
        }
        if (mImageList != null){
           // Every image is cast to ImageDrawable and Drawable, so the list must hold only such
           // items. The items are painted in list order, which makes the last one the topmost,
           // matching the reverse hit-test.
           for (DrawableObject image : mImageList){
             ((ImageDrawable)image).needBorder(mHasItemBorder);
              ((Drawable)image).draw(canvas);
           }
        }
        // Lace layout: the top and bottom strips are scaled to the full width, and both use the
        // height of the top bitmap. The middle band is tiled so that a whole number of tiles fills
        // it exactly. Example: width 1000, top bitmap 500x100 gives scale 2 and baseHeight 200.
        // With a view height of 1500, stop is 1300 and leaveHeight is 1100. A 500x150 middle
        // bitmap gives laceHeight 300 and fillNumber 3. Then extraHeight = (1100 - 900) / 3 ≈ 66.7, so
        // three tiles of about 366.7 fill the band.
        if (mIsLace) {
            mMainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mMainPaint.setStyle(Paint.Style.FILL);
            // MULTIPLY combines the lace colours with what lies beneath, so white lace pixels
            // leave the images unchanged while darker ones tint them.
            mMainPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            Bitmap laceBitmap = null;
            // The top, bottom and middle ids set through setFrameLace must decode to bitmaps
            // whenever the lace is on.
            laceBitmap = BitmapFactory.decodeResource(getResources(), mLaceTopRes);
            float scaleRate = (float) mWidth / laceBitmap.getWidth();
            int baseHeight = (int) (laceBitmap.getHeight() * scaleRate);
            // 上花边
            canvas.drawBitmap(laceBitmap, null, new Rect(0, 0, mWidth, baseHeight), mMainPaint);

            // 底花边
            laceBitmap = BitmapFactory.decodeResource(getResources(), mLaceBottomRes);
            canvas.drawBitmap(laceBitmap, null, new Rect(0, mHeight - baseHeight, mWidth, mHeight), mMainPaint);

            int stop = mHeight - baseHeight;
            // 中花边
            laceBitmap = BitmapFactory.decodeResource(getResources(), mLaceMidRes);
            scaleRate = (float) mWidth / laceBitmap.getWidth();
            float laceHeight = laceBitmap.getHeight() * scaleRate;
            float leaveHeight = stop - baseHeight;
            int fillNumber = (int) (leaveHeight / laceHeight);
            float extraHeight = (leaveHeight - (fillNumber * laceHeight)) / fillNumber;
            laceHeight += extraHeight;
            float start = baseHeight;
            // Each pass draws one stretched tile. When the space left is no taller than a tile,
            // the else branch crops the source to the same fraction of its height. When the
            // remainder equals one tile, as at the end of the example, finalH is the full bitmap
            // height.
            while (start < stop) {
                float lastHeight = stop - start;
                if (lastHeight > laceHeight) {
                    canvas.drawBitmap(laceBitmap, null, new RectF(0, start, mWidth, start + laceHeight), mMainPaint);
                } else {
                    int finalH = (int) ((lastHeight / laceHeight) * laceBitmap.getHeight());
                    canvas.drawBitmap(laceBitmap, new Rect(0, 0, laceBitmap.getWidth(), finalH), new RectF(0, start, mWidth, start + lastHeight), mMainPaint);
                }
                start += laceHeight;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Stickers and text are painted after the images and child drawing, in list order, so the
        // last one added or brought forward is on top.
        for (DrawableObject item : mDrawableList) {
            ((Drawable) item).draw(canvas);
        }       
        
        if (mDrawPaths != null) {
            // Strokes go into an offscreen layer the size of the layout. An eraser stroke's
            // DST_OUT then clears only earlier strokes in that layer, not the images and stickers
            // beneath, and restore composites the layer back.
            canvas.saveLayer(new RectF(0, 0, canLayoutWidth, canLayoutHeight), null, 4);
                for (Map<String, Object> drawPath : mDrawPaths) {
                    mMainPaint = (Paint) drawPath.get(PAINT);
                    Path path = (Path) drawPath.get(PATH);
                    canvas.drawPath(path, mMainPaint);
                }
            canvas.restore();
        }
        
        // The border is skipped when the view is rendered through drawToCanvas.
        if (mSelectedItem != null && drawLinesForSelection) {
            mMainPaint = new Paint();
            mMainPaint.setAntiAlias(true);
            mMainPaint.setColor(Color.BLUE);
            mMainPaint.setStrokeWidth(mSelectedLineStrokeWidth);
            mMainPaint.setStrokeCap(Paint.Cap.ROUND);
            // coordinates holds x,y values for drawLines, four per segment. The delete handle is
            // centred on its first point and the control handle on the point at indices 14 and 15.
            float[] coordinates = ((DrawableObject) mSelectedItem).getBorderCoordinate();
            canvas.drawLines(coordinates, mMainPaint);

            // The handles are hidden while a finger is down and reappear on the redraw after
            // release.
            if (!isInTouch) { // Draw delete indicator
                int centerX = (int) coordinates[0];
                int centerY = (int) coordinates[1];
                mDeleteIndicator.setBounds(centerX - indicatorWidth,
                        centerY - indicatorHeight, centerX + indicatorWidth,
                        centerY + indicatorHeight);
                mDeleteIndicator.draw(canvas);
                
                // Draw control indicator
                centerX = (int) coordinates[14];
                centerY = (int) coordinates[15];
                mControlIndicator.setBounds(centerX - indicatorWidth,
                        centerY - indicatorHeight, centerX + indicatorWidth,
                        centerY + indicatorHeight);
                mControlIndicator.draw(canvas);
            }
        }
    }

    @Override
    public void setOnChildBeyondTheAbilityControlListener(OnChildBeyondTheAbilityControl listener) {
        mOnBeyondTheAbilityCtlListener = listener;
    }
    
    @Override
    public void setOnChildClickListener(OnChildClickListener listener){
        mListener = listener;
    }
    
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor gives the ratio since the previous scale event, so each call scales
            // the item by a small step. The clamp therefore limits each step, not the item's total
            // size.
            scaleFactor = detector.getScaleFactor();
            scaleFactor = Math.max(MIN_SCALE, Math.min(scaleFactor, MAX_SCALE));
            if (mSelectedItem != null) {
                mSelectedItem.scale(mFreeView, scaleFactor, scaleFactor);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

    }
    
    @Override
    public void onDrawColorPicked(int color) {
        // Only strokes started after this change use the new colour, because each stroke copies
        // the paint on press.
        mPathPaint.setColor(color);
    }
    
    @Override
    public void onDrawStrokePicked(float stroke) {
        mPathPaint.setStrokeWidth(stroke);
    }
    
    @Override
    public void onDrawModeChanged(DrawControllerFragment.DRAW_MODE mode) {
        // DST_OUT makes a stroke clear the pixels it covers inside the stroke layer; brush mode
        // removes the transfer mode. Any other mode value leaves the paint as it is.
        if (mode == DrawControllerFragment.DRAW_MODE.eraser) {
            mPathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        } else if (mode == DrawControllerFragment.DRAW_MODE.brush) {
            mPathPaint.setXfermode(null);
        }

    }

    @Override
    public void setDrawUndoRedoButtons(ImageButton undo, ImageButton redo) {
        this.mUndoButton = undo;
        this.mRedoButton = redo;
    }
    
    /**
     * Enables undo once at least one stroke exists. A new stroke drops the undone strokes, so
     * redo is disabled here.
     */
    private void onDrawDo() {
        // The redo stack must already exist here; strokes begin only when mDrawPaths exists, which
        // setDrawMode(true) also ensures.
        mRedoDrawStack.clear();
        if (mUndoButton != null && mRedoButton != null) {
            mRedoButton.setEnabled(false);
            if (mUndoableCount > 0) {
                if (!mUndoButton.isEnabled()) {
                    mUndoButton.setEnabled(true);
                }
            }
        }
    }

    @Override
    public void onDrawClean() {
        // Each field is null-checked, so this works even when draw mode was never entered; the
        // strokes are gone for good rather than moved to the redo stack.
        if (mDrawPaths != null)
            mDrawPaths.clear();
        invalidate();
        // Clearing the strokes leaves nothing to undo or redo.
        mUndoableCount = 0;
        if (mRedoDrawStack != null) {
            mRedoDrawStack.clear();
        }
        if (mUndoButton != null) {
            mUndoButton.setEnabled(false);
        }
        if (mRedoButton != null) {
            mRedoButton.setEnabled(false);
        }
    }

    @Override
    public void onDrawUndo() {
        // Example: with strokes A and B and a count of 2, one undo leaves A drawn, B on the redo
        // stack and the count at 1. A second undo turns the undo button off.
        if (mUndoableCount > 0) {
            mUndoableCount --;
            // Undo moves the newest stroke onto the redo stack. mUndoableCount counts the strokes
            // that can still be undone.
            mRedoDrawStack.push(mDrawPaths.remove(mDrawPaths.size() - 1));
        }
        invalidate();
        if (mUndoButton != null) {
            if (!(mUndoableCount > 0)) {
                mUndoButton.setEnabled(false);
            }
        }
        if (mRedoButton != null) {
            if (!mRedoDrawStack.empty()) {
                mRedoButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onDrawRedo() {
        // A new stroke clears this stack through onDrawDo, so redo restores only strokes undone
        // since the last new stroke.
        if (!mRedoDrawStack.empty()) {
            mUndoableCount ++;
            mDrawPaths.add(mRedoDrawStack.pop());
        }
        invalidate();
        if (mRedoButton != null) {
            if (mRedoDrawStack.isEmpty()) {
                mRedoButton.setEnabled(false);
            }
        }
        if (mUndoButton != null) {
            if (mUndoableCount > 0) {
                mUndoButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onDrawFinish(boolean isApply) {
        // The strokes stay in mDrawPaths and are still drawn; only the undo history is dropped.
        // The brush also returns from eraser to normal mode for the next session.
        setDrawMode(false);
        mUndoableCount = 0;
        mRedoDrawStack = null;
        mPathPaint.setXfermode(null);
    }
    
    @Override
    public void onTextDrawableAdd(DrawableObject object) {
        addDrawable(object);
        // The text item becomes the selection. Its callback forwards the drawable's own
        // invalidations to this view, so changes inside the text item trigger a redraw.
        mSelectedItem = (ItemController)object;
        ((TextDrawable)object).setCallback(new TextDrawable.Callback() {
            
            @Override
            public void invalidateDrawable(Drawable who) {
                FreeView.this.invalidate();
            }
        });
    }
    
    @Override
    public void setThemeBackground(Drawable bk) {
        mBackgroundDrawable = bk;
        invalidate();
    }

    @Override
    public void setFrameLace(boolean isLace, int topRes, int midRes, int bottomRes) {
        // The ids are read in onDraw only while isLace is true.
        mIsLace = isLace;
        mLaceTopRes = topRes;
        mLaceMidRes = midRes;
        mLaceBottomRes = bottomRes;
        invalidate();
    }
    
    @Override
    public void onStickerAdd(StickerDrawable sticker) {
        // At the limit, the sticker's bitmap is recycled and only a toast is shown, so the caller
        // must not reuse it. Otherwise it is counted, added on top and selected.
        if (mStickerAddedCount >= MAX_STICKER_COUNT){
            sticker.recycle();
            Toast.makeText(mContext, R.string.toast_stickers_out_of_range,Toast.LENGTH_SHORT).show();
        }else{
            mStickerAddedCount ++ ;
            addDrawable(sticker);
            mSelectedItem = sticker;
        }
    }
    
    @Override
    public void onStickerApply(boolean isApply){
        
    }
    
    @Override
    public void removeSticker(int index) {
        // Removes by position from the sticker and text list only; the sticker count and the
        // selection are left unchanged.
        mDrawableList.remove(index);
        invalidate();
    }
    
    @Override
    public void removeSticker(DrawableObject dobj){
        // An item of any other type is not removed, but the selection is still cleared and the
        // view redrawn.
        if (dobj instanceof ImageDrawable){
           mImageList.remove(dobj);
        }else if ((dobj instanceof StickerDrawable || dobj instanceof TextDrawable)){
           mDrawableList.remove(dobj); 
        }
        mSelectedItem = null;
        invalidate();
    }
    
    @Override
    public void cancelSelection() {
        if (mSelectedItem != null) {
            mSelectedItem = null;
        }
        this.invalidate();
    }

    @Override
    public boolean isItemSelected() {
        return false;
    }
    
    @Override
    public void setDrawMode(boolean drawMode) {
        // Entering draw mode keeps the existing strokes and undo count but always starts a fresh
        // redo stack; leaving it ends any stroke in progress.
        inDrawMode = drawMode;
        if (inDrawMode) {
            if (mDrawPaths == null) {
                mDrawPaths = new ArrayList<>();
            }
            if (mRedoDrawStack != null) {
                mRedoDrawStack = null;
            }
            mRedoDrawStack = new Stack<>();
        } else {
            mPath = null;
        }
    }
    
    @Override
    public boolean isDrawMode() {
        return inDrawMode;
    }
    
    @Override
    public void onSingleFilter() {
        // Filtering is handed to the listener, and nothing happens while none is set.
        if (mOnBeyondTheAbilityCtlListener != null) {
            mOnBeyondTheAbilityCtlListener.onChildFilter();
        }
    }

    @Override
    public void onSingleRotateNinetyDegrees() {
        if (mSelectedItem != null) {
            // The rotation steps of 90, 10 and -10 degrees apply to the selection only; without
            // one, these callbacks do nothing.
            mSelectedItem.rotate(this, 90);
        }
    }

    @Override
    public void onSingleHorizontal() {
    }

    @Override
    public void onSingleSwap() {
    }
    
    @Override
    public void onSingleZoomIn() {
        if (mSelectedItem != null) {
            // This scales the selection by 0.9 per call, making it smaller.
            mSelectedItem.scale(this, 0.9f, 0.9f);
        }
    }

    @Override
    public void onSingleZoomOut() {
        if (mSelectedItem != null) {
            // This scales the selection by 1.1 per call, making it larger.
            mSelectedItem.scale(this, 1.1f, 1.1f);
        }
    }

    @Override
    public void onSingleLeft() {
        if (mSelectedItem != null) {
            // Each nudge moves the selection 10 pixels; negative x is left and negative y is up in
            // view coordinates.
            mSelectedItem.translate(this, -10, 0);
        }
    }

    @Override
    public void onSingleRight() {
        if (mSelectedItem != null) {
            mSelectedItem.translate(this, 10, 0);
        }
    }

    @Override
    public void onSingleUp() {
        if (mSelectedItem != null) {
            mSelectedItem.translate(this, 0, -10);
        }
    }

    @Override
    public void onSingleDown() {
        if (mSelectedItem != null) {
            mSelectedItem.translate(this, 0,10);
        }
    }

    @Override
    public void onSingleRotateTenDegrees() {
        if (mSelectedItem != null) {
            mSelectedItem.rotate(this, 10);
        }
    }

    @Override
    public void onSingleRotateNTenDegrees() {
        if (mSelectedItem != null) {
            mSelectedItem.rotate(this, -10);
        }
    }

    @Override
    public void onSingleControllerReturn(boolean isManualReturn) {
        // The selection is cleared whether or not the return was manual.
        cancelSelection();
    }
    
    /*OnClickListener*/
    @Override
    public void onClicked(ItemController item) {
        // The clicked item becomes the selection, and a click sound plays.
        // drawableMoveToForeground gets the item's own list: mImageList for images, mDrawableList
        // for stickers and text. Only these three types notify mListener.
        mSelectedItem = item;
        playSoundEffect(SoundEffectConstants.CLICK);
        // show indicator; type 2 is an image, 3 a sticker, 4 a text
        if (item.getType() == ItemController.TYPE_FREE_IMAGE_DRAWABLE){
           PhotoGridUtil.drawableMoveToForeground(mImageList, (DrawableObject)item);
           if (mListener != null){
               mListener.onImageDrawableClick((ImageDrawable)item);
           }
        }else if (item.getType() == ItemController.TYPE_STICKER_DRAWABLE){
           PhotoGridUtil.drawableMoveToForeground(mDrawableList, (DrawableObject)item);
           if (mListener != null){
               mListener.onStickerClick((StickerDrawable)item);
           }
        }else if (item.getType() == ItemController.TYPE_TEXT_DRAWABLE){
           PhotoGridUtil.drawableMoveToForeground(mDrawableList, (DrawableObject)item);
           if (mListener != null){
               mListener.onTextClick((TextDrawable)item);
           }
        }
        invalidate();
    }
    
    /* ======================================= 实现IEditerView接口==================================== */
    @Override
    public void setRatio(int ratioWidth, int ratioHeight) {
        // The longer side takes its cap and the other side keeps the ratio, with integer division
        // truncating. Example: maxWidth 1080 and 4:3 give 1080x810; maxHeight 1440 and 3:4 give
        // 1080x1440. Equal ratios give a square of maxWidth. The view must already have layout
        // params.
        int width = 0;
        int height = 0;
        // width == height
        if (ratioWidth == ratioHeight) {
            width = maxWidth;
            height = maxWidth;
        }
        // width > height
        else if (ratioWidth > ratioHeight) {
            width = maxWidth;
            height = maxWidth * ratioHeight / ratioWidth;
        }
        // width < height
        else if (ratioHeight > ratioWidth) {
            width = maxHeight * ratioWidth / ratioHeight;
            height = maxHeight;
        }
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        lp.width = width;
        lp.height = height;
        this.setLayoutParams(lp);
    }

    @Override
    public void setEditStatus(EditStatus state) {
        // IDLE drops the selection only when it is a text item. TEXT and SINGLE keep the
        // selection, and every other state clears it.
        this.mEditState = state;
        // 是空闲
        if (mEditState == EditStatus.IDLE) {
            // 4: text item
            if (mSelectedItem != null && mSelectedItem.getType() == ItemController.TYPE_TEXT_DRAWABLE) {
                cancelSelection();
            }
        // 是否不为 文字布局
        } else if (mEditState != EditStatus.TEXT && mEditState != EditStatus.SINGLE) {
            cancelSelection();
        }
        Log.d(TAG, "setEditStatus() state = " + mEditState.toString());
    }

    @Override
    public void onUnRecoverableRemoveFromActivity() {
        // Only StickerDrawable entries are recycled, in either list, and they are not removed from
        // the lists.
        if (mDrawableList != null) {
            for (DrawableObject dObject : mDrawableList) {
                if (StickerDrawable.class.isInstance(dObject)) {
                    ((StickerDrawable) dObject).recycle();
                }
            }
        }
        if (mImageList != null) {
            for (DrawableObject dObject : mImageList) {
                if (StickerDrawable.class.isInstance(dObject)) {
                    ((StickerDrawable) dObject).recycle();
                }
            }
        }
    }

    @Override
    public void setChildrenLayoutParams(LayoutParams params) {
        
    }
}
