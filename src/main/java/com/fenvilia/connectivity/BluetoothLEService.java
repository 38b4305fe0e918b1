/*
 * Connects to one Bluetooth LE device by address, then talks to it through the GATT client. Each
 * GATT callback is turned into a broadcast limited to this app's package, and gattReceiver handles
 * these on the main thread. On connect and disconnect it updates state and queues JPOS power
 * events. After service discovery it subscribes to notify characteristics, keeps a
 * write-without-response characteristic, and starts a handshake that reads the interval time, then
 * the printer model, then the code page, collecting each reply in receiveBuffer. After the
 * handshake, incoming data goes to the printer service's read dispatcher. write sends data in
 * 20-byte chunks, pausing writeDelay milliseconds between them.
 */
package com.fenvilia.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvilia.printer.MobileCommand;
import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.services.CommonService;
import com.fenvilia.services.posprinter.POSPrinterBaseService;
import com.fenvilia.util.BXLUtility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;

public class BluetoothLEService {
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public static int DEFINE_RETRY_CONNECTION_TIMES = 3;
    /**
     * Value cntRetry is reset to once a connection succeeds; a drop while connecting with cntRetry
     * at this value is reported as a disconnect instead of being retried.
     */
    public static int RESET_RETRY_CONNECTION_TIMES = 0;
    private static int unusedCounter = 0;
    /**
     * Remaining reconnection attempts, shared by all instances. Each drop while connecting uses
     * one attempt. Starting at 2, the first two drops retry (2→1, 1→0) and the third is broadcast
     * as a disconnect.
     */
    static int cntRetry = 0;
    private final BluetoothAdapter bluetoothAdapter;
    Context context;
    /**
     * 0 means not connected, 1 connecting, 2 connected; code uses the literals, which equal
     * stateConnecting and stateConnected.
     */
    private int state;
    private static int stateConnecting = 1;
    private static int stateConnected = 2;
    static final String TAG = BluetoothLEService.class.getSimpleName();
    BluetoothGatt gatt;
    private BlockingQueue unusedQueue;
    /**
     * Holds 1024 bytes and collects a reply that spans several notifications; each branch clears
     * it once its reply is complete. A put of more bytes than remain throws
     * BufferOverflowException.
     */
    ByteBuffer receiveBuffer;
    private String lastAddress = null;
    String printerModel;
    String codePage;
    final BlockingQueue eventQueue;
    CommonService printerService;
    /**
     * Milliseconds slept between chunks and before a refused chunk is resent; 0 until the
     * handshake reply sets it to a value from 0 to 255.
     */
    int writeDelay = 0;
    /**
     * Bytes per characteristic write. A 45-byte array goes out as 20, 20 and 5 bytes.
     */
    private int maxChunkSize = 20;
    /**
     * The handshake flags are set one after another. Each step clears its own flag before setting
     * the next, so an incoming packet is handled by one phase at a time.
     */
    boolean awaitingPrinterModel = false;
    boolean awaitingCodePage = false;
    boolean awaitingHandshake = false;
    /**
     * Set by write when the disconnect command is sent; it routes later packets to the branch that
     * waits for its echo.
     */
    boolean disconnectCommandReceived = false;
    /**
     * Each callback only rebroadcasts, so all handling runs in gattReceiver rather than on the
     * thread that delivers GATT callbacks.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped, and nothing is broadcast for them.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastAction(ACTION_GATT_CONNECTED);
                // Discovery is started on the gatt field, not on the callback's parameter; its
                // result arrives in onServicesDiscovered.
                BluetoothLEService.this.gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // State 1 means the link dropped before gattReceiver marked it connected, so the
                // drop counts as a failed attempt.
                if (BluetoothLEService.this.getState() == 1) {
                    if (BluetoothLEService.getCntRetry() == BluetoothLEService.RESET_RETRY_CONNECTION_TIMES) {
                        broadcastAction(ACTION_GATT_DISCONNECTED);
                    } else {
                        // Retry the connection while attempts remain
                        BluetoothLEService.setCntRetry(--BluetoothLEService.cntRetry);
                        // connect runs here from the callback, registers the receiver again, and
                        // reuses or replaces the client.
                        BluetoothLEService.this.connect(BluetoothLEService.this.deviceAddress);
                    }
                } else {
                    // A drop from the connected or idle state is reported at once, with no retry.
                    broadcastAction(ACTION_GATT_DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so no characteristic is chosen and no
            // handshake starts.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }
    };
    String deviceAddress = null;
    /**
     * Receives only the four actions registered in connect. It runs the connection bookkeeping and
     * steps the handshake through its phases using the flags.
     */
    private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_GATT_CONNECTED.equals(action)) {
                // State 2 is set here rather than in the callback, and the retry count goes back
                // to RESET_RETRY_CONNECTION_TIMES.
                BluetoothLEService.this.setState(2);
                BluetoothLEService.setCntRetry(BluetoothLEService.RESET_RETRY_CONNECTION_TIMES);
                try {
                    // put waits while eventQueue has no free space. If the wait is interrupted,
                    // the event is dropped.
                    BluetoothLEService.this.eventQueue.put(new StatusUpdateEvent(BluetoothLEService.this.printerService, JposConst.JPOS_SUE_POWER_ONLINE));
                } catch (InterruptedException ignored) {
                }
            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                BluetoothLEService.this.setState(0);
                try {
                    BluetoothLEService.this.eventQueue.put(new StatusUpdateEvent(BluetoothLEService.this.printerService, JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
                } catch (InterruptedException ignored) {
                }
            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                List<BluetoothGattService> services = BluetoothLEService.this.gatt.getServices();
                if (services != null) {
                    ArrayList gattServiceData = new ArrayList();
                    ArrayList gattCharacteristicData = new ArrayList();
                    // Replaced on each discovery with one list per service, holding that service's
                    // characteristics in discovery order.
                    BluetoothLEService.this.mGattCharacteristics = new ArrayList();
                    for (BluetoothGattService service : services) {
                        HashMap serviceData = new HashMap();
                        String serviceUuid = service.getUuid().toString();
                        serviceData.put(BluetoothLEService.this.LIST_NAME, BluetoothLEGattAttributes.lookup(serviceUuid, "UNKNOWN_SERVICE"));
                        serviceData.put(BluetoothLEService.this.LIST_UUID, serviceUuid);
                        gattServiceData.add(serviceData);
                        ArrayList characteristicData = new ArrayList();
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        ArrayList serviceCharacteristics = new ArrayList();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            serviceCharacteristics.add(characteristic);
                            HashMap characteristicEntry = new HashMap();
                            String characteristicUuid = characteristic.getUuid().toString();
                            characteristicEntry.put(BluetoothLEService.this.LIST_NAME, BluetoothLEGattAttributes.lookup(characteristicUuid, "UNKNOWN_CHARACTERISTIC"));
                            characteristicEntry.put(BluetoothLEService.this.LIST_UUID, characteristicUuid);
                            characteristicData.add(characteristicEntry);
                            // Write-without-response is tested first, so a characteristic with
                            // both properties is kept for writing and not subscribed. When several
                            // qualify, the last one found becomes mWriteCharacteristic.
                            int properties = characteristic.getProperties();
                            // 4: write without response, 16: notify
                            if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                                BluetoothLEService.this.mWriteCharacteristic = characteristic;
                            } else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                BluetoothLEService.this.setCharacteristicNotification(characteristic, true);
                            }
                        }
                        BluetoothLEService.this.mGattCharacteristics.add(serviceCharacteristics);
                        gattCharacteristicData.add(characteristicData);
                    }
                    // The handshake starts only if a write characteristic was found.
                    if (BluetoothLEService.this.mWriteCharacteristic != null) {
                        // The handshake starts 3 s later, posted so the main thread is not held meanwhile.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // The flag is set before the request goes out, so the reply is routed
                            // to the handshake branch.
                            BluetoothLEService.this.awaitingHandshake = true;
                            BluetoothLEService.this.write(MobileCommand.BLE_INTERVAL_TIME);
                        }, 3000);
                    }
                }
            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
                // EXTRA_DATA holds the hex text built by broadcastCharacteristic, which
                // BXLUtility.stringToBytes turns into the bytes checked below.
                byte[] data = BXLUtility.stringToBytes(intent.getStringExtra(EXTRA_DATA));
                // The branches are tried in order: interval reply, model reply, code-page reply,
                // normal data, and finally the echo after a disconnect command.
                if (BluetoothLEService.this.awaitingHandshake) {
                    // Packets that fail this check are not kept, but the length check below still
                    // runs.
                    if (data[0] == MobileCommand.BLE_INTERVAL_TIME[0] || data[data.length - 2] == MobileCommand.BLE_INTERVAL_TIME[4]) {
                        BluetoothLEService.this.receiveBuffer.put(data);
                    }
                    // More than 5 collected bytes complete the reply, and its last byte becomes
                    // writeDelay. A last byte of 0xC8 is -56 as a Java byte; masking with 255
                    // gives 200 ms.
                    if (BluetoothLEService.this.receiveBuffer.position() > 5) {
                        BluetoothLEService.this.writeDelay = BluetoothLEService.this.receiveBuffer.get(BluetoothLEService.this.receiveBuffer.position() - 1) & 255;
                        BluetoothLEService.this.awaitingHandshake = false;
                        BluetoothLEService.this.receiveBuffer.clear();
                        BluetoothLEService.this.awaitingPrinterModel = true;
                        BluetoothLEService.this.write(PrinterCommand.TRANSMIT_PRINTER_ID_PRINTER_MODEL);
                    }
                } else if (BluetoothLEService.this.awaitingPrinterModel) {
                    // The model reply ends in a zero byte. Packets that neither start with 95 nor
                    // end with 0 are not kept.
                    if (data[0] == 95 || data[data.length - 1] == 0) {
                        BluetoothLEService.this.receiveBuffer.put(data);
                    }
                    // A zero as the last collected byte completes the reply. The string covers
                    // every byte up to position, so it includes that zero and is decoded with the
                    // platform default charset.
                    if (BluetoothLEService.this.receiveBuffer.get(BluetoothLEService.this.receiveBuffer.position() - 1) == 0) {
                        BluetoothLEService.this.printerModel = new String(BluetoothLEService.this.receiveBuffer.array(), 0, BluetoothLEService.this.receiveBuffer.position());
                        ((POSPrinterBaseService) BluetoothLEService.this.printerService).setPrinterModelforBLE(BluetoothLEService.this.printerModel);
                        BluetoothLEService.this.awaitingPrinterModel = false;
                        // The code-page request is sent only after the model is stored, so the two
                        // replies never share the buffer.
                        BluetoothLEService.this.awaitingCodePage = true;
                        BluetoothLEService.this.receiveBuffer.clear();
                        BluetoothLEService.this.write(PrinterCommand.TRANSMIT_PRINTER_ID_CODE_PAGE);
                    }
                } else if (BluetoothLEService.this.awaitingCodePage) {
                    if (data[0] == 95 || data[data.length - 1] == 0) {
                        BluetoothLEService.this.receiveBuffer.put(data);
                    }
                    // Completes on a trailing zero, the same way as the model reply.
                    if (BluetoothLEService.this.receiveBuffer.get(BluetoothLEService.this.receiveBuffer.position() - 1) == 0) {
                        BluetoothLEService.this.codePage = new String(BluetoothLEService.this.receiveBuffer.array(), 0, BluetoothLEService.this.receiveBuffer.position());
                        ((POSPrinterBaseService) BluetoothLEService.this.printerService).setCodepageforBLE(BluetoothLEService.this.codePage);
                        BluetoothLEService.this.awaitingCodePage = false;
                        BluetoothLEService.this.receiveBuffer.clear();
                        // Runs once both the model and the code page have been handed to the
                        // printer service. A JposException is only printed.
                        try {
                            ((POSPrinterBaseService) BluetoothLEService.this.printerService).executeRunnblesforBLE();
                        } catch (JposException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (!BluetoothLEService.this.disconnectCommandReceived) {
                    try {
                        BluetoothLEService.this.receiveBuffer.put(data);
                        // An empty packet leaves position at 0, and then nothing is checked or
                        // dispatched.
                        if (BluetoothLEService.this.receiveBuffer.position() != 0) {
                            ((POSPrinterBaseService) BluetoothLEService.this.printerService).getReadDataDispatchforBLE().isAutomaticStatusBack(BluetoothLEService.this.receiveBuffer, BluetoothLEService.this.receiveBuffer.position());
                            if (data.length > 0) {
                                try {
                                    ((POSPrinterBaseService) BluetoothLEService.this.printerService).getReadDataDispatchforBLE().dispatch(BluetoothLEService.this.receiveBuffer);
                                } catch (InterruptedException ignored) {
                                    // An interrupted dispatch drops the buffered bytes.
                                    BluetoothLEService.this.receiveBuffer.clear();
                                }
                            }
                            BluetoothLEService.this.receiveBuffer.clear();
                            return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // After the disconnect command, only packets whose first or last byte matches
                    // the command are kept.
                    if (data[0] == MobileCommand.BLE_DISCONNECT_BY_CMD[0] || data[data.length - 1] == MobileCommand.BLE_DISCONNECT_BY_CMD[3]) {
                        BluetoothLEService.this.receiveBuffer.put(data);
                    }
                    // The buffer is compared from index 0. When its first four bytes equal
                    // BLE_DISCONNECT_BY_CMD, the printer service releases the connection.
                    if (BluetoothLEService.this.receiveBuffer.get(0) == MobileCommand.BLE_DISCONNECT_BY_CMD[0] && BluetoothLEService.this.receiveBuffer.get(1) == MobileCommand.BLE_DISCONNECT_BY_CMD[1] && BluetoothLEService.this.receiveBuffer.get(2) == MobileCommand.BLE_DISCONNECT_BY_CMD[2] && BluetoothLEService.this.receiveBuffer.get(3) == MobileCommand.BLE_DISCONNECT_BY_CMD[3]) {
                        BluetoothLEService.this.disconnectCommandReceived = false;
                        ((POSPrinterBaseService) BluetoothLEService.this.printerService).releaseforBLE();
                    }
                }
            }
        }
    };
    public BluetoothGattCharacteristic mNotifyCharacteristic = null;
    /**
     * Chosen during service discovery. write needs it to be non-null.
     */
    public BluetoothGattCharacteristic mWriteCharacteristic = null;
    public final String LIST_NAME = "NAME";
    public final String LIST_UUID = "UUID";
    /**
     * Null until the first service discovery.
     */
    public ArrayList mGattCharacteristics = null;
    /**
     * Same UUID string as the "Data Service" entry in BluetoothLEGattAttributes. Characteristics
     * with this UUID are broadcast as a decimal integer, not as hex.
     */
    static final UUID heartRateUuid = UUID.fromString("00005500-D102-11E1-9B23-74f07d000000");
    /**
     * Result of the last writeCharacteristic call made by write.
     */
    private boolean writeSucceeded;

    public static int getCntRetry() {
        return cntRetry;
    }

    public static void setCntRetry(int count) {
        cntRetry = count;
    }

    public String getCodepageforBLE() {
        return this.codePage;
    }

    /**
     * Always returns null.
     */
    String getDeviceName() {
        return null;
    }

    public void getIntervalTime() {
        // Goes through ConnectivityManager's shared instance rather than this object's write.
        ConnectivityManager.getInstance().write(MobileCommand.BLE_INTERVAL_TIME);
    }

    public String getPrinterModelforBLE() {
        return this.printerModel;
    }

    public void setCodepageforBLE(String codePage) {
        this.codePage = codePage;
    }

    public void setPrinterModelforBLE(String printerModel) {
        this.printerModel = printerModel;
    }

    /**
     * Needs gatt and mWriteCharacteristic to be set, and data to hold at least four bytes, because
     * data[0] to data[3] are read first. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void write(byte[] data) {
        int length = data.length;
        int offset = 0;
        this.writeSucceeded = true;
        // Sending the disconnect command clears the buffer, so its echo is collected from index 0,
        // where the receiver compares it.
        if (data[0] == MobileCommand.BLE_DISCONNECT_BY_CMD[0] && data[1] == MobileCommand.BLE_DISCONNECT_BY_CMD[1] && data[2] == MobileCommand.BLE_DISCONNECT_BY_CMD[2] && data[3] == MobileCommand.BLE_DISCONNECT_BY_CMD[3]) {
            this.disconnectCommandReceived = true;
            this.receiveBuffer.clear();
        }
        while (true) {
            // The chunk is whatever remains, capped at maxChunkSize. For 45 bytes the offsets go
            // 0, 20, 40, with lengths 20, 20 and 5.
            int chunkLength = length - offset;
            int maxChunk = this.maxChunkSize;
            if (chunkLength > maxChunk) {
                chunkLength = maxChunk;
            }
            byte[] chunk = new byte[chunkLength];
            System.arraycopy(data, offset, chunk, 0, chunkLength);
            this.mWriteCharacteristic.setValue(chunk);
            // False means the stack did not start the write. The same chunk is then resent once
            // after writeDelay.
            this.writeSucceeded = this.gatt.writeCharacteristic(this.mWriteCharacteristic);
            if (!this.writeSucceeded) {
                try {
                    // Sleeps on the calling thread. For handshake requests that is the main
                    // thread, because the receiver and the posted Runnable both run there.
                    Thread.sleep((long) this.writeDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.mWriteCharacteristic.setValue(chunk);
                this.writeSucceeded = this.gatt.writeCharacteristic(this.mWriteCharacteristic);
                // Once sent again the remaining chunks follow; a second refusal ends the write.
                if (!this.writeSucceeded) {
                    return;
                }
            }
            offset += chunkLength;
            // Pauses only between chunks; after the last chunk write returns at once.
            if (offset != length) {
                try {
                    Thread.sleep((long) this.writeDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
    }

    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(this.context.getPackageName());
        this.context.sendBroadcast(intent);
    }

    /**
     * The extra is either a decimal integer or space-separated hex, for example bytes 0x1D, 0x05
     * give "1D 05 ". A null or empty value sends the intent without EXTRA_DATA.
     */
    private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        String data;
        Intent intent = new Intent(action);
        intent.setPackage(this.context.getPackageName());
        if (heartRateUuid.equals(characteristic.getUuid())) {
            // Bit 0 of the properties picks a 16-bit or 8-bit unsigned read, taken at offset 1 of
            // the value.
            int format = (characteristic.getProperties() & 1) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
            int intValue = characteristic.getIntValue(format, 1).intValue();
            Log.d(TAG, String.format("Received heart rate: %d", Integer.valueOf(intValue)));
            data = String.valueOf(intValue);
            intent.putExtra(EXTRA_DATA, data);
        } else {
            byte[] value = characteristic.getValue();
            if (value != null && value.length > 0) {
                StringBuilder sb = new StringBuilder(value.length);
                for (byte b : value) {
                    sb.append(String.format("%02X ", b));
                }
                data = sb.toString();
                intent.putExtra(EXTRA_DATA, data);
            }
        }
        this.context.sendBroadcast(intent);
    }

    /**
     * Synchronized because the GATT callback reads state while the receiver and connect write it.
     */
    synchronized int getState() {
        return this.state;
    }

    /**
     * Does nothing without an adapter or a client. The client is disconnected first and then
     * closed.
     */
    public void disconnect() {
        if (this.bluetoothAdapter != null) {
            BluetoothGatt currentGatt = this.gatt;
            if (currentGatt != null) {
                currentGatt.disconnect();
                BluetoothGatt gattToClose = this.gatt;
                if (gattToClose != null) {
                    gattToClose.close();
                }
            }
        }
    }

    /**
     * Turns on local delivery, then writes ENABLE_NOTIFICATION_VALUE to the client configuration
     * descriptor so the device starts sending. With enabled false, only local delivery is changed.
     * Without an adapter or client it logs a warning and returns.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (this.bluetoothAdapter == null || this.gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (this.gatt.setCharacteristicNotification(characteristic, enabled) && enabled) {
            characteristic.getUuid();
            // Client Characteristic Configuration descriptor
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                this.gatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * getDefaultAdapter returns null on a device without Bluetooth. receiveBuffer gets its 1024
     * bytes here.
     */
    public BluetoothLEService(Context context, CommonService commonService, BlockingQueue queue, BlockingQueue eventQueue) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.state = 0;
        this.context = context;
        this.printerService = commonService;
        this.eventQueue = eventQueue;
        this.receiveBuffer = ByteBuffer.allocate(1024);
    }

    final synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * Also called from the GATT callback when retrying. The receiver is registered again on every
     * call.
     */
    public synchronized void connect(String address) {
        this.deviceAddress = address;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        // A retry registers the receiver again: its earlier registration is dropped first.
        unregisterReceiver();
        // The flag form exists from API 33. RECEIVER_NOT_EXPORTED keeps other apps from delivering
        // these actions to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(this.gattReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(this.gattReceiver, intentFilter);
        }
        if (address != null && this.gatt != null) {
            // The existing client connects again; one that cannot is closed before a new one.
            if (this.gatt.connect()) {
                setState(1);
                return;
            } else {
                this.gatt.close();
                setState(0);
            }
        }
        // autoConnect false makes a direct connection attempt. A null result leaves state 0.
        this.gatt = this.bluetoothAdapter.getRemoteDevice(address).connectGatt(this.context, false, this.gattCallback);
        if (this.gatt != null) {
            setState(1);
        } else {
            setState(0);
        }
    }

    /**
     * Disconnects before unregistering, so the GATT broadcasts from the disconnect may arrive
     * after the receiver is gone.
     */
    public synchronized void stop() {
        disconnect();
        unregisterReceiver();
        setState(0);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Catching it lets connect and stop call this before the first registration or twice in a row.
     */
    private void unregisterReceiver() {
        try {
            this.context.unregisterReceiver(this.gattReceiver);
        } catch (IllegalArgumentException notRegistered) {
        }
    }
}
