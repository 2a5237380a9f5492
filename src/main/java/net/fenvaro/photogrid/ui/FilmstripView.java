/*
 * A LinearLayout editing surface that builds photo cell views from a ListAdapter, floats sticker
 * and text drawables above them, and records freehand strokes on top of both. Touches go through
 * dispatchTouchEvent first. In draw mode they extend the current stroke. Otherwise they move,
 * scale or rotate mSelectedItem, or trigger the delete and rotate indicators, and whatever is not
 * consumed is passed on to the child cells. Painting runs in layers: onDraw paints the background
 * and lace, then dispatchDraw draws the cells, the drawables, the strokes and finally the
 * selection outline. Draw mode state (mDrawPaths, mRedoDrawStack, mUndoableCount) is only usable
 * after setDrawMode(true). The parent scroll view reports scroll offsets, which shift stroke
 * points and new drawables into content coordinates.
 */
package net.fenvaro.photogrid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.ui.MainController.DrawControllerFragment;
import net.fenvaro.photogrid.utils.PhotoGridUtil;
import net.fenvaro.photogrid.utils.PhotoGridUtil.EditStatus;

/**
 * Carries out the EditerView commands for the selected item and takes scroll offsets from its
 * parent through OnScrollViewListener.
 */
public class FilmstripView extends LinearLayout implements
        EditerView,
        IScrollView.OnScrollViewListener {
    private static final String TAG = FilmstripView.class.getSimpleName();

    /**
     * Keys of each stroke map in mDrawPaths: PATH holds the Path and PAINT holds that stroke's own
     * Paint.
     */
    private static final String PATH = "path";
    private static final String PAINT = "paint";

    private Context mContext;

    private ListAdapter mAdapter;

    private EditerView.OnChildClickListener mOnChildClickListener;
    private EditerView.OnChildBeyondTheAbilityControl mOnBeyondTheAbilityCtlListener;

    private Drawable mBackgroundDrawable;
    private int mLayoutWidth, mLayoutHeight;
    /**
     * The lace resource ids below are passed to GroupView.drawFrameLace only while mIsLace is
     * true.
     */
    private boolean mIsLace = false;
    private int mLaceTopRes, mLaceMidRes, mLaceBottomRes;
    /**
     * Selection that most commands act on. It is either a cell view from the adapter or a
     * DrawableObject, and getType() picks the behaviour in touch handling and drawing.
     */
    private ItemController mSelectedItem;

    /**
     * Scratch paint that onDraw and dispatchDraw reassign or recreate on every pass, so it keeps
     * no settings between frames.
     */
    private Paint mMainPaint;

    private float mSelectedLineStrokeWidth;

    private EditStatus mEditState = EditStatus.IDLE;

    /**
     * Floating stickers and text in paint order; the last entry is drawn on top, so hit tests walk
     * the list from the end.
     */
    private List<DrawableObject> mDrawableList;
    /**
     * Counts stickers only and is compared with MAX_STICKER_COUNT in onStickerAdd; text drawables
     * are not counted.
     */
    private int mStickerAddedCount = 0;
    private IndicatorDrawable mDeleteIndicator;
    private IndicatorDrawable mControlIndicator;

    /**
     * Half sizes of an indicator icon: its bounds reach this far on each side of the anchor point,
     * so the icon is twice as wide and high.
     */
    private int indicatorWidth = 0, indicatorHeight = 0;

    /**
     * Swap state: onSingleSwap sets isSwap and remembers the first cell's image, and the next cell
     * tap in the setAdapter listener uses it.
     */
    private boolean isSwap = false;
    private Drawable mSwapFirst = null;
    private Drawable mSwapSecond = null;
    /**
     * Hit rect of the last tapped cell, in this view's coordinates; dispatchDraw outlines it when
     * a cell is selected.
     */
    private Rect mSelectedItemRect = new Rect();

    private ScaleGestureDetector mScaleDetector;
    /**
     * Per-callback scale factor from the detector after clamping; each onScale applies it once
     * more, so the effect builds up over the gesture.
     */
    private float mScaleFactor = 1.0f;

    /**
     * downPosX/downPosY hold the previous pointer position and are moved forward on every move, so
     * each move applies only the delta since the last event. A value of 0 marks that no start
     * point is recorded.
     */
    private float downPosX = 0f, downPosY = 0f, movePosX = 0f, movePosY = 0f;
    private float moveX = 0f, moveY = 0f;
    /**
     * Last known position of the second pointer, used as the old end of the two-finger rotation
     * line.
     */
    private float pointDownPosX = 0f, pointDownPosY = 0f;
    private float pointMovePosX = 0f, pointMovePosY = 0f;

    /**
     * isAction records that a gesture changed the selection, which makes ACTION_UP consume the
     * event so children do not also see a click.
     */
    private boolean isStickerClicked = false, isAction = false, isTwoPointTouch = false;
    private boolean isInTouch = false;
    private boolean isIndicatorControl = false, isIndicatorDelete = false;
    /**
     * gotEvent is raised on every dispatched touch and read once through isGotEvent.
     * drawLinesForSelection is false only while drawToCanvas is running.
     */
    private boolean gotEvent = false, drawLinesForSelection = true;

    /**
     * Time of the last ACTION_DOWN, used to tell a quick tap from a longer press.
     */
    private long mDownEventTime = 0;

    private boolean inDrawMode = false;

    /**
     * All strokes in draw order. The list is created on the first setDrawMode(true) and survives
     * onDrawFinish, so finished strokes keep rendering.
     */
    private List<Map<String, Object>> mDrawPaths;
    private Path mPath = null;
    private Paint mPathPaint;
    /**
     * How many of the newest strokes in mDrawPaths the current session may undo; strokes from
     * earlier sessions are not counted.
     */
    private int mUndoableCount = 0;
    private ImageButton mUndoButton, mRedoButton;
    /**
     * Strokes taken off by undo, waiting for redo. Null outside draw mode.
     */
    private Stack<Map<String, Object>> mRedoDrawStack = null;
    /**
     * Current scroll offsets, added to touch points so strokes and new drawables land in content
     * coordinates instead of screen coordinates.
     */
    private float mInDrawOffsetY = 0;
    private float mInDrawOffsetX = 0;

    /**
     * Passed as the view argument to scale() from inside ScaleListener.
     */
    private FilmstripView mFilmstripView = this;

    public FilmstripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // LinearLayout skips onDraw unless this flag is cleared, and onDraw paints the background
        // and lace.
        setWillNotDraw(false);

        mDrawableList = new ArrayList<DrawableObject>();

        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleListener());
        Resources res = getResources();
        // Indicator sizes and the outline width come from dimension resources, so they are in
        // pixels for the current density.
        indicatorWidth = res.getDimensionPixelSize(R.dimen.indicator_width);
        indicatorHeight = res.getDimensionPixelSize(R.dimen.indicator_height);
        mDeleteIndicator = new IndicatorDrawable(
                res.getDrawable(R.drawable.kx_editer_sticker_delete));
        mControlIndicator = new IndicatorDrawable(
                res.getDrawable(R.drawable.kx_editer_sticker_rotate));
        mSelectedLineStrokeWidth = res
                .getDimensionPixelSize(R.dimen.editer_selected_line_stroke_width);

        initPathPaint();
    }

    /**
     * Template for new strokes. Each stroke gets a copy at ACTION_DOWN, so later color, width or
     * mode changes affect only strokes drawn after them.
     */
    private void initPathPaint() {
        mPathPaint = new Paint();
        mPathPaint.setColor(Color.BLUE);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeWidth(10);
        mPathPaint.setStrokeCap(Cap.ROUND);
        mPathPaint.setAntiAlias(true);
        mPathPaint.setPathEffect(new CornerPathEffect(10));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Cached size, used for the background bounds, the lace and the stroke layer rectangle.
        mLayoutWidth = getWidth();
        mLayoutHeight = getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Makes one view per adapter item up front with no recycling and adds each as a child. Views
     * already present stay, so a second call appends after them. A null adapter adds nothing but
     * still requests a layout.
     */
    public void setAdapter(ListAdapter adapter) {
        if (adapter != null) {
            mAdapter = adapter;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                final View v = mAdapter.getView(i, null, this);
                final int position = i;

                // Does nothing unless a child click listener is set. The listener is told about
                // the tap, including the current isSwap, before any swap is carried out.
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mOnChildClickListener != null) {
                            mOnChildClickListener.onEXImageViewClick(null, v, position,
                                    mAdapter.getItemId(position), isSwap);

                            // getHitRect gives the child's bounds in this view's coordinates,
                            // which is where the outline is drawn.
                            v.getHitRect(mSelectedItemRect);

                            // Completes a swap: the tapped cell gets the remembered first image
                            // and the previously selected cell gets the tapped one. Tapping the
                            // same cell again ends the swap without changing anything.
                            if (isSwap) {
                                if (mSelectedItem != v) {
                                    mSwapSecond = ((ExImageView) v)
                                            .getDrawable();
                                    ((ExImageView) mSelectedItem)
                                            .setImageDrawable(mSwapSecond);
                                    ((ExImageView) v)
                                            .setImageDrawable(mSwapFirst);
                                }
                                isSwap = false;
                            }

                            // The tapped view becomes the selection, so every adapter view has to
                            // implement ItemController, and swapping also needs ExImageView.
                            mSelectedItem = (ItemController) v;

                            invalidate();
                        }
                    }
                });
                addView(v);
            }
        }
        requestLayout();

    }

    public boolean isChildSelected() {
        return (mSelectedItem != null);
    }

    @Override
    public void onFilterResult(Bitmap result, Uri uri) {
        // Only a selected ExImageView cell takes the filtered bitmap; uri is not used and stickers
        // or text are left unchanged.
        if (mSelectedItem != null) {
            if (mSelectedItem instanceof ExImageView) {
                ((ExImageView) mSelectedItem).setImageBitmap(result);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Handles gestures before the children see them and returns true to keep the gesture unless a
     * branch returns earlier.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.d(TAG, "dispatchTouchEvent enter");
        boolean isViewSelected = false;
        gotEvent = true;
        // While a swap is pending, events skip all editing so that the next tap reaches the cell
        // click listeners.
        if (isSwap) {
            return super.dispatchTouchEvent(event);
        }

        // The scale detector sees every event, so a pinch can scale the selection at the same time
        // as the move handling below runs.
        mScaleDetector.onTouchEvent(event);

        int pointerCount = event.getPointerCount();
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "dispatchTouchEvent ACTION_DOWN ++++");
                mDownEventTime = event.getEventTime();

                isInTouch = true;
                downPosX = event.getX(0);
                downPosY = event.getY(0);

                // Starts a stroke. The undo count is raised before onDrawDo so that onDrawDo can
                // enable undo. Example: a down at (100, 50) with a vertical scroll offset of 300
                // starts the path at (100, 350).
                if (inDrawMode && mDrawPaths != null) {
                    Path path = new Path();
                    mUndoableCount++;
                    onDrawDo();
                    Paint paint = new Paint(mPathPaint);
                    Map<String, Object> drawPath = new HashMap<String, Object>();
                    drawPath.put(PATH, path);
                    drawPath.put(PAINT, paint);
                    mDrawPaths.add(drawPath);
                    mPath = path;
                    mPath.moveTo(downPosX + mInDrawOffsetX, downPosY + mInDrawOffsetY);
                }

                // type 1: image view
                if (mSelectedItem != null
                        && mSelectedItem.getType() == ItemController.TYPE_EX_IMAGE_VIEW)
                    isViewSelected = true;
                // A selected cell skips indicator and sticker hit tests; these run only with no
                // selection or a sticker or text selected.
                if (!isViewSelected) {
                    // when Text or Sticker selected
                    if (mSelectedItem != null) {
                        // touch rotate icon
                        if (mControlIndicator.isPressed(MotionEvent.ACTION_DOWN, downPosX, downPosY)) {
                            isIndicatorControl = true;
                        } else if (mDeleteIndicator.isPressed(MotionEvent.ACTION_DOWN, downPosX,
                                downPosY)) {
                            // touch delete icon
                            isIndicatorDelete = true;
                            // Removal waits for the dialog's positive button; isIndicatorDelete
                            // makes the matching ACTION_UP return early.
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    mContext);
                            builder.setMessage(R.string.hint_to_delete);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            // Only stickers (3) and text (4) are removed this way;
                                            // photo cells are not. Only stickers are counted.
                                            if (mSelectedItem.getType() == ItemController.TYPE_STICKER_DRAWABLE
                                                    || mSelectedItem.getType() == ItemController.TYPE_TEXT_DRAWABLE) {
                                                if (mSelectedItem.getType() == ItemController.TYPE_STICKER_DRAWABLE) {
                                                    mStickerAddedCount--;
                                                }
                                                // removeSticker also clears mSelectedItem.
                                                removeSticker((DrawableObject) mSelectedItem);
                                            }
                                        }
                                    });
                            builder.setNegativeButton(R.string.exit,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                        }
                                    });

                            builder.show();
                        }
                    }

                    // look for whether inside stickers
                    for (int i = mDrawableList.size() - 1; i >= 0; i--) {
                        DrawableObject sticker = mDrawableList.get(i);
                        if (sticker.isPressed(MotionEvent.ACTION_DOWN, downPosX, downPosY)) {
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "dispatchTouchEvent move");
                movePosX = event.getX(0);
                movePosY = event.getY(0);
                if (!inDrawMode) {
                    if (pointerCount == 1) {
                        // The single-pointer move is skipped while the start point is zero. The
                        // assignment after the branch then re-seeds the start, so the first move
                        // after a pointer-up or cancel only records a position.
                        if (downPosX != 0f) {
                            moveX = movePosX - downPosX;
                            moveY = movePosY - downPosY;
                            if (mSelectedItem != null) {
                                // Dragging the rotate icon of a sticker or text scales it by the
                                // change in distance from its hint rect center and rotates it
                                // around that center.
                                if ((mSelectedItem.getType() == ItemController.TYPE_STICKER_DRAWABLE || mSelectedItem
                                        .getType() == ItemController.TYPE_TEXT_DRAWABLE)
                                        && isIndicatorControl) {
                                    // for stickers
                                    // sticker add deflating and rotating
                                    Rect rectSticker = mSelectedItem
                                            .getExHintRect();

                                    int xFix = rectSticker.centerX();
                                    int yFix = rectSticker.centerY();

                                    float distanceOld = (float) Math
                                            .sqrt(Math.pow(xFix - downPosX, 2)
                                                    + Math.pow(yFix - downPosY, 2));
                                    float distanceNew = (float) Math
                                            .sqrt(Math.pow(xFix - movePosX, 2)
                                                    + Math.pow(yFix - movePosY, 2));

                                    // Example: center (200, 200), previous point (300, 200), new
                                    // point (350, 200) gives 100 and 150, so scale is 1.5 for this
                                    // step. Steps multiply because the start point moves forward
                                    // after each event.
                                    float scale = distanceNew
                                            / distanceOld;

                                    mSelectedItem.scale(this, scale, scale);

                                    // The center is the fixed end of both the old line and the new
                                    // line, so the angle is measured around it.
                                    float degrees = PhotoGridUtil.calculateRotateDegrees(
                                            xFix, yFix,
                                            downPosX,
                                            downPosY,
                                            xFix,
                                            yFix,
                                            movePosX,
                                            movePosY);
                                    
                                    mSelectedItem.rotate(this, degrees);
                                } else {
                                    // for text and stickers
                                    // translate
                                    mSelectedItem.translate(this, moveX, moveY);
                                    Log.d(TAG, "dispatchTouchEvent translate");
                                }

                                isAction = true;
                            }
                        }
                    } else if (pointerCount == 2) {
                        // Two fingers rotate by the angle between the line through both old
                        // positions and the line through both new ones; the second pointer's old
                        // end was recorded at ACTION_POINTER_DOWN.
                        isTwoPointTouch = true;
                        pointMovePosX = event.getX(1);
                        pointMovePosY = event.getY(1);

                        float degrees = PhotoGridUtil.calculateRotateDegrees(
                                downPosX, 
                                downPosY,
                                pointDownPosX,
                                pointDownPosY,
                                movePosX,
                                movePosY,
                                pointMovePosX,
                                pointMovePosY);
                        if(mSelectedItem != null){
                            mSelectedItem.rotate(this, degrees);
                            isAction = true;
                        }

                        // Moving the second pointer's old end forward keeps the next rotation
                        // incremental.
                        pointDownPosX = pointMovePosX;
                        pointDownPosY = pointMovePosY;
                    }
                    downPosX = movePosX;
                    downPosY = movePosY;
                } else {
                    Log.d(TAG, "dispatchTouchEvent move draw");
                    // Strokes are consumed here and never reach the children; mPath is null if
                    // draw mode began in the middle of a gesture.
                    if (mPath != null) {
                        mPath.lineTo(movePosX + mInDrawOffsetX, movePosY + mInDrawOffsetY);
                        invalidate();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "dispatchTouchEvent ACTION_CANCEL ++++");
            // ACTION_CANCEL falls through to here and shares the reset, but the branches below
            // refuse to consume it as a finished stroke, a tap or an action.
            case MotionEvent.ACTION_UP:
                // The time between the down event and this one, from the events' own times.
                long pressDuration = event.getEventTime() - mDownEventTime;
                isInTouch = false;
                // The lift position is used for the sticker hit test below.
                downPosX = event.getX(0);
                downPosY = event.getY(0);
                // Ends an indicator gesture. A delete tap is consumed outright because its dialog
                // is still open.
                if (isIndicatorControl || isIndicatorDelete) {
                    isIndicatorControl = false;
                    if (isIndicatorDelete) {
                        isIndicatorDelete = false;
                        return true;
                    }
                } else {
                    isStickerClicked = false;
                    // look for whether inside stickers
                    for (int i = mDrawableList.size() - 1; i >= 0; i--) {
                        DrawableObject sticker = mDrawableList.get(i);
                        // Hit test with ACTION_UP from the top down; the result is whatever the
                        // drawable reports from isClicked.
                        if (sticker.isPressed(MotionEvent.ACTION_UP, downPosX, downPosY)) {
                            isStickerClicked = sticker.isClicked();
                            break;
                        }
                        isStickerClicked = false;
                    }
                }
                // Cleared so that no move is applied until the next ACTION_DOWN records a start.
                downPosX = 0f;
                downPosY = 0f;
                // The branches are checked in this order: finished stroke, quick tap on a selected
                // cell, a finished edit action, a sticker click, the end of a two-finger touch.
                // Only the cases that fall through reach the children.
                if (inDrawMode && MotionEvent.ACTION_CANCEL != action) {
                    mPath = null;
                    invalidate();
                    return true;
                } else if (pressDuration < 500 &&
                        MotionEvent.ACTION_CANCEL != action &&
                        mSelectedItem != null &&
                        mSelectedItem.getType() == ItemController.TYPE_EX_IMAGE_VIEW) {
                    gotEvent = false;
                    isAction = false;
                    return false;
                } else if (isAction && MotionEvent.ACTION_CANCEL != action) {
                    isAction = false;
                    return true;
                } else if (isStickerClicked) {
                    return true;
                } else if (isTwoPointTouch) {
                    isTwoPointTouch = false;
                    return true;
                }
                // Anything unhandled falls through to the children, which is how a lift on a cell
                // reaches its click listener.
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointerCount == 2) {
                    // getActionIndex gives the pointer that just went down; only the case of
                    // exactly two pointers is recorded.
                    pointDownPosX = event.getX(event.getActionIndex());
                    pointDownPosY = event.getY(event.getActionIndex());
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Zeroing both starts makes the next move re-seed instead of jumping by the
                // distance between fingers.
                downPosX = 0f;
                downPosY = 0f;

                pointDownPosX = 0f;
                pointDownPosY = 0f;
                return true;
            default:
                break;
        }
        // The children's result is ignored, so this view keeps receiving the rest of the gesture.
        super.dispatchTouchEvent(event);
        return true;
    }

    @Override
    public void drawToCanvas(Canvas canvas) {
        // Renders the whole view into an external canvas with no outline or indicators; the flag
        // is restored right after the draw pass.
        drawLinesForSelection = false;
        // draw without the selection lines
        super.draw(canvas);
        drawLinesForSelection = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background drawable is stretched to the cached layout size; without one the view is
        // filled white.
        if (mBackgroundDrawable != null) {
            mBackgroundDrawable.setBounds(0, 0, mLayoutWidth, mLayoutHeight);
            mBackgroundDrawable.draw(canvas);
        } else {
            mMainPaint = new Paint();
            mMainPaint.setColor(Color.WHITE);
            canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), mMainPaint);
        }
        if (mIsLace) {
            // The lace is painted over the background and under the cells, which dispatchDraw
            // draws later.
            GroupView.drawFrameLace(canvas, getResources(), mLaceTopRes, mLaceMidRes,
                    mLaceBottomRes, mLayoutWidth, mLayoutHeight);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Each DrawableObject in the list has to be a Drawable, and later entries paint over
        // earlier ones.
        for (DrawableObject sticker : mDrawableList) {
            ((Drawable) sticker).draw(canvas);
        }

        if (mDrawPaths != null) {
            Log.d(TAG, "dispatchDraw mLayoutWidth = " + mLayoutWidth + " ");
            // 4: layer with alpha channel
            canvas.saveLayer(new RectF(0, 0, mLayoutWidth, mLayoutHeight), null, 4);
            for (Map<String, Object> item : mDrawPaths) {
                mMainPaint = (Paint) item.get(PAINT);
                Path path = (Path) item.get(PATH);
                canvas.drawPath(path, mMainPaint);
            }
            canvas.restore();
        }

        if (mSelectedItem != null && drawLinesForSelection) {
            mMainPaint = new Paint();
            mMainPaint.setAntiAlias(true);
            mMainPaint.setColor(Color.BLUE);
            mMainPaint.setStrokeCap(Cap.ROUND);
            mMainPaint.setStrokeWidth(mSelectedLineStrokeWidth);
            if (mSelectedItem.getType() == ItemController.TYPE_EX_IMAGE_VIEW) {
                int l = mSelectedItemRect.left;
                int r = mSelectedItemRect.right;
                int t = mSelectedItemRect.top;
                int b = mSelectedItemRect.bottom;
                // Four segments of four values each: top edge, left edge, bottom edge, right edge.
                float[] pts = {
                        l, t,
                        r, t,
                        l, t,
                        l, b,
                        l, b,
                        r, b,
                        r, t,
                        r, b
                };
                canvas.drawLines(pts, mMainPaint);
            } else if (mSelectedItem.getType() == ItemController.TYPE_STICKER_DRAWABLE
                    || mSelectedItem.getType() == ItemController.TYPE_TEXT_DRAWABLE) {
                // The delete icon is anchored at pts[0..1] and the rotate icon at pts[14..15], so
                // the border array needs at least 16 values.
                float[] pts = ((DrawableObject) mSelectedItem).getBorderCoordinate();
                canvas.drawLines(pts, mMainPaint);
                // The icons are hidden while a finger is down, but their bounds stay as last
                // drawn, which is what the next ACTION_DOWN tests.
                if (!isInTouch) {
                    // for stickers
                    // delete
                    int cenX = (int) pts[0];
                    int cenY = (int) pts[1];
                    // Example: anchor (100, 80) with half sizes 20 gives bounds (80, 60, 120,
                    // 100), a 40 by 40 icon.
                    mDeleteIndicator.setBounds(cenX - indicatorWidth, cenY - indicatorHeight,
                            cenX + indicatorWidth, cenY + indicatorHeight);
                    mDeleteIndicator.draw(canvas);

                    // rotate
                    cenX = (int) pts[14];
                    cenY = (int) pts[15];
                    mControlIndicator.setBounds(cenX - indicatorWidth, cenY - indicatorHeight,
                            cenX + indicatorWidth, cenY + indicatorHeight);
                    mControlIndicator.draw(canvas);
                }
            }
        }
    }

    @Override
    public void onDrawColorPicked(int color) {
        // Affects only later strokes, because each stroke copies mPathPaint when it starts.
        mPathPaint.setColor(color);
    }

    @Override
    public void onDrawStrokePicked(float strokeWidth) {
        mPathPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void onDrawModeChanged(DrawControllerFragment.DRAW_MODE mode) {
        // Eraser strokes use DST_OUT, which removes stroke pixels already in the layer. The brush
        // mode clears the mode, and any other mode leaves the current one unchanged.
        if (mode == DrawControllerFragment.DRAW_MODE.eraser) {
            mPathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        } else if (mode == DrawControllerFragment.DRAW_MODE.brush) {
            mPathPaint.setXfermode(null);
        }
    }

    @Override
    public void setDrawUndoRedoButtons(ImageButton btnUndo, ImageButton btnRedo) {
        mUndoButton = btnUndo;
        mRedoButton = btnRedo;
    }

    /**
     * Needs mRedoDrawStack, which only exists in draw mode, and runs after mUndoableCount has been
     * raised for the new stroke.
     */
    private void onDrawDo() {
        // A new stroke drops the undone strokes, so redo cannot bring them back over it.
        mRedoDrawStack.clear();
        if (mUndoButton != null && mRedoButton != null) {
            mRedoButton.setEnabled(false);
            if (mUndoableCount > 0 && !mUndoButton.isEnabled()) {
                mUndoButton.setEnabled(true);
            }

        }
    }

    @Override
    public void onDrawClean() {
        // Removes every stroke, including those from earlier sessions, and resets undo state; the
        // null checks let it run outside draw mode too.
        if (mDrawPaths != null) {
            mDrawPaths.clear();
        }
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
        invalidate();
    }

    @Override
    public void onDrawUndo() {
        // Only strokes from the current draw session can be undone. mRedoDrawStack exists only
        // between setDrawMode(true) and onDrawFinish.
        if (mUndoableCount > 0) {
            mUndoableCount--;
            // Moves the newest stroke to the redo stack. Example: three strokes with a count of 2
            // allows two undos; a third does nothing because the count is 0.
            mRedoDrawStack.push(mDrawPaths.remove(mDrawPaths.size() - 1));
        }
        invalidate();
        if (mUndoButton != null) {
            if (mUndoableCount <= 0) {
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
        // Like undo, this needs the stack that setDrawMode(true) creates.
        if (!mRedoDrawStack.empty()) {
            mUndoableCount++;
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
    public void onDrawFinish(boolean isNeedDraw) {
        // Finished strokes stay in mDrawPaths and keep being drawn but can no longer be undone.
        // The next session starts in brush mode, and isNeedDraw is not used.
        setDrawMode(false);
        mUndoableCount = 0;
        mRedoDrawStack = null;
        mPathPaint.setXfermode(null);
    }

    @Override
    public void onTextDrawableAdd(DrawableObject drawable) {
        // The new text becomes the selection. Its callback redraws this view whenever the text
        // drawable asks for invalidation, so it has to be a TextDrawable.
        addDrawable(drawable);
        mSelectedItem = (ItemController) drawable;
        ((TextDrawable) drawable).setCallback(new TextDrawable.Callback() {

            @Override
            public void invalidateDrawable(Drawable who) {
                invalidate();
            }
        });
    }

    @Override
    public void onStickerAdd(StickerDrawable sticker) {
        // Once the limit is reached, the new sticker is recycled and not added; otherwise it is
        // counted, added and selected.
        if (mStickerAddedCount >= MAX_STICKER_COUNT) {
            sticker.recycle();
            Toast.makeText(mContext, R.string.toast_stickers_out_of_range,
                    Toast.LENGTH_SHORT).show();
        } else {
            mStickerAddedCount++;
            addDrawable(sticker);
            mSelectedItem = sticker;
        }
    }

    @Override
    public void onStickerApply(boolean apply) {

    }

    @Override
    public void onSingleFilter() {
        // Only forwards the request; filtering results come back through onFilterResult.
        if (mOnBeyondTheAbilityCtlListener != null) {
            mOnBeyondTheAbilityCtlListener.onChildFilter();
        }
    }

    @Override
    public void onSingleRotateNinetyDegrees() {
        if (mSelectedItem != null) {
            // Applies to any selection type, cells included.
            mSelectedItem.rotate(this, 90);
        }
    }

    @Override
    public void onSingleHorizontal() {
        if (mSelectedItem != null && mSelectedItem.getType() == ItemController.TYPE_EX_IMAGE_VIEW) {
            ((ExImageView) mSelectedItem).mirror();
        }
    }

    @Override
    public void onSingleSwap() {
        if (!isSwap && mSelectedItem != null) {
            // Remembers the first cell's image; the next tap on another cell in the setAdapter
            // listener completes the exchange. This needs an ExImageView selection and a
            // scroll view parent (vertical or horizontal).
            mSwapFirst = ((ExImageView) mSelectedItem).getDrawable();
            isSwap = true;
            ((IScrollView) getParent()).setCanScroll(true, false);
        }
    }

    @Override
    public void onSingleZoomIn() {
        // Shrinks the selection by 10 percent per call, so a 100 pixel wide item becomes 90;
        // onSingleZoomOut enlarges it by the same step.
        if (mSelectedItem != null) {
            mSelectedItem.scale(this, 0.9f, 0.9f);
        }
    }

    @Override
    public void onSingleZoomOut() {
        if (mSelectedItem != null) {
            mSelectedItem.scale(this, 1.1f, 1.1f);
        }
    }

    @Override
    public void onSingleLeft() {
        if (mSelectedItem != null) {
            // The four nudge commands move the selection by 10 pixels per call.
            mSelectedItem.translate(this, -10f, 0f);
        }
    }

    @Override
    public void onSingleRight() {
        if (mSelectedItem != null) {
            mSelectedItem.translate(this, 10f, 0f);
        }
    }

    @Override
    public void onSingleUp() {
        if (mSelectedItem != null) {
            mSelectedItem.translate(this, 0f, -10f);
        }
    }

    @Override
    public void onSingleDown() {
        if (mSelectedItem != null) {
            mSelectedItem.translate(this, 0f, 10f);
        }
    }

    @Override
    public void onSingleRotateTenDegrees() {
        if (mSelectedItem != null) {
            // Rotates 10 degrees per call; onSingleRotateNTenDegrees turns the other way.
            mSelectedItem.rotate(this, 10f);
        }
    }

    @Override
    public void onSingleRotateNTenDegrees() {
        if (mSelectedItem != null) {
            mSelectedItem.rotate(this, -10f);
        }
    }

    @Override
    public void onSingleControllerReturn(boolean removeSelection) {
        Log.d(TAG, "onSingleControllerReturn");
        // Clearing the selection also redraws to remove the outline, while a pending swap is
        // cancelled in both cases.
        if (removeSelection) {
            mSelectedItem = null;
            invalidate();
            ((IScrollView) getParent()).setCanScroll(true, false);
        }
        isSwap = false;
    }

    /**
     * Pinch scaling of the selection, applied on every callback and marked as an action so the
     * lift is consumed.
     */
    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor = detector.getScaleFactor();
            Log.d(TAG, "ScaleFactor = " + mScaleFactor);
            // Example: a reported factor of 1.05 that lies within MIN_SCALE..MAX_SCALE is applied
            // unchanged; larger jumps are clamped to the bounds.
            mScaleFactor = Math.max(MIN_SCALE, Math.min(mScaleFactor, MAX_SCALE));
            if (mSelectedItem != null) {
                mSelectedItem.scale(mFilmstripView, mScaleFactor, mScaleFactor);
                // Only this type refreshes the outline rect from its hint rect after scaling.
                if (mSelectedItem.getType() == ItemController.TYPE_FREE_IMAGE_DRAWABLE)
                    mSelectedItemRect = mSelectedItem.getExHintRect();
                isAction = true;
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
    public void setOnChildBeyondTheAbilityControlListener(
            EditerView.OnChildBeyondTheAbilityControl listener) {
        mOnBeyondTheAbilityCtlListener = listener;
    }

    @Override
    public void setOnChildClickListener(EditerView.OnChildClickListener listener) {
        mOnChildClickListener = listener;
    }

    @Override
    public void setChildrenLayoutParams(net.fenvaro.photogrid.xml.LayoutParams params) {

    }

    @Override
    public void setThemeBackground(Drawable background) {
        // A null background brings back the plain white fill in onDraw.
        mBackgroundDrawable = background;
        invalidate();
    }

    @Override
    public void setFrameLace(boolean isLace, int topRes, int midRes, int bottomRes) {
        mIsLace = isLace;
        mLaceTopRes = topRes;
        mLaceMidRes = midRes;
        mLaceBottomRes = bottomRes;
        invalidate();
    }

    @Override
    public void addDrawable(DrawableObject dro) {
        // Clicking the drawable selects it, plays the click sound and reports it to the text or
        // sticker callback that matches its type.
        dro.setListener(new DrawableObject.OnClickListener() {

            @Override
            public void onClicked(ItemController item) {
                mSelectedItem = item;
                invalidate();
                playSoundEffect(SoundEffectConstants.CLICK);
                if (item.getType() == ItemController.TYPE_TEXT_DRAWABLE) {
                    if (mOnChildClickListener != null) {
                        mOnChildClickListener
                                .onTextClick((TextDrawable) item);
                    }
                } else if (item.getType() == ItemController.TYPE_STICKER_DRAWABLE) {
                    if (mOnChildClickListener != null) {
                        mOnChildClickListener
                                .onStickerClick((StickerDrawable) item);
                    }
                }
            }
        });
        mDrawableList.add(dro);
        invalidate();
        ((ItemController) dro).translate(this, mInDrawOffsetX, mInDrawOffsetY);
    }

    @Override
    public void removeSticker(int index) {
        // Removes by index only; the selection and the sticker count are left as they are.
        this.mDrawableList.remove(index);
        this.invalidate();
    }

    @Override
    public void removeSticker(DrawableObject dro) {
        // Clears the selection even if dro was not the selected item.
        this.mDrawableList.remove(dro);
        mSelectedItem = null;
        this.invalidate();
    }

    @Override
    public boolean isGotEvent() {
        // A read-once flag: it is true after a dispatched touch, then false until the next touch
        // arrives.
        if (gotEvent) {
            gotEvent = false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isItemSelected() {
        // Always false; isChildSelected reports the real selection.
        return false;
    }

    @Override
    public void cancelSelection() {
        if (this.mSelectedItem != null) {
            mSelectedItem = null;
        }
        invalidate();
    }

    @Override
    public void setDrawMode(boolean enable) {
        inDrawMode = enable;
        if (inDrawMode) {
            // The stroke list is created once and kept across sessions, while the redo stack is
            // new for each session. The parent has to be an IScrollView.
            if (mDrawPaths == null) {
                mDrawPaths = new ArrayList<Map<String, Object>>();
            }
            if (mRedoDrawStack != null) {
                mRedoDrawStack = null;
            }
            mRedoDrawStack = new Stack<Map<String, Object>>();
            ((IScrollView) getParent()).setCanScroll(false, true);
        } else {
            // Dropping mPath ends any stroke in progress, so later moves stop drawing.
            mPath = null;
            ((IScrollView) getParent()).setCanScroll(true, false);
        }
    }

    @Override
    public boolean isDrawMode() {
        return this.inDrawMode;
    }

    @Override
    public void setEditStatus(EditStatus state) {
        mEditState = state;
        // IDLE deselects only text and cancels a swap; TEXT keeps the selection; any other status
        // deselects everything.
        if (mEditState == EditStatus.IDLE) {
            if (mSelectedItem != null) {
                if (mSelectedItem.getType() == ItemController.TYPE_TEXT_DRAWABLE) {
                    cancelSelection();
                }
            }
            isSwap = false;
        } else if (mEditState != EditStatus.TEXT) {
            cancelSelection();
        }
    }

    @Override
    public void setRatio(int ratioWidth, int ratioHeight) {

    }

    @Override
    public void onScrollYChanged(int amount) {
        // Called by the parent scroll view; the value is used as an absolute offset, not added to
        // the previous one.
        mInDrawOffsetY = amount;
    }

    @Override
    public void onScrollXChanged(int amount) {
        mInDrawOffsetX = amount;
    }

    @Override
    public void onUnRecoverableRemoveFromActivity() {
        // Recycles every sticker's resources. The list itself is not cleared and text drawables
        // are left alone.
        if (mDrawableList != null) {
            for (Iterator<DrawableObject> i = mDrawableList.iterator(); i.hasNext();) {
                DrawableObject dObject = i.next();
                if (StickerDrawable.class.isInstance(dObject)) {
                    ((StickerDrawable) dObject).recycle();
                }
            }
        }
    }
}
