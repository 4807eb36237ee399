/*
 * Each child of this gallery is drawn through its own matrix and alpha.
 * getChildStaticTransformation measures how far the child's centre lies from the gallery's centre,
 * in child widths. It turns that distance into a push along the z axis, an optional Y rotation and
 * an optional fade. The setters only change fields that are read the next time a child is
 * transformed.
 */
package ar.com.lorvabex.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery whose side items turn away (setAngle), shrink (setMaxZoom) and fade (setAlpha) the
 * further they are from the centre.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

	private final Camera camera = new Camera();
	private int maxRotationAngle = 60;
	private int maxZoom = -120;
	private boolean angle = true;
	private boolean alpha = false;

	public CoverFlow(Context context) {
		super(context);
		// Without this call Gallery never asks getChildStaticTransformation for a child's
		// transformation.
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	public void setMaxRotationAngle(int maxRotationAngle) {
		this.maxRotationAngle = maxRotationAngle;
	}

	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}

	public void setAngle(boolean angle) {
		this.angle = angle;
	}

	public void setAlpha(boolean alpha) {
		this.alpha = alpha;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// Example with the defaults: a 200 px wide child whose centre is 100 px left of this
		// centre gets offset 0.5. It is pushed 60 along z, turned 30 degrees about Y and, with
		// alpha on, drawn at 0.75.
		int centre = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childCentre = child.getLeft() + child.getWidth() / 2;
		// -1 at one edge, 0 in the centre, 1 at the other edge.
		float offset = child.getWidth() == 0 ? 0 : Math.max(-1f, Math.min(1f, (float) (centre - childCentre) / child.getWidth()));

		// The Transformation is cleared first so that nothing from an earlier pass is kept.
		t.clear();
		t.setTransformationType(Transformation.TYPE_BOTH);
		Matrix matrix = t.getMatrix();
		// save and restore leave the one shared camera unchanged from one child to the next.
		camera.save();
		camera.translate(0, 0, -maxZoom * Math.abs(offset));
		if (angle)
			camera.rotateY(maxRotationAngle * offset);
		camera.getMatrix(matrix);
		camera.restore();
		// Shifting by half the child's size before and after makes the rotation and push happen
		// about the child's centre instead of its top-left corner.
		matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
		t.setAlpha(alpha ? 1f - 0.5f * Math.abs(offset) : 1f);
		return true;
	}
}
