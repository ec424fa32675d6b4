/*
 * Subclasses supply the layout, title, ad switch and list of entry class names, and onCreate
 * builds the screen from them. The options menu turns each class name into an item whose id is its
 * index. Picking such an item resolves the name by reflection and either starts it as an Activity
 * or passes this context to its runIntent.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. It sets the content layout, the toolbar title and the ads, and
 * offers the app's navigation: one overflow item for each entry of activity_000_classes.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * The group of the navigation items; each item's id is its index in getActivityClasses().
     */
    static final int NAVIGATION_GROUP = 1000;

    /**
     * Fully qualified class names; their order must match the titles array that ActivityTitles
     * reads.
     */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdEnabled();

    protected abstract void setContentLayout();

    public void refreshAds() {
    }

    protected void applyThemeColors(int controlsColor, int themeColor) {
    }

    protected final void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the title and the ads, so any views that refreshAds fills
        // already exist.
        setContentLayout();
        setTitle(getActivityTitle());
        if (isAdEnabled()) {
            refreshAds();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return finishOptionsMenu(getMenuInflater(), menu);
    }

    protected boolean finishOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            // Ids run 0..n-1, which onOptionsItemSelected uses to index the same array; with 3
            // classes and 2 titles the third item is titled with the app's name.
            menu.add(NAVIGATION_GROUP, i, Menu.NONE, ActivityTitles.get(this, i));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            openEntry(getActivityClasses()[item.getItemId()]);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An entry that is an Activity is started; any other entry is created and its
     * runIntent(Context) called.
     */
    private void openEntry(String className) {
        try {
            Class<?> entry = Class.forName(className);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                // A non-Activity entry needs a no-argument constructor and a public
                // runIntent(Context); any reflective failure, including an exception thrown inside
                // runIntent, ends as IllegalStateException.
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unusable navigation entry " + className, e);
        }
    }

    /**
     * Tells whether ads of the given network are shown; "none" means no ad network is set.
     */
    public static class AdChecker {
        public boolean isEnabled(Context context, String network) {
            // A null network counts as disabled, just like "none".
            return network != null && !"none".equals(network);
        }
    }
}
