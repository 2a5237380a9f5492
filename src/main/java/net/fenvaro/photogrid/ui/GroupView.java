/*
 * Lays out photo cells from an adapter in rectangles taken from a layout-parameter object, draws
 * sticker and text overlays above them, and records freehand strokes with undo and redo. Touch
 * input enters through dispatchTouchEvent, which, depending on edit state and draw mode, extends
 * the current stroke, works the delete and rotate/scale indicators, or moves, rotates and scales
 * the selected item, while the scale detector handles pinches alongside it. Most methods act on
 * the shared mSelectedItem. Drawing runs onDraw (background, lace), then dispatchDraw (cells,
 * overlays, strokes, selection), and strokes are recorded only after setDrawMode(true) has created
 * the stroke list and redo stack.
 */
package net.fenvaro.photogrid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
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
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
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
import net.fenvaro.photogrid.xml.FixedItemParam;

public class GroupView extends ViewGroup implements EditerView { 

	private static final String TAG = GroupView.class.getSimpleName();
	private static final String PATH="path";
	private static final String PAINT="paint";
	
	/**
	 * Upper bounds that setRatio fits the view into; set once by the public constructor.
	 */
	private int mMaxWidth = 0;
	private int mMaxHeight = 0;
	/**
	 * Area left for cells after padding is taken off both sides; recomputed on each onLayout.
	 */
	private int mCanLayoutWidth;
	private int mCanLayoutHeight;
	
	/**
	 * Size cached in onLayout and used as the bounds for the background, the stroke layer and the
	 * lace.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	private float mScaleFactor = 1.f;
	
	/**
	 * Reference position of the first pointer. It is set to 0 on up and on a second pointer's
	 * release, and a zero X turns off single-finger moves until the next down.
	 */
	private float downPosX = 0;
	private float downPosY = 0;
	private float movePosX = 0;
	private float movePosY = 0;
	 
	private float moveX = 0;
	private float moveY = 0;
	/**
	 * Previous position of the second pointer, used as the start of the next two-finger rotation
	 * step.
	 */
	private float pointDownPosX = 0;
	private float pointDownPosY = 0;
	private float pointMovePosX = 0;
	private float pointMovePosY = 0;

	private int mActivePointerId = -1;

	private boolean isStickerClicked = false;
	/**
	 * Set whenever a move, rotate or scale changed the selected item, so the closing up event is
	 * consumed and not passed on as a click.
	 */
	private boolean isAction = false;
	private boolean isTwoPointTouch = false;
	/**
	 * True between down and up; the delete and control indicators are hidden while it is set.
	 */
	private boolean isInTouch=false;
	private boolean isIndicatorControl=false;
	private boolean isIndicatorDelete=false;
	/**
	 * Pending swap: mSwapFirst holds the drawable of the cell selected when swap began, and the
	 * next cell click exchanges the two.
	 */
	private boolean isSwap=false;
	private Drawable mSwapFirst=null;
	private Drawable mSwapSecond=null;
	
	/**
	 * One-shot flag set by each handled touch event and cleared by isGotEvent or by a short tap on
	 * a photo cell.
	 */
	private boolean gotEvent = false; 
	/**
	 * Cleared only during drawToCanvas so exported renders leave out the selection outline and
	 * indicators.
	 */
	private boolean drawLinesForSelection=true;
	
	private long mDownEventTime = 0;

	private Paint mMainPaint;
	private int indicatorWidth = 0;
	private int indicatorHeight = 0;

	private IndicatorDrawable mDeleteIndicator;
	private IndicatorDrawable mControlIndicator;
	
	private net.fenvaro.photogrid.xml.LayoutParams mParams;

	/**
	 * Overlay items in z-order: drawn first to last, so the last is on top, and hit-tested from
	 * the end.
	 */
	private List<DrawableObject> mDrawableList;
	
	private boolean mIsLace = false;
	private int mLaceTopRes = -1;
	private int mLaceMidRes = -1;
	private int mLaceBottomRes = -1;
	private net.fenvaro.photogrid.utils.PhotoGridUtil.EditStatus mEditState = net.fenvaro.photogrid.utils.PhotoGridUtil.EditStatus.IDLE;
	private Drawable mBackgroundDrawable;

	private ScaleGestureDetector mScaleDetector;
	private OnChildClickListener mOnChildClickListener;
	private OnChildBeyondTheAbilityControl mOnBeyondTheAbilityCtlListener;
	
	private ImageButton mUndoButton;
	private ImageButton mRedoButton;
	/**
	 * One map per stroke holding its Path under PATH and its own Paint under PAINT.
	 */
	private List<Map<String,Object>> mDrawPaths;
	private boolean inDrawMode=false;
	private Path mPath=null;
	private Paint mPathPaint;
	/**
	 * Number of strokes that undo may still remove; it can be lower than the stroke list size
	 * after onDrawFinish resets it.
	 */
	private int mUndoableCount=0;
	private Stack<Map<String,Object>> mRedoDrawStack=null;
	
	/**
	 * Reference to this view for the inner scale listener, whose own this is the listener.
	 */
	private GroupView mGroupView;

	private ListAdapter mAdapter;
	private int mSelection = -1;
	private ItemController mSelectedItem = null;
	private Rect mSelectedItemRect = new Rect();
	/**
	 * Stickers currently counted against MAX_STICKER_COUNT; text items are not counted.
	 */
	private int mStickerAddedCount = 0;
	private Context mContext;
	private Resources mResources;
	private float mSelectedLineStrokeWidth;
	
	/**
	 * Shared setup for the public constructor: reads dimensions, builds the two corner indicators
	 * and the stroke paint.
	 */
	private GroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);  
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);/* 禁用硬件加速 */ 
		mContext = context;
		mResources = mContext.getResources();
		mSelectedLineStrokeWidth = mResources.getDimensionPixelSize(R.dimen.editer_selected_line_stroke_width);
		mGroupView = this;
		mDrawableList = new ArrayList<DrawableObject>();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		
		Resources res = getResources();
		indicatorWidth = res.getDimensionPixelSize(R.dimen.indicator_width);
		indicatorHeight = res.getDimensionPixelSize(R.dimen.indicator_height);
		mDeleteIndicator = new IndicatorDrawable(res.getDrawable(R.drawable.kx_editer_sticker_delete));
		mControlIndicator = new IndicatorDrawable(res.getDrawable(R.drawable.kx_editer_sticker_rotate));
		initPathPaint();
	}

	/**
	 * The given width and height are the limits setRatio works within; the view's real size comes
	 * from its layout params.
	 */
	public GroupView(Context context, int width, int height) {
		this(context, null);
		mMaxWidth = width;
		mMaxHeight = height;
		setBackgroundColor(Color.TRANSPARENT);
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	};

	/**
	 * 初始化涂鸦的笔记
	 */
	private void initPathPaint()
	{
		// Defaults for new strokes; each stroke copies this paint when it starts, so later color
		// or width changes leave earlier strokes as they were.
		mPathPaint = new Paint();
		mPathPaint.setColor(Color.BLUE);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeWidth(10);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		mPathPaint.setAntiAlias(true);
		mPathPaint.setPathEffect(new CornerPathEffect(10));
	}
	
	/**
	 * Builds one child per adapter item, each made with no recycled view, and adds them in adapter
	 * order so child index i matches item param i in onLayout. A null adapter is ignored.
	 */
	public void setAdapter(ListAdapter adapter) {
		if(null != adapter){
			mAdapter = adapter;
			
			Log.d(TAG , "setAdapter null != adapter");
			
			for(int i = 0; i < mAdapter.getCount(); i++){
				View v = mAdapter.getView(i, null, this);
				final int position = i;
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The item click is reported before the swap and the selection change, so
						// listeners still see the swap flag as it was at the tap.
						performItemClick(v, position, mAdapter.getItemId(position));
						v.getHitRect(mSelectedItemRect);
						// A pending swap exchanges drawables between the previously selected cell
						// and this one; clicking the same cell only ends the swap.
						if(isSwap){
							if(mSelectedItem != v){
								mSwapSecond= ((ExImageView)v).getDrawable();
								((ExImageView)mSelectedItem).setImageDrawable(mSwapSecond);
								((ExImageView)v).setImageDrawable(mSwapFirst);
							}
							isSwap=false;
						}
						mSelectedItem = (ItemController) v;
						invalidate();
					}
				}); 
				addView(v);
			}
			
			requestLayout();
		}
	}

	@Override
	public void onFilterResult(Bitmap result, Uri path) {
		if(null != mSelectedItem && mSelectedItem instanceof ExImageView){
			((ExImageView)mSelectedItem).setImageBitmap(result);
		}
	}

	@Override
	public void setChildrenLayoutParams(net.fenvaro.photogrid.xml.LayoutParams params) {
		mParams = params;
		requestLayout();
	}

	@Override
	public void addDrawable(DrawableObject object) {
		// Every added overlay gets a click listener that selects it, moves it to the front of the
		// z-order, and then notifies the child-click listener.
		object.setListener(new DrawableObject.OnClickListener() {

			@Override
			public void onClicked(ItemController item) {
				Log.d(TAG , "Sticker onClick");
				mSelectedItem = item;
				mSelectedItemRect = mSelectedItem.getExHintRect();
				PhotoGridUtil.drawableMoveToForeground(mDrawableList, (DrawableObject) item);
				invalidate();
				playSoundEffect(SoundEffectConstants.CLICK);
				// type 4: text, type 3: sticker
				if(ItemController.TYPE_TEXT_DRAWABLE == item.getType()
						&& null != mOnChildClickListener
						&& mEditState != EditStatus.TEXT){
					Log.d(TAG , "addDrawable mEditState != EditStatus.TEXT");
					mOnChildClickListener.onTextClick((TextDrawable)item);
				}else if(ItemController.TYPE_STICKER_DRAWABLE == item.getType() && null != mOnChildClickListener){
					mOnChildClickListener.onStickerClick((StickerDrawable)item);
				}
			}
			
		});
		mDrawableList.add(object);
		invalidate();
	}

	@Override
	public void removeSticker(int location) {
		// Removes by index only; unlike the object overload this keeps the selection and does not
		// recycle.
		mDrawableList.remove(location);
		invalidate();
	}

	@Override
	public void removeSticker(DrawableObject drawableObject) {
		// Sticker bitmaps are recycled before removal; the selection is cleared because it may
		// point at the removed item.
		if(StickerDrawable.class.isInstance(drawableObject)){
			((StickerDrawable)drawableObject).recycle();
		}
		mDrawableList.remove(drawableObject);
		mSelectedItem = null;
		invalidate();
	}

	@Override
	public void cancelSelection() {
		if(null != mSelectedItem){
			mSelectedItem = null;
		}
		invalidate();
	}

	@Override
	public boolean isItemSelected() {
		return false;
	}

	@Override
	public boolean isGotEvent() {
		// Reports whether a touch was handled since the last call, and resets so each batch of
		// touches is reported once.
		if(gotEvent){
			gotEvent = false;
			return true;
		}
		return false;
	}

	@Override
	public void setDrawMode(boolean draw) {
		// Entering draw mode keeps earlier strokes but starts a fresh redo stack; leaving it drops
		// the current path so later moves cannot extend it.
		inDrawMode = draw;
		if(inDrawMode){
			if(null == mDrawPaths){
				mDrawPaths=new ArrayList<Map<String,Object>>();
			}
			if(null != mRedoDrawStack){
				mRedoDrawStack=null;
			}
			mRedoDrawStack=new Stack<Map<String,Object>>();
		}else{
			mPath=null;
		}
	}
 
	@Override
	public boolean isDrawMode() {
		return inDrawMode;
	}
	
	@Override
	public void setThemeBackground(Drawable drawable) {
		mBackgroundDrawable = drawable;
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

	@SuppressWarnings("deprecation")
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// In these states touches are refused, so neither this view nor its children react while
		// those editors are open.
		if(mEditState == EditStatus.LAYOUT
				|| mEditState == EditStatus.BACKGROUND
				|| mEditState == EditStatus.BORDER
				|| mEditState == EditStatus.STICKER){
			
			return false;
		}
			
		gotEvent = true;

		// The pinch detector sees every event, including ones that return early below, so pinches
		// still scale the selected item.
		mScaleDetector.onTouchEvent(event);
		int pointCount = event.getPointerCount();
		final int action = event.getAction();
		// Masking drops the pointer index bits so secondary pointer down and up match their cases.
		final int actionCode = action & MotionEvent.ACTION_MASK;
		switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
			// The event's own time feeds the 500 ms tap check below.
			mDownEventTime = event.getEventTime();
			isInTouch=true;
			downPosX = event.getX(0);
			downPosY = event.getY(0);
			//涂鸦
			if(inDrawMode&&mDrawPaths!=null)
			{
				mPath=new Path();
				mUndoableCount++;
				onDrawDo();
				Paint strokePaint=new Paint(this.mPathPaint);
				Map<String,Object> stroke=new HashMap<String, Object>();
				stroke.put(PATH, mPath);
				stroke.put(PAINT, strokePaint);
				mDrawPaths.add(stroke);
				
				mPath.moveTo(downPosX, downPosY);
				return true;
			}
			// With a photo cell selected, the indicators and overlays are not hit-tested on down.
			boolean isViewSelected;
			if(null != mSelectedItem){
				// type 1: image view
				isViewSelected = mSelectedItem.getType() == ItemController.TYPE_EX_IMAGE_VIEW;
			}else{
				isViewSelected = false;
			}
			if(!isViewSelected){
				if(null != mSelectedItem){
					// The control indicator is tested first, so when the two overlap the press
					// counts as control.
					if(mControlIndicator.isPressed(MotionEvent.ACTION_DOWN, downPosX, downPosY)){
						isIndicatorControl=true;
					}else if(mDeleteIndicator.isPressed(MotionEvent.ACTION_DOWN, downPosX, downPosY)){
						isIndicatorDelete=true;
						AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
						builder.setMessage(R.string.hint_to_delete);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The confirmation reads mSelectedItem when OK is tapped, not when
								// the dialog opened.
								if(mSelectedItem.getType()==ItemController.TYPE_STICKER_DRAWABLE
										||mSelectedItem.getType()==ItemController.TYPE_TEXT_DRAWABLE){
									// Only stickers are counted; text is not.
									if(mSelectedItem.getType()==ItemController.TYPE_STICKER_DRAWABLE)
										mStickerAddedCount--;
									GroupView.this.removeSticker((DrawableObject)mSelectedItem);
								}
							}
						});
						builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						builder.show();
					}
				}
				// Stops at the top-most overlay that reports a hit, so items underneath are not
				// tested for this press.
				for (int i = mDrawableList.size()-1; i >=0; i--) {
					DrawableObject sticker = mDrawableList.get(i);
					if (sticker.isPressed(MotionEvent.ACTION_DOWN, downPosX, downPosY))
						break;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			long pressDuration;
			pressDuration = event.getEventTime() - mDownEventTime;
			isInTouch=false;
			downPosX = event.getX(0);
			downPosY = event.getY(0);
			// With no indicator in play, the top-most overlay under the finger decides whether
			// this release counts as a click on it.
			if(!isIndicatorControl && !isIndicatorDelete){
				isStickerClicked = false;
				for (int i = mDrawableList.size()-1; i >=0; i--) {
					DrawableObject sticker = mDrawableList.get(i);
					if (sticker.isPressed(MotionEvent.ACTION_UP, downPosX, downPosY)){
						isStickerClicked = sticker.isClicked();
						break;
					}
				}
			}else{
				isIndicatorControl=false;
				// A press on the delete indicator ends here, since the dialog handles it.
				if(isIndicatorDelete){
					isIndicatorDelete=false;
					return true;
				}
			}
			// Zeroing the reference point stops a stray move without a fresh down from translating
			// the selection.
			downPosX = 0;
			downPosY = 0;
			if(inDrawMode)
			{
				mPath=null;
				invalidate();
				return true;
			}
			
			// These early returns keep overlay taps, two-finger gestures and finished drags from
			// reaching the cells as clicks; during a swap the event goes to the children so their
			// click listener can finish it.
			if (isStickerClicked)
				return true;
			if (isTwoPointTouch) {
				isTwoPointTouch = false;
				return true;
			}
			if(isSwap)
				return super.dispatchTouchEvent(event);
			Log.d(TAG , "upEventTime");
			// A press of under 500 ms counts as a tap; for example, down at 1000 ms and up at 1300
			// ms gives 300. With a photo cell selected the tap returns false for the outer
			// container; otherwise isAction is cleared so the up reaches the children.
			if (pressDuration < 500) {
				if(null != mSelectedItem && mSelectedItem.getType() == ItemController.TYPE_EX_IMAGE_VIEW){
					//单击效果让暴露给外层容器处理
					gotEvent = false;
					return false;
				}else{
					isAction = false;
				}
			}
			if (isAction) {
				isAction = false;
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			movePosX = event.getX(0);
			movePosY = event.getY(0);
			// In draw mode moves only extend the active stroke; with no active path they fall
			// through to children.
			if(inDrawMode)
			{
				if(mPath!=null)
				{
					mPath.lineTo(movePosX, movePosY);
					invalidate();
					return true;
				}
				break;
			}
			
			if (pointCount == 1) {
				if (downPosX != 0) {
					
					// Deltas are from the previous move, since the reference is updated at the end
					// of this case; for example down at (100,100) and move to (104,97) translates
					// by (4,-3).
					moveX = movePosX - downPosX;
					moveY = movePosY - downPosY;
					if (null != mSelectedItem) {
						if ((mSelectedItem.getType() == ItemController.TYPE_STICKER_DRAWABLE
								|| mSelectedItem.getType() == ItemController.TYPE_TEXT_DRAWABLE)
								&& isIndicatorControl) {
							// Dragging the control indicator scales by the ratio of distances from
							// the item's center: center (200,200), previous point (300,200) at 100
							// and new point (320,200) at 120 gives 1.2, and the rotation is the
							// angle swept about the center.
							Rect rect = mSelectedItem.getExHintRect();
							int cx = rect.centerX();
							int cy = rect.centerY();
							float distanceOld = (float) Math.sqrt(Math.pow(cx - downPosX,
									2) + Math.pow(cy - downPosY, 2));
							float distanceNew = (float) Math.sqrt(Math.pow(cx - movePosX, 2)
									+ Math.pow(cy - movePosY, 2));
							float scale = distanceNew / distanceOld;
							mSelectedItem.scale(this, scale, scale);
							float degree = PhotoGridUtil.calculateRotateDegrees(cx, cy,
									downPosX, downPosY, cx, cy, movePosX,
									movePosY);
							mSelectedItem.rotate(this, degree);
							isAction = true;
						} else {
							mSelectedItem.translate(this, moveX, moveY);
							isAction = true;
						}
					}
				}
			} else if (pointCount == 2) {
				// Two fingers rotate by the change in the angle of the line between the pointers;
				// the second pointer's reference is updated so each step adds only the new turn.
				isTwoPointTouch = true;
				pointMovePosX = event.getX(1);
				pointMovePosY = event.getY(1);
				float degree = PhotoGridUtil.calculateRotateDegrees(downPosX,
						downPosY, pointDownPosX, pointDownPosY, movePosX,
						movePosY, pointMovePosX, pointMovePosY);
				if (null != mSelectedItem) {
					mSelectedItem.rotate(this, degree);
					isAction = true;
				}
				pointDownPosX = pointMovePosX;
				pointDownPosY = pointMovePosY;
			
			}
			downPosX = movePosX;
			downPosY = movePosY;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Records where the second finger lands; the event is consumed and not sent to
			// children.
			if(pointCount == 2){
				pointDownPosX = event.getX(event.getActionIndex());
				pointDownPosY = event.getY(event.getActionIndex());
			}
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of two fingers clears both references, so the remaining finger cannot
			// translate until a new down.
			downPosX = 0;
			downPosY = 0;
			
			pointDownPosX = 0 ;
			pointDownPosY = 0;
			return true;
		}
		// All other cases are passed to the children, and the event is reported as handled either
		// way.
		super.dispatchTouchEvent(event);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured with margins, but this view's own size comes only from the
		// suggested minimum resolved against the specs; child sizes do not enlarge it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.d(TAG , "onMeasure widthMeasureSpec = " + widthMeasureSpec + " heightMeasureSpec = " + heightMeasureSpec);
		int maxHeight = 0;
        int maxWidth = 0;
        int childState = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
        }

        // Check against our minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
                resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
	}
	
    /**
     * Places each visible child in the rectangle of its item param scaled to the padded area. For
     * example, width 600 with padding 10 leaves 580; the rect is shifted by 10 and then shrunk by
     * the margin on every side.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	mWidth = getWidth();
    	mHeight = getHeight();

    	int marginOfChild = 0;
    	int padding = 0;
    	if (null != mParams) {
    		padding = mParams.getPadding(); 
    		marginOfChild = mParams.getMargin();
    	}
		final int childCount = getChildCount();
		mCanLayoutWidth = mWidth - (padding << 1);
    	mCanLayoutHeight = mHeight - (padding << 1);
		Log.d(TAG , "onLayout childCount = " + childCount);
		Log.d(TAG , "onLayout left = " + l + " top = " + t + " right = " + r + " bottom = " + b);
		Log.d(TAG , "onLayout width = " + mCanLayoutWidth + " height = " + mCanLayoutHeight);
		int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
            	FixedItemParam param = mParams.getItemParam(i);
            	if(child instanceof ExImageView){
            		((ExImageView)child).setParam(param);
            	}
            	Rect rect = null;
            	rect = param.getRect(mCanLayoutWidth, mCanLayoutHeight);
            	rect.offset(padding, padding);
            	rect.inset(marginOfChild, marginOfChild);
            	child.layout(rect.left, rect.top, rect.right, rect.bottom);
            }
        }
    }
    
    @Override
	public void drawToCanvas(Canvas canvas) {
		drawLinesForSelection = false;
		super.draw(canvas);
		drawLinesForSelection = true;
	}
	 
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.setBounds(0, 0, mWidth, mHeight);
			mBackgroundDrawable.draw(canvas);
		}else{
			mMainPaint = new Paint();
			mMainPaint.setColor(Color.WHITE);
			canvas.drawRect(new Rect(0,0,mWidth,mHeight), mMainPaint);
		}
	
		if (mIsLace) {
			drawFrameLace(canvas, getResources(), mLaceTopRes, mLaceMidRes, mLaceBottomRes,
					mWidth, mHeight);
		}
	}

	/**
	 * Draws the frame lace over the canvas: the top and bottom strips, and middle tiles between
	 * them. FilmstripView draws its lace with it too.
	 */
	static void drawFrameLace(Canvas canvas, Resources res, int topRes, int midRes,
			int bottomRes, int width, int height) {
		// MULTIPLY blending lets the lace darken what lies under it instead of covering it.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setDither(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		Bitmap bitmap = BitmapFactory.decodeResource(res,
				topRes);
		// The top strip is scaled to full width and its scaled height is reused for the bottom
		// strip, so both strips are equally tall.
		float scale = width / (float) bitmap.getWidth();
		int baseHeight = (int) (bitmap.getHeight() * scale);
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, baseHeight),
				paint);

		bitmap = BitmapFactory.decodeResource(res, bottomRes);
		canvas.drawBitmap(bitmap, null,
				new Rect(0, height - baseHeight, width, height),
				paint);

		// Middle tiles are stretched so a whole number fills the gap: width 600, top 300x50 gives
		// baseHeight 100; height 1000 gives stop 900 and 800 to fill; a 300x70 tile scales to 140,
		// 5 fit, (800-700)/5 adds 20, so five 160-pixel tiles fill it.
		int stop = height - baseHeight;
		bitmap = BitmapFactory.decodeResource(res, midRes);
		scale = width / (float) bitmap.getWidth();
		float midHeight = bitmap.getHeight() * scale;
		float leaveHeight = stop - baseHeight;
		int midCount = (int) (leaveHeight / midHeight);
		float extraHeight = (leaveHeight - midCount * midHeight)
				/ midCount;
		midHeight = midHeight + extraHeight;
		float start = baseHeight;
		while (start < stop) {
			leaveHeight = stop - start;
			if (leaveHeight > midHeight) {
				canvas.drawBitmap(bitmap, null,
						new RectF(0, start, width, start + midHeight), paint);
			} else {
				// A final partial tile is cropped from the top of the source in the same
				// proportion, so it is not squashed.
				int srcHeight = (int) (leaveHeight / midHeight * bitmap
						.getHeight());
				canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(),
						srcHeight), new RectF(0, start, width, start
						+ leaveHeight), paint);
			}
			start += midHeight;
		}
	}
	
	 /**
     * Creates a new bitmap scaled from an existing bitmap.
     *
     * @param src       The source bitmap.
     * @param dstWidth  The new bitmap's desired width.
     * @param dstHeight The new bitmap's desired height.
     * @param filter    true if the source should be filtered.
     * @return The new scaled bitmap.
     */
	public Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight,
			boolean filter) {
		// Scaling is drawn through a matrix onto a new bitmap of the requested size with the
		// source's config; filter turns on bitmap filtering.
		Matrix matrix = new Matrix();
		matrix.setScale((float) dstWidth / src.getWidth(), (float) dstHeight
				/ src.getHeight());
		Bitmap result = Bitmap.createBitmap(dstWidth, dstHeight, src.getConfig());
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setFilterBitmap(filter);
		canvas.drawBitmap(src, matrix, paint);
		return result;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, then overlays in list order, so the last overlay appears on
		// top.
		super.dispatchDraw(canvas);
		for (DrawableObject sticker : mDrawableList) {
			(((Drawable) sticker)).draw(canvas);
		}
		if(null!=mDrawPaths)
		{
			// 4: HAS_ALPHA_LAYER_SAVE_FLAG
			canvas.saveLayer(new RectF(0,0,mWidth,mHeight), null,4);
			for (Map<String,Object> item : mDrawPaths) {
				mMainPaint=(Paint) item.get(PAINT);
				Path path=(Path)item.get(PATH);
				canvas.drawPath(path, mMainPaint);
			}
			canvas.restore();
		}
		
		if (mSelectedItem!= null && drawLinesForSelection) {
			mMainPaint = new Paint();
			mMainPaint.setAntiAlias(true);
			mMainPaint.setStrokeCap(Paint.Cap.ROUND);
			mMainPaint.setColor(Color.BLUE);
			mMainPaint.setStrokeWidth(mSelectedLineStrokeWidth);
			// Photo cells are outlined along their hint path; overlays get their border lines.
			if(mSelectedItem.getType() == ItemController.TYPE_EX_IMAGE_VIEW){
				mMainPaint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(((ExImageView)mSelectedItem).getHintArea(), mMainPaint);
			}else if(mSelectedItem.getType() == ItemController.TYPE_STICKER_DRAWABLE
					|| mSelectedItem.getType() == ItemController.TYPE_TEXT_DRAWABLE){
				
				float[] coordinates =  ((DrawableObject)mSelectedItem).getBorderCoordinate();
				canvas.drawLines(coordinates, mMainPaint);
	
				// Indicators are drawn only while no finger is down. With four line segments in
				// the array, indices 0 and 1 are the first point and 14 and 15 the last, and each
				// indicator is centered there at twice its dimension.
				if(isInTouch==false)
				{
					//绘制图标
					int cx = (int) coordinates[0];
					int cy = (int) coordinates[1];
					mDeleteIndicator.setBounds(cx - indicatorWidth, cy
							- indicatorHeight, cx + indicatorWidth, cy
							+ indicatorHeight);
					mDeleteIndicator.draw(canvas);
					
					cx = (int)coordinates[14];
					cy = (int)coordinates[15];
					mControlIndicator.setBounds(cx - indicatorWidth, cy
							- indicatorHeight, cx + indicatorWidth, cy
							+ indicatorHeight);
					mControlIndicator.draw(canvas);
				}
			}
		}
	}

	@Override
	public void setOnChildBeyondTheAbilityControlListener(
			OnChildBeyondTheAbilityControl listener) {
		mOnBeyondTheAbilityCtlListener = listener;
	}

	@Override
	public void setOnChildClickListener(OnChildClickListener listener) {
		mOnChildClickListener = listener;
	}

	public final OnChildClickListener getOnChildClickListener() {
        return mOnChildClickListener;
    }

	public boolean performItemClick(View view, int position, long id) {
		// Records the position, sends the accessibility click, and reports the current swap state
		// to the listener; returns false when no listener is set.
		mSelection = position;
		if (null != mOnChildClickListener) {
			if (view != null) {
				view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
			}
			mOnChildClickListener.onEXImageViewClick(this, view,
					position, id,isSwap);
			return true;
		}
		return false;
	}
	
	@Override
	public void onDrawColorPicked(int color) {
		mPathPaint.setColor(color);
	}

	@Override
	public void onDrawStrokePicked(float strokeWidth) {
		mPathPaint.setStrokeWidth(strokeWidth);	
	}

	@Override
	public void onDrawModeChanged(DrawControllerFragment.DRAW_MODE mode) {
		// Eraser removes what lies beneath in the stroke layer; brush clears the blend mode; any
		// other mode leaves the paint as it is.
		if(mode==DrawControllerFragment.DRAW_MODE.eraser)
			mPathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));// 橡皮擦
		else if(mode==DrawControllerFragment.DRAW_MODE.brush)
			mPathPaint.setXfermode(null);
	}
	
	public void setDrawUndoRedoButtons(ImageButton undo,ImageButton redo)
	{
		mUndoButton=undo;
		mRedoButton=redo;
	}

	/**
	 * Called as each stroke starts: redo is emptied and disabled, and undo is enabled once at
	 * least one stroke can be undone.
	 */
	private void onDrawDo()
	{
		// A new stroke drops the undone strokes, so redo cannot bring them back over it.
		mRedoDrawStack.clear();
		if(null!=mRedoButton)
			mRedoButton.setEnabled(false);
		if(null!=mUndoButton&&null!=mRedoButton)
			if(mUndoableCount>0&&mUndoButton.isEnabled()==false)
				mUndoButton.setEnabled(true);
	}
	
	@Override
	public void onDrawClean() {
		// Clears all strokes, including ones from earlier draw sessions, and disables both
		// buttons.
		if(null!=mDrawPaths)
		{
			mDrawPaths.clear();
		}
		mUndoableCount=0;
		if(null!=mRedoDrawStack)
			mRedoDrawStack.clear();
		if(null!=mUndoButton)
			mUndoButton.setEnabled(false);
		if(null!=mRedoButton)
			mRedoButton.setEnabled(false);
		invalidate();
	}

	@Override
	public void onDrawUndo() {
		// Moves the newest stroke to the redo stack. For example, three strokes and one undo leave
		// a count of 2 and one stroke ready to redo.
		if(mUndoableCount>0)
		{
			mUndoableCount--;
			mRedoDrawStack.push(mDrawPaths.remove(mDrawPaths.size()-1));
		}
		invalidate();
		if(null!=mUndoButton)
			if(mUndoableCount<=0)
				mUndoButton.setEnabled(false);
		if(null!=mRedoButton)
			if(mRedoDrawStack.empty()==false)
				mRedoButton.setEnabled(true);
	}

	@Override
	public void onDrawRedo() {
		// Restores the most recently undone stroke to the end of the list so it is drawn on top
		// again.
		if(mRedoDrawStack.empty()==false)
		{
			mUndoableCount++;
			mDrawPaths.add(mRedoDrawStack.pop());
		}
		invalidate();
		if(null!=mRedoButton)
			if(mRedoDrawStack.isEmpty())
				mRedoButton.setEnabled(false);
		if(null!=mUndoButton)
			if(mUndoableCount>0)
				mUndoButton.setEnabled(true);
	}

	@Override
	public void onDrawFinish(boolean apply) {
		// Strokes stay in the list and keep drawing, but zeroing the count stops undo from
		// reaching them; the redo stack is rebuilt by the next setDrawMode(true).
		setDrawMode(false);
		mUndoableCount=0;
		mRedoDrawStack=null;
		mPathPaint.setXfermode(null);
	}

	@Override
	public void onStickerAdd(StickerDrawable sticker) {
		// A sticker past the limit is recycled and not added; an accepted one is counted, added
		// and selected.
		if (mStickerAddedCount >= MAX_STICKER_COUNT) {
			sticker.recycle();
			Toast.makeText(mContext, R.string.toast_stickers_out_of_range, Toast.LENGTH_SHORT).show();
		} else {
			mStickerAddedCount++;
			addDrawable(sticker);
			mSelectedItem = sticker;
		}
	}
	
	@Override
	public void onTextDrawableAdd(final DrawableObject drawable) {
		// The new text item is selected, and its callback redraws this view whenever the text
		// drawable invalidates.
		addDrawable(drawable);
		mSelectedItem =  (ItemController) drawable;
		((TextDrawable) drawable).setCallback(new TextDrawable.Callback() {
			
			@Override
			public void invalidateDrawable(Drawable who) {
				invalidate();
			}
		});
	}
	
	@Override
	public void onStickerApply(boolean isApply) {
	}

	@Override
	public void onSingleFilter() {
		// Requires a listener set through setOnChildBeyondTheAbilityControlListener.
		mOnBeyondTheAbilityCtlListener.onChildFilter();
	}

	@Override
	public void onSingleRotateNinetyDegrees() {
		if(null != mSelectedItem){
			mSelectedItem.rotate(this, 90);
		}
	}

	@Override
	public void onSingleHorizontal() {
		if(null != mSelectedItem){
			((ExImageView)mSelectedItem).mirror();
		}
	}

	@Override
	public void onSingleSwap() {
		// First step of a swap: remembers the selected cell's drawable; the next cell click in
		// setAdapter's listener completes it.
		if(!isSwap){
			if(null != mSelectedItem){
				mSwapFirst=((ExImageView)mSelectedItem).getDrawable();
				isSwap=true;
			}
		}
	}

	@Override
	public void onSingleZoomIn() {
		if(null != mSelectedItem){
			// Each call multiplies the item's scale by a fixed step.
			mSelectedItem.scale(this, 0.90F, 0.90F);
		}
	}

	@Override
	public void onSingleZoomOut() {
		if(null != mSelectedItem){
			mSelectedItem.scale(this, 1.10F, 1.10F);
		}
	}

	@Override
	public void onSingleLeft() {
		if(null != mSelectedItem){
			// Nudges move by 10 pixels per call.
			mSelectedItem.translate(this, -10F, 0);
		}
	}
	
	@Override
	public void onSingleRight() {
		if(null != mSelectedItem){
			mSelectedItem.translate(this, 10F, 0);
		}
	}


	@Override
	public void onSingleUp() {
		if(null != mSelectedItem){
			mSelectedItem.translate(this, 0, -10F);
		}
	}

	@Override
	public void onSingleDown() {
		if(null != mSelectedItem){
			mSelectedItem.translate(this, 0, 10F);
		}
	}

	@Override
	public void onSingleRotateTenDegrees() {
		if(null != mSelectedItem){
			mSelectedItem.rotate(this, 10);
		}
	}

	@Override
	public void onSingleRotateNTenDegrees() {
		if(null != mSelectedItem){
			mSelectedItem.rotate(this, -10);
		}
	}

	@Override
	public void onSingleControllerReturn(boolean clearSelection) {
		if(clearSelection){
			cancelSelection();
		}
		isSwap = false;
	}
	
	@Override
	public void setRatio(int numerator, int denominator) {
		int width = 0;
		int height = 0;
		if (numerator == denominator) {
			width = mMaxWidth;
			height = mMaxWidth;
		} else if (numerator > denominator) {
			width = mMaxWidth;
			height = denominator * mMaxWidth / numerator;
		} else if (denominator > numerator) {
			width = numerator * mMaxHeight / denominator;
			height = mMaxHeight;
		}
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
	}
	
	@Override
	public void setEditStatus(EditStatus editState) {
		mEditState = editState;
		if(mEditState == EditStatus.IDLE){
			if(null != mSelectedItem && mSelectedItem.getType() == ItemController.TYPE_TEXT_DRAWABLE){
				cancelSelection();
			}
			isSwap = false; //支持换图
		}else if(mEditState != EditStatus.TEXT){
			cancelSelection();
		}
	}

	/**
	 * The detector's factor is relative to the previous scale event, so each call applies a small
	 * step clamped between MIN_SCALE and MAX_SCALE; free image items also refresh their cached
	 * hint rect.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

			// Don't let the object get too small or too large.
			mScaleFactor = scaleGestureDetector.getScaleFactor();
			Log.d(TAG , "ScaleFactor = " + mScaleFactor);
			mScaleFactor = Math.max(MIN_SCALE, Math.min(mScaleFactor, MAX_SCALE));
			if (mSelectedItem != null) {
				mSelectedItem.scale(mGroupView, mScaleFactor, mScaleFactor);
				if(mSelectedItem.getType()==ItemController.TYPE_FREE_IMAGE_DRAWABLE)
					mSelectedItemRect = mSelectedItem.getExHintRect();
				isAction = true;
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
			return super.onScaleBegin(scaleGestureDetector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
			super.onScaleEnd(scaleGestureDetector);
		}
	}
	
	/**
	 * Margin-capable layout params; the no-argument form is 0x0.
	 */
	public static class LayoutParams extends MarginLayoutParams {

		public LayoutParams() {
			super(0, 0);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

	}
	
	@Override
	public void onUnRecoverableRemoveFromActivity() {
		if(null != mDrawableList){
			Iterator<DrawableObject> iterator = mDrawableList.iterator();
			while (iterator.hasNext()) {
				final DrawableObject drawable = iterator.next();
				if(StickerDrawable.class.isInstance(drawable)){
					((StickerDrawable)drawable).recycle();
				}
			}
		}
	}

}
