/*
 * On construction, lists the edit's current icon and phone screenshots for the language through
 * runPlayCall, then shows the first icon and the screenshot count. The buttons open a content
 * picker with request 703 or 704. The activity passes the result back to setNewIcon or
 * setNewScreenShot, which upload the file and update the view. getIconUrl returns the last icon
 * shown.
 */
package app.core.util;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.api.client.http.FileContent;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.model.Image;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;

import java.io.File;

/** Step 3: the listing's icon and phone screenshots; a picked image (703 icon, 704 screenshot) is uploaded to the edit. */
public class ImagesStepLayout extends PublishStepLayout {
	private final String language;
	private final ImageView icon;
	private final TextView screenshots;
	private String iconUrl;
	private int screenshotCount;

	public ImagesStepLayout(PublishActivity activity, String scId, String language, String packageName, String editId, AndroidPublisher.Edits edits) {
		super(activity, R.layout.publish_images, packageName, editId, edits);
		this.language = language;
		icon = findViewById(R.id.img_icon);
		screenshots = findViewById(R.id.tv_screenshots);
		findViewById(R.id.btn_icon).setOnClickListener(v -> pickImage(703));
		findViewById(R.id.btn_screenshot).setOnClickListener(v -> pickImage(704));
		// Only the first icon is shown, and nothing is shown when the list is null or empty.
		runPlayCall(() -> edits.images().list(packageName, editId, language, "icon").execute().getImages(), images -> {
			if (images != null && !images.isEmpty()) showIcon(images.get(0));
		});
		// A null list counts as zero screenshots.
		runPlayCall(() -> edits.images().list(packageName, editId, language, "phoneScreenshots").execute().getImages(),
				images -> showScreenshotCount(images == null ? 0 : images.size()));
	}

	private void pickImage(int requestCode) {
		activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode);
	}

	private void showIcon(Image image) {
		// Kept for getIconUrl; it stays null until an icon is listed or uploaded.
		iconUrl = image.getUrl();
		Glide.with(activity).load(iconUrl).into(icon);
	}

	private void showScreenshotCount(int count) {
		screenshotCount = count;
		screenshots.setText(StringResolver.getInstance().getFormattedString(activity, R.string.publish_message_screenshots, screenshotCount));
	}

	private void upload(Intent intent, final String imageType, PlayResult<Image> done) {
		// UriUtil turns the picked content URI into a file path.
		final File file = new File(UriUtil.getPath(activity, intent.getData()));
		runPlayCall(() -> {
			// Uploaded as image/png whatever the picked file's type.
			AndroidPublisher.Edits.Images.Upload upload = edits.images().upload(packageName, editId, language, imageType, new FileContent("image/png", file));
			// Direct upload sends the file in one request instead of resumable chunks.
			upload.getMediaHttpUploader().setDirectUploadEnabled(true);
			return upload.execute().getImage();
		}, done);
	}

	public void setNewIcon(Intent intent) {
		upload(intent, "icon", this::showIcon);
	}

	public void setNewScreenShot(Intent intent) {
		// The count goes up by one locally instead of the list being fetched again.
		upload(intent, "phoneScreenshots", image -> showScreenshotCount(screenshotCount + 1));
	}

	public String getIconUrl() {
		return iconUrl;
	}
}
