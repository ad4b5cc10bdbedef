/*
 * Shows a two-button dialog and forwards every click to a ConfirmClickListener. The caller tells
 * the buttons apart by view id and decides what each one means. The layout is inflated and both
 * buttons are bound in onCreate.
 */
package com.dormevan.launcher.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.dormevan.launcher.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private ImageButton sureButton;
    private ImageButton cancelButton;
    private Context context;
    private ConfirmClickListener listener;

    /**
     * Must be set before any button is clicked, because onClick calls the listener directly.
     */
    public void setListener(ConfirmClickListener listener) {
        this.listener = listener;
    }

    public ConfirmDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_shutdown);
        sureButton = findViewById(R.id.ib_dialog_sure);
        cancelButton = findViewById(R.id.ib_dialog_cancel);
        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        listener.onButtonClick(v);
    }

    public interface ConfirmClickListener {
        void onButtonClick(View view);
    }
}
