/*
 * An ImageView cell whose picture can be clipped to a polygon, moved, rotated, scaled and
 * mirrored. When FixedItemParam's shader is "polygon", each draw rebuilds the clip path for the
 * current size. In inner mode the clip is inverted with XOR, otherwise the image is kept inside
 * the polygon. getHintArea reuses the path from the last draw to give a hit area in parent
 * coordinates. The transform methods post-concatenate onto the matrix from getImageMatrix and
 * request a redraw. onTouch returns false, so touches fall through to the view's own handling.
 */
package net.fenvaro.photogrid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import net.fenvaro.photogrid.xml.FixedItemParam;

public class ExImageView extends ImageView implements View.OnTouchListener, ItemController {
	private static final String TAG = ExImageView.class.getSimpleName();

	private final int type = ItemController.TYPE_EX_IMAGE_VIEW;
	private int width = 0;
	private int height = 0;
	private FixedItemParam mParam;
	private Path mPath;
	/**
	 * Running total of translation, including the width shift that mirror adds.
	 */
	private float moveXCount = 0;
	private float moveYCount = 0;
	private Matrix mMatrix;
	/**
	 * Copy of the image matrix taken at first draw, so later in-place edits do not change it.
	 */
	private Matrix mOriginalMatrix;
	private Rect mHintRect = new Rect();

	public ExImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOnTouchListener(this);
	}
	
	public void setParam(FixedItemParam param) {
		mParam = param;
	}

	public Path getHintArea() {
		// The polygon path is built in view coordinates; a copy of it is shifted into parent
		// coordinates. In inner mode the whole view rectangle is returned instead.
		if(mParam != null && "polygon".equals(mParam.getShader())) {
			final Matrix matrix = new Matrix();
			matrix.postTranslate(getLeft(), getTop());
			final Path shifted = new Path();
			mPath.transform(matrix, shifted);

			if(mParam.isModeInner()) {
				final Path path = new Path();
				path.moveTo(getLeft(), getTop());
				path.lineTo(getRight(), getTop());
				path.lineTo(getRight(), getBottom());
				path.lineTo(getLeft(), getBottom());
				path.lineTo(getLeft(), getTop());
				return path;
			} else {
				return shifted;
			}
		} else {
			// In the non-polygon case onDraw built this rect from getLeft and getTop, so it is
			// already in parent coordinates.
			return mPath;
		}
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		if(mParam != null && "polygon".equals(mParam.getShader())) {
			// Rebuilt on every draw, so the clip follows size changes.
			mPath = mParam.getClipPath(getWidth(), getHeight());
			if(mParam.isModeInner()) {
				// XOR against the current clip keeps what lies outside the polygon, drawing the
				// image around the shape instead of inside it.
				canvas.clipPath(mPath, Region.Op.XOR);
			} else {
				canvas.clipPath(mPath);
			}
			
		} else {
			mPath = new Path();
			RectF rectF = new RectF();
			rectF.left = getLeft();
			rectF.top = getTop();
			rectF.right = rectF.left + getWidth();
			rectF.bottom = rectF.top + getHeight();
			mPath.addRect(rectF, Path.Direction.CW);
		}
		super.onDraw(canvas);
		
		if(mOriginalMatrix == null) {
			mOriginalMatrix = new Matrix(getImageMatrix());
		}
	}

	@Override
	public void translate(View parent, float moveX, float moveY) {
		// Post-concatenation applies the move after the existing transforms, in view pixels.
		mMatrix = getImageMatrix();
		mMatrix.postTranslate(moveX, moveY);

		moveXCount += moveX;
		moveYCount += moveY;

		invalidate();
	}

	
	@Override
	public void rotate(View parent, float degrees) {
		width = getWidth();
		height = getHeight();
		
		if(!Float.isNaN(degrees)) {
			mMatrix = getImageMatrix();
			// The pivot is the view center by integer division, e.g. a 101-pixel width pivots at x
			// 50. NaN angles are skipped so the matrix is not filled with NaN.
			mMatrix.postRotate(degrees, width / 2, height / 2);
			
			invalidate();
		}
	}

	@Override
	public void scale(View parent, float sx, float sy) {
		width = getWidth();
		height = getHeight();

		mMatrix = getImageMatrix();
		mMatrix.postScale(sx, sy, width / 2, height / 2);

		invalidate();
	}

	public void mirror() {
		width = getWidth();
		height = getHeight();

		mMatrix = getImageMatrix();
		// Flips about x 0 and then shifts right by the width. With width 200, a point at x 30 goes
		// to -30 and then to 170.
		mMatrix.postScale(-1.0f, 1.0f);
		mMatrix.postTranslate(width, 0);

		moveXCount += width;
		moveYCount += 0;

		invalidate();
	}

	@Override
	public Rect getExHintRect() {
		// Fills and returns the same Rect object each call, in parent coordinates, so a later call
		// overwrites a result a caller is still holding.
		getHitRect(mHintRect);
		
		return mHintRect;
	}

	@Override
	public int getType() {
		return type;
	}
	/**
	 * 判断点p是否在多边形内
	 * @param pointF 点坐标
	 * @param vertexPointFs 多边形的顶点
	 * @return boolean
	 */
	private boolean isPolygonContainPoint(PointF pointF, PointF[] vertexPointFs) {
		// Ray casting to the right. For square (0,0)-(10,10) and point (5,5), the horizontal edges
		// are skipped, the edge at x 10 counts and the edge at x 0 does not, so 1 crossing means
		// inside. The half-open y range counts a vertex on the ray only once.
		int nCross = 0;
		for (int i = 0; i < vertexPointFs.length; i++) { // 遍历多边形的每条边
			PointF p1 = vertexPointFs[i];
			PointF p2 = vertexPointFs[(i + 1) % vertexPointFs.length];
			// 求解 y=p。y 与 p1p2 的交点(过p点水平线与任一边的交点的数目是奇数，则点在多边形内)
			if (p1.y == p2.y || pointF.y < Math.min(p1.y, p2.y) || pointF.y >= Math.max(p1.y, p2.y)) {// p1p2 与 y=p。y 平行
				continue;
			}
			//开区间 ， 保证p1.y,p2.y不可能有相等的情况
			// 交点的 x 坐标
			double x = ((double) (pointF.y - p1.y)*(p2.x - p1.x)/(p2.y - p1.y)) + p1.x;

			if (x > pointF.x) {
				nCross++; // 只统计单边交点
			}
		}
		// 单边交点数是偶数，点在多边形之外
		return (nCross % 2 == 1);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event unconsumed, so the view's own onTouchEvent still runs.
		return false;
	}

}
