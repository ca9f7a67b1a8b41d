/*
 * Returns the action view set on a menu item, or null when it has none.
 */
package app.core.common;

import android.view.MenuItem;
import android.view.View;

public class MenuUtil {
	public static View getActionView(MenuItem item) {
		return item.getActionView();
	}
}
