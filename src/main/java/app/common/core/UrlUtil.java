package app.common.core;

/** The id of an exported APK's download page (download.jsp?id=) for its link id. */
public class UrlUtil {
	public static String getDownloadId(int urlId) {
		return String.valueOf(urlId);
	}
}
