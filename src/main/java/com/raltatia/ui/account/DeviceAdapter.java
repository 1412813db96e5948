package com.raltatia.ui.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.model.Device;
import com.raltatia.ui.welcome.WelcomeActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the devices linked to the account, one row each. In replace mode every row offers to
 * replace its device: once confirmed, the server unlinks it and links this device in its place,
 * the row is dropped from the list (a full data-set change, so the screen's count line follows)
 * and the welcome screen is opened, whose device check then finds this device linked.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    private static final String TAG = DeviceAdapter.class.getName();

    private Activity mActivity;
    private final boolean mReplaceMode;
    private final List<Device> mDevices;

    /**
     * The activity inflates rows and shows dialogs and toasts. It also starts the welcome screen
     * and tells whether answers may still touch the screen.
     */
    public DeviceAdapter(Activity activity, boolean replaceMode) {
        mActivity = activity;
        mReplaceMode = replaceMode;
        mDevices = new ArrayList<>();
    }

    /**
     * Copies the given devices to the end of the list; the caller's list is not kept, so a device
     * removed here stays in the caller's list.
     */
    public void addDevices(List<Device> devices) {
        // Insertion starts at the old size: 3 rows plus 2 devices notifies positions 3 and 4.
        int start = mDevices.size();
        mDevices.addAll(devices);
        notifyItemRangeInserted(start, devices.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mActivity)
                .inflate(R.layout.account_devices_list_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Rows are recycled, so every bind sets all labels and the click listener again.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Device device = mDevices.get(position);

        holder.mDeviceName.setText(device.getName());
        holder.mDeviceType.setText(device.getType());

        // A device without a serial number hides the whole serial line.
        if (!TextUtils.isEmpty(device.getSerialNumber())) {
            holder.mDeviceSerialNumber.setText(device.getSerialNumber());
            holder.mDeviceSerialNumberRow.setVisibility(View.VISIBLE);
        } else {
            holder.mDeviceSerialNumberRow.setVisibility(View.GONE);
        }

        // "updated" is a Unix time in seconds.
        holder.mDeviceUpdated.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(device.getUpdated() * 1000L)));

        if (device.getUsedStatus() == Device.UsedStatus.IN_USE) {
            holder.mDeviceInUse.setVisibility(View.VISIBLE);
            holder.mDeviceNotInUse.setVisibility(View.GONE);
        } else {
            holder.mDeviceInUse.setVisibility(View.GONE);
            holder.mDeviceNotInUse.setVisibility(View.VISIBLE);
        }

        // Outside replace mode the rows only show the devices; they stay focusable so a remote can
        // scroll the list.
        if (mReplaceMode) {
            holder.mDeviceReplace.setVisibility(View.VISIBLE);
            // The listener holds the bound device, not its position, so a click still picks the
            // right device after other rows were removed. A rebind replaces the listener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmReplaceDevice(device);
                }
            });
        } else {
            holder.mDeviceReplace.setVisibility(View.GONE);
            // Cleared so that a recycled row never keeps a listener from an earlier bind.
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    /**
     * Asks to confirm the chosen device: the dialog repeats the screen's instruction and names the
     * device.
     */
    private void confirmReplaceDevice(final Device device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.select_device_to_replace);
        builder.setMessage(device.getName());
        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed first, so it closes even when nothing is sent.
                dialog.dismiss();
                // The dialog can outlive the screen; nothing is sent once it is going away.
                if (mActivity.isDestroyed() || mActivity.isFinishing()) {
                    return;
                }
                replaceDevice(device);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Asks the server to put this device in the given device's place. Only a status 200 changes the
     * list; any other answer shows the server's status, title and reason and keeps the device.
     */
    private void replaceDevice(final Device device) {
        Api.getInstance(mActivity).replaceDevice(device.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The answer can arrive after the screen has closed. Then neither the list nor the
                // screen is touched.
                if (mActivity.isDestroyed() || mActivity.isFinishing()) {
                    return;
                }

                try {
                    if (response.getInt("status") == 200) {
                        // Removes the same object that was bound. If it is no longer in the list,
                        // the list is unchanged.
                        mDevices.remove(device);
                        notifyDataSetChanged();

                        // The welcome screen's device check now passes for this device. Clearing
                        // the task leaves no replace screen for Back to return to.
                        Intent welcome = new Intent(mActivity, WelcomeActivity.class);
                        welcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mActivity.startActivity(welcome);
                    } else {
                        // getString also accepts a numeric status. A missing title or reason
                        // throws and shows the generic JSON error instead.
                        Toast.makeText(mActivity, response.getString("status") + ". " +
                                response.getString("title") + ": " + response.getString("reason"),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // The exception's message is logged, or its full text when the message is
                    // empty.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    Toast.makeText(mActivity, R.string.json_error_message, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failure is logged even when the screen is gone; only the toast is skipped.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                if (mActivity.isDestroyed() || mActivity.isFinishing()) {
                    return;
                }

                Toast.makeText(mActivity, R.string.communication_error_details, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The views are looked up once per inflated row and reused on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mDeviceName;
        public TextView mDeviceType;
        public LinearLayout mDeviceSerialNumberRow;
        public TextView mDeviceSerialNumber;
        public TextView mDeviceUpdated;
        public TextView mDeviceInUse;
        public TextView mDeviceNotInUse;
        public TextView mDeviceReplace;

        public ViewHolder(View view) {
            super(view);
            mDeviceName = (TextView) view.findViewById(R.id.device_name);
            mDeviceType = (TextView) view.findViewById(R.id.device_type);
            mDeviceSerialNumberRow = (LinearLayout) view.findViewById(R.id.device_serial_number_row);
            mDeviceSerialNumber = (TextView) view.findViewById(R.id.device_serial_number);
            mDeviceUpdated = (TextView) view.findViewById(R.id.device_updated);
            mDeviceInUse = (TextView) view.findViewById(R.id.device_in_use);
            mDeviceNotInUse = (TextView) view.findViewById(R.id.device_not_in_use);
            mDeviceReplace = (TextView) view.findViewById(R.id.device_replace);
        }
    }
}
