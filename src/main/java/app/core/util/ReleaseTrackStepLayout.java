/*
 * Shows step 4 of the publish wizard and builds the production track release. The version code
 * field can be edited only while an APK is still to be uploaded. A background read lists the
 * version codes that production already holds. submit turns the form into one completed
 * TrackRelease, hands it to the activity and moves on.
 */
package app.core.util;

import android.widget.EditText;
import android.widget.TextView;

import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.model.LocalizedText;
import com.google.api.services.androidpublisher.model.TrackRelease;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Step 4: the release for the production track: its version code (set here only while a new APK is still to be
 * uploaded; otherwise the project's, which Google Play already holds) and its notes in the default language.
 */
public class ReleaseTrackStepLayout extends PublishStepLayout {
	private final String language;
	private final boolean newVersionCode;
	private final int versionCode;
	private final EditText versionCodeText;
	private final EditText releaseNotes;

	public ReleaseTrackStepLayout(PublishActivity activity, TrackRelease releaseTrack, boolean uploadApk, boolean apkUploaded, String language,
			String packageName, int versionCode, String editId, AndroidPublisher.Edits edits) {
		super(activity, R.layout.publish_release_track, packageName, editId, edits);
		this.language = language;
		this.versionCode = versionCode;
		// The code is editable only when an upload was asked for and has not happened yet. For
		// example, uploadApk true and apkUploaded false gives true; after the upload it gives
		// false.
		newVersionCode = uploadApk && !apkUploaded;
		versionCodeText = findViewById(R.id.ed_version_code);
		versionCodeText.setText(String.valueOf(versionCode));
		versionCodeText.setEnabled(newVersionCode);
		releaseNotes = findViewById(R.id.ed_release_notes);
		// This pre-fills the notes from a release kept earlier. If several entries match the
		// language, the last one wins.
		if (releaseTrack != null && releaseTrack.getReleaseNotes() != null) {
			for (LocalizedText notes : releaseTrack.getReleaseNotes()) {
				if (notes.getLanguage().equals(language)) releaseNotes.setText(notes.getText());
			}
		}
		final TextView current = findViewById(R.id.tv_current_release);
		runPlayCall(() -> edits.tracks().get(packageName, editId, "production").execute().getReleases(), releases -> {
			List<Long> codes = new ArrayList<>();
			// A track with no releases gives null. That case is treated as an empty list, so the
			// text shows "[]".
			for (TrackRelease release : releases != null ? releases : new ArrayList<TrackRelease>()) {
				if (release.getVersionCodes() != null) codes.addAll(release.getVersionCodes());
			}
			current.setText(StringResolver.getInstance().getFormattedString(activity, R.string.publish_message_current_release, codes.toString()));
		});
	}

	/**
	 * This needs a whole number in the field. Otherwise it marks the field with an error and stays
	 * on this step.
	 */
	public void submit() {
		int code;
		try {
			code = Integer.parseInt(versionCodeText.getText().toString().trim());
		} catch (NumberFormatException e) {
			versionCodeText.setError(StringResolver.getInstance().getString(activity, R.string.common_word_project_information_version_code));
			return;
		}
		// The activity learns the new code only when the field was editable and the value really
		// changed. For example, 3 edited to 4 is passed on, but 3 left as 3 is not.
		if (newVersionCode && code != versionCode) activity.setVersionCode(code);
		// The release always carries exactly one version code, the parsed one, even when the field
		// was locked and shows the project's code.
		TrackRelease release = new TrackRelease().setStatus("completed").setVersionCodes(Collections.singletonList((long) code));
		String notes = releaseNotes.getText().toString().trim();
		// Blank notes, after trimming, leave releaseNotes unset on the release instead of sending
		// empty text.
		if (!notes.isEmpty()) release.setReleaseNotes(Collections.singletonList(new LocalizedText().setLanguage(language).setText(notes)));
		activity.setReleaseTrack(release);
		activity.goNextStep();
	}
}
