/*
 * Fills JavaPOS registry entries with what a device service needs: the service and factory
 * classes, device category, JavaPOS version, vendor and product details, and bus, address and
 * security settings. The non-private initialize overloads add properties in place to an entry
 * created elsewhere. They report errors through ActionLogger and return early, so an entry can be
 * left with only some properties. A single shared instance is reached through getInstance. Several
 * private helpers repeat the same mappings but throw IllegalArgumentException instead of logging.
 */
package mellavan;

import com.fenvilia.config.simple.editor.JposEntryManager;

import java.util.Enumeration;
import java.util.Iterator;

import jpos.config.CompositeRegPopulator;
import jpos.config.JposEntry;
import jpos.config.JposRegPopulator;
import jpos.config.simple.xml.XercesRegPopulator;
import jpos.loader.JposServiceLoader;

public class EpsPropertiesEditor {

	/**
	 * Created once when the class is loaded; every getInstance call returns this same object,
	 * which holds no other state.
	 */
	private static final EpsPropertiesEditor instance = new EpsPropertiesEditor();
	
	static EpsPropertiesEditor getInstance() {
		return instance;
	}
	
	/**
	 * Asks the JavaPOS service loader's manager for its registry populator. For a composite
	 * populator it walks the children in order and stops at the first XercesRegPopulator; if none
	 * matches, the last child iterated is returned. For a populator that is not composite the
	 * result is null, not the populator itself. An empty composite makes the first next() call
	 * throw NoSuchElementException.
	 */
	final JposRegPopulator getJposRegPopulator() {
        JposRegPopulator populator = null;
        JposRegPopulator regPopulator = JposServiceLoader.getManager().getRegPopulator();
        if (regPopulator.isComposite()) {
        	Iterator<?> iterator = ((CompositeRegPopulator)regPopulator).getPopulators();
        	populator = (JposRegPopulator)iterator.next();
        	// Advance until the XML populator is found
        	while (iterator.hasNext()) {
        		// The check runs before advancing, so a match in the first child is kept. A match
        		// found only in the final child is also returned, because the loop ends with it
        		// assigned.
        		if (populator instanceof XercesRegPopulator) break;
        		populator = (JposRegPopulator)iterator.next();
        	}
        }
        return populator;
    }

	/**
	 * Checks that a user-chosen logical name is non-empty and not already used by any entry the
	 * manager lists. It changes nothing and returns nothing. Its only effect is an ActionLogger
	 * error: 104 for a null or empty name, or 105 for a duplicate. The outcome is therefore
	 * visible only in the log.
	 */
	static void initialize(JposEntryManager jposEntryManager, String m_userLogicalDevice) {
		if ((m_userLogicalDevice == null) || (m_userLogicalDevice.length() == 0)) {
			ActionLogger.AddError("104. Invalid logical name");
			return;
		}
		boolean AlreadyExist = false;
		Enumeration<?> entries = jposEntryManager.getJposEntryList().getEntries();
		while (entries.hasMoreElements()) {
			JposEntry jposEntry = (JposEntry)entries.nextElement();
			// The comparison is exact and case-sensitive, and the loop stops at the first match.
			if (jposEntry.getLogicalName().equals(m_userLogicalDevice)) {
				AlreadyExist = true;
				break;
			}
		}
		if (AlreadyExist) {
			ActionLogger.AddError("105. Invalid logical name");
			return;
		}
	}
	/**
	 * Adds properties in a fixed order: serviceClass and the factory class, then deviceCategory
	 * and jposVersion, then vendor name and URL, then productName, productURL and
	 * productDescription. An unknown category logs error 100 and returns before anything is added.
	 * A null model logs 102 after the vendor properties are already in place, so the three product
	 * properties are left out.
	 */
	final void initialize(JposEntry jposEntry, int deviceCategory, String strDeviceModel) {
		switch (deviceCategory) {
		case EpsBXLConfigLoader.DEVICE_CATEGORY_MSR:
			jposEntry.addProperty("serviceClass", "com.fenvilia.services.msr.MSRService");
			break;
		case EpsBXLConfigLoader.DEVICE_CATEGORY_CASH_DRAWER:
			jposEntry.addProperty("serviceClass", "com.fenvilia.services.cashdrawer.CashDrawerService");
			break;
		case EpsBXLConfigLoader.DEVICE_CATEGORY_SMART_CARD_RW:
			jposEntry.addProperty("serviceClass", "com.fenvilia.services.smartcardrw.SmartCardRWService");
			break;
		case EpsBXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER:
			jposEntry.addProperty("serviceClass", "mellavan.EpsPOSPrinterService");
			ActionLogger.AddLog("1000. Register ServiceClass : mellavan.EpsPOSPrinterService");
			break;
		default:
			ActionLogger.AddError("100. Invalid device category");
			return;
		}
		// EpsServiceInstanceFactory later reads serviceClass, deviceCategory, deviceBus and
		// address from this same entry when it creates the service.
		jposEntry.addProperty("serviceInstanceFactoryClass", "mellavan.EpsServiceInstanceFactory");
		ActionLogger.AddLog("1001. Service Instance Factory : mellavan.EpsServiceInstanceFactory");
		switch (deviceCategory) {
		case EpsBXLConfigLoader.DEVICE_CATEGORY_CASH_DRAWER:
			jposEntry.addProperty("deviceCategory", "CashDrawer");
			break;
		case EpsBXLConfigLoader.DEVICE_CATEGORY_MSR:
			jposEntry.addProperty("deviceCategory", "MSR");
			break;
		case EpsBXLConfigLoader.DEVICE_CATEGORY_SMART_CARD_RW:
			jposEntry.addProperty("deviceCategory", "SmartCardRW");
			break;
		case EpsBXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER:
			jposEntry.addProperty("deviceCategory", "POSPrinter");
			ActionLogger.AddLog("1002. Device Category : POSPrinter");
			break;
		default:
			ActionLogger.AddError("101. Invalid device category");
			return;
		}
		jposEntry.addProperty("jposVersion", "1.14");
		setVendorProperties(jposEntry);
		if (strDeviceModel == null) {
			ActionLogger.AddError("102. Invalid product name");
			return;
		}
		jposEntry.addProperty("productName", strDeviceModel);
		jposEntry.addProperty("productURL", "http://www.bixolon.com");
		// The starting value is always replaced, because every branch below, including the final
		// else, assigns a description. Matching is exact. A model string equal to none of the
		// listed names, or differing only in case, gets the generic printer description.
		String strDeviceDescription = "Robust and Powerful 4 inch Thermal Mobile Printer";
		if (strDeviceModel.equals("SmartCardRW")) {
			strDeviceDescription = "Optional integrated card reader (SCR)";
		} else if (strDeviceModel.equals("MSR")) {
			strDeviceDescription = "Optional integrated card reader (MSR)";
		} else if (strDeviceModel.equals("CashDrawer")) {
			strDeviceDescription = "Cost-effective and Durable Cash Drawer";
		} else if (strDeviceModel.equals("SRP-275III")) {
			strDeviceDescription = "Drop-in 3 inch Impact Dot POS Printer";
		} else if (strDeviceModel.equals("STP-103III")) {
			strDeviceDescription = "2 inch Thermal POS Printer";
		} else if ((strDeviceModel.equals("SRP-F313")) || (strDeviceModel.equals("SRP-F312II")) || (strDeviceModel.equals("SRP-F310II"))) {
			strDeviceDescription = "First Real Waterproof 3 inch Thermal POS Printer";
		} else if ((strDeviceModel.equals("SRP-352plusIII")) || (strDeviceModel.equals("SRP-350plusIII"))) {
			strDeviceDescription = "Seamless Mobility 3 inch Thermal POS Printer";
		} else if ((strDeviceModel.equals("SRP-342II")) || (strDeviceModel.equals("SRP-340II")) || (strDeviceModel.equals("SRP-S300")) || (strDeviceModel.equals("SRP-Q302"))
				|| (strDeviceModel.equals("SRP-Q300")) || (strDeviceModel.equals("SRP-382")) || (strDeviceModel.equals("SRP-380"))
				|| (strDeviceModel.equals("SRP-352III")) || (strDeviceModel.equals("SRP-350III"))) {
			strDeviceDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if ((strDeviceModel.equals("SPP-R410")) || (strDeviceModel.equals("SPP-R400"))) {
			strDeviceDescription = "Robust and Powerful 4 inch Thermal Mobile Printer";
		} else if ((strDeviceModel.equals("SPP-R300")) || (strDeviceModel.equals("SPP-R310"))) {
			strDeviceDescription = "Handy yet Rugged 3 inch Thermal Mobile Printer";
		} else if ((strDeviceModel.equals("SPP-R200II")) || (strDeviceModel.equals("SPP-R200III")) || (strDeviceModel.equals("SPP-R200"))) {
			strDeviceDescription = "Compact yet Rugged 2 inch Thermal Mobile Printer";
		} else if ((strDeviceModel.equals("SPP-R210")) || (strDeviceModel.equals("SPP-R215"))) {
			strDeviceDescription = "Slim yet Rugged 2 inch Thermal Mobile Portable Printer";
		} else {
			strDeviceDescription = "POS Printers Products";
		}
		jposEntry.addProperty("productDescription", strDeviceDescription);
	}
	
	/**
	 * Adds the connection settings. deviceBus is stored as the boxed int. secure is added only for
	 * Bluetooth and Bluetooth LE, as the text true or false, so entries for other buses have no
	 * secure property at all. address is stored as given.
	 */
	final void initialize(JposEntry jposEntry, int deviceBus, String strAddress, boolean isSecure) {
		jposEntry.addProperty("deviceBus", deviceBus);
		if ((deviceBus == EpsBXLConfigLoader.DEVICE_BUS_BLUETOOTH) || (deviceBus == EpsBXLConfigLoader.DEVICE_BUS_BLUETOOTH_LE)) jposEntry.addProperty("secure", Boolean.toString(isSecure));
		jposEntry.addProperty("address", strAddress);
	}
	
	/**
	 * Sets serviceClass and the library's factory class for the category. Unlike the non-private
	 * overload, it uses a different printer service class. For an unknown category it throws
	 * IllegalArgumentException and adds nothing.
	 */
	private static void initialize(JposEntry jposEntry, int deviceCategory) {
		switch (deviceCategory) {
		case EpsBXLConfigLoader.DEVICE_CATEGORY_MSR:
			jposEntry.addProperty("serviceClass", "com.fenvilia.services.msr.MSRService");
			break;
		case EpsBXLConfigLoader.DEVICE_CATEGORY_CASH_DRAWER:
			jposEntry.addProperty("serviceClass", "com.fenvilia.services.cashdrawer.CashDrawerService");
			break;
		case EpsBXLConfigLoader.DEVICE_CATEGORY_SMART_CARD_RW:
			jposEntry.addProperty("serviceClass", "com.fenvilia.services.smartcardrw.SmartCardRWService");
			break;
		case EpsBXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER:
			jposEntry.addProperty("serviceClass", "mellavan.POSPrinterService1000");
			break;
		default:
			throw new IllegalArgumentException("Invalid device category.");
		}
		jposEntry.addProperty("serviceInstanceFactoryClass", "com.fenvilia.loader.ServiceInstanceFactory");
	}
	
	/**
	 * Maps the category to its JavaPOS category name and then adds jposVersion. An unknown
	 * category throws before either property is added.
	 */
	private static void setDeviceCategory(JposEntry jposEntry, int deviceCategory) {
		switch (deviceCategory) {
		case EpsBXLConfigLoader.DEVICE_CATEGORY_MSR:
			jposEntry.addProperty("deviceCategory", "MSR");
			break;
		case EpsBXLConfigLoader.DEVICE_CATEGORY_CASH_DRAWER:
			jposEntry.addProperty("deviceCategory", "CashDrawer");
			break;
		case EpsBXLConfigLoader.DEVICE_CATEGORY_SMART_CARD_RW:
			jposEntry.addProperty("deviceCategory", "SmartCardRW");
			break;
		case EpsBXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER:
			jposEntry.addProperty("deviceCategory", "POSPrinter");
			break;
		default:
			throw new IllegalArgumentException("Invalid device category.");
		}
		jposEntry.addProperty("jposVersion", "1.14");
	}

	/**
	 * Adds the fixed vendor name and vendor URL. The three-argument initialize calls this after
	 * the category properties.
	 */
	private void setVendorProperties(JposEntry jposEntry) {
		jposEntry.addProperty("vendorName", "BIXOLON");
		jposEntry.addProperty("vendorURL", "http://www.bixolon.com");
	}
	
	/**
	 * Throws IllegalArgumentException for a null model before adding anything, then adds
	 * productName and productURL. No description is set here.
	 */
	private void setProductProperties(JposEntry jposEntry, String strDeviceModel) {
		if (strDeviceModel == null) {
			throw new IllegalArgumentException("Invalid product name.");
		}
		jposEntry.addProperty("productName", strDeviceModel);
		jposEntry.addProperty("productURL", "http://www.bixolon.com");
	}

	/**
	 * Returns the same description mapping that initialize applies inline. A null model throws
	 * NullPointerException at the first equals call, because the model is the receiver.
	 */
	private static String getProductDescription(String strDeviceModel) {
		String strDeviceDescription = "Robust and Powerful 4 inch Thermal Mobile Printer";
		if (strDeviceModel.equals("SmartCardRW")) {
			strDeviceDescription = "Optional integrated card reader (SCR)";
		} else if (strDeviceModel.equals("MSR")) {
			strDeviceDescription = "Optional integrated card reader (MSR)";
		} else if (strDeviceModel.equals("CashDrawer")) {
			strDeviceDescription = "Cost-effective and Durable Cash Drawer";
		} else if (strDeviceModel.equals("SRP-275III")) {
			strDeviceDescription = "Drop-in 3 inch Impact Dot POS Printer";
		} else if (strDeviceModel.equals("STP-103III")) {
			strDeviceDescription = "2 inch Thermal POS Printer";
		} else if ((strDeviceModel.equals("SRP-F313")) || (strDeviceModel.equals("SRP-F312II")) || (strDeviceModel.equals("SRP-F310II"))) {
			strDeviceDescription = "First Real Waterproof 3 inch Thermal POS Printer";
		} else if ((strDeviceModel.equals("SRP-352plusIII")) || (strDeviceModel.equals("SRP-350plusIII"))) {
			strDeviceDescription = "Seamless Mobility 3 inch Thermal POS Printer";
		} else if ((strDeviceModel.equals("SRP-342II")) || (strDeviceModel.equals("SRP-340II")) || (strDeviceModel.equals("SRP-S300")) || (strDeviceModel.equals("SRP-Q302"))
				|| (strDeviceModel.equals("SRP-Q300")) || (strDeviceModel.equals("SRP-382")) || (strDeviceModel.equals("SRP-380"))
				|| (strDeviceModel.equals("SRP-352III")) || (strDeviceModel.equals("SRP-350III"))) {
			strDeviceDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if ((strDeviceModel.equals("SPP-R410")) || (strDeviceModel.equals("SPP-R400"))) {
			strDeviceDescription = "Robust and Powerful 4 inch Thermal Mobile Printer";
		} else if ((strDeviceModel.equals("SPP-R300")) || (strDeviceModel.equals("SPP-R310"))) {
			strDeviceDescription = "Handy yet Rugged 3 inch Thermal Mobile Printer";
		} else if ((strDeviceModel.equals("SPP-R200II")) || (strDeviceModel.equals("SPP-R200III")) || (strDeviceModel.equals("SPP-R200"))) {
			strDeviceDescription = "Compact yet Rugged 2 inch Thermal Mobile Printer";
		} else if ((strDeviceModel.equals("SPP-R210")) || (strDeviceModel.equals("SPP-R215"))) {
			strDeviceDescription = "Slim yet Rugged 2 inch Thermal Mobile Portable Printer";
		} else {
			strDeviceDescription = "POS Printers Products";
		}
		return strDeviceDescription;
	}
	
	/**
	 * Turns a bus constant into a display name. Any value not listed returns null, so callers must
	 * handle null.
	 */
	private String getDeviceBusString(int deviceBus) {
        switch (deviceBus) {
        case EpsBXLConfigLoader.DEVICE_BUS_BLUETOOTH_LE:
            return "Bluetooth Low Energy";
        case EpsBXLConfigLoader.DEVICE_BUS_BLUETOOTH:
            return "Bluetooth";
        case EpsBXLConfigLoader.DEVICE_BUS_ETHERNET:
            return "Ethernet";
        case EpsBXLConfigLoader.DEVICE_BUS_WIFI_DIRECT:
        	return "Wi-Fi Direct";
        case EpsBXLConfigLoader.DEVICE_BUS_WIFI:
        	return "Wi-Fi";
        case EpsBXLConfigLoader.DEVICE_BUS_USB:
        	return "USB";
        }
        return null;
    }
}
