/*
 * Shows step 2 of the publish wizard. It loads the edit's listing for one language into three
 * fields. On submit it writes those fields back to the same edit, and it advances the wizard only
 * once Google Play accepts the write.
 */
package app.core.util;

import android.widget.EditText;

import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.model.Listing;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;

/** Step 2: the store listing of the default language, read from the edit and written back on submit. */
public class StoreListingStepLayout extends PublishStepLayout {
	private final String language;
	private final EditText title;
	private final EditText shortDescription;
	private final EditText fullDescription;

	public StoreListingStepLayout(PublishActivity activity, String language, String packageName, String editId, AndroidPublisher.Edits edits) {
		super(activity, R.layout.publish_store_listing, packageName, editId, edits);
		this.language = language;
		title = findViewById(R.id.ed_title);
		shortDescription = findViewById(R.id.ed_short_desc);
		fullDescription = findViewById(R.id.ed_full_desc);
		// The fields start empty and are filled only if the read succeeds. After a failure they
		// stay empty, and a submit would send empty texts.
		runPlayCall(() -> edits.listings().get(packageName, editId, language).execute(), listing -> {
			title.setText(listing.getTitle());
			shortDescription.setText(listing.getShortDescription());
			fullDescription.setText(listing.getFullDescription());
		});
	}

	public void submit() {
		// The text is taken exactly as typed, without trimming.
		final Listing listing = new Listing().setLanguage(language).setTitle(title.getText().toString())
				.setShortDescription(shortDescription.getText().toString()).setFullDescription(fullDescription.getText().toString());
		// goNextStep runs only in the success callback. A rejected update shows the error dialog
		// or a toast instead and keeps the user on this step.
		runPlayCall(() -> edits.listings().update(packageName, editId, language, listing).execute(), result -> activity.goNextStep());
	}
}
