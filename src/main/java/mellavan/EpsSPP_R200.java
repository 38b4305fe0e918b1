/*
 * Printer model class that passes its four constructor arguments straight to the library parent
 * and adds only logging to getNormalData. The parent does the actual conversion work.
 */
package mellavan;

import com.fenvilia.printer.MobileCommand;
import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.printer.SPP_R200II;
import com.fenvilia.services.msr.MSRProperties;
import com.fenvilia.services.posprinter.POSPrinterProperties;
import com.fenvilia.services.smartcardrw.SmartCardRWProperties;

public class EpsSPP_R200 extends SPP_R200II implements MobileCommand, PrinterCommand {
	protected MSRProperties msrProperties;
	protected SmartCardRWProperties smartCardRWProperties;
	
	public EpsSPP_R200(String productName, POSPrinterProperties printerProperties, String codePage, String deviceName) {
		super(productName, printerProperties, codePage, deviceName);
	}
	
	/**
	 * Delegates the conversion to the parent unchanged, then logs the resulting byte count before
	 * returning the same array.
	 */
	@Override
	public byte[] getNormalData(String strData) {
		byte[] normalData = super.getNormalData(strData);
		ActionLogger.AddLog(",501. getNormalData finished: " + normalData.length + " bytes");
		return normalData;
	}
}
