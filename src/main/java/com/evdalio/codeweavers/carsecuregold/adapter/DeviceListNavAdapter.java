/*
 * Binds the saved DeviceInfo list to drawer rows. Each row shows the custom name when one is set
 * and the scanned name otherwise. A row tap and the rename and delete buttons pass only an index
 * to the public listener. The adapter never changes the list itself, so the listener's owner must
 * update the list and notify the adapter.
 */
package com.evdalio.codeweavers.carsecuregold.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evdalio.codeweavers.carsecuregold.R;
import com.evdalio.codeweavers.carsecuregold.listener.DeviceActionListener;
import com.evdalio.codeweavers.carsecuregold.model.DeviceInfo;

import java.util.ArrayList;

/**
 * Saved devices in the right drawer. A row is selected, renamed or deleted through the listener.
 */
public class DeviceListNavAdapter extends RecyclerView.Adapter<DeviceListNavAdapter.DeviceViewHolder> {
    /**
     * Assigned by the owner after construction; every click handler here calls it.
     */
    public DeviceActionListener listener;
    Context context;
    /**
     * This is the caller's list object, not a copy, so the caller's changes show once the adapter
     * is notified.
     */
    ArrayList<DeviceInfo> devices;

    public DeviceListNavAdapter(Context context, ArrayList<DeviceInfo> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device_nav, parent, false));
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, int position) {
        DeviceInfo device = devices.get(position);
        // For example, DrawersMenuTest's second unit, with custom name My Car, is shown as My Car
        // and not as CarSecure-02.
        holder.nameText.setText(device.getCustomName() != null ? device.getCustomName() : device.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens rather than when the row was bound.
                // The index therefore stays correct after rows above it are removed.
                listener.select(holder.getAdapterPosition());
            }
        });
        holder.renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Renaming goes through a dialog first. The listener hears about it only when OK
                // is pressed.
                showRenameDialog(holder.getAdapterPosition());
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only reports the index. Removing the row and picking a new default is up to the
                // listener.
                listener.delete(holder.getAdapterPosition());
            }
        });
    }

    /**
     * The index is captured when the dialog opens. The typed text is passed on OK unchanged and
     * untrimmed, even if empty; CANCEL does nothing.
     */
    void showRenameDialog(final int index) {
        final EditText input = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle("Rename Device")
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.rename(index, input.getText().toString());
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so it follows additions and removals made by the owner.
        return devices.size();
    }

    /**
     * Finds the three child views once per inflated row, so rebinding a recycled row does not
     * search again.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageButton renameButton;
        ImageButton deleteButton;

        DeviceViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.device_name_nav);
            renameButton = itemView.findViewById(R.id.rename_device_nav);
            deleteButton = itemView.findViewById(R.id.delete_device_nav);
        }
    }
}
