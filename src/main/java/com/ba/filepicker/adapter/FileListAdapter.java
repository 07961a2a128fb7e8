/*
 * Binds each EssFile to one ba_fp_item_file row. BaseQuickAdapter calls convert with the row's
 * holder, which sets the name text and the check box.
 */
package com.ba.filepicker.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

import com.ba.filepicker.R;
import com.ba.filepicker.model.EssFile;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * One row per file: its name and its checked state.
 */
public class FileListAdapter extends BaseQuickAdapter<EssFile, BaseViewHolder> {
    public FileListAdapter(List<EssFile> data) {
        super(R.layout.ba_fp_item_file, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, EssFile item) {
        TextView name = helper.getView(R.id.fileName);
        name.setText(item.getName());
        CheckBox checkBox = helper.getView(R.id.checkBox);
        // The box shows the flag only as it was when the row was bound; a changed flag appears
        // once that row is bound again.
        checkBox.setChecked(item.isChecked());
    }
}
