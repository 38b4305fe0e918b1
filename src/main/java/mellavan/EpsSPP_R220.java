/*
 * Printer model class whose constructor passes its three arguments unchanged to the library
 * parent.
 */
package mellavan;

import com.fenvilia.printer.SPP_R220;
import com.fenvilia.services.posprinter.POSPrinterProperties;

public class EpsSPP_R220 extends SPP_R220 {
	public EpsSPP_R220(POSPrinterProperties printerProperties, String codePage, String deviceName) {
		super(printerProperties, codePage, deviceName);
	}
}
