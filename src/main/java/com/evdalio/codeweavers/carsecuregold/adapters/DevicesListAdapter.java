/*
 * Shows scanned BluetoothDevice entries in a ListView. It fills the name and address views of each
 * row from the layout passed in.
 */
package com.evdalio.codeweavers.carsecuregold.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdalio.codeweavers.carsecuregold.R;

import java.util.ArrayList;

/**
 * Scanned units, one row each with name and address.
 */
public class DevicesListAdapter extends ArrayAdapter<BluetoothDevice> {
    /**
     * The row layout id, kept so getView can inflate the same layout the superclass was given.
     */
    int resource;

    public DevicesListAdapter(Context context, int resource, ArrayList<BluetoothDevice> devices) {
        super(context, resource, devices);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only its two texts are replaced. The layout must
        // contain device_name and device_address.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        BluetoothDevice device = getItem(position);
        ((TextView) row.findViewById(R.id.device_name)).setText(device.getName());
        ((TextView) row.findViewById(R.id.device_address)).setText(device.getAddress());
        return row;
    }
}
