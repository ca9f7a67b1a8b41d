package app.core.util;

import java.util.Locale;

public class AppConstants {
	/** The device's country, as the C= part of a release key's name. */
	public static final String countryCode = Locale.getDefault().getCountry();
}
