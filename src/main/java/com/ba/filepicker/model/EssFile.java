/*
 * Holds a File made from the given path and a checked flag that starts false. The name and
 * absolute path come from that File, with no disk access.
 */
package com.ba.filepicker.model;

import java.io.File;

/**
 * A file in the picker's list, with its selection state.
 */
public class EssFile {
    private final File file;
    private boolean checked;

    public EssFile(String path) {
        file = new File(path);
    }

    public String getName() {
        return file.getName();
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
