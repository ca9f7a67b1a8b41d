package com.lanvalio.sketch.editor.logic;

import com.lanvalio.sketch.define.BlockBean;
import com.lanvalio.sketch.manager.DesignDataManager;

import java.util.ArrayList;

/**
 * The logic of the open project as the block editor reads and writes it.
 */
public class ProjectData {
    public ArrayList<BlockBean> getBlocks(String javaName, String key) {
        return DesignDataManager.getBlocks(javaName, key);
    }

    public void putBlocks(String javaName, String key, ArrayList<BlockBean> blocks) {
        DesignDataManager.setBlocks(javaName, key, blocks);
        DesignDataManager.saveWorkingCopies();
    }

    // Variables and lists are declared nowhere here (blocks name them in their menu fields): nothing to drop.
    public void removeVariable(String javaName, String name) {
    }

    public void removeList(String javaName, String name) {
    }
}
