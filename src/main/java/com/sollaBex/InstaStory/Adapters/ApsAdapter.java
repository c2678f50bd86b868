/*
 * Shows a list of DataObject entries as rows inflated from raw_user_list, filling a name, a
 * username and an image for each. Binding a row loads the entry's image through Glide twice: once
 * into the row's ImageView, and once as a full-size Bitmap that is written back onto the same list
 * entry. Tapping a row opens the entry's URL with ACTION_VIEW. It first tries one fixed browser
 * package and falls back to any handler when that package is missing.
 */
package com.sollaBex.InstaStory.Adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.sollaBex.InstaStory.DataObject;
import com.sollaBex.InstaStory.R;

import java.util.ArrayList;

public class ApsAdapter extends RecyclerView.Adapter<ApsAdapter.ApsViewHolder> {

    public Activity activity;
    /**
     * The caller's list is kept by reference, and both bind positions and getAdapterPosition index
     * into it.
     */
    private ArrayList<DataObject> mArrayList;
    Bitmap bitmap;
    public ApsAdapter(ArrayList<DataObject> mArrayList,Activity activity) {
        this.activity = activity;
        this.mArrayList = mArrayList;
    }


    @Override
    public ApsAdapter.ApsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_user_list,parent,false);
        return new ApsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ApsAdapter.ApsViewHolder viewHolder, int i) {
        final DataObject object = mArrayList.get(i);
        viewHolder.txtName.setText(object.getmName());
        viewHolder.txtUserName.setText(object.getmUsername());
        // This load only fills the visible thumbnail, and it uses the application context.
        Glide.with(activity.getApplicationContext()).load(object.getmImage()).into(viewHolder.imgUser);
        // A local copy of i that the anonymous target can capture, because its callback fires
        // later, once the download completes.
        int pos=i;
        Glide.with(activity).load(object.getmImage())
                .asBitmap().into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                bitmap = resource;
                mArrayList.get(pos).setBitmap(bitmap);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mArrayList.size();
    }

    public class ApsViewHolder extends RecyclerView.ViewHolder {
        TextView txtName, txtUserName;
        ImageView imgUser;

        public ApsViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtname);
            txtUserName = itemView.findViewById(R.id.txtusername);
            imgUser = itemView.findViewById(R.id.img_user);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String strURL = mArrayList.get(getAdapterPosition()).getmURL();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                    // NEW_TASK starts the viewer in a task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If no activity in this package handles the intent, startActivity throws
                    // ActivityNotFoundException and the catch retries.
                    intent.setPackage("com.android.chrome");
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        // With the package cleared, the system resolves the intent against any app
                        // that can view the URL.
                        intent.setPackage(null);
                        activity.startActivity(intent);
                    }
                }
            });
        }
    }
}
