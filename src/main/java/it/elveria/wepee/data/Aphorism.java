/*
 * Holds an aphorism: its kind (trivia or quote), text and title. It has no setters, and toString
 * is meant for logging.
 */
package it.elveria.wepee.data;

public class Aphorism {

	public enum AphorismType {
		TRIVIA, QUOTE;
	}

	// Instance

	private AphorismType type;
	private String text;
	private String title;

	// Constructor

	public Aphorism(AphorismType type, String text, String title) {
		this.type = type;
		this.text = text;
		this.title = title;
	}

	// Getters

	public AphorismType getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return "Aphorism [type=" + type + ", text=" + text + ", title=" + title
				+ "]";
	}
}
