/*
 * Checks three view pieces: AspectRatioImageView's measuring, DetachingRecyclerView dropping its
 * adapter once it is removed from its parent, and Glide's manifest parsing finding exactly one
 * module, GlideConfiguration. Each measure call builds the view from attributes, gives it a 100x50
 * drawable and measures it with AT_MOST 300 on both sides. When a parent is given, the view is
 * measured inside the activity's content frame, with a width ratio tied to that frame.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * A fresh activity for each test instance supplies the context and the content frame used as
     * an ancestor.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 100x50 image in a view with the given ratio attributes, measured against a 300x300 box. */
    private AspectRatioImageView measure(String mode, ViewGroup parent, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, mode);
        // parentViewId and widthRatio are set only when the view will be measured under a parent.
        if (parent != null) {
            attrs.addAttribute(R.attr.parentViewId, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        // Added before measuring, so the ancestor named by parentViewId is already above the view.
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsRatios() {
        // The drawable is 2:1, so the width fills 300 and the height becomes 300 / 2 = 150.
        AspectRatioImageView both = measure("width|height", null, null);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Width mode yields a height of 300 / 2 = 150. Height mode takes the 300 height and
        // doubles it to a width of 600, past the 300 cap.
        assertEquals(150, measure("width", null, null).getMeasuredHeight());
        assertEquals(600, measure("height", null, null).getMeasuredWidth());

        // Half of a 400 wide ancestor caps the width at 200, so the height is 100.
        FrameLayout ancestor = activity.findViewById(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        assertEquals(100, measure("width", ancestor, "0.5").getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        activity.setContentView(list);
        assertSame(adapter, list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsGlideConfiguration() {
        // ManifestParser reads the Glide modules declared in the application's manifest meta-data.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
