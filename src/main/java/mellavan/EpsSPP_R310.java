/*
 * Printer model class whose constructor passes its three arguments unchanged to the library
 * parent.
 */
package mellavan;

import com.fenvilia.printer.SPP_R310;
import com.fenvilia.services.posprinter.POSPrinterProperties;

public class EpsSPP_R310 extends SPP_R310 {
	
	public EpsSPP_R310(POSPrinterProperties printerProperties, String codePage, String deviceName) {
		super(printerProperties, codePage, deviceName);
	}
}
