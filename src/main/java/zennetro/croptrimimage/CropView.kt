/*
 * Extends the cropping view so pinch gestures are observed, passing each touch event to a scale
 * detector before the parent handles it; the detector only logs the pinch scale factor.
 */
package zennetro.croptrimimage

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import com.isseiaoki.simplecropview.CropImageView

import zennetro.croptrimimage.utilities.log

class CropView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, style: Int = 0) : CropImageView(context, attrs, style) {

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener{
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            log(detector.scaleFactor)
            return true
        }

        // Returning true lets the detector keep tracking the pinch.
        override fun onScaleBegin(detector: ScaleGestureDetector) = true

        override fun onScaleEnd(detector: ScaleGestureDetector) {

        }
    })

    private var maxScale = 1.7f
    private var lastScale = 1.0f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        // The detector's result is ignored; the parent alone decides whether the event is
        // consumed.
        return super.onTouchEvent(event)
    }


}
