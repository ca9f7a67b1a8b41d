/*
 * Tracks project file entries in static state and persists the activity entries as
 * newline-separated JSON in a preference store. initialize must run first, since it creates the
 * lists and store; loadProjectFile and saveProjectFile move the entry list to and from storage,
 * and the add and remove methods edit it in place. xmlFileList and javaFileList change only when
 * refreshFileList rebuilds them, always starting with main.
 */
package com.lanvalio.sketch.manager;

import android.content.Context;

import com.lanvalio.sketch.define.ProjectFileBean;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;

public class ProjectFileManager {
    public static ArrayList<ProjectFileBean> files;
    public static ArrayList<String> xmlFileList;
    public static ArrayList<String> javaFileList;

    private static SharedPreferenceUtil prefFiles;
    private static Context context;
    private static String scId;

    /**
     * Resets all three lists; the memo entry added here is discarded if loadProjectFile runs
     * afterwards, since that replaces files.
     */
    public static void initialize(Context context, String scId) {
        ProjectFileManager.scId = scId;
        ProjectFileManager.context = context;

        xmlFileList = new ArrayList<>();
        javaFileList = new ArrayList<>();
        files = new ArrayList<>();

        prefFiles = new SharedPreferenceUtil(context, "P21");

        if (scId.equals("105")) {
            addProjectFile(ProjectFileBean.PROJECT_FILE_TYPE_ACTIVITY, "memo");
        }

        refreshFileList();
    }

    public static void loadProjectFile() {
        Gson gson = new Gson();

        String fileData = prefFiles.getString("activity");
        files = new ArrayList<>();

        int idx = -1;

        // Entries are stored as one JSON object per line
        while ((idx = fileData.indexOf("\n")) >= 0) {
            // Parsing stops at the first line not starting with '{' and at the end of the string;
            // a last line without a trailing newline is never parsed. Example: "{A}\n{B}\n" parses
            // {A}, keeps "{B}\n", parses {B}, then breaks.
            if (fileData.charAt(0) == '{') {
                String data = fileData.substring(0, idx);
                ProjectFileBean file = gson.fromJson(data, ProjectFileBean.class);
                files.add(file);

                if (idx < fileData.length() - 1) {
                    fileData = fileData.substring(idx + 1);
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        refreshFileList();
    }

    public static void saveProjectFile() {
        Gson gson = new Gson();

        String fileData = "";

        for (ProjectFileBean file : files) {
            String json = gson.toJson(file, ProjectFileBean.class);

            // Only activity entries are written, each ending in "\n" as loadProjectFile requires;
            // other types are lost on reload.
            if (file.fileType == ProjectFileBean.PROJECT_FILE_TYPE_ACTIVITY) {
                fileData += json + "\n";
            }
        }

        // clearAll empties the whole store first, so no key other than "activity" survives a save.
        prefFiles.clearAll();
        prefFiles.putObject("activity", fileData);
        prefFiles.commit();
    }

    public static void addProjectFile(int fileType, String fileName) {
        ProjectFileBean file = new ProjectFileBean(fileType, fileName);

        files.add(file);
    }

    public static void addProjectFile(int fileType, String fileName, int pos) {
        ProjectFileBean file = new ProjectFileBean(fileType, fileName);

        files.add(pos, file);
    }

    /**
     * Removes every entry matching both type and name; the iterator's remove avoids
     * ConcurrentModificationException.
     */
    public static void removeProjectFile(int fileType, String fileName) {
        Iterator<ProjectFileBean> iterator = files.iterator();
        while (iterator.hasNext()) {
            ProjectFileBean file = iterator.next();
            if (file.fileType == fileType &&
                    file.fileName.equals(fileName)) {
                iterator.remove();
            }
        }
    }

    public static void refreshFileList() {
        xmlFileList.clear();
        javaFileList.clear();

        xmlFileList.add(getLayoutName("main"));
        javaFileList.add(getActivityName("main"));

        for (ProjectFileBean file : files) {
            if (file.fileType == ProjectFileBean.PROJECT_FILE_TYPE_ACTIVITY) {
                xmlFileList.add(getLayoutName(file.fileName));
                javaFileList.add(getActivityName(file.fileName));
            }
        }
    }

    public static String getLayoutName(String activityName) {
        return activityName.toLowerCase() + ".xml";
    }

    /**
     * Example: "my_memo" becomes "MyMemoActivity.java": the first letter is upper-cased, and an
     * underscore before a lowercase letter is dropped and that letter upper-cased. Other
     * underscores stay, so "a_1" gives "A_1Activity.java".
     */
    public static String getActivityName(String activityName) {
        String temp = activityName.toLowerCase();
        String result = "";
        int idx = 0;

        // Converts snake_case to CamelCase
        for (idx = 0; idx < temp.length(); idx++) {
            char c = temp.charAt(idx);

            if (c == '_' && idx < temp.length() - 1) {
                char n = temp.charAt(idx + 1);

                if (Character.isLowerCase(n)) {
                    c = Character.toUpperCase(n);

                    idx += 1;
                }
            }

            if (idx == 0) {
                c = Character.toUpperCase(c);
            }

            result += c;
        }

        return result + "Activity.java";
    }

    /**
     * "MyMemoActivity.java" gives "my_memo.xml"; javaName must contain "Activity.java", or indexOf
     * returns -1 and substring throws.
     */
    public static String getXmlNameFromJava(String javaName) {
        int idx = javaName.indexOf("Activity.java");
        String temp = javaName.substring(0, idx);
        String result = "";

        for (idx = 0; idx < temp.length(); idx++) {
            char c = temp.charAt(idx);

            if (Character.isUpperCase(c)) {
                if (idx != 0) {
                    result += "_";
                }
                c = Character.toLowerCase(c);
            }

            result += c;
        }

        return result + ".xml";
    }

    public static String getJavaNameFromXml(String xmlName) {
        int idx = xmlName.indexOf(".xml");
        String temp = xmlName.substring(0, idx);
        return getActivityName(temp);
    }
}
