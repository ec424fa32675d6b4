package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

/**
 * The attribute sets that the app's custom views read.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        private Styleable() {
        }

        /**
         * Index 0 aspectRatioMode (1 width, 2 height), 1 heightRatio, 2 parentViewId,
         * 3 widthRatio, in the ascending id order that obtainStyledAttributes needs.
         */
        static final int[] AspectRatioImageView = {
                R.attr.aspectRatioMode, R.attr.heightRatio, R.attr.parentViewId, R.attr.widthRatio
        };
    }
}
