package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView whose measured size follows the drawable's aspect ratio. It can also be capped by a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectRatioMode is a bit set: bit value 1 turns on the width ratio and 2 the height
        // ratio, so 3 turns on both.
        this.useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1);
        this.useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2);
        // A value of -1 means no ancestor cap. Ratios default to 1.0, and when both are 1.0 the
        // cap is skipped as well.
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.00f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.00f);

        // Must run after the last read; the TypedArray is not touched afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        final int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The spec mode is ignored here; each spec size is taken as the maximum whatever its mode.
        double maxWidth = specSizeWidth;
        double maxHeight = specSizeHeight;

        final int paddingHorizontal = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingVertical = this.getPaddingTop() + this.getPaddingBottom();

        // Subtract off the padding from our maximum values
        maxWidth -= paddingHorizontal;
        maxHeight -= paddingVertical;

        // The ancestor cap is applied only when an id is set and at least one ratio differs from
        // 1.0.
        if (this.parentViewId != -1 && (this.widthRatio != 1.00 || this.heightRatio != 1.00)) {
            /*
             * Filthy implementation for now where we'll disregard alignment
             * requirements and just try to size the widget according to the
             * supplied ratios
             */
            ViewParent p = this.getParent();
            double localWidthMax = -1;
            double localHeightMax = -1;

            // Walks up until the ancestor with parentViewId is found. If a non-View parent such as
            // the view root is reached first, the maxima stay unchanged.
            while (p != null) {
                if (p instanceof View) {
                    View v = (View) p;
                    if (v.getId() == this.parentViewId) {
                        /*
                         * As part of this we're going to ignore the actually
                         * given Mode
                         */

                        final ViewGroup.LayoutParams params = v.getLayoutParams();

                        if (params != null) {
                            /*
                             * Use the explicit layout size where one is set,
                             * otherwise the measured size
                             */
                            if (params.width > 0) {
                                // Example: ancestor width 400, widthRatio 0.5 and horizontal
                                // padding 20 give a cap of 180.
                                localWidthMax = params.width;
                                localWidthMax *= this.widthRatio;

                                localWidthMax -= paddingHorizontal;
                            } else {
                                // An ancestor that has not been measured yet reports 0, which
                                // gives a cap of 0 or less; such a cap is ignored below.
                                localWidthMax = v.getMeasuredWidth();
                                localWidthMax *= this.widthRatio;

                                localWidthMax -= paddingHorizontal;
                            }
                            if (params.height > 0) {
                                localHeightMax = params.height;
                                localHeightMax *= this.heightRatio;

                                localHeightMax -= paddingVertical;
                            } else {
                                localHeightMax = v.getMeasuredHeight();
                                localHeightMax *= this.heightRatio;

                                localHeightMax -= paddingVertical;
                            }

                            /*
                             * Only reduce the calculated maximum dimensions if
                             * we've got valid results
                             */
                            if (localWidthMax > 0 && maxWidth > localWidthMax)
                                maxWidth = localWidthMax;
                            // Caps can only shrink the maxima, never raise them above the spec
                            // size minus padding.
                            if (localHeightMax > 0 && maxHeight > localHeightMax)
                                maxHeight = localHeightMax;
                        }
                        break;
                    } else {
                        p = v.getParent();
                    }
                } else {
                    /*If we don't have a View, stop */
                    break;
                }
            }
        }

        /*Fetch the image so we can get its dimensions */
        Drawable d = this.getDrawable();

        if (d != null) {
            // With both flags set, one scale factor is applied to both sides so the image fits
            // inside both maxima. The result is then forced with EXACTLY.
            if (this.useWidthRatio && this.useHeightRatio) {
                /*
                 * We're going to try and completely fill the maximum area with
                 * our image
                 */

                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size, such as plain colours, report -1. Dividing
                // by that would give nonsense, so the default measurement is used instead.
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                    /*
                     * Things are not resolvable, use the default implementation
                     * and move on
                     */
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                /*
                 * Let's try testing the maximum multiplier of the image for the
                 * width and the height of the maximum area (so we need to use
                 * the same multiplier for both then)
                 */
                double intermediateW = (maxWidth / intrinsicWidth);
                // Example: maxima 300x300 and an intrinsic size of 100x50 give W=3 and H=6. The
                // minimum, 3, yields 300x150.
                double intermediateH = (maxHeight / intrinsicHeight);

                /*
                 * Always choose the minimum so that there's still space on one
                 * of the dimensions
                 */
                double intermediate = Math.min(Math.abs(intermediateW), Math.abs(intermediateH));

                /*
                 * Round to the nearest pixel
                 */
                int calcWidth = (int) (0.5 + intrinsicWidth * intermediate);
                // Adding 0.5 and then truncating rounds halves up for non-negative values; for
                // example 149.5 becomes 150.
                int calcHeight = (int) (0.5 + intrinsicHeight * intermediate);

                // Padding is added back because the spec covers the whole view, not just the
                // image.
                super.onMeasure(MeasureSpec.makeMeasureSpec(calcWidth + paddingHorizontal, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(calcHeight + paddingVertical, MeasureSpec.EXACTLY));
            } else if (this.useWidthRatio) {
                /*
                 * We're going to let it figure out the width of itself, but
                 * we're going to control the height.
                 */

                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                // Only the width is a divisor here, so an intrinsic height of 0 or less passes
                // through as a height of 0 or less.
                if (intrinsicWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                /*
                 * Scale the image's height by the factor that fits its width
                 * into the maximum width
                 */
                int calcHeight = (int) (0.5 + maxWidth * intrinsicHeight / intrinsicWidth);

                // Example: maxWidth 300 and intrinsic 100x50 give a height of 150 plus vertical
                // padding. The width spec is passed through unchanged.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(calcHeight + paddingVertical, MeasureSpec.EXACTLY));
            } else if (this.useHeightRatio) {
                /*
                 * We're going to let it figure out the height of itself, but
                 * we're going to control the width.
                 */

                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                /*
                 * Scale the image's width by the factor that fits its height
                 * into the maximum height
                 */
                int calcWidth = (int) (0.5 + maxHeight * intrinsicWidth / intrinsicHeight);

                // Example: maxHeight 300 and intrinsic 100x50 give a width of 600 plus horizontal
                // padding. The height spec is passed through unchanged.
                super.onMeasure(MeasureSpec.makeMeasureSpec(calcWidth + paddingHorizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                /*
                 * No ratio requested, use the measurement that was passed in
                 */
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            /*No image, use the default measurement */
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * All five fields are set once in the constructor and only read during measurement.
     */
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;
}
