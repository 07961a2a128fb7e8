/*
 * A full-screen popup that lists EssFile entries and lets the user toggle their checked state,
 * announcing each toggle on the default EventBus so other screens can stay in sync. The
 * constructor inflates the layout and wires the views, then configures the window. Callers fill it
 * through setList and attach the OK action through setOkListener. Tapping the dimmed backdrop or
 * the cancel button dismisses it.
 */
package com.ba.filepicker.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ba.filepicker.R;
import com.ba.filepicker.adapter.FileListAdapter;
import com.ba.filepicker.model.EssFile;
import com.ba.filepicker.model.FileScanFragEvent;
import com.ba.filepicker.model.FileSelectChangeEvent;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SelectedDialog extends PopupWindow implements BaseQuickAdapter.OnItemClickListener {
    View mPopView;
    ImageView cancelBtn;
    ImageView okBtn;
    RecyclerView recyclerView;
    FileListAdapter adapter;
    View rootLayout;
    View dialogLayout;
    TextView titleTV;
    /**
     * This same instance is handed to the adapter in init, so setList must refill it in place
     * rather than replace it.
     */
    List<EssFile> list = new ArrayList<>();
    Context context;    //上下文

    public SelectedDialog(Context context) {
        this.context = context;
        // Must run before setPopupWindow, which passes mPopView to setContentView.
        init();
        setPopupWindow();
    }

    public void setTitle(String title) {
        titleTV.setText(title);
    }

    /**
     * Copies the entries into the adapter's backing list. With a null argument, clear has already
     * run when addAll throws, so the list ends empty and the exception is only printed.
     */
    public void setList(List<EssFile> list1) {
        try {
            list.clear();
            list.addAll(list1);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The OK button does nothing until this is called, and the dialog does not dismiss itself on
     * OK.
     */
    public void setOkListener(View.OnClickListener onClickListener){
        okBtn.setOnClickListener(onClickListener);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        EssFile essFile = (EssFile) adapter.getData().get(position);
        // The event carries the state the item is about to take: a checked item posts false and an
        // unchecked one posts true, before the flag itself is flipped.
        if(essFile.isChecked()){
            EventBus.getDefault().post(new FileScanFragEvent(essFile, false));
        }else{
            EventBus.getDefault().post(new FileScanFragEvent(essFile, true));
        }
        essFile.setChecked(!essFile.isChecked());
        // A non-null payload asks RecyclerView for a partial rebind of just this row.
        adapter.notifyItemChanged(position, "");
        // Posted after the flip, so subscribers read the new checked state.
        EventBus.getDefault().post(new FileSelectChangeEvent(essFile));
    }

    private void init(){
        mPopView = LayoutInflater.from(this.context).inflate(R.layout.ba_fp_dialog_selected, null);
        rootLayout = mPopView.findViewById(R.id.rootLayout);
        dialogLayout = mPopView.findViewById(R.id.dialogLayout);
        recyclerView = mPopView.findViewById(R.id.recyclerView);
        titleTV = mPopView.findViewById(R.id.title);
        cancelBtn = mPopView.findViewById(R.id.cancelBtn);
        okBtn = mPopView.findViewById(R.id.okBtn);
        adapter = new FileListAdapter(list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        adapter.setOnItemClickListener(this);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // 拦截对话框区域的点击，避免触发外层关闭
        dialogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void setPopupWindow(){
        // 设置视图
        this.setContentView(this.mPopView);
        //宽度
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //高度
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可获取焦点
        this.setFocusable(true);
        // ARGB value with alpha 0x33 (about 20% opacity) over black, which dims the screen behind
        // the dialog.
        ColorDrawable dw = new ColorDrawable(0x33000000);
        this.setBackgroundDrawable(dw);
        // 点击窗体外部可关闭
        this.setOutsideTouchable(true);
    }
}
