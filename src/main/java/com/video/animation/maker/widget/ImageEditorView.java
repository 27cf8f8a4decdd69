package com.video.animation.maker.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.video.animation.maker.R;
import com.video.animation.maker.util.AspectRatioUtils;

/**
 * Provides image transformation (rotate/flip/zoom/translate) functionality in the preview screen.
 */
public class ImageEditorView extends View
{
	private Bitmap sourceBitmap;
	
	private Matrix matrix;
	
	/**Value in pixel to specify the padding at each side of crop area from View bounds.*/
	private int cropPadding;
	/**Used to restrict the minimum value of scale when being interrupted by scaling-gesture.*/
	private float fitScale;
	
	private Rect paddedBounds;
	
	/**
	 * Crop area in view coordinates, fitted inside paddedBounds by centerImage(); translation and
	 * zoom limits are measured against it.
	 */
	private Rect cropRect;
	/**
	 * Scratch rect refreshed from matrix.mapRect(imageRect) before each use, so it holds the
	 * image's current on-screen bounds.
	 */
	private RectF displayRect;
	private Rect viewRect;
	private RectF imageRect;
	
	private Paint bitmapPaint;
	private Paint borderPaint;
	private Paint shadePaint;
	
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetectorCompat gestureDetector;
	
	/**
	 * Accumulated degrees in steps of 90; it may go negative, and only its parity in quarter turns
	 * is ever read.
	 */
	private int rotation = 0;
	
	private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = 
			new ScaleGestureDetector.SimpleOnScaleGestureListener()
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// Scaling about the gesture focus keeps the point under the fingers fixed; the fill
			// and clamp steps that follow undo any zoom-out that would expose a gap.
			matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
					detector.getFocusX(), detector.getFocusY());
			zoomToFill(detector.getFocusX(), detector.getFocusY(), false);
			clampTranslation();
			invalidate();
			return true;
		}
	};
	
	private final GestureDetector.SimpleOnGestureListener scrollListener = 
			new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY)
		{
			// The scroll distance is old minus new position, so it is negated to make the image
			// follow the finger.
			matrix.postTranslate(-distanceX, -distanceY);
			clampTranslation();
			invalidate();
			return true;
		}
	};
	
	public ImageEditorView(Context context)
	{
		this(context, null);
	}
	
	public ImageEditorView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public ImageEditorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		//initialize data fields.
		matrix = new Matrix();
		paddedBounds = new Rect();
		cropRect = new Rect();
		displayRect = new RectF();
		viewRect = new Rect();
		imageRect = new RectF();
		
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(getResources().getColor(R.color.image_editor_crop_selector));
		borderPaint.setStrokeWidth(getResources().
				getDimension(R.dimen.image_editor_crop_selector_size));
		
		shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadePaint.setStyle(Paint.Style.FILL);
		shadePaint.setColor(0xaa000000);
		
		cropPadding = getResources().getDimensionPixelOffset(
				R.dimen.image_editor_crop_area_padding);
		
		//initialize the gesture detectors
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		gestureDetector = new GestureDetectorCompat(context, scrollListener);
	}
	
	/**
	 * Informs {@link ImageEditorView} about the size of this View on-screen.
	 * Note that, the actual area to show image can differ due to added padding.
	 *
	 * @param width The X size of this View in pixels.
	 * @param height The Y size of this View in pixels.
	 */
	public void setViewSize(int width, int height)
	{
		viewRect.set(0, 0, width, height);
		//when the view size is changed, re-center the input-image.
		centerImage();
	}
	
	/**
	 * Set an image-source for this View.
	 * Specifying {@code null} to image-source will only remove the previously added image.
	 * 
	 * @param bitmap The input image-source. Maybe <i>null</i>.
	 */
	public void setImageSource(Bitmap bitmap)
	{
		sourceBitmap = bitmap;
		if (sourceBitmap != null)
		{
			imageRect.set(0.f, 0.f, bitmap.getWidth(), bitmap.getHeight());
			displayRect.set(imageRect);
		}
		else
		{
			imageRect.setEmpty();
		}
		//when the image is changed, re-center the input-image.
		centerImage();
	}
	
	/**
	 * Returns currently edited image-source.
	 * @return New Bitmap which contains whole of image previously provided to the 
	 * {@link ImageEditorView} with latest edits. Or <b>null</b> in case of no image or exception.
	 */
	public Bitmap getEditedImageSource()
	{
		Bitmap bitmap = null;
		
		try
		{
			//map input-image's displayable area to the view's coordinate space with current
			//transform matrix.
			matrix.mapRect(displayRect, imageRect);
			
			if (!displayRect.isEmpty())
			{
				// Ratio of source pixels to displayed pixels, taken from width plus height so one
				// factor covers both axes. Example: a 1000x500 image shown at 500x250 gives
				// 1500/750 = 2.
				float scale = (imageRect.width() + imageRect.height()) / 
							  (displayRect.width() + displayRect.height());
				
				//create a bitmap with size equal to the displayed image size of view
				bitmap = Bitmap.createBitmap(
						Math.round(displayRect.width() * scale / 2) * 2,	//in-order
						Math.round(displayRect.height() * scale / 2) * 2,	//to make it
						Bitmap.Config.ARGB_8888);							//even
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(0xff000000);
				// Scaling first and then translating maps displayRect's top-left to the origin at
				// source resolution, so the output holds the whole transformed image unclipped.
				canvas.scale(scale, scale);
				canvas.translate(-displayRect.left, -displayRect.top);
				//re-draw the input-image with current matrix
				canvas.drawBitmap(sourceBitmap, matrix, bitmapPaint);
			}
		}
		catch (IllegalArgumentException e)
		{
			//the bitmap created so far (or null) is returned
		}
		
		return bitmap;
	}
	
	/**
	 * Returns the crop-region's selected portion of input-image in the output-image's coordinate
	 * space. When creating output-image, this rect portion of the output-image can be used to map
	 * to view's crop area.<br>
	 * <br>Note: In case, there is no input provided by user, null image source; the returned
	 * crop-rect will also be considered as 'null' or empty.
	 * 
	 * @return The mapped Rect's portion of currently set image-source in view's coordinates.
	 * 
	 * @see #getEditedImageSource()
	 */
	public Rect getTargetCropRect()
	{
		Rect target = new Rect();
		
		matrix.mapRect(displayRect, imageRect);
		// Same source-to-display ratio as in getEditedImageSource(), so this rect lines up with
		// that bitmap's pixels.
		float scale = (imageRect.width() + imageRect.height()) / 
					  (displayRect.width() + displayRect.height());
		
		target.left = (int)((cropRect.left - displayRect.left) * scale);
		target.top = (int)((cropRect.top - displayRect.top) * scale);
		target.right = (int)((cropRect.right - displayRect.left) * scale);
		target.bottom = (int)((cropRect.bottom - displayRect.top) * scale);
		
		return target;
	}
	
	/**
	 * Constrains the position of image-source within the crop-region.
	 */
	public void centerImage()
	{
		// Skipped until both the view size and an image are known; it runs again from
		// onSizeChanged() and setImageSource().
		if (!paddedBounds.isEmpty() && !displayRect.isEmpty())
		{
			//centers a rectangle of specific aspect-ratio before the cropping area.
			AspectRatioUtils.fitRect(viewRect, paddedBounds, cropRect);
			//since the crop-area is changed (for new aspect-ratio) re-compute the
			//new crop-area's fit-scale value.
			updateFitScale();
			
			//zoom the image to fill the crop-region.
			//set-scale to ensures whole crop-region filled with input-image.
			zoomToFill(displayRect.centerX(), displayRect.centerY(), true);
			//now translate the input-image to match the desired-area with the crop-rect
			float dx = cropRect.centerX() - displayRect.centerX();
			float dy = cropRect.centerY() - displayRect.centerY();
			matrix.postTranslate(dx, dy);
			//redraw the view.
			invalidate();
		}
	}
	
	public void rotateLeft()
	{
		// Only the parity of rotation/90 is used later, so the sum does not have to wrap around at
		// 360.
		rotation += -90;
		matrix.postRotate(-90, cropRect.centerX(), cropRect.centerY());
		// A quarter turn swaps which image side meets which crop side, so the minimum fill scale
		// must be recomputed before zoomToFill().
		updateFitScale();
		zoomToFill(cropRect.centerX(), cropRect.centerY(), false);
		clampTranslation();
		invalidate();
	}
	
	public void rotateRight()
	{
		rotation += 90;
		matrix.postRotate(90, cropRect.centerX(), cropRect.centerY());
		updateFitScale();
		zoomToFill(cropRect.centerX(), cropRect.centerY(), false);
		clampTranslation();
		invalidate();
	}
	
	public void flipVertical()
	{
		// Flipping about the crop center leaves the crop still fully covered, so no fill or clamp
		// step is needed.
		matrix.postScale(1, -1, cropRect.centerX(), cropRect.centerY());
		invalidate();
	}
	
	public void flipHorizontal()
	{
		matrix.postScale(-1, 1, cropRect.centerX(), cropRect.centerY());
		invalidate();
	}
	
	private void updateFitScale()
	{
		// Falls back to 1 while there is no crop or image, so the zoom check stays neutral.
		if (cropRect.isEmpty() || imageRect.isEmpty())
		{
			fitScale = 1;
		}
		else if ((rotation / 90) % 2 == 0)
		{
			fitScale = Math.max(cropRect.width() / imageRect.width(),
					cropRect.height() / imageRect.height());
		}
		else
		{
			fitScale = Math.max(cropRect.width() / imageRect.height(),
					cropRect.height() / imageRect.width());
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (h != 0 && w != 0)
		{
			// Insets cropPadding on every side; the zero check above keeps a collapsed view from
			// producing a negative rect.
			paddedBounds.set(0, 0, w - 2 * cropPadding, h - 2 * cropPadding);
			paddedBounds.offsetTo(cropPadding, cropPadding);
			
			centerImage();
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean retVal = false;
	    
		// Both detectors must see every event, so the results are ORed rather than
		// short-circuited.
		retVal |= scaleDetector.onTouchEvent(event);
		retVal |= gestureDetector.onTouchEvent(event);
		
		return retVal;
	}
	
	/**
	 * Draws the active portion of the Box and the input-image.
	 * @param canvas Target Canvas where to draw the contents.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		matrix.mapRect(displayRect, imageRect);
		
		if (sourceBitmap != null)
		{
			// The whole image is drawn, then darkened, then the crop area is redrawn undimmed, so
			// only the area outside the crop looks shaded.
			canvas.drawBitmap(sourceBitmap, matrix, null);
			canvas.drawRect(displayRect, shadePaint);
			canvas.clipRect(cropRect);
			canvas.drawBitmap(sourceBitmap, matrix, bitmapPaint);
		}
		// Drawn after clipRect, so the border stroke is clipped to the crop area whenever an image
		// is set.
		canvas.drawRect(cropRect, borderPaint);
	}
	
	/**
	 * Tries to constrain the image within the Croprect by making sure that the whole rect-space
	 * is filled with image, and not showing off the yonder black/empty space.<br>
	 * NOTE: Since, its for the image that is to be cropped into the cropping area; it is of minute
	 * importance that the image should be filling the crop-area, rather than being in the view.
	 */
	private void clampTranslation()
	{
		matrix.mapRect(displayRect, imageRect);
		
		float dx = 0, dy = 0;
		
		// Only one edge per axis is corrected; when the image is at least as large as the crop,
		// pulling one edge in cannot expose the other.
		if (displayRect.left > cropRect.left)
		{
			dx = cropRect.left - displayRect.left;
		}
		else if (displayRect.right < cropRect.right)
		{
			dx = cropRect.right - displayRect.right;
		}
		
		if (displayRect.top > cropRect.top)
		{
			dy = cropRect.top - displayRect.top;
		}
		else if (displayRect.bottom < cropRect.bottom)
		{
			dy = cropRect.bottom - displayRect.bottom;
		}
		
		matrix.postTranslate(dx, dy);
	}
	
	/**
	 * Tries to fill the whole cropping-area with the image, in case the image is smaller.<br>
	 * However, in case you wish to get the input-image down to minus its size, you may apply
	 * zoom-out with forceZoom set to 'true'.
	 */
	private void zoomToFill(float cx, float cy, boolean forceZoom)
	{
		matrix.mapRect(displayRect, imageRect);
		
		if (!displayRect.isEmpty() && !imageRect.isEmpty())
		{
			float scale;
			
			// Current display scale, independent of any flip or translation; the axes are swapped
			// for odd quarter turns to match updateFitScale().
			if ((rotation / 90) % 2 == 0)
			{
				scale = Math.max(displayRect.width() / imageRect.width(),
						displayRect.height() / imageRect.height());
			}
			else
			{
				scale = Math.max(displayRect.width() / imageRect.height(),
						displayRect.height() / imageRect.width());
			}
			
			if (forceZoom || scale < fitScale)
			{
				// Relative factor that brings the current scale exactly to fitScale. Example:
				// current 0.3 with fit 0.6 posts a 2x scale.
				scale = (fitScale / scale);
				matrix.postScale(scale, scale, cx, cy);
			}
		}
	}
}
