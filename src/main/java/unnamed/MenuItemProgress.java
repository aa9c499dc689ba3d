/*
 * start replaces the item's action view with the spinner layout, and stop sets it back to none, so
 * each start needs a matching stop.
 */
package unnamed;

import android.view.MenuItem;

import com.mivorio.dev241078.app226377.R;

/** Shows a spinner in place of a toolbar menu item's icon while work runs. */
public final class MenuItemProgress {
    private MenuItemProgress() {
    }

    public static void start(MenuItem item) {
        item.setActionView(R.layout.menu_item_progress);
    }

    public static void stop(MenuItem item) {
        item.setActionView(null);
    }
}
