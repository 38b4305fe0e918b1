/*
 * Runs a JavaPOS receipt printer service that connects to a printer chosen by the JPOS entry's bus
 * and address, checks the printer's model and code page replies against the product name, and then
 * starts the input, print, reader and event runnables that share the inherited queues. In queued
 * mode, output from inputData goes onto inputQueue, and synchronous external calls block on
 * latches that countDown releases in order. In BLE mode, inputData writes straight to the
 * ConnectivityManager singleton and only the event thread runs. claim, executeRunnbles or
 * executeRunnblesforBLE must succeed before directIO, checkHealth or release do anything beyond
 * logging an error.
 */
package mellavan;

import android.util.Log;

import com.fenvilia.config.util.BXLNetwork;
import com.fenvilia.connectivity.ConnectivityManager;
import com.fenvilia.printer.MobileCommand;
import com.fenvilia.printer.POSCommand;
import com.fenvilia.printer.Printer;
import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.printer.UnicodePOSPrinter;
import com.fenvilia.services.PrintJob;
import com.fenvilia.services.posprinter.POSPrinterBaseService;
import com.fenvilia.services.posprinter.POSPrinterProperties;
import com.fenvilia.services.runnable.EventRunnable;
import com.fenvilia.services.runnable.InputRunnable;
import com.fenvilia.services.runnable.PrintRunnable;
import com.fenvilia.services.runnable.ReadDataDispatchforBLE;
import com.fenvilia.services.runnable.ReaderRunnable;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jpos.JposConst;
import jpos.POSPrinterConst;

/**
 * JavaPOS printer service whose claim, validation, output and release paths all share the
 * ConnectivityManager singleton and the queues of the base class.
 */
public class EpsPOSPrinterBaseService extends POSPrinterBaseService {
    /**
     * Static, so every instance shares it. executeRunnblesforBLE sets it true, and executeRunnbles
     * and the claim of the other links set it false. inputData and release branch on it.
     */
    public static boolean BLEMode;
    /**
     * Last directIO command recorded by cases 1, 2 and 3 (case 0 leaves it unchanged), exposed
     * through getDirectIOCommand.
     */
    private int directIOCommand;
    /**
     * Model string that validateDeviceforBLE searches for the product name; it must be set through
     * setPrinterModelforBLE before that check runs.
     */
    private String printerModelforBLE;
    /**
     * Code page passed to createPrinter on the BLE path, set through setCodepageforBLE.
     */
    private String codepageforBLE;
    /**
     * Starts at 0; inputData assigns output IDs only while it equals PTR_TP_NORMAL, and leaving
     * PTR_TP_TRANSACTION for normal queues one ID for the whole transaction.
     */
    protected int transactionControl;
    /**
     * Result of the most recent validation; each validate method resets it to false before it
     * starts.
     */
    private boolean deviceValid = false;
    /**
     * Raw model reply read by validateDevice, including its trailing 0 byte; null until the first
     * reply is read.
     */
    private String printerModelId = null;
    /**
     * Raw code page reply, passed unchanged to createPrinter.
     */
    private String codePageId = null;
    /**
     * FIFO of latches for synchronous calls; countDown takes the head, so each release goes to the
     * oldest waiting call.
     */
    private final LinkedBlockingQueue pendingLatches = new LinkedBlockingQueue<>();

    @Override
    public void claim(int timeout) {
        ActionLogger.AddLog("1006. Claim started");

        // A second claim only logs an error, and the existing connection and threads are kept.
        if (getClaimed()) {
            ActionLogger.AddError("106. This device is already claimed");
            return;
        }

        int deviceBus = 0;
        String address = null;
        // Default pincode, used only when the JPOS entry has no pincode property.
        String pincode = "12345678";

        try {
            // Stored in the inherited field so validateDevice uses it as the poll limit for each
            // reply; 0 or less means wait without a limit.
            this.timeout = timeout;

            // A missing or non-Integer property throws here, and the catch below ends the claim
            // with the device unclaimed.
            deviceBus = (int) getJposEntry().getPropertyValue("deviceBus");
            ActionLogger.AddLog("1007. DeviceBus: " + deviceBus);

            address = (String) getJposEntry().getPropertyValue("address");
            ActionLogger.AddLog("1008. Address: " + address);

            // Maps the bus constant to the name given to setDeviceBus, for example DEVICE_BUS_USB
            // gives "USB"; an unknown value gives an empty string.
            String deviceBusStr = deviceBus == EpsBXLConfigLoader.DEVICE_BUS_BLUETOOTH ? "Bluetooth"
                    : deviceBus == EpsBXLConfigLoader.DEVICE_BUS_ETHERNET ? "Ethernet"
                    : deviceBus == EpsBXLConfigLoader.DEVICE_BUS_USB ? "USB"
                    : deviceBus == EpsBXLConfigLoader.DEVICE_BUS_WIFI ? "Wi-Fi"
                    : deviceBus == EpsBXLConfigLoader.DEVICE_BUS_WIFI_DIRECT ? "Wi-Fi Direct"
                    : deviceBus == EpsBXLConfigLoader.DEVICE_BUS_BLUETOOTH_LE ? "Bluetooth Low Energy"
                    : "";

            setDeviceBus(deviceBusStr);
            setAddress(address);

            String secure = (String) getJposEntry().getPropertyValue("secure");
            String pincodeFromJposEntry = (String) getJposEntry().getPropertyValue("pincode");

            pincode = pincodeFromJposEntry == null ? pincode : pincodeFromJposEntry;
            ActionLogger.AddLog("1009. Pincode: " + pincode);
        } catch (Exception e) {
            ActionLogger.AddError("107. " + e.getMessage());
            return;
        }

        try {
            // The connection is given readQueue and eventQueue, so printer replies land in
            // readQueue, where validateDevice reads them below.
            ConnectivityManager.getInstance().connect(this, readQueue, eventQueue, getDeviceBus(), getAddress(),
                    false, this.timeout, pincode);

            ActionLogger.AddLog("1010. Connected: " + ConnectivityManager.getInstance().getConnectionType().toString());

            // Wi-Fi Direct and BLE connections end the claim here without setting the claimed
            // flag; the BLE path is set up through executeRunnblesforBLE.
            if (ConnectivityManager.getInstance().getConnectionType() == ConnectivityManager.ConnectionType.WIFI_DIRECT
                    || ConnectivityManager.getInstance().getConnectionType() == ConnectivityManager.ConnectionType.BLUETOOTH_LE) {
                ActionLogger.AddError("109. Failed to match connection type.");
                return;
            }

            // Validation reads replies straight from readQueue, so it runs before this method
            // starts the ReaderRunnable that is also given readQueue.
            if (!validateDevice()) {
                ConnectivityManager.getInstance().disconnect();
                ActionLogger.AddError("108. This device cannot be claimed for exclusive access.");
                return;
            }

            ActionLogger.AddLog("1011. Device is valid");
            // Cleared so that inputData and release take the queued path for this connection.
            BLEMode = false;

            Set<String> searchedAddress = new HashSet<String>();
            searchedAddress.add(getAddress());
            BXLNetwork.setSearchedAddress(searchedAddress);

            // InputRunnable gets the inputQueue and printQueue pair that inputData feeds;
            // PrintRunnable gets printQueue, eventQueue, outputIDQueue and the connection.
            getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
            getThreadPoolExecutor().execute(new PrintRunnable(this, printQueue, eventQueue, outputIDQueue,
                    ConnectivityManager.getInstance()));

            // Kept in the inherited field so other code can reach the running reader.
            readerRunnable = new ReaderRunnable(this, readQueue, eventQueue, outputIDQueue, printQueue);
            getThreadPoolExecutor().execute(readerRunnable);

            getThreadPoolExecutor().execute(new EventRunnable(eventQueue));

            // Sent through inputData with sequence false, so no output ID is used, and
            // externalCall false, so the call does not wait on a latch.
            inputData(PrinterCommand.AUTOMATIC_STATUS_BACK_ENABLED, false, false);

            // The claimed flag is set only after every thread has started and the status command
            // is queued.
            getProperties().setClaimed(true);
            getProperties().setPowerState(JposConst.JPOS_PS_ONLINE);
            setPowerState(JposConst.JPOS_PS_ONLINE, false);

            Log.d("", "SDK Version : V" + 1 + "." + 2 + "." + 2);
            ActionLogger.AddLog("1012. Device is claimed");
        } catch (Exception e) {
            // A timeout from connect is logged as another application holding the device; any
            // other failure logs its message.
            if (e instanceof TimeoutException) {
                ActionLogger.AddError("110. TimeoutException: Another application has exclusive access to the device, and did not relinquish control before timeout milliseconds expired.");
            } else {
                ActionLogger.AddError("111. " + e.getMessage());
            }
        }
    }

    @Override
    public void checkHealth(int level) {

        // Health checks need an enabled device; otherwise only an error is logged.
        if (getDeviceEnabled()) {
            switch (level) {
                case JposConst.JPOS_CH_INTERNAL:
                    // The internal level rebuilds the text from cached properties only and sends
                    // nothing to the printer.
                    updateHealthCheckText(level);

                    break;
                case JposConst.JPOS_CH_EXTERNAL:
                    updateHealthCheckText(level);

                    // The external level also queues the printer's self-test data after the text
                    // is updated.
                    inputData(getPrinter().getSelfTestData(), false, false);
                    break;
                default:

                    ActionLogger.AddError("126. The specified health check level is not supported by the UnifiedPOS Service.");
                    break;
            }
        } else {
            ActionLogger.AddError("125. The device is not enabled.");
        }
    }

    @Override
    public void release() {
        if (getClaimed()) {

            // In BLE mode the device stays enabled and only the disconnect command is written;
            // claimed, power state and threads are not touched on that path.
            if (BLEMode == false)
                setDeviceEnabled(false);

            if (BLEMode)
                ConnectivityManager.getInstance().write(MobileCommand.BLE_DISCONNECT_BY_CMD);
            else {
                // Wait until all queues have drained
                while (true) {
                    // The check repeats with no pause until the threads have taken everything from
                    // all four queues.
                    if (inputQueue.isEmpty() && printQueue.isEmpty() && eventQueue.isEmpty() && readQueue.isEmpty()) {
                        break;
                    }
                }

                // Output ID -1 marks this as an unnumbered job; it goes onto printQueue directly
                // so it follows everything already drained.
                PrintJob job = new PrintJob(-1, PrinterCommand.AUTOMATIC_STATUS_BACK_DISABLED);
                try {
                    printQueue.put(job);
                } catch (InterruptedException e) {
                    ActionLogger.AddError("128. " + e.getMessage());
                    return;
                }

                // Wait until the disable command has been taken by the print thread
                while (true) {
                    // contains uses equals on the job, so the loop ends once the print thread has
                    // removed this job or the thread is interrupted.
                    if (Thread.currentThread().isInterrupted() || !printQueue.contains(job)) {
                        break;
                    }
                }

                // The power state is changed only if it is not already off-offline.
                if (getProperties().getPowerState() != JposConst.JPOS_PS_OFF_OFFLINE) {
                    setPowerState(JposConst.JPOS_PS_OFF_OFFLINE, false);
                }

                // Disconnect happens only after the disable command has left the queue, then the
                // threads are shut down, and only then is the claimed flag cleared.
                ConnectivityManager.getInstance().disconnect();

                shutdownThreadPool();

                getProperties().setClaimed(false);
            }
        } else {
            ActionLogger.AddError("127. The application does not have exclusive access to the device.");
        }
    }

    @Override
    public void releaseforBLE() {
        // No print thread runs in BLE mode, so the status-back disable is written straight to the
        // connection before disabling and disconnecting; the claimed flag is left set.
        ConnectivityManager.getInstance().write(PrinterCommand.AUTOMATIC_STATUS_BACK_DISABLED);
        setDeviceEnabled(false);

        if (getProperties().getPowerState() != JposConst.JPOS_PS_OFF_OFFLINE) {
            setPowerState(JposConst.JPOS_PS_OFF_OFFLINE, false);
        }

        ConnectivityManager.getInstance().disconnect();
        shutdownThreadPool();
    }

    @Override
    public void directIO(int command, int[] data, Object object) {
        // Every directIO command needs an enabled device.
        if (getDeviceEnabled() == false) {
            ActionLogger.AddError("128. The device is not enabled.");
            return;
        }

        // Command 0 queues raw bytes without recording a command, 1 queues raw bytes and records
        // 1, 2 requests battery status, and 3 writes a memory switch setting.
        switch (command) {
            case 0:
                if (object == null || object instanceof byte[] == false || ((byte[]) object).length == 0) {
                    ActionLogger.AddError("129. Invalid parameter");
                    return;
                }

                inputData((byte[]) object, false, false);
                break;
            case 1:
                if (object == null || object instanceof byte[] == false || ((byte[]) object).length == 0) {
                    ActionLogger.AddError("130. Invalid parameter");
                    return;
                }

                setDirectIOCommand(command);
                inputData((byte[]) object, false, false);

                break;
            case 2:

                setDirectIOCommand(command);
                inputData(MobileCommand.BATTERY_STATUS, false, false);
                break;
            case 3:

                // Command 3 needs data[0] in 0..90; a null or empty array or a value out of range
                // is rejected before anything is recorded.
                if (data == null || data.length < 1 || !(data[0] >= 0 && data[0] <= 90)) {
                    ActionLogger.AddError("131. Invalid parameter");
                    return;
                }
                setDirectIOCommand(command);

                // Each binary digit becomes an ASCII '0' or '1' byte. For example, 5 becomes
                // "101", which is 3 bytes, so 5 '0' bytes are added before it below.
                byte[] modeValueBinray = Integer.toBinaryString(data[0]).getBytes();

                // The 9 bytes are one byte 5 plus eight digit characters. Values up to 90 need at
                // most 7 binary digits, so the padding loop below always adds at least one '0'.
                // For example, 90 gives "1011010", which becomes "01011010" after padding.
                ByteBuffer cmd = ByteBuffer.allocate(MobileCommand.MEMORY_SWITCH_START_SETTING.length + MobileCommand.MEMORY_SWITCH_CHANGE.length
                        + 9 + MobileCommand.MEMORY_SWITCH_TERMINATE_SETTING.length);
                cmd.put(MobileCommand.MEMORY_SWITCH_START_SETTING);
                cmd.put(MobileCommand.MEMORY_SWITCH_CHANGE);
                cmd.put((byte) 5);

                // Left-pad the binary digits to eight characters
                for (int i = modeValueBinray.length; i < 8; i++) {
                    cmd.put((byte) '0');
                }

                cmd.put(modeValueBinray);
                cmd.put(MobileCommand.MEMORY_SWITCH_TERMINATE_SETTING);

                // The buffer was sized exactly, so array() is the whole command.
                inputData(cmd.array(), false, false);

                break;
            default:
                ActionLogger.AddError("132. Command is invalid");
                break;
        }
    }

    /**
     * Increments the OutputID property and returns the new value, so IDs start at 1 when the
     * property starts at 0.
     */
    private int nextOutputID() {
        int outputID = ((POSPrinterProperties) getProperties()).getOutputID() + 1;
        ((POSPrinterProperties) getProperties()).setOutputID(outputID);

        return outputID;
    }

    @Override
    public int getTransactionControl() {
        return transactionControl;
    }

    @Override
    protected void setTransactionControl(int transactionControl) {
        // Only the switch from transaction to normal mode sends anything: one output ID is queued
        // for the whole transaction, then a manufacturer ID request is sent with externalCall
        // true, so a synchronous caller waits for it.
        if (this.transactionControl == POSPrinterConst.PTR_TP_TRANSACTION
                && transactionControl == POSPrinterConst.PTR_TP_NORMAL) {
            try {
                // The ID goes to outputIDQueue directly, because inputData is called with sequence
                // false and assigns none.
                outputIDQueue.put(nextOutputID());
                inputData(PrinterCommand.TRANSMIT_PRINTER_ID_MANUFACTURER, false, true);
            } catch (InterruptedException e) {
                ActionLogger.AddError("133. " + e.getMessage());
                // On interrupt the mode is left unchanged.
                return;
            }
        }

        // Updated last, so the request above is made while the old transaction mode is still in
        // effect.
        this.transactionControl = transactionControl;
    }

    @Override
    public void executeRunnbles() {
        // Repeats the tail of claim for a connection made elsewhere, but without recording the
        // searched address or calling setPowerState.
        if (validateDevice()) {
            BLEMode = false;

            getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
            getThreadPoolExecutor().execute(new PrintRunnable(this, printQueue, eventQueue, outputIDQueue,
                    ConnectivityManager.getInstance()));

            readerRunnable = new ReaderRunnable(this, readQueue, eventQueue, outputIDQueue, printQueue);
            getThreadPoolExecutor().execute(readerRunnable);

            getThreadPoolExecutor().execute(new EventRunnable(eventQueue));

            inputData(PrinterCommand.AUTOMATIC_STATUS_BACK_ENABLED, false, false);

            getProperties().setClaimed(true);
            getProperties().setPowerState(JposConst.JPOS_PS_ONLINE);
        } else {
            ActionLogger.AddError("134. This device cannot be claimed for exclusive access");
        }
    }

    @Override
    public void executeRunnblesforBLE() {
        // In BLE mode only the event thread is started. Replies go through ReadDataDispatchforBLE,
        // and writes skip the queues.
        if (validateDeviceforBLE()) {
            // The dispatcher is stored but not run on the pool; callers reach it through
            // getReadDataDispatchforBLE.
            readerRunnableforBLE = new ReadDataDispatchforBLE(this, eventQueue, outputIDQueue, printQueue);
            getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
            // Set before inputData below, so the status-back command is written directly to the
            // connection instead of being queued.
            BLEMode = true;

            inputData(PrinterCommand.AUTOMATIC_STATUS_BACK_ENABLED, false, false);

            getProperties().setClaimed(true);
            getProperties().setPowerState(JposConst.JPOS_PS_ONLINE);
        } else {
            ActionLogger.AddError("135. This device cannot be claimed for exclusive access");
        }
    }

    @Override
    public ReadDataDispatchforBLE getReadDataDispatchforBLE() {
        return readerRunnableforBLE;
    }

    @Override
    public void getIntervalTime() {
        ConnectivityManager.getInstance().write(MobileCommand.BLE_INTERVAL_TIME);
    }

    @Override
    public String getPrinterModelforBLE() {
        return printerModelforBLE;
    }

    @Override
    public void setPrinterModelforBLE(String printerModelforBLE) {
        this.printerModelforBLE = printerModelforBLE;
    }

    @Override
    public String getCodepageforBLE() {
        return codepageforBLE;
    }

    @Override
    public void setCodepageforBLE(String codepageforBLE) {
        this.codepageforBLE = codepageforBLE;
    }

    @Override
    public boolean validateDeviceforBLE() {
        deviceValid = false;
        // A null model throws on the indexOf call below, so setPrinterModelforBLE must run first.
        String printerModelforBLE = getPrinterModelforBLE();

        // Substring match: the product name only has to appear somewhere in the model string.
        if (printerModelforBLE.indexOf(getProductName()) >= 0) {
            String model = ConnectivityManager.getInstance().getDeviceName();
            // A missing device name, or the generic "BLUETOOTH PRINTER" name, is replaced by the
            // product name.
            if (model == null || model.indexOf("BLUETOOTH PRINTER") >= 0)
                model = getProductName();
            createPrinter(getProductName(), getCodepageforBLE(), model);

            // The result is not used here.
            getPrinter();

            deviceValid = true;
        } else {
            deviceValid = false;
        }
        return deviceValid;
    }

    @Override
    protected boolean validateDevice() {

        deviceValid = false;

        String model = null;
        printerModelId = null;
        codePageId = null;

        try {
            // The two sleeps wait 600 ms in total before the first query; an interrupt only
            // shortens the wait.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        // The model and code page replies must each fit in 20 bytes; a longer reply fails
        // validation.
        ByteBuffer readBuffer = ByteBuffer.allocate(20);

        ConnectivityManager.getInstance().write(PrinterCommand.TRANSMIT_PRINTER_ID_PRINTER_MODEL);

        try {
            byte[] data;
            do {
                // The model reply is complete once it holds more than 2 bytes, starts with '_' and
                // ends with a 0 byte.
                if (readBuffer.position() > 2 && readBuffer.get(0) == '_' && readBuffer.get(readBuffer.position() - 1) == 0) {
                    break;
                } else {
                    if (timeout > 0)
                        data = (byte[]) readQueue.poll(timeout, TimeUnit.MILLISECONDS);
                    else
                        data = (byte[]) readQueue.take();

                    // A poll that times out gives null, which fails validation right away.
                    if (data == null) {
                        deviceValid = false;
                        return deviceValid;
                    }

                    // Skip automatic status packets that arrive between the ID responses
                    if ((data.length == 4) &&
                            (((data[0] & 0x01) == 0))
                            && (((data[0] & 0x02) == 0))
                            && (((data[0] & 0x10) == 0x10))
                            && (((data[0] & 0x80) == 0))
                            && ((data[1] & 0x01) == 0)
                            && ((data[1] & 0x02) == 0)
                            && ((data[1] & 0x80) == 0)
                            && ((data[2] & 0x10) == 0)
                            && ((data[2] & 0x20) == 0)
                            && ((data[2] & 0x40) == 0)
                            && ((data[2] & 0x80) == 0)
                            && (data[3] == 15)) {
                        continue;
                    }

                    // A chunk that would overflow the 20-byte buffer fails validation instead of
                    // throwing BufferOverflowException.
                    if (data.length > readBuffer.remaining()) {
                        deviceValid = false;
                        return deviceValid;
                    }

                    readBuffer.put(data);
                }
            } while (true);

        } catch (InterruptedException e) {
            // After an interrupt the bytes read so far are still parsed, and deviceValid is set
            // again further down.
            deviceValid = false;
        }

        // Converted with the platform default charset, and includes the trailing 0 byte.
        printerModelId = new String(readBuffer.array(), 0, readBuffer.position());
        readBuffer.clear();

        ConnectivityManager.getInstance().write(PrinterCommand.TRANSMIT_PRINTER_ID_CODE_PAGE);

        try {
            do {
                // Unlike the model reply, no leading '_' is required here.
                if (readBuffer.position() > 2 && readBuffer.get(readBuffer.position() - 1) == 0) {
                    break;
                } else {
                    // The same wait as for the model; the reply only needs to end in a 0 byte.
                    byte[] response = (byte[]) (timeout > 0 ? readQueue.poll(timeout, TimeUnit.MILLISECONDS) : readQueue.take());
                    if (response == null || response.length > readBuffer.remaining()) {
                        deviceValid = false;
                        return deviceValid;
                    }
                    readBuffer.put(response);
                }
            } while (true);

        } catch (InterruptedException e) {
            deviceValid = false;
        }

        codePageId = new String(readBuffer.array(), 0, readBuffer.position());
        readBuffer.clear();

        // Substring match against the product name, as in the BLE check.
        if (printerModelId.indexOf(getProductName()) >= 0) {
            String modelFromDeviceName = ConnectivityManager.getInstance().getDeviceName();
            model = modelFromDeviceName != null && modelFromDeviceName.indexOf("BLUETOOTH PRINTER") < 0 ? modelFromDeviceName : getProductName();

            createPrinter(getProductName(), codePageId, model);

            Printer printer = getPrinter();
            // Only Unicode printers are asked for their encoding type; the first byte of the reply
            // is used.
            if (printer instanceof UnicodePOSPrinter) {

                UnicodePOSPrinter unicodePrinter = (UnicodePOSPrinter) printer;
                ConnectivityManager.getInstance().write(POSCommand.TRANSMIT_PRINTER_ID_ENCODING_TYPE);

                try {
                    byte[] encodingType;
                    // A 4-byte automatic status packet is skipped, as in the model reply; with no
                    // reply in time the encoding stays as it is.
                    do {
                        encodingType = (byte[]) (timeout > 0 ? readQueue.poll(timeout, TimeUnit.MILLISECONDS) : readQueue.take());
                    } while (encodingType != null && encodingType.length == 4 && encodingType[3] == 15);
                    if (encodingType != null && encodingType.length > 0) {
                        unicodePrinter.setEncodingType(encodingType[0]);
                    }
                } catch (InterruptedException e) {
                }
            }
            deviceValid = true;
        } else {
            deviceValid = false;
        }

        // Clearing resets the position before the capability read; the old bytes stay in the
        // array.
        readBuffer.clear();

        // A model ID containing "SPP" gets fixed 200-byte packets with a 50 ms pause. Otherwise
        // only classic Bluetooth connections query capability, and other connection types keep
        // their current settings.
        if (printerModelId.indexOf("SPP") < 0) {
            if (ConnectivityManager.getInstance().getConnectionType() == ConnectivityManager.ConnectionType.BLUETOOTH) {
                ConnectivityManager.getInstance().write(PrinterCommand.TRANSMIT_PRINTER_ID_ETC);

                try {
                    // Reads until the 6-byte reply is complete; with no reply within 500 ms the
                    // default pacing below stays.
                    while (!(readBuffer.position() == 6
                            && (readBuffer.get(0) == '_' || readBuffer.get(readBuffer.position() - 1) == 0))) {
                        byte[] data = (byte[]) readQueue.poll(500, TimeUnit.MILLISECONDS);
                        if (data == null) {
                            ConnectivityManager.getInstance().setBTPacketSize(500);
                            ConnectivityManager.getInstance().setBTSleepTime(50);
                            break;
                        }

                        // An oversized chunk stops reading without failing validation.
                        if (data.length > readBuffer.remaining()) {
                            break;
                        }

                        readBuffer.put(data);
                    }

                    // Choose the Bluetooth packet size and pacing from the reported capability
                    if (readBuffer.get(4) == 2) {
                        ConnectivityManager.getInstance().setBTPacketSize(1024);
                        ConnectivityManager.getInstance().setBTSleepTime(0);
                    } else {
                        ConnectivityManager.getInstance().setBTPacketSize(500);
                        ConnectivityManager.getInstance().setBTSleepTime(50);
                    }

                } catch (InterruptedException e) {
                    // An interrupt here makes validation fail even if the model matched.
                    deviceValid = false;
                }
            }
        } else {
            ConnectivityManager.getInstance().setBTPacketSize(200);
            ConnectivityManager.getInstance().setBTSleepTime(50);
        }

        return deviceValid;
    }

    private void updateHealthCheckText(int level) {
        POSPrinterProperties printerProperties = (POSPrinterProperties) getProperties();

        // Status lines are collected first, and the header is inserted at the front afterwards.
        StringBuffer buffer = new StringBuffer();

        if (printerProperties.isCoverOpen()) {
            buffer.append("The printer cover is open.\n");
        }

        if (printerProperties.isRecEmpty()) {
            buffer.append("The receipt is out of paper.\n");
        }

        if (printerProperties.isRecNearEnd()) {
            buffer.append("The receipt paper is low.\n");
        }

        // For example, an internal check with the cover open gives "Internal HCheck: Complete\nThe
        // printer cover is open.\n"; any other level gives no header line.
        if (level == JposConst.JPOS_CH_INTERNAL) {
            buffer.insert(0, "Internal HCheck: Complete\n");
        } else if (level == JposConst.JPOS_CH_EXTERNAL) {
            buffer.insert(0, "External HCheck: Complete\n");
        }

        getProperties().setCheckHealthText(buffer.toString());
    }

    @Override
    protected void inputData(byte[] data, boolean sequence, boolean externalCall) {

        // A null command, such as unsupported self-test data, is logged as an unsupported method.
        if (data == null) {
            ActionLogger.AddError("136. The specified method is not supported by the UnifiedPOS Service.");
            return;
        }

        int outputID = -1;
        try {
            // Only sequenced calls in normal mode take an output ID; in transaction mode
            // setTransactionControl queues one ID when the transaction ends, and -1 marks
            // unnumbered jobs.
            if (sequence && transactionControl == POSPrinterConst.PTR_TP_NORMAL) {
                outputID = nextOutputID();
            }
            // In BLE mode the bytes are written at once and never reach inputQueue.
            if (BLEMode) {
                ConnectivityManager.getInstance().write(data);
            } else {
                // The job carries externalCall, so the print side can tell which jobs have a
                // waiting caller.
                inputQueue.put(new PrintJob(outputID, data, externalCall));
            }
        } catch (InterruptedException e) {
            ActionLogger.AddError("137. " + e.getMessage());
            return;
        }

        // In synchronous mode block until countDown() releases this call; in BLE mode the data is
        // already written and no print thread calls countDown(), so there is nothing to wait for.
        if (externalCall && !BLEMode && !((POSPrinterProperties) getProperties()).isAsyncMode()) {
            CountDownLatch latch = new CountDownLatch(1);
            try {
                // The latch is queued before await, so a countDown that happens first still
                // releases this call, because await on a zero count returns at once.
                pendingLatches.put(latch);
                latch.await();
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void countDown() {
        // In async mode no latch is taken. Otherwise take blocks until a latch is queued, then
        // releases the oldest waiting call.
        if (!((POSPrinterProperties) getProperties()).isAsyncMode()) {
            try {
                ((CountDownLatch) pendingLatches.take()).countDown();
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void setDirectIOCommand(int directIOCommand) {
        // Set by directIO for commands 1 to 3 and also settable from outside.
        this.directIOCommand = directIOCommand;
    }

    @Override
    public int getDirectIOCommand() {
        return directIOCommand;
    }
}
