/*
 * Printer model class whose constructor forwards its three arguments unchanged to the library
 * parent.
 */
package mellavan;

import com.fenvilia.printer.SPP_R410;
import com.fenvilia.services.posprinter.POSPrinterProperties;

public class EpsSPP_R410 extends SPP_R410 {
	
	public EpsSPP_R410(POSPrinterProperties printerProperties, String codePage, String deviceName) {
		super(printerProperties, codePage, deviceName);
	}
}
