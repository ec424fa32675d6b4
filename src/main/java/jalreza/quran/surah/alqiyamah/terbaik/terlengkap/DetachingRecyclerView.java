/*
 * A RecyclerView that drops its adapter whenever the view is taken off its window.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the item views now on screen; the list stays empty
        // until an adapter is set again.
        swapAdapter(null, true);
    }
}
