/*
 * Printer model class whose constructor forwards its three arguments unchanged to the library
 * parent.
 */
package mellavan;

import com.fenvilia.printer.SPP_R300;
import com.fenvilia.services.posprinter.POSPrinterProperties;

public class EpsSPP_R300 extends SPP_R300 {

	public EpsSPP_R300(POSPrinterProperties printerProperties, String codePage, String deviceName) {
		super(printerProperties, codePage, deviceName);
	}
}
