package com.soldarix.bluelogg.extended;

import java.util.Observable;

/**
 * A text (a selected name) that tells its observers when it changes; setTextAndNotify always
 * tells them. The key tells the texts apart in update().
 */
public class ObservableText extends Observable {
	public final int key;
	private String text;

	public ObservableText(int key, String initial) {
		this.key = key;
		this.text = initial;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		if (this.text == null ? text != null : !this.text.equals(text))
			setTextAndNotify(text);
	}

	public void setTextAndNotify(String text) {
		this.text = text;
		setChanged();
		notifyObservers(text);
	}
}
