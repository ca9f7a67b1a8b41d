/*
 * A project file, holding its type and name, that can be passed between Android components as a
 * Parcelable; its Java class name is derived by ProjectFileManager from the file name.
 */
package com.lanvalio.sketch.define;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvalio.sketch.manager.ProjectFileManager;

public class ProjectFileBean implements Parcelable {
	/**
	 * The only file type defined here.
	 */
	public static final int PROJECT_FILE_TYPE_ACTIVITY = 0;

	public int fileType;
	public String fileName;

	public ProjectFileBean(int fileType, String fileName) {
		this.fileType = fileType;
		this.fileName = fileName;
	}

	public String getJavaName() {
		return ProjectFileManager.getActivityName(fileName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as an int and then a String; createFromParcel reads them back in that same order
		// through the constructor, so both sides must change together.
		dest.writeInt(fileType);
		dest.writeString(fileName);
	}

	public static final Creator<ProjectFileBean> CREATOR = new Creator<ProjectFileBean>() {
		public ProjectFileBean createFromParcel(Parcel in) {
			return new ProjectFileBean(in.readInt(), in.readString());
		}

		public ProjectFileBean[] newArray(int size) {
			return new ProjectFileBean[size];
		}
	};
}
