package app.core.common;

/** The text of a tutorial step's tooltip and how it looks. gravity: Gravity.TOP places it above. */
public class TooltipContent {
	String title;
	String description;
	int gravity;
	int textColor;
	int backgroundColor;

	public TooltipContent setTitle(String title) {
		this.title = title;
		return this;
	}

	public TooltipContent setDescription(String description) {
		this.description = description;
		return this;
	}

	public TooltipContent setGravity(int gravity) {
		this.gravity = gravity;
		return this;
	}

	public TooltipContent setTextColor(int textColor) {
		this.textColor = textColor;
		return this;
	}

	public TooltipContent setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		return this;
	}
}
