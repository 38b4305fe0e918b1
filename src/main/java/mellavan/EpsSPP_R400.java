/*
 * Printer model class whose constructor passes its three arguments unchanged to the library
 * parent.
 */
package mellavan;

import com.fenvilia.printer.SPP_R400;
import com.fenvilia.services.posprinter.POSPrinterProperties;

public class EpsSPP_R400 extends SPP_R400 {
	
	public EpsSPP_R400(POSPrinterProperties printerProperties, String codePage, String deviceName) {
		super(printerProperties, codePage, deviceName);
	}
}
