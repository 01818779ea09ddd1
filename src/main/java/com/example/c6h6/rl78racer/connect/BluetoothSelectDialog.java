/*
 * Dialog for choosing a Bluetooth device. It offers previously used devices stored through
 * DBHelper and a second list filled by discovery. The broadcast receiver is registered in show and
 * unregistered in dismiss, and it turns discovery events into messages on the dialog's handler,
 * which update the searched list and the search button. Picking a device stores a newly found one,
 * starts a BluetoothConnectAdapter on the owning activity's handler, installs it with setAdapter
 * and closes the dialog. The activity passed in must be a BaseActivity, or the casts in
 * onItemClick fail.
 */
package com.example.c6h6.rl78racer.connect;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.c6h6.rl78racer.BaseActivity;
import com.example.c6h6.rl78racer.R;

import java.util.ArrayList;
import java.util.List;

public class BluetoothSelectDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Request code passed with the enable-Bluetooth intent in switchBluetoothDevice.
     */
    public static final int REQUEST_ENABLE_BT = 1;

    /**
     * Message codes for this dialog's own handler. They are separate from the codes BaseActivity's
     * handler reads.
     */
    public static final int ADD_BT_DEVICE = 1000;
    public static final int CLOSE_DIALOG = 1001;
    public static final int SEARCH_DONE = 1002;

    private Button btn_Search;

    public Activity context;
    public ListView usededListView;
    public ListView searchedListView;
    private DBHelper dbHelper;

    private FrameLayout searchingContainer;

    /**
     * Search results. After a search that finds nothing, this holds a single null entry so the
     * list shows one blank row.
     */
    public List<BluetoothDevice> BluetoothDevices;
    protected Handler handler;

    public BluetoothSelectDialog(Activity activity) {
        super(activity);

        this.context = activity;
        dbHelper = new DBHelper(context);
        BluetoothDevices = new ArrayList<BluetoothDevice>();
        // Receiver callbacks post here, so list and button updates run on the thread that built
        // the dialog.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onResponse(msg);
            }
        };
    }

    protected void onResponse(Message msg) {
        BluetoothDevice item;

        switch (msg.what) {
            case ADD_BT_DEVICE:
                item = (BluetoothDevice) msg.obj;
                if (item != null) {
                    BluetoothDevices.add(item);
                    setList(BluetoothDevices, searchedListView);
                }
                break;


            case CLOSE_DIALOG:
                dismiss();
                break;

            case SEARCH_DONE:
                bluetoothSearchStop();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_select_dialog);
        setTitle(context.getString(R.string.str_bluetoothDialog_title));

        // An empty stored list leaves the used-devices view with no adapter at all.
        List<BluetoothDevice> usededBluetoothDevices = getUsededBluetoothDevice();

        usededListView = findViewById(R.id.list_usededDevices);
        usededListView.setOnItemClickListener(this);

        if (!usededBluetoothDevices.isEmpty()) {
            setList(usededBluetoothDevices, usededListView);
        }

        searchedListView = findViewById(R.id.list_searchedDevices);
        searchedListView.setOnItemClickListener(this);

        btn_Search = findViewById(R.id.btn_search);
        btn_Search.setOnClickListener(this);

        searchingContainer = findViewById(R.id.search_progress_container);
    }

    protected List<BluetoothDevice> getUsededBluetoothDevice() {
        return dbHelper.getAll();
    }

    @Override
    public void dismiss() {
        // The receiver is registered in show, so dismiss must only follow show. Unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        btAdapter.cancelDiscovery();
        dbHelper.cleanup();
        context.unregisterReceiver(receiver);
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();

        // 브로드캐스트 핸들러 등록
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);

        filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(receiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
    }

    private void bluetoothSearchStart() {
        btn_Search.setText(context.getString(R.string.stop));
        searchingContainer.setVisibility(View.VISIBLE);
    }

    private void bluetoothSearchStop() {
        btn_Search.setText(context.getString(R.string.search));
        searchingContainer.setVisibility(View.INVISIBLE);
    }

    private void setList(List<BluetoothDevice> list, ListView view) {
        // Rows get a delete button only when the target is the used-devices list.
        ArrayAdapter<BluetoothDevice> deviceAdapter = new BluetoothDeviceAdapter(context, android.R.layout.simple_list_item_1, list, view == usededListView);
        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        view.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // More than one entry fixes the height at 100 pixels. For example, three found devices
        // give 100, while one or none wraps the content.
        lp.height = list.size() > 1 ? 100 : ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(lp);
    }

    protected void switchBluetoothDevice() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            // If Bluetooth is off, the user is asked to turn it on and no search starts. Pressing
            // search again after that starts one.
            if (!btAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {

                if (!btAdapter.isDiscovering()) {
                    bluetoothSearchStart();
                    btAdapter.startDiscovery();
                } else {
                    // Cancelling makes the system broadcast DISCOVERY_FINISHED, and the receiver
                    // turns that into SEARCH_DONE, which resets the button.
                    btAdapter.cancelDiscovery();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_search:
                // Earlier results, including a null placeholder, are cleared first. The same press
                // that stops a running search therefore also empties its list.
                if (!BluetoothDevices.isEmpty()) {
                    BluetoothDevices.removeAll(BluetoothDevices);
                    setList(BluetoothDevices, searchedListView);
                }
                switchBluetoothDevice();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> array, View view, int position, long id) {
        BluetoothDevice bt = (BluetoothDevice) array.getItemAtPosition(position);
        // The blank row of an empty search holds no device.
        if (bt == null) return;
        // Only picks from the searched list are stored, and only when no stored device has the
        // same address, so each address is saved once.
        if (array.getId() == R.id.list_searchedDevices) {
            boolean isDuplicate = false;
            for (BluetoothDevice btd : getUsededBluetoothDevice()) {
                if (bt.getAddress().equals(btd.getAddress())) {
                    isDuplicate = true;
                    break;
                }
            }
            if (isDuplicate == false) dbHelper.insert(bt);
        }

        // The adapter is started before it is given to the activity. Its status messages go to the
        // activity's handler, not to this dialog.
        BluetoothConnectAdapter thread = new BluetoothConnectAdapter(((BaseActivity) context).getHandler(), bt);
        thread.start();
        ((BaseActivity) context).setAdapter(thread);
        Message msg = Message.obtain(handler, CLOSE_DIALOG);
        handler.sendMessage(msg);
    }

    // 브로드캐스트 핸들러
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 블루투스 상태값이 변경되었을 때
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                BluetoothAdapter.getDefaultAdapter();
            }
            // 블루투스 장치를 찾았을 때
            else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Message msg = Message.obtain(handler, ADD_BT_DEVICE, device);
                handler.sendMessage(msg);
            }
            // 블루투스 장치 검색이 완료 되었을 때.
            else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {

                // The null entry gives an empty search one visible row. getView leaves that row
                // unfilled, and onItemClick ignores it.
                if (BluetoothDevices.size() == 0) {
                    BluetoothDevices.add(null);
                    setList(BluetoothDevices, searchedListView);
                }

                Message msg = Message.obtain(handler, SEARCH_DONE);
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Row adapter for both lists. Each row shows the device name and address, and a delete button
     * appears only in the used-devices list.
     */
    public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice> {
        private List item;
        private boolean showButton;

        public BluetoothDeviceAdapter(Context context, int textViewResourceId,
                                      List objects, boolean isUsededBtDevice) {
            super(context, textViewResourceId, objects);
            item = objects;
            showButton = isUsededBtDevice;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // item is the same list passed to the superclass, so positions match what
            // getItemAtPosition returns.
            final BluetoothDevice device = (BluetoothDevice) item.get(position);
            View view = convertView;

            if (view == null) {
                // 새로운 뷰를 만든다
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.button_array_view, null);
            }

            // The null placeholder row returns the view with no text set.
            if (device != null) {
                TextView text_name = view.findViewById(R.id.list_with_button_text_name);
                TextView text_address = view.findViewById(R.id.list_with_button_text_address);
                Button button_delete = view.findViewById(R.id.list_with_button_button);

                button_delete.setFocusable(false);

                // The button is only ever made visible, so rows in the searched list keep the
                // layout's own visibility.
                if (showButton) button_delete.setVisibility(View.VISIBLE);

                text_name.setText(device.getName());
                text_address.setText(" - " + device.getAddress());

                button_delete.setText("Delete");
                button_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Deleting removes the device from DBHelper and rebuilds the used list
                        // from storage. Unlike onCreate, this applies the adapter even when the
                        // list becomes empty.
                        dbHelper.delete(device);
                        List<BluetoothDevice> usededBluetoothDevices = getUsededBluetoothDevice();

                        setList(usededBluetoothDevices, usededListView);

                    }
                });

            }
            return view;
        }

    }
}
