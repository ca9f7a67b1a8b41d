package app.core.common;

/** Paging of a shared list: disabled for users who bought the app, whose lists get no ad rows. */
public class ListPager {
	private final boolean disabled;

	public ListPager(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isDisabled() {
		return disabled;
	}
}
