package com.ba.filepicker.model;

/**
 * Posted after a file's checked state changed.
 */
public class FileSelectChangeEvent {
    private final EssFile essFile;

    public FileSelectChangeEvent(EssFile essFile) {
        this.essFile = essFile;
    }

    public EssFile getEssFile() {
        return essFile;
    }
}
