package com.sollatia.eclipsecontrole;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.Vector;

/**
 * DeviceRecyclerViewAdapter is responsible for connecting the data from a
 * mDevices instance to the recycler view in the DeviceListFragment.  The recycler view is
 * responsible for creating one of these objects for each device in the list of
 * devices.
 */
public class DeviceRecyclerViewAdapter extends RecyclerView.Adapter<DeviceRecyclerViewAdapter.ViewHolder> {
    /**
     * Hook onto main activity for callbacks.
     */
    private final MainActivity mActivity;

    /**
     * The array of devices used to populate the view holders that comprise the recycler view.
     */
    private Vector<DeviceInfo> mDevices;

    /**
     * Inner class used to bind a DeviceInfo data object to an item layout.
     * This class supports caching previous view lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public DeviceInfo mDevice;
        public final TextView mDeviceName;
        public final TextView mDeviceRSSI;
        public final ImageView mFavoriteDevice;
        public final ImageView mAutoConnect;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mDevice = null; // To be set by the bindViewHolder method.
            mDeviceName = (TextView) mView.findViewById(R.id.textNameDeviceList);
            mDeviceRSSI = (TextView) mView.findViewById(R.id.textRSSIDeviceList);
            mFavoriteDevice = (ImageView) mView.findViewById(R.id.imageFavorite);
            mAutoConnect = (ImageView) mView.findViewById(R.id.imageAutoConnect);
        }
    }


    /**
     * Constructor
     *
     * @param activity Main activity
     * @param devices The vector of device data objects
     */
    public DeviceRecyclerViewAdapter(MainActivity activity, Vector<DeviceInfo> devices) {
        mActivity = activity;
        mDevices = devices;
    }

    /**
     * Keeps the given vector itself rather than a copy and redraws every row.
     */
    public void UpdateDeviceList(Vector<DeviceInfo> devices){
        mDevices = devices;
        notifyDataSetChanged();
    }

    /**
     * Callback invoked when the recycler view needs a new viewholder with an inflated view.
     * The method gets called by the layout manager when it needs a new view.
     *
     * @param parent   The viewgroup to be attached to.
     * @param viewType View type
     * @return Returns the newly constructed ViewHolder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_device, parent, false);
        return new ViewHolder(view);
    }

    private Toast mToast;

    /**
     * Cancels the previous toast so rapid taps replace the message instead of queuing several.
     */
    public void InformUser(String message)
    {
        if(mToast != null)
            mToast.cancel();
        mToast = Toast.makeText(mActivity, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Callback invoked when the adapter binds a new view holder to existing data event.
     * This method gets called by the layout manager to set instance data given the position.
     *
     * @param holder   Instance of viewholder to update with data
     * @param position Position in DeviceInfo vector
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Listeners below read holder.mDevice when clicked, not when bound, so a recycled holder
        // acts on the device it currently shows.
        holder.mDevice = mDevices.get(position);

        holder.mDeviceName.setText(holder.mDevice.mName);

        if(mActivity.mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTED &&
                holder.mDevice.mAddress.equals(mActivity.mApplication.GetConnectableAddress())) {
            // The row shows RSSI plus 100 as a percentage. For example, -60 dBm shows as 40%.
            holder.mDeviceRSSI.setText("Conectado. Sinal: " + Integer.toString(mActivity.mApplication.GetConnectedRssi()+100) + "%");
        }
        else if(mActivity.mApplication.GetConnectionStatus() == EclipseControleApplication.BLUETOOTH_CONNECTING &&
                holder.mDevice.mAddress.equals(mActivity.mApplication.GetConnectableAddress())) {
            holder.mDeviceRSSI.setText("Conectando... Sinal: " + Integer.toString(mActivity.mApplication.GetConnectedRssi()+100) + "%");
        }
        else {
            // Only devices seen recently, per DeviceInfo's countdown, show a signal; the rest show
            // as out of range.
            if(holder.mDevice.GetInRange())
                holder.mDeviceRSSI.setText("Desconectado. Sinal: " + Integer.toString(holder.mDevice.mRSSI+100) + "%");
            else
                holder.mDeviceRSSI.setText("Fora de Alcance");
        }

        // The favorite flag is rebuilt on every bind from the system's bonded devices. Pairing in
        // system settings makes a row a favorite, and unpairing clears it.
        holder.mDevice.mFavorite = false;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bt : pairedDevices) {
            // The flag check limits the save to the first matching bonded device within this bind.
            if (bt.getAddress().equals(holder.mDevice.mAddress) && holder.mDevice.mFavorite == false) {
                holder.mDevice.mFavorite = true;
                mActivity.mApplication.SaveFavoriteDevices();
            }
        }
        if (holder.mDevice.mFavorite == true) {
            holder.mFavoriteDevice.setImageResource(R.drawable.ic_delete_black_48dp);
            if (holder.mDevice.mAutoConnect) {
                holder.mAutoConnect.setImageResource(R.drawable.ic_star_black_48dp);
            } else {
                holder.mAutoConnect.setImageResource(R.drawable.ic_star_border_black_48dp);
            }
            // Auto-connect can only be toggled on favorites. Each toggle is saved and redrawn at
            // once.
            holder.mAutoConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.mDevice.mAutoConnect) {
                        holder.mDevice.mAutoConnect = false;
                        holder.mAutoConnect.setImageResource(R.drawable.ic_star_border_black_48dp);
                        InformUser("Auto-Conectar Desligado");
                    } else {
                        holder.mDevice.mAutoConnect = true;
                        holder.mAutoConnect.setImageResource(R.drawable.ic_star_black_48dp);
                        InformUser("Auto-Conectar Ligado");
                    }
                    mActivity.mApplication.SaveFavoriteDevices();
                    notifyDataSetChanged();
                }
            });
        } else {
            holder.mFavoriteDevice.setImageResource(R.drawable.ic_save_black_48dp);
            holder.mAutoConnect.setImageResource(R.drawable.ic_star_border_black_48dp);
        }

        holder.mFavoriteDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing a favorite also turns off auto-connect and unpairs it. Otherwise the
                // next bind would find it bonded and mark it favorite again.
                if (holder.mDevice.mFavorite == true) {
                    holder.mDevice.mFavorite = false;
                    holder.mDevice.mAutoConnect = false;
                    holder.mFavoriteDevice.setImageResource(R.drawable.ic_save_black_48dp);

                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (bt.getAddress().equals(holder.mDevice.mAddress)) {
                            try {
                                // removeBond is not part of the public BluetoothDevice API, so it
                                // is looked up by reflection. Any failure is only logged, and the
                                // list still updates.
                                Method m = bt.getClass().getMethod("removeBond", (Class[]) null);
                                m.invoke(bt, (Object[]) null);
                                Log.e("DevRecViewAdapter", "ERROR 61, Bond Removed.");
                            } catch (Exception e) {
                                Log.e("DevRecViewAdapter", "Bond not Removed.", e);
                            }
                        }
                    }
                    mActivity.onDeviceListFragmentFavoriteChanged();
                    InformUser("Dispositivo Apagado");
                } else {
                    // Adding a favorite happens by pairing in the system Bluetooth settings. The
                    // row becomes a favorite on the next bind after pairing.
                    Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    mActivity.startActivity(settingsIntent);
                }
                mActivity.mApplication.SaveFavoriteDevices();
                notifyDataSetChanged();
            }
        });

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onDeviceListFragmentDeviceClick(holder.mDevice);
            }
        });
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mActivity.onDeviceListFragmentDeviceLongClick(holder.mDevice);
                return true;
            }
        });
    }

    /**
     * Callback invoked to determine the number of items under consideration by the adapter.
     *
     * @return The number of device periodic elements in the vector.
     */
    @Override
    public int getItemCount() {
        // A null vector shows as an empty list instead of failing.
        return (mDevices != null) ? mDevices.size() : 0;
    }
}
