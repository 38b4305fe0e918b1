/*
 * Printer model class whose constructor passes its three arguments unchanged to the library
 * parent.
 */
package mellavan;

import com.fenvilia.printer.SPP_R210;
import com.fenvilia.services.posprinter.POSPrinterProperties;

public class EpsSPP_R210 extends SPP_R210 {
	public EpsSPP_R210(POSPrinterProperties printerProperties, String codePage, String deviceName) {
		super(printerProperties, codePage, deviceName);
	}
}
