package com.lanvalio.sketch.define;

public class ProjectFileBean {
	public static final int PROJECT_FILE_TYPE_ACTIVITY = 0;

	public int fileType;
	public String fileName;

	public ProjectFileBean(int fileType, String fileName) {
		this.fileType = fileType;
		this.fileName = fileName;
	}
}
