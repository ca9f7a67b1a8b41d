package com.lanvalio.sketch.define;

/**
 * PROJECT_RES_TYPE_RESOURCE is an image built into the app (a drawable by name); PROJECT_RES_TYPE_FILE
 * is an image file of the project, resFullName being its file name in the project's image folder.
 */
public class ProjectResourceBean {
	public static final int PROJECT_RES_TYPE_RESOURCE = 0;
	public static final int PROJECT_RES_TYPE_FILE = 1;

	public int resType;
	public String resName;
	public String resFullName;

	public ProjectResourceBean(int resType, String resName, String resFullName) {
		this.resType = resType;
		this.resName = resName;
		this.resFullName = resFullName;
	}
}
