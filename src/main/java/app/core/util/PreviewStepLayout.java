/*
 * Shows step 6 of the publish wizard. The release notes come straight from the constructor
 * argument. The title and both descriptions come from reading the edit's listing for one language
 * off the UI thread.
 */
package app.core.util;

import android.widget.TextView;

import com.google.api.services.androidpublisher.AndroidPublisher;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;

/** Step 6: the listing as the edit holds it, and the release notes, before the edit is committed. */
public class PreviewStepLayout extends PublishStepLayout {
	public PreviewStepLayout(PublishActivity activity, String language, String packageName, String releaseNotes, String editId, AndroidPublisher.Edits edits) {
		super(activity, R.layout.publish_preview, packageName, editId, edits);
		((TextView) findViewById(R.id.tv_release_notes)).setText(releaseNotes);
		// The three text views are filled only when the read succeeds. On a Play or other error,
		// runPlayCall reports it and the views keep whatever the layout gave them.
		runPlayCall(() -> edits.listings().get(packageName, editId, language).execute(), listing -> {
			((TextView) findViewById(R.id.tv_title)).setText(listing.getTitle());
			((TextView) findViewById(R.id.tv_short_desc)).setText(listing.getShortDescription());
			((TextView) findViewById(R.id.tv_full_desc)).setText(listing.getFullDescription());
		});
	}
}
