/*
 * Gallery that gives each child a perspective transform based on its horizontal position. onLayout
 * sorts the centre x of the on-screen children and keeps the five leftmost as reference points.
 * getChildStaticTransformation finds which pair of reference points a child's centre lies between
 * and blends the two matching status arrays by distance, then turns the result into a camera and
 * scale matrix. dispatchDraw adds a draw filter for smooth bitmaps and re-adds two children as
 * disappearing views before the normal drawing.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each status array is read as {camera z translation, Y rotation in degrees, camera x translation,
 * camera y translation, x scale, y scale}; the left and right sets use opposite signs for rotation
 * and x translation.
 */
public class GalleryFlow extends Gallery {

	// left_edge
	private static final float[] LEFT_EDGE_STATUS = { 0, 44, -110, -5.4f, 1.16f, 0.67f };
	// left_1
	private static final float[] LEFT_ONE_STATUS = { 0, 37, -3.94f, -5.4f, 1.06f, 0.67f };
	// left_2
	private static final float[] LEFT_TWO_STATUS = { 0, 43, -20.4f, -8.4f, 1.37f, 0.69f };
	// middle
	private static final float[] MIDDLE_STATUS = { 0, 0, -0.7f, 0, 1.36f, 1f };
	// right_2
	private static final float[] RIGHT_TWO_STATUS = { 0, -43, 20.4f, -7.4f, 1.37f, 0.691f };
	// right_1
	private static final float[] RIGHT_ONE_STATUS = { 0, -37, 3.94f, -5.4f, 1.06f, 0.67f };
	// right_edge
	private static final float[] RIGHT_EDGE_STATUS = { 0, -44, 110, -5.4f, 1.16f, 0.67f };

	/**
	 * Graphics Camera used for transforming the matrix of ImageViews
	 */
	private Camera mCamera = new Camera();

	/**
	 * The maximum angle the Child ImageView will be rotated by
	 */
	private int mMaxRotationAngle = 40;

	/**
	 * The maximum zoom on the centre Child
	 */
	private int mMaxZoom = -145;

	/**
	 * Centre x of each visible position, measured in onLayout
	 */
	private int LEFT_ONE_CENTER_X;

	/**
	 * These centres stay 0 until onLayout finds at least five on-screen children; while all are 0,
	 * every child with a centre of 0 or more falls into the right-edge band in
	 * getChildStaticTransformation.
	 */
	private int LEFT_TWO_CENTER_X;

	private int MIDDLE_CENTER_X;

	private int RIGHT_TWO_CENTER_X;

	private int RIGHT_ONE_CENTER_X;

	private boolean mAlphaMode = true;

	private boolean mCircleMode = false;

	public GalleryFlow(Context context) {
		super(context);
		this.init();
	}

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	/**
	 * Enabling static transformations makes the Gallery call getChildStaticTransformation for each
	 * child as it draws; without it no child is transformed.
	 */
	private void init() {
		this.setStaticTransformationsEnabled(true);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float screenScale = metrics.widthPixels * 1.0f / 1920;
	}

	/**
	 * Get the max rotational angle of the image
	 * 
	 * @return the mMaxRotationAngle
	 */
	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	/**
	 * Set the max rotational angle of each image
	 * 
	 * @param maxRotationAngle
	 *            the mMaxRotationAngle to set
	 */
	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	/**
	 * Get the max zoom of the centre image
	 * 
	 * @return the mMaxZoom
	 */
	public int getMaxZoom() {
		return mMaxZoom;
	}

	/**
	 * Set the max zoom of the centre image
	 * 
	 * @param maxZoom
	 *            the mMaxZoom to set
	 */
	public void setMaxZoom(int maxZoom) {
		mMaxZoom = maxZoom;
	}

	/**
	 * Get the Centre of the View
	 * 
	 * @return The x value of the centre of the View
	 */
	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		ImageView tempImg = (ImageView) child;
		float[] tempStatus = null;
		final int childCenter = getCenterOfView(child);
		// Outside LEFT_ONE the values blend from LEFT_ONE toward LEFT_EDGE over a fixed 200 px and
		// keep going past LEFT_EDGE beyond that; between two reference centres, a child sitting on
		// a reference gets exactly that reference's status. Example: a child halfway between
		// LEFT_TWO and MIDDLE gets Y rotation (43 - 0) * 0.5 + 0 = 21.5 degrees.
		if (childCenter < LEFT_ONE_CENTER_X) {
			// 最左侧图片
			tempStatus = getTransformValues(LEFT_EDGE_STATUS, LEFT_ONE_STATUS, 200, LEFT_ONE_CENTER_X - childCenter);
		} else if (LEFT_ONE_CENTER_X <= childCenter && childCenter < LEFT_TWO_CENTER_X) {
			// 最左2图片
			tempStatus = getTransformValues(LEFT_ONE_STATUS, LEFT_TWO_STATUS, LEFT_TWO_CENTER_X - LEFT_ONE_CENTER_X, LEFT_TWO_CENTER_X - childCenter);
		} else if (LEFT_TWO_CENTER_X <= childCenter && childCenter < MIDDLE_CENTER_X) {
			// 最左3图片
			tempStatus = getTransformValues(LEFT_TWO_STATUS, MIDDLE_STATUS, MIDDLE_CENTER_X - LEFT_TWO_CENTER_X, MIDDLE_CENTER_X - childCenter);
		} else if (MIDDLE_CENTER_X <= childCenter && childCenter < RIGHT_TWO_CENTER_X) {
			// 最右3图片
			tempStatus = getTransformValues(RIGHT_TWO_STATUS, MIDDLE_STATUS, RIGHT_TWO_CENTER_X - MIDDLE_CENTER_X, childCenter - MIDDLE_CENTER_X);
		} else if (RIGHT_TWO_CENTER_X <= childCenter && childCenter < RIGHT_ONE_CENTER_X) {
			// 最右2图片
			tempStatus = getTransformValues(RIGHT_ONE_STATUS, RIGHT_TWO_STATUS, RIGHT_ONE_CENTER_X - RIGHT_TWO_CENTER_X, childCenter - RIGHT_TWO_CENTER_X);
		} else {
			// 最右侧图片
			tempStatus = getTransformValues(RIGHT_EDGE_STATUS, RIGHT_ONE_STATUS, 200, childCenter - RIGHT_ONE_CENTER_X);
		}

		// clear resets the matrix and alpha left in the reused Transformation before it is filled
		// for this child.
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		// mCamera is shared by all children, so save and restore stop one child's translate and
		// rotate from adding onto the next.
		mCamera.save();
		Matrix imageMatrix = t.getMatrix();
		// Layout params are expected to hold explicit pixel sizes; MATCH_PARENT or WRAP_CONTENT
		// are negative and would move the pivot used below.
		int imageHeight = child.getLayoutParams().height;
		int imageWidth = child.getLayoutParams().width;

		mCamera.translate(tempStatus[2], tempStatus[3], tempStatus[0]);
		mCamera.rotateY(tempStatus[1]);
		mCamera.getMatrix(imageMatrix);

		// Shifting by minus half the size before the camera matrix and back afterwards makes
		// rotation and scale act around the image centre instead of its top-left corner.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postScale(tempStatus[4], tempStatus[5]);
		imageMatrix.postTranslate(imageWidth / 2, imageHeight / 2);
		mCamera.restore();
		// The casts need an ImageView child whose drawable is null or a BitmapDrawable, otherwise
		// ClassCastException is thrown; filtering is switched on so the scaled bitmap is smoothed,
		// and returning true tells the Gallery to apply t.
		BitmapDrawable da = (BitmapDrawable) tempImg.getDrawable();
		if (da != null) {
			da.setAntiAlias(true);
			da.setFilterBitmap(true);
		}
		return true;
	}

	// Linear interpolation between two status arrays by coordinate / diff
	private float[] getTransformValues(float[] template, float[] temp, int diff, int coordinate) {
		// Computes temp + (template - temp) * coordinate / diff per index: coordinate 0 gives
		// temp, coordinate equal to diff gives template, larger values extrapolate; both arrays
		// need at least six entries.
		float[] result = new float[6];

		for (int i = 0; i < 6; i++) {
			result[i] = (template[i] - temp[i]) * 1.0f * coordinate / diff + temp[i];
		}

		return result;
	}

	public boolean isAlphaMode() {
		return mAlphaMode;
	}

	public void setAlphaMode(boolean isAlphaMode) {
		this.mAlphaMode = isAlphaMode;
	}

	public boolean isCircleMode() {
		return mCircleMode;
	}

	public void setCircleMode(boolean isCircle) {
		this.mCircleMode = isCircle;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The filter turns on anti-aliasing and bitmap filtering for everything drawn on this
		// canvas, and reorder runs before super so its views are already in the disappearing list
		// when drawing starts.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		reorder();
		super.dispatchDraw(canvas);
	}

	private void reorder() {
		// Emptying the list from the previous frame stops the same views piling up. ViewGroup
		// draws disappearing views after its normal children, so the child at getChildCount() / 2
		// and the child at index 4 are drawn once more on top; the null checks cover fewer
		// children.
		clearDisappearingChildren();
		int middle = getChildCount() / 2;
		View v = null;
		v = getChildAt(middle);
		if (v != null) {
			myAddDisappearingView(v);
		}

		v = getChildAt(4);
		if (v != null) {
			myAddDisappearingView(v);
		}
	}

	// ViewGroup.addDisappearingView is not public, so it is called via reflection
	private void myAddDisappearingView(View v) {
		ReflectionUtils.invokeMethod(this, "addDisappearingView", new Class[] { View.class }, new Object[] { v });
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		List<Integer> listX = new ArrayList<Integer>(getChildCount());

		for (int i = 0; i < getChildCount(); i++) {
			// Only centres strictly inside (0, screen width) count. With fewer than five the
			// previous reference centres are kept; with more, the five leftmost are used, e.g.
			// {1700, 200, 960, 560, 1360, 1900} gives 200, 560, 960, 1360, 1700.
			final int x = getCenterOfView(getChildAt(i));
			if (x > 0 && x < metrics.widthPixels) {
				listX.add(x);
			}
		}
		if (listX.size() >= 5) {
			Collections.sort(listX);
			int index = 0;
			LEFT_ONE_CENTER_X = listX.get(index++);
			LEFT_TWO_CENTER_X = listX.get(index++);
			MIDDLE_CENTER_X = listX.get(index++);
			RIGHT_TWO_CENTER_X = listX.get(index++);
			RIGHT_ONE_CENTER_X = listX.get(index++);
		}
	}

}
