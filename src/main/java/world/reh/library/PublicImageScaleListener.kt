/*
 * Applies pinch gestures to an image. Each step multiplies the current scale, clamps it between 1x
 * and 5x, and sets x and y equally.
 */
package world.reh.library

import android.view.ScaleGestureDetector
import android.widget.ImageView

class PublicImageScaleListener internal constructor(private val image: ImageView) :
    ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val scale = (image.scaleX * detector.scaleFactor).coerceIn(1f, 5f)
        image.scaleX = scale
        image.scaleY = scale
        return true
    }
}
