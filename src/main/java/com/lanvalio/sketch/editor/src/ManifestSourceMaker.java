/*
 * Builds an AndroidManifest.xml from an asset template by replacing placeholder tags. The
 * constructor loads the template and fills in the package and app name at once. addActivity and
 * addPermission collect entries in two buffers. saveSource must come last: it puts those buffers
 * into the activities and permissions tags and writes the result through the workspace.
 */
package com.lanvalio.sketch.editor.src;

import android.content.Context;

import com.lanvalio.sketch.define.Workspace;
import com.lanvalio.sketch.lib.utils.FileUtil;

import java.util.regex.Matcher;

public class ManifestSourceMaker {

    public static final String MANIFEST_TEMPLATE_PATH = "source/manifest_template";
    private String scId;
    private Workspace workspace;

    private String source;
    private String srcActivity = "";
    private String srcPermission = "";
    private Context context;

    public ManifestSourceMaker(Context context, String scId, Workspace projectInfo) {
        this.context = context;
        this.scId = scId;
        this.workspace = projectInfo;
        this.readTemplate();
        this.setPkgName(projectInfo.pkgName);
        // An app name that is null or empty falls back to the APK name for the project name tag.
        if (projectInfo.appName == null || projectInfo.appName.length() <= 0) {
            this.setApkName(projectInfo.apkName);
        } else {
            this.setApkName(projectInfo.appName);
        }
    }

    public void readTemplate() {
        FileUtil fileUtil = new FileUtil();
        // Replaces the whole source, so calling it again drops every substitution made so far.
        this.source = fileUtil.readFileFromAsset(this.context, MANIFEST_TEMPLATE_PATH);
    }

    public void setPkgName(String pkgName) {
        // Matcher.quoteReplacement keeps "$" and "\" in the name literal.
        this.source = this.source.replaceAll("<\\?packageName\\?>", Matcher.quoteReplacement(pkgName));
    }

    public void setApkName(String apkName) {
        this.source = this.source.replaceAll("<\\?projectName\\?>", Matcher.quoteReplacement(apkName));
    }

    public void addActivity(String activity) {
        // Each call appends one line with a leading dot on the name, so adding the same activity
        // twice gives two entries.
        this.srcActivity = this.srcActivity + "\t\t\t<activity android:name=\"." + activity + "\" android:screenOrientation=\"portrait\"/>\r\n";
    }

    public void addPermission(int perm) {
        // Codes other than 0, 1 and 2 add nothing.
        if(perm == 0) {
            this.srcPermission = this.srcPermission + "\t<uses-permission android:name=\"android.permission.CALL_PHONE\"/>\r\n";
        } else if(perm == 1) {
            this.srcPermission = this.srcPermission + "\t<uses-permission android:name=\"android.permission.INTERNET\"/>\r\n";
        } else if(perm == 2) {
            this.srcPermission = this.srcPermission + "\t<uses-permission android:name=\"android.permission.VIBRATE\"/>\r\n";
        }
    }

    public void saveSource() {
        // Once replaced, the tags are gone, so entries added after this call never reach a later
        // save.
        this.source = this.source.replaceAll("<\\?activities\\?>", this.srcActivity);
        this.source = this.source.replaceAll("<\\?permissions\\?>", this.srcPermission);

        try {
            this.workspace.saveFile("AndroidManifest.xml", this.source);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
