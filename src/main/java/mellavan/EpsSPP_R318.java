/*
 * Printer model class whose constructor forwards its three arguments unchanged to the library
 * parent.
 */
package mellavan;

import com.fenvilia.printer.SPP_R318;
import com.fenvilia.services.posprinter.POSPrinterProperties;

public class EpsSPP_R318 extends SPP_R318 {
	
	public EpsSPP_R318(POSPrinterProperties printerProperties, String codePage, String deviceName) {
		super(printerProperties, codePage, deviceName);
	}
}
