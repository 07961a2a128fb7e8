package com.ba.filepicker.model;

/**
 * Posted when a file is tapped: the file and the state it is about to take.
 */
public class FileScanFragEvent {
    private final EssFile selectedFile;
    private final boolean add;

    public FileScanFragEvent(EssFile selectedFile, boolean add) {
        this.selectedFile = selectedFile;
        this.add = add;
    }

    public EssFile getSelectedFile() {
        return selectedFile;
    }

    public boolean isAdd() {
        return add;
    }
}
