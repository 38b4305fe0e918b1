/*
 * Printer model class whose constructor forwards its three arguments unchanged to the library
 * parent.
 */
package mellavan;

import com.fenvilia.printer.SPP_R215;
import com.fenvilia.services.posprinter.POSPrinterProperties;

public class EpsSPP_R215 extends SPP_R215 {
	public EpsSPP_R215(POSPrinterProperties printerProperties, String codePage, String deviceName) {
		super(printerProperties, codePage, deviceName);
	}
}
