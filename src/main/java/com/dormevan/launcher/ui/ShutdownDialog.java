/*
 * Shows a two-button prompt that offers a system upgrade, naming the version stored under
 * "beUpdateVersion" in the upgrade store, and passes both button clicks to a DialogClickListener.
 * The text is built in onCreate, so it shows the version stored when the dialog is first created.
 * The window gets an overlay type, which lets the dialog draw above other apps.
 */
package com.dormevan.launcher.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dormevan.launcher.R;
import com.dormevan.launcher.util.StoragePaths;

public class ShutdownDialog extends Dialog implements View.OnClickListener {
    private TextView hintText;
    private ImageButton sureButton;
    private ImageButton cancelButton;
    private Context context;
    private DialogClickListener listener;

    /**
     * Set this before the dialog is shown; onClick passes the clicked view to the listener without
     * checking that one exists.
     */
    public void setListener(DialogClickListener listener) {
        this.listener = listener;
    }

    public ShutdownDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_shutdown);
        sureButton = findViewById(R.id.ib_dialog_sure);
        cancelButton = findViewById(R.id.ib_dialog_cancel);
        hintText = findViewById(R.id.hint_text);
        String version = StoragePaths.getUpgradeString("beUpdateVersion");
        String hintStr = "检测到新的系统版本:" + version + "\n 是否进行系统升级？";
        hintText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        hintText.setText(hintStr);
        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Since Android 8.0, apps cannot use TYPE_SYSTEM_ALERT and must use
        // TYPE_APPLICATION_OVERLAY instead; both types need the overlay permission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }else{
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }

    @Override
    public void onClick(View v) {
        listener.onButtonClick(v);
    }

    public interface DialogClickListener {
        void onButtonClick(View view);
    }
}
