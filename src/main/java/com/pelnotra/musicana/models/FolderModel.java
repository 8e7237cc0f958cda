package com.pelnotra.musicana.models;

/**
 * A folder that holds music: its name and its path.
 */
public class FolderModel {

    private String folderName;
    private String folderPath;

    public FolderModel(String folderName, String folderPath) {
        this.folderName = folderName;
        this.folderPath = folderPath;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }
}
