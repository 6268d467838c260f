package com.soldarix.bluelogg.report;

/** A saved test as the files list shows it: the name of its folder. */
public class FileItem {
	private String name;

	public FileItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
