/*
 * Keeps a project's image resource list in memory, saves it to shared preferences as
 * newline-separated JSON and manages the matching image files in one directory. The constructor
 * binds the directory and preferences handle; loadProjectResource or initResources then fills the
 * images list. The lookups and the file operations (copyImages, arrangement, backupImages and
 * restoreImages) all read that same list. backupImages and restoreImages pair through the
 * isModified flag and a temporary directory. A static Glide StringSignature gives a cache key that
 * updateSignature refreshes, so images reloaded through that key are not served from Glide's
 * cache.
 */
package com.lanvalio.sketch.manager;

import android.content.Context;

import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ProjectFileBean;
import com.lanvalio.sketch.define.ProjectResourceBean;
import com.lanvalio.sketch.lib.utils.FileUtil;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.bumptech.glide.signature.StringSignature;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ResourceManager {
    public static final String DEFAULT_IMAGE_NAME = "default_image";
    /**
     * Static but reassigned by every constructor, so all instances read and write through the
     * handle of the most recently constructed one.
     */
    private static SharedPreferenceUtil prefResources;
    /**
     * Shared by all instances; holds the current-time key used as the Glide cache signature until
     * the next updateSignature call.
     */
    private static StringSignature signature;
    /**
     * Set by backupImages after a successful copy and cleared by restoreImages. While it is true,
     * later backups are skipped so the first snapshot is kept.
     */
    public boolean isModified = false;
    /**
     * Public and replaceable through setImages or initResources, so callers holding an earlier
     * reference may see a list this manager no longer uses.
     */
    public ArrayList<ProjectResourceBean> images;
    protected String dirPath = "";
    private FileUtil fileUtil;

    public ResourceManager(Context context, String dir) {
        this.dirPath = dir;
        this.isModified = false;
        // Refreshing the signature on each construction gives images loaded after it a fresh Glide
        // cache key.
        updateSignature();
        this.fileUtil = new FileUtil();
        this.images = new ArrayList();
        // Must run before loadProjectResource or saveProjectFile, which both use this static
        // handle.
        prefResources = new SharedPreferenceUtil(context, "P22");
    }

    /**
     * Creates the signature lazily if no constructor or updateSignature call has set it yet.
     */
    public static StringSignature getSignature() {
        if (signature == null) {
            updateSignature();
        }

        return signature;
    }

    public static void updateSignature() {
        // The key is the current time in milliseconds, so each call yields a new key unless two
        // calls land in the same millisecond.
        signature = new StringSignature(String.valueOf(System.currentTimeMillis()));
    }

    public String getDirPath() {
        return this.dirPath;
    }

    /**
     * Replaces the list rather than appending, so a second load does not duplicate entries.
     */
    public void loadProjectResource() {
        Gson gson = new Gson();
        this.images = new ArrayList();
        String data = prefResources.getString("images");

        // One JSON object per line
        while (data.indexOf("\n") >= 0 && data.charAt(0) == '{') {
            int index = data.indexOf("\n");
            String line = data.substring(0, index);
            this.images.add(gson.fromJson(line, ProjectResourceBean.class));
            // Stops when the newline is the final character. For "{a}\n{b}\n", the first pass
            // takes "{a}" and keeps "{b}\n"; the second pass finds index 3 equal to length minus
            // 1, adds "{b}" and breaks.
            if (index >= data.length() - 1) {
                break;
            }

            data = data.substring(index + 1);
        }

    }

    public void saveProjectFile() {
        Gson gson = new Gson();
        String imageData = "";

        String json;
        // Every object, including the last, gets a trailing newline because loadProjectResource
        // only reads newline-terminated lines. Gson's default compact output puts each object on a
        // single line.
        for (Iterator iterator = this.images.iterator(); iterator.hasNext(); imageData = imageData + json + "\n") {
            ProjectResourceBean image = (ProjectResourceBean) iterator.next();
            json = gson.toJson(image, ProjectResourceBean.class);
        }

        // Writes an empty value before the joined data, so the key is reset before the new
        // contents are stored.
        prefResources.putObject("images", "", false);
        prefResources.putObject("images", imageData);
    }

    public void addImage(ProjectResourceBean image) {
        this.images.add(image);
    }

    public void setImages(ArrayList<ProjectResourceBean> images) {
        this.images = images;
    }

    public ArrayList<ProjectResourceBean> getImages() {
        return this.images;
    }

    /**
     * Returns names in list order, and duplicates are kept.
     */
    public ArrayList<String> getImageNames() {
        ArrayList names = new ArrayList();

        for (ProjectResourceBean image : this.images) {
            names.add(image.resName);
        }

        return names;
    }

    /**
     * Linear search in which the first entry whose resName matches exactly wins. Returns -1 when
     * the list is null, empty or has no match.
     */
    public int getImageTypeFromName(String imageName) {
        int type = -1;
        if (this.images != null && this.images.size() > 0) {
            Iterator iterator = this.images.iterator();

            while (iterator.hasNext()) {
                ProjectResourceBean image = (ProjectResourceBean) iterator.next();
                if (image.resName.equals(imageName)) {
                    type = image.resType;
                    break;
                }
            }
        }

        return type;
    }

    /**
     * Joins the directory and the entry's resFullName. For example, dirPath "/p/img" with
     * resFullName "rock" gives "/p/img/rock". Returns an empty string when nothing matches.
     */
    public String getImagePathFromName(String imageName) {
        if (this.images != null && this.images.size() > 0) {
            Iterator iterator = this.images.iterator();

            while (iterator.hasNext()) {
                ProjectResourceBean image = (ProjectResourceBean) iterator.next();
                if (image.resName.equals(imageName)) {
                    return this.dirPath + File.separator + image.resFullName;
                }
            }
        }

        return "";
    }

    // Deletes files in the resource directory that no image refers to
    public void arrangement() {
        File dir = new File(this.dirPath);
        File[] files = dir.listFiles();
        // Subdirectories are left alone. Only regular files are compared, by exact and
        // case-sensitive name, against each entry's resFullName.
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; ++i) {
                File file = files[i];
                if (file.isDirectory()) {
                    ;
                }

                // The in-memory list decides what survives, so an empty list deletes every file in
                // the directory. Load or update the list before calling this.
                if (file.isFile()) {
                    boolean isExist = false;
                    Iterator iterator = this.images.iterator();

                    while (iterator.hasNext()) {
                        if (((ProjectResourceBean) iterator.next()).resFullName.equals(file.getName())) {
                            isExist = true;
                            break;
                        }
                    }

                    // The result of delete is ignored, so a file that cannot be removed simply
                    // stays.
                    if (!isExist) {
                        file.delete();
                    }
                }
            }
        }

    }

    /**
     * Copies each listed file by its resFullName into targetDir with the same name.
     */
    public void copyImages(String targetDir) {
        if (this.images != null && this.images.size() > 0) {
            Iterator iterator = this.images.iterator();

            while (iterator.hasNext()) {
                ProjectResourceBean image = (ProjectResourceBean) iterator.next();
                String srcPath = this.dirPath + File.separator + image.resFullName;
                String destPath = targetDir + File.separator + image.resFullName;

                try {
                    this.fileUtil.copyFile(srcPath, destPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Takes a backup only once until restoreImages resets isModified. The flag is set only when
     * the copy succeeds.
     */
    public void backupImages() {
        if (!this.isModified) {
            String backupDir = Defines.getTempImgHome();

            try {
                // Clears any earlier backup first so stale files from a previous snapshot do not
                // mix into this one.
                this.fileUtil.deleteDir(backupDir);
                // If this copy throws, isModified stays false and the next call tries again from a
                // fresh delete.
                this.fileUtil.copyDirectory(new File(this.dirPath), new File(backupDir));
                this.isModified = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Replaces the directory with the backup when one was taken, then clears isModified so the
     * next backupImages call copies again.
     */
    public void restoreImages() {
        String backupDir = Defines.getTempImgHome();
        if (!this.isModified) {
            return;
        }

        try {
            // The current directory is removed before the backup is copied in, so files added
            // since the backup are gone afterwards.
            this.fileUtil.deleteDir(new File(this.dirPath));
            this.fileUtil.copyDirectory(new File(backupDir), new File(this.dirPath));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared even when the delete or copy threw, so a failed restore is not retried and the
        // next backupImages takes a new snapshot.
        this.isModified = false;
    }

    /**
     * Switching on a String requires scId to be non-null. An id with no matching case leaves the
     * list empty.
     */
    public void initResources(String scId) {
        // Clearing mutates the old list object itself, so any caller still holding it from
        // getImages sees it emptied.
        if (this.images != null) {
            this.images.clear();
        }

        this.images = new ArrayList();
        switch (scId) {
            // Each built-in entry uses the same string for resName and resFullName, with no
            // extension. For example, getImagePathFromName("rock") then yields dirPath plus a
            // separator plus "rock".
            case "102":
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "rock", "rock"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "paper", "paper"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "scissors", "scissors"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "rock_reverse", "rock_reverse"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "paper_reverse", "paper_reverse"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "scissors_reverse", "scissors_reverse"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "rps_item", "rps_item"));
                break;
            // "104" and "107" share these 20 entries. "104" alone gets 16 more from the check
            // after the switch, for 36 in total.
            case "104":
            case "107":
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_0_black", "num_0_black"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_1_black", "num_1_black"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_2_black", "num_2_black"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_3_black", "num_3_black"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_4_black", "num_4_black"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_5_black", "num_5_black"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_6_black", "num_6_black"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_7_black", "num_7_black"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_8_black", "num_8_black"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_9_black", "num_9_black"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_0", "num_0"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_1", "num_1"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_2", "num_2"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_3", "num_3"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_4", "num_4"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_5", "num_5"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_6", "num_6"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_7", "num_7"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_8", "num_8"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "num_9", "num_9"));
                break;
            case "108":
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "hidden", "hidden"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "memory_card_01", "memory_card_01"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "memory_card_02", "memory_card_02"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "memory_card_03", "memory_card_03"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "memory_card_04", "memory_card_04"));
                break;
            case "110":
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "male", "male"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "female", "female"));
                break;
            case "113":
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "dice", "dice"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "dice1", "dice1"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "dice2", "dice2"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "dice3", "dice3"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "dice4", "dice4"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "dice5", "dice5"));
                this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "dice6", "dice6"));
                break;
            default:
                break;
        }

        // Runs after the shared case for "104", so these entries follow the 20 number images in
        // list order.
        if (scId.equals("104")) {
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "literal_c_black", "literal_c_black"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "arrow_left_black", "arrow_left_black"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "math_plus_black", "math_plus_black"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "math_minus_black", "math_minus_black"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "math_multiply_black", "math_multiply_black"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "math_divide_black", "math_divide_black"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "math_equals_black", "math_equals_black"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "literal_c", "literal_c"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "arrow_left", "arrow_left"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "math_plus", "math_plus"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "math_minus", "math_minus"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "math_multiply", "math_multiply"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "math_divide", "math_divide"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "math_equals", "math_equals"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "calc_blank", "calc_blank"));
            this.images.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE, "calc_item", "calc_item"));
        }

    }
}
