/*
 * Shows a list of AppInfo entries as grid cells and starts the matching activity when a cell is
 * clicked. onCreateViewHolder inflates an item view into an AppViewHolder, and onBindViewHolder
 * fills it from the list entry at that position. The click listener reads that entry back from the
 * view's tag. updateApps swaps in a list and redraws every cell.
 */
package com.dormevan.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    //要显示的应用列表
    private ArrayList<AppInfo> apps;

    public AppAdapter(Context context, ArrayList<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView can be set up before any apps are
        // loaded.
        return apps == null ? 0 : apps.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.apk_item, null);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppViewHolder viewHolder = (AppViewHolder) holder;
        AppInfo info = apps.get(position);
        viewHolder.bind(info);
    }

    public void updateApps(ArrayList<AppInfo> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {

        ViewGroup rootView;
        ImageView iconView;
        TextView nameView;

        public AppViewHolder(View v) {
            super(v);
            rootView = (ViewGroup) v;

            iconView = rootView.findViewById(R.id.apk_icon);
            nameView = rootView.findViewById(R.id.apk_name);
            // The size is in raw pixels, so labels stay at 20 px whatever the system font scale
            // is.
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,20);

            // The cell is made focusable so it can be selected and clicked with key navigation.
            rootView.setFocusable(true);
        }

        public void bind(AppInfo appInfo) {
            String label = appInfo.getLabel();
            Drawable icon = appInfo.getIcon();

            nameView.setText(label);
            iconView.setImageDrawable(icon);

            // The tag carries the entry to the click listener, so a recycled holder launches
            // whatever it was last bound to.
            rootView.setTag(appInfo);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppInfo app = null;
                    if (view.getTag() != null){
                        app = (AppInfo) view.getTag();

                        try {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName(app.getPackageName(), app.getActivityName()));
                            // NEW_TASK lets the activity start from a context that is not an
                            // Activity. CLEAR_TOP with SINGLE_TOP reuses a running instance
                            // instead of stacking a new one, and a failed launch is only printed.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }
}
