/*
 * Manages JavaPOS device entries in a JposEntryManager: it opens, creates and saves the entry
 * file, and reads, adds, changes or removes entries by logical name. The constructor hands the
 * Android context to JavaPOSContext before any file or entry call. Each lookup by name walks the
 * manager's entry enumeration with case-sensitive String.equals. A missing name is reported as -1,
 * null or false. addEntry builds new entries through EpsPropertiesEditor. File and add failures
 * are recorded through ActionLogger instead of being thrown.
 */
package mellavan;

import android.content.Context;

import com.fenvilia.config.simple.editor.JposEntryManager;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import jpos.JavaPOSContext;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.util.JposEntryUtility;

public class EpsBXLConfigLoader {

    /**
     * Codes returned by getDeviceCategory, mapped from an entry's "deviceCategory" string.
     * addEntry passes the caller's code on to EpsPropertiesEditor.
     */
    public static final int DEVICE_CATEGORY_CASH_DRAWER		= 0;
    public static final int DEVICE_CATEGORY_MSR				= 1;
    public static final int DEVICE_CATEGORY_POS_PRINTER		= 2;
    public static final int DEVICE_CATEGORY_SMART_CARD_RW	= 3;

    /**
     * Codes returned by getDeviceBus and accepted by modifyEntry. The entry's "deviceBus" property
     * holds the code itself, as claim reads it.
     */
    public static final int DEVICE_BUS_BLUETOOTH		= 0;
    public static final int DEVICE_BUS_ETHERNET			= 1;
    public static final int DEVICE_BUS_USB				= 2;
    public static final int DEVICE_BUS_WIFI				= 3;
    public static final int DEVICE_BUS_WIFI_DIRECT		= 4;
    public static final int DEVICE_BUS_BLUETOOTH_LE		= 5;

    /**
     * The single manager that every method reads or edits. Entry changes act on its list, and the
     * file is written only by saveFile.
     */
    private final JposEntryManager entryManager;

    /*
     * JposEntry constants
     */
    public static final String PRODUCT_NAME_STP_103III			= "STP-103III";
    public static final String PRODUCT_NAME_SRP_382				= "SRP-382";
    public static final String PRODUCT_NAME_SRP_380				= "SRP-380";
    public static final String PRODUCT_NAME_SPP_R300			= "SPP-R300";
    public static final String PRODUCT_NAME_SPP_R310			= "SPP-R310";
    public static final String PRODUCT_NAME_SPP_R318			= "SPP-R318";
    public static final String PRODUCT_NAME_SPP_R400			= "SPP-R400";
    public static final String PRODUCT_NAME_SPP_R410			= "SPP-R410";
    public static final String PRODUCT_NAME_SPP_R200II			= "SPP-R200II";
    public static final String PRODUCT_NAME_SPP_R200III			= "SPP-R200III";
    public static final String PRODUCT_NAME_SPP_R210			= "SPP-R210";
    public static final String PRODUCT_NAME_SPP_R215			= "SPP-R215";
    public static final String PRODUCT_NAME_SPP_R220			= "SPP-R220";
    public static final String PRODUCT_NAME_SRP_352III			= "SRP-352III";
    public static final String PRODUCT_NAME_SRP_352PLUSIII		= "SRP-352plusIII";
    public static final String PRODUCT_NAME_SRP_350III			= "SRP-350III";
    public static final String PRODUCT_NAME_SRP_350PLUSIII		= "SRP-350plusIII";
    public static final String PRODUCT_NAME_SRP_Q300			= "SRP-Q300";
    public static final String PRODUCT_NAME_SRP_Q302		    = "SRP-Q302";
    public static final String PRODUCT_NAME_SRP_F312II			= "SRP-F312II";
    public static final String PRODUCT_NAME_SRP_F313			= "SRP-F313";
    public static final String PRODUCT_NAME_SRP_F310II			= "SRP-F310II";
    public static final String PRODUCT_NAME_SRP_275III			= "SRP-275III";
    public static final String PRODUCT_NAME_SRP_330II			= "SRP-330II";
    public static final String PRODUCT_NAME_SRP_332II			= "SRP-332II";
    public static final String PRODUCT_NAME_MSR					= "MSR";
    public static final String PRODUCT_NAME_SMART_CARD_RW		= "SmartCardRW";
    public static final String PRODUCT_NAME_CASH_DRAWER			= "CashDrawer";

    /**
     * The context is given to JavaPOSContext.getInstance() here, so it is in place before the
     * first openFile or newFile call.
     */
    public EpsBXLConfigLoader(final Context context) {
        this.entryManager = new JposEntryManager();
        JavaPOSContext.getInstance().setContext(context);
    }

    /**
     * Exceptions are swallowed and no error is recorded. The log line appears only when openFile
     * returns normally and Logging is on. newFile behaves the same way; saveFile records a failed
     * save as error 112.
     */
    public void openFile() {
        try {
            this.entryManager.openFile();
            ActionLogger.AddLog("1003. Opened Jpos File");
        }catch(Exception e){
        }
    }

    public void newFile() {
        try {
            this.entryManager.newFile();
            ActionLogger.AddLog("1004. New Jpos File");
        }catch(Exception e){
        }
    }

    public void saveFile() {
        try {
            this.entryManager.saveFile();
            ActionLogger.AddLog("1005. Saved Jpos File");
        }catch(Exception e){
            // When the exception has no message, string concatenation records "112. null".
            ActionLogger.AddError("112. " + e.getMessage());
        }
    }

    /**
     * Maps the category string of a matching entry to a code, e.g. "POSPrinter" gives 2. A match
     * whose category is none of the four strings does not end the search. The loop goes on to
     * later entries with the same name, and returns -1 if none maps.
     */
    public int getDeviceCategory(final String logicalName) {
        final Enumeration entries = this.entryManager.getJposEntryList().getEntries();

        while (entries.hasMoreElements()) {
            final JposEntry entry = (JposEntry) entries.nextElement();
            if (entry.getLogicalName().equals(logicalName) == true) {
                // The property must hold a String, or the cast throws ClassCastException.
                final String deviceCategory = (String) entry.getPropertyValue("deviceCategory");
                if (deviceCategory.equals("CashDrawer") == true)
                    return DEVICE_CATEGORY_CASH_DRAWER;
                else if (deviceCategory.equals("MSR") == true)
                    return DEVICE_CATEGORY_MSR;
                else if (deviceCategory.equals("POSPrinter") == true)
                    return DEVICE_CATEGORY_POS_PRINTER;
                else if (deviceCategory.equals("SmartCardRW") == true)
                    return DEVICE_CATEGORY_SMART_CARD_RW;
            }
        }
        return -1;
    }

    /**
     * Returns the productName of the first entry with this logical name, or null when no entry has
     * it.
     */
    public String getProductName(final String logicalName) {
        final Enumeration entries = this.entryManager.getJposEntryList().getEntries();

        while (entries.hasMoreElements()) {
            final JposEntry entry = (JposEntry) entries.nextElement();

            if (entry.getLogicalName().equals(logicalName) == true) {
                return (String) entry.getPropertyValue("productName");
            }
        }
        return null;
    }

    /**
     * Same rules as getDeviceCategory: -1 when nothing matches, and an unknown bus code lets the
     * search continue to later entries.
     */
    public int getDeviceBus(final String logicalName) {
        final Enumeration entries = this.entryManager.getJposEntryList().getEntries();

        while (entries.hasMoreElements()) {
            final JposEntry entry = (JposEntry) entries.nextElement();

            if (entry.getLogicalName().equals(logicalName) == true) {
                // Casting Object to int unboxes an Integer, so the property must be stored as an
                // Integer. A String value throws ClassCastException. A stored 3 returns
                // DEVICE_BUS_WIFI (3), while a stored 7 is skipped.
                final int deviceBus = (int) entry.getPropertyValue("deviceBus");
                if (deviceBus >= DEVICE_BUS_BLUETOOTH && deviceBus <= DEVICE_BUS_BLUETOOTH_LE)
                    return deviceBus;
            }
        }
        return -1;
    }

    /**
     * Returns the address of the first entry with this logical name, or null when no entry has it.
     */
    public String getAddress(final String logicalName) {
        final Enumeration entries = this.entryManager.getJposEntryList().getEntries();

        while (entries.hasMoreElements()) {
            final JposEntry entry = (JposEntry) entries.nextElement();

            if (entry.getLogicalName().equals(logicalName) == true) {
                return (String) entry.getPropertyValue("address");
            }
        }
        return null;
    }

    /**
     * Copies the enumeration into a new LinkedList. Adding to or removing from the returned list
     * leaves the manager's list unchanged, but the JposEntry objects in it are the manager's own.
     */
    public List getEntries() {
        final Enumeration enumeration = this.entryManager.getJposEntryList().getEntries();
        final List entries = new LinkedList();

        while (enumeration.hasMoreElements()) {
            entries.add((JposEntry) enumeration.nextElement());
        }
        return entries;
    }

    public void addEntry(
            final String logicalName, final int deviceCategory, final int deviceBus, final String address,
            final boolean logging) {
        // This sets the process-wide flag, so it governs every later AddLog call, including
        // saveFile's log line, until another addEntry call changes it.
        ActionLogger.Logging=logging;
        try {
            final EpsPropertiesEditor jeditor = EpsPropertiesEditor.getInstance();
            // Order matters here. The editor is prepared with the manager and name first, the new
            // entry is built with its populator, then category and bus/address are applied. Only
            // after that is the entry added.
            EpsPropertiesEditor.initialize(this.entryManager, logicalName);
            final SimpleEntry entry = new SimpleEntry(logicalName, jeditor.getJposRegPopulator());

            jeditor.initialize(entry, deviceCategory, logicalName);
            jeditor.initialize(entry, deviceBus, address, false);
            // JavaPOS fills in any required entry properties that the editor left unset.
            JposEntryUtility.addMissingRequiredProps(entry);

            // Adding comes last, so an exception in any earlier step leaves the manager without
            // the new entry.
            this.entryManager.addJposEntry(entry);
        }catch (Exception e){
            // Any failure in the sequence is recorded as error 103. The caller gets no return
            // value or exception.
            ActionLogger.AddError("103. " + e.getMessage());
        }
    }

    /**
     * Returns as soon as one entry is removed, so only the first entry with the name goes and
     * later duplicates stay. Returns false and changes nothing when the name is absent.
     */
    public boolean removeEntry(final String logicalName) {
        final Enumeration entries = this.entryManager.getJposEntryList().getEntries();

        while (entries.hasMoreElements()) {
            final JposEntry entry = (JposEntry) entries.nextElement();

            if (entry.getLogicalName().equals(logicalName) == true) {
                this.entryManager.removeJposEntry(entry);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes each entry the enumeration yields. Nothing is logged and nothing is saved.
     */
    public void removeAllEntries() {
        final Enumeration entries = this.entryManager.getJposEntryList().getEntries();

        while (entries.hasMoreElements()) {
            this.entryManager.removeJposEntry((JposEntry) entries.nextElement());
        }
    }

    /**
     * Leaves the "secure" property as it was, because modifiesSecure is false.
     */
    public boolean modifyEntry(final String logicalName, final int deviceBus, final String address) {
        return this.modifyEntry(logicalName, deviceBus, address, false, false);
    }

    /**
     * Always writes "secure", to either value.
     */
    public boolean modifyEntry(final String logicalName, final int deviceBus, final String address, final boolean secure) {
        return this.modifyEntry(logicalName, deviceBus, address, true, secure);
    }

    public boolean modifyEntry(
            final String logicalName, final int deviceBus, final String address,
            final boolean modifiesSecure, final boolean secure) {
        final Enumeration entries = this.entryManager.getJposEntryList().getEntries();

        while (entries.hasMoreElements()) {
            final JposEntry entry = (JposEntry) entries.nextElement();
            if (entry.getLogicalName().equals(logicalName) == true) {
                // A deviceBus outside 0-5 matches no case, so the bus stays as it was. The address
                // is still changed and true is returned, e.g. modifyEntry("p", 9, "x") keeps the
                // old bus and sets address "x".
                switch (deviceBus) {
                    case DEVICE_BUS_BLUETOOTH:
                        entry.modifyPropertyValue("deviceBus", DEVICE_BUS_BLUETOOTH);
                        break;
                    case DEVICE_BUS_BLUETOOTH_LE:
                        entry.modifyPropertyValue("deviceBus", DEVICE_BUS_BLUETOOTH_LE);
                        break;
                    case DEVICE_BUS_ETHERNET:
                        entry.modifyPropertyValue("deviceBus", DEVICE_BUS_ETHERNET);
                        break;
                    case DEVICE_BUS_USB:
                        entry.modifyPropertyValue("deviceBus", DEVICE_BUS_USB);
                        break;
                    case DEVICE_BUS_WIFI:
                        entry.modifyPropertyValue("deviceBus", DEVICE_BUS_WIFI);
                        break;
                    case DEVICE_BUS_WIFI_DIRECT:
                        entry.modifyPropertyValue("deviceBus", DEVICE_BUS_WIFI_DIRECT);
                        break;
                }
                entry.modifyPropertyValue("address", address);
                if (modifiesSecure) {
                    // Stored as the text "true" or "false", while deviceBus is stored as an
                    // Integer.
                    entry.modifyPropertyValue("secure", Boolean.toString(secure));
                }
                return true;
            }
        }
        // Reached only when no entry has the logical name, so nothing was modified.
        return false;
    }
}
