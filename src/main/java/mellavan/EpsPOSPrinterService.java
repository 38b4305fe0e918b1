/*
 * Implements a JavaPOS POS printer service. createPrinter picks a model-specific Printer from the
 * product name and stores it in a static field. The print, cut, feed and page-mode operations then
 * check that the device is enabled, ask that Printer for a byte sequence and pass it to the
 * inherited inputData. Property getters and the few supported setters read and write the
 * POSPrinterProperties object returned by getProperties(), while each unsupported operation only
 * writes a numbered error through ActionLogger. PDF files are opened with MuPDFCore, each page is
 * drawn into a bitmap and sent like any other bitmap, and createPrinter has to run before any
 * printing call because getPrinter returns only what it last stored.
 */
package mellavan;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.fenvilia.mupdf.MuPDFCore;
import com.fenvilia.printer.Printer;
import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.services.posprinter.POSPrinterProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import jpos.JavaPOSContext;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.services.POSPrinterService114;

/**
 * Adds model selection and the UnifiedPOS printer methods on top of the base service;
 * getProperties, getDeviceEnabled, inputData and setTransactionControl are inherited. Some
 * failures are thrown as JposException, others are logged and swallowed, so each method's error
 * path has to be read on its own.
 */
public class EpsPOSPrinterService extends EpsPOSPrinterBaseService implements POSPrinterService114, EpsIPOSPrinterService12
{

	/**
	 * Static, so a single printer object is shared by every instance of this service, and a
	 * createPrinter call on any instance replaces it for all of them. It is null until
	 * createPrinter first runs.
	 */
	static private Printer prDevice;

	/**
	 * Because this override is dispatched virtually, any call to getPrinter() on this object,
	 * including calls from base-class code, gets the static field rather than the base class's own
	 * printer.
	 */
	@Override
	protected Printer getPrinter()
	{
		return prDevice;
	}

	/**
	 * Product names are compared ignoring case, so "spp-r210" and "SPP-R210" build the same model.
	 * All three SPP-R200 names build the same type, which is also the only one that receives the
	 * name itself. Every listed model gets the properties object, the fixed string "WPC1253" and
	 * the interface name; protocol reaches only the fallback branch.
	 */
	@Override
	protected void createPrinter(String productName, String protocol, String interfaceName)
	{
		if (productName.equalsIgnoreCase("SPP-R200") || productName.equalsIgnoreCase("SPP-R200II") || productName.equalsIgnoreCase("SPP-R200III"))
		{
			prDevice = new EpsSPP_R200(productName, (POSPrinterProperties) super.getProperties(), "WPC1253", interfaceName);	//	1013
			ActionLogger.AddLog("1013. POS Printer SPP-R200 created");
		}

		else if (productName.equalsIgnoreCase("SPP-R210"))
		{
			prDevice = new EpsSPP_R210((POSPrinterProperties) super.getProperties(), "WPC1253", interfaceName);				//	1014
			ActionLogger.AddLog("1014. POS Printer SPP-R210 created");
		}
		else if (productName.equalsIgnoreCase("SPP-R215"))
		{
			prDevice = new EpsSPP_R215((POSPrinterProperties) super.getProperties(), "WPC1253", interfaceName);				//	1015
			ActionLogger.AddLog("1015. POS Printer SPP-R215 created");
		}
		else if (productName.equalsIgnoreCase("SPP-R220"))
		{
			prDevice = new EpsSPP_R220((POSPrinterProperties) super.getProperties(), "WPC1253", interfaceName);				//	1016
			ActionLogger.AddLog("1016. POS Printer SPP-R220 created");
		}
		else if (productName.equalsIgnoreCase("SPP-R300"))
		{
			prDevice = new EpsSPP_R300((POSPrinterProperties) super.getProperties(), "WPC1253", interfaceName);				//	1017
			ActionLogger.AddLog("1017. POS Printer SPP-R300 created");
		}
		else if (productName.equalsIgnoreCase("SPP-R310"))
		{
			prDevice = new EpsSPP_R310((POSPrinterProperties) super.getProperties(), "WPC1253", interfaceName);				//	1018
			ActionLogger.AddLog("1018. POS Printer SPP-R310 created");
		}
		else if (productName.equalsIgnoreCase("SPP-R318"))
		{
			prDevice = new EpsSPP_R318((POSPrinterProperties) super.getProperties(), "WPC1253", interfaceName);				//	1019
			ActionLogger.AddLog("1019. POS Printer SPP-R318 created");
		}
		else if (productName.equalsIgnoreCase("SPP-R400"))
		{
			prDevice = new EpsSPP_R400((POSPrinterProperties) super.getProperties(), "WPC1253", interfaceName);				//	1020
			ActionLogger.AddLog("1020. POS Printer SPP-R400 created");
		}
		else if (productName.equalsIgnoreCase("SPP-R410"))
		{
			prDevice = new EpsSPP_R410((POSPrinterProperties) super.getProperties(), "WPC1253", interfaceName);				//	1021
			ActionLogger.AddLog("1021. POS Printer SPP-R410 created");
		}
		else
		{
			// Any other name is left to the base class. Its result is copied into the static field
			// because every method here reads the printer through the override above, which looks
			// only at that field.
			super.createPrinter(productName, protocol, interfaceName);
			prDevice = super.getPrinter();
		}
	}
	/**
	 * Compression of the page bitmaps, set by the printPDF overload that takes it, for
	 * printPdfDocument.
	 */
	private int pdfCompressLevel;

	/**
	 * The 6-argument printPDF with the page bitmaps sent compressed when compress_level is not 0;
	 * failures are logged, not thrown.
	 */
	@Override
	public void printPDF(int station, String fileName, int width, int y_dots, int alignment, int compress_level, int grayscale)
	{
		// The level cannot travel as an argument, because the six-argument printPDF has no such
		// parameter, so it rides in this field down to printPdfDocument.
		pdfCompressLevel = compress_level;
		try
		{
			printPDF(station, fileName, width, y_dots, alignment, grayscale);
		}
		catch (JposException e)
		{
			// A JposException from validation or rendering is logged with the code 210 and
			// swallowed, so the caller sees a normal return. Runtime exceptions other than
			// JposException are not caught here.
			ActionLogger.AddError("210. " + e.getMessage());
		}
		finally
		{
			// Reset even on failure, so a later direct call to the six-argument printPDF passes
			// level 0 instead of the value left over from this call.
			pdfCompressLevel = 0;
		}
	}
	/**
	 * Unlike most methods here, a disabled device raises JPOS_E_ILLEGAL instead of being logged.
	 * The Bitmap is converted by the current Printer and sent as print data.
	 */
	@Override
	public void printBitmap(int station, Bitmap data, int width, int alignment) throws JposException
	{
		if (!getDeviceEnabled()) throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
		ByteBuffer buff;
		// The int is written big-endian, and only its two middle bytes are passed on. For station
		// 0x00030500 the buffer holds 00 03 05 00, so stat is 3 and subst is 5. For a plain
		// station 2 (00 00 00 02) both are 0.
		buff = ByteBuffer.allocate(4);
		buff.putInt(station);
		byte stat = buff.get(1);
		byte subst = buff.get(2);
		try
		{
			// An IllegalArgumentException from the conversion is turned into JPOS_E_ILLEGAL with
			// the same message.
			inputData(getPrinter().getBitmapData(data, width, alignment, stat, subst), true, true);
		}
		catch (IllegalArgumentException e)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
	}

	/**
	 * Unlike the four-argument file overload, the station is not passed to the Printer here; the
	 * options object is passed instead.
	 */
	@Override
	public void printBitmap(int station, String fileName, int width, int alignment, POSPrinter.BitmapOptions options) throws JposException
	{
		if (!getDeviceEnabled()) throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
		try
		{
			byte[] bitmapData = getPrinter().getBitmapData(fileName, width, alignment, options);
			// This JposException is thrown inside the try, but only IllegalArgumentException is
			// caught below, so it reaches the caller unchanged.
			if (bitmapData == null) throw new JposException(JposConst.JPOS_E_ILLEGAL, "Bitmap decoder failed.");
			inputData(bitmapData, true, true);
		}
		catch (IllegalArgumentException e)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
	}

	/**
	 * The checks run in order: device enabled, file extension, MuPDF class available, document
	 * opens, at least one page. Each failure throws JPOS_E_ILLEGAL before anything is sent, and
	 * fileName must not be null because lastIndexOf is called on it.
	 */
	@Override
	public void printPDF(int station, String fileName, int width, int y_dots, int alignment, int grayscale) throws JposException
	{
		if (!getDeviceEnabled()) throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
		// Only the text after the last dot counts, compared ignoring case. "slip.PDF" passes,
		// "slip.pdf.bak" fails on ".bak", and "slip" fails because dotIndex is -1.
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex < 0 || !fileName.substring(dotIndex).equalsIgnoreCase(".pdf")) throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid file name.");
		try
		{
			// Loading and initialising the class first turns its absence, or a link failure, into
			// a JposException here instead of an Error escaping from the constructor below.
			Class.forName("com.fenvilia.mupdf.MuPDFCore");
		}
		catch (ClassNotFoundException | UnsatisfiedLinkError e)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
		MuPDFCore muPDFCore;
		try
		{
			// Any exception from opening the file, such as a missing or unreadable document, is
			// wrapped as JPOS_E_ILLEGAL with the original message.
			muPDFCore = new MuPDFCore(JavaPOSContext.getInstance().getContext(), fileName);
		}
		catch (Exception e)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
		// A document reporting no pages is rejected before any page is rendered.
		if (muPDFCore.countPages() == 0) throw new JposException(JposConst.JPOS_E_ILLEGAL, "Count pages failed.");
		// The page loop reads pdfCompressLevel, which is 0 unless this call came through the
		// seven-argument overload.
		printPdfDocument(muPDFCore, alignment, width, y_dots, grayscale);
	}

	/**
	 * Repeats the checks of printPDF but logs codes 150 to 154 and returns 0 instead of throwing.
	 * A return of 0 therefore means either a failure or an empty document; any positive value is
	 * the real page count.
	 */
	@Override
	public int getCountPDFPages(String fileName)
	{
		if (!getDeviceEnabled())
		{
			ActionLogger.AddError("150. The device is not enabled");
			return 0;
		}
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex < 0 || !fileName.substring(dotIndex).equalsIgnoreCase(".pdf"))
		{
			ActionLogger.AddError("151. Invalid file name");
			return 0;
		}
		try
		{
			Class.forName("com.fenvilia.mupdf.MuPDFCore");
		}
		catch (ClassNotFoundException | UnsatisfiedLinkError e)
		{
			ActionLogger.AddError("152. " + e.getMessage());
			return 0;
		}
		try
		{
			// The document is opened only to count pages and is not kept for printing. A later
			// printPDF opens it again.
			MuPDFCore muPDFCore = new MuPDFCore(JavaPOSContext.getInstance().getContext(), fileName);
			int countPages = muPDFCore.countPages();
			if (countPages == 0)
			{
				ActionLogger.AddError("153. Count PDF pages failed");
				return 0;
			}
			return countPages;
		}
		catch (Exception e)
		{
			ActionLogger.AddError("154. " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Like the other capability and state getters below, this only reads the value held in the
	 * POSPrinterProperties object and sends nothing to the device.
	 */
	@Override
	public int getCapRecRuledLine()
	{
		return ((POSPrinterProperties) this.getProperties()).getCapRecRuledLine();
	}

	@Override
	public int getCapSlpRuledLine()
	{
		return ((POSPrinterProperties) this.getProperties()).getCapSlpRuledLine();
	}

	/**
	 * This only logs error 155 and throws nothing despite its signature, so a caller cannot tell
	 * from the call that nothing was drawn.
	 */
	@Override
	public void drawRuledLine(int station, String positionList, int lineDirection, int lineWidth, int lineStyle, int lineColor) throws JposException
	{
		ActionLogger.AddError("155. The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * Logged and ignored in the same way as drawRuledLine, with the same error code 155.
	 */
	@Override
	public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment) throws JposException
	{
		ActionLogger.AddError("155. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public boolean getCapCompareFirmwareVersion()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapCompareFirmwareVersion();
	}

	@Override
	public boolean getCapConcurrentPageMode()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapConcurrentPageMode();
	}

	@Override
	public boolean getCapRecPageMode()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecPageMode();
	}

	@Override
	public boolean getCapSlpPageMode()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpPageMode();
	}

	@Override
	public boolean getCapUpdateFirmware()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapUpdateFirmware();
	}

	@Override
	public String getPageModeArea()
	{
		return ((POSPrinterProperties) this.getProperties()).getPageModeArea();
	}

	@Override
	public int getPageModeDescriptor()
	{
		return ((POSPrinterProperties) this.getProperties()).getPageModeDescriptor();
	}

	@Override
	public int getPageModeHorizontalPosition()
	{
		return ((POSPrinterProperties) this.getProperties()).getPageModeHorizontalPosition();
	}

	/**
	 * The position is stored with no range check and no command sent to the printer.
	 */
	@Override
	public void setPageModeHorizontalPosition(int position)
	{
		((POSPrinterProperties) this.getProperties()).setPageModeHorizontalPosition(position);
	}

	@Override
	public String getPageModePrintArea()
	{
		return ((POSPrinterProperties) this.getProperties()).getPageModePrintArea();
	}

	/**
	 * The string is split on commas and must give exactly four fields. "0,0,512,300" is stored,
	 * "0,0,512" is logged as error 156, and so is "0,0,512," because split drops the trailing
	 * empty field. The fields are not parsed as numbers, so the four values themselves are not
	 * checked.
	 */
	@Override
	public void setPageModePrintArea(String area)
	{
		String[] param = area.split(",");
		if (param.length != 4)
		{
			// Invalid parameter
			ActionLogger.AddError("156. Invalid parameter.");
			return;
		}
		((POSPrinterProperties) this.getProperties()).setPageModePrintArea(area);
	}

	@Override
	public int getPageModePrintDirection()
	{
		return ((POSPrinterProperties) this.getProperties()).getPageModePrintDirection();
	}

	@Override
	public void setPageModePrintDirection(int direction)
	{
		((POSPrinterProperties) this.getProperties()).setPageModePrintDirection(direction);
	}

	@Override
	public int getPageModeStation()
	{
		return ((POSPrinterProperties) this.getProperties()).getPageModeStation();
	}

	/**
	 * Refused with error 157, so getPageModeStation keeps returning whatever the properties
	 * already hold.
	 */
	@Override
	public void setPageModeStation(int station)
	{
		ActionLogger.AddError("157. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getPageModeVerticalPosition()
	{
		return ((POSPrinterProperties) this.getProperties()).getPageModeVerticalPosition();
	}

	@Override
	public void setPageModeVerticalPosition(int position)
	{
		((POSPrinterProperties) this.getProperties()).setPageModeVerticalPosition(position);
	}

	/**
	 * Like pageModePrint, markFeed, cutPaper and setCharacterSet, this logs and returns when
	 * disabled. The command bytes are passed to inputData with both flags false, while text,
	 * bitmap and barcode output passes both flags true.
	 */
	@Override
	public void clearPrintArea()
	{
		if (!getDeviceEnabled())
		{
			ActionLogger.AddError("158. The device is not enabled.");
			return;
		}
		inputData(getPrinter().getClearPrintAreaData(), false, false);
	}

	@Override
	public void compareFirmwareVersion(String firmwareFileName, int[] result)
	{
		ActionLogger.AddError("159. The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * Declared to throw, but a disabled device is only logged as error 160. The station is
	 * forwarded to the Printer to build the command.
	 */
	@Override
	public void pageModePrint(int station) throws JposException
	{
		if (!getDeviceEnabled())
		{
			ActionLogger.AddError("160. The device is not enabled.");
			return;
		}
		inputData(getPrinter().getPageModePrintData(station), false, false);
	}

	/**
	 * The steps run in order: device enabled, file name, file exists, non-zero size, read, send.
	 * Every failure is logged with its own code from 161 to 165 and nothing is thrown. The whole
	 * file is sent in one inputData call with flags false and true.
	 */
	@Override
	public void updateFirmware(String firmwareFileName) throws JposException
	{
		boolean isValidParameter 	= false;
		boolean isValidFile 		= false; 
		long fileSize				= 0;
		byte fileBuffer[] = null;

		if(!getDeviceEnabled())
		{
			ActionLogger.AddError("161. The device is not enabled.");
			return;
		}

		// Only .fls and .bin firmware files are accepted
		if(!(firmwareFileName == null || firmwareFileName.length() == 0))
		{
			// endsWith is case-sensitive, so "fw.bin" is accepted and "FW.BIN" is rejected with
			// error 162.
			if(firmwareFileName.endsWith(".fls") || firmwareFileName.endsWith(".bin"))
				isValidParameter = true;
		}

		if(isValidParameter == false)
		{
			ActionLogger.AddError("162. Invalid parameter.");
			return;
		}

		// A path that does not exist is rejected with error 163 before its length is read.
		isValidFile = new File(firmwareFileName).exists();
		if(isValidFile == false)
		{
			ActionLogger.AddError("163. Invalid parameter.");
			return;
		}

		// A zero length skips the read and falls through to error 165 at the end.
		fileSize = new File(firmwareFileName).length();
		if(fileSize > 0)
		{
			FileInputStream fis = null;
			// The buffer is sized from the file length cast to int, so the whole file is held in
			// memory.
			fileBuffer = new byte[(int) fileSize];
			try
			{
				fis = new FileInputStream(firmwareFileName);
				// One read call fills the buffer, and only afterwards is the whole array passed to
				// inputData.
				fis.read(fileBuffer);
				inputData (fileBuffer, false, true);
			} 
			catch (IOException e)
			{
				// A read or open failure is logged as error 164. The stream is still closed in the
				// finally block below, and a failure to close is ignored.
				ActionLogger.AddError("164. " + e.getMessage());
			}
			finally
			{
				if(fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e) { }
				}
			}

			// After an attempted read the method returns whether or not it succeeded, so error 165
			// is reached only for a zero length.
			return;
		}
		ActionLogger.AddError("165. File does not exist or File is a directory");
	}

	/*
	 * Statistics
	 */

	@Override
	public boolean getCapStatisticsReporting()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapStatisticsReporting();
	}

	@Override
	public boolean getCapUpdateStatistics()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapUpdateStatistics();
	}

	/**
	 * resetStatistics, retrieveStatistics and updateStatistics only log errors 166 to 168.
	 * retrieveStatistics leaves the caller's array untouched.
	 */
	@Override
	public void resetStatistics(String statisticsBuffer)
	{
		ActionLogger.AddError("166. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void retrieveStatistics(String[] statisticsBuffer)
	{
		ActionLogger.AddError("167. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void updateStatistics(String statisticsBuffer)
	{
		ActionLogger.AddError("168. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public boolean getCapMapCharacterSet()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapMapCharacterSet();
	}

	@Override
	public boolean getMapCharacterSet()
	{
		return ((POSPrinterProperties) this.getProperties()).isMapCharacterSet();
	}

	/**
	 * Refused with error 169, so nothing in this class changes what getMapCharacterSet returns.
	 */
	@Override
	public void setMapCharacterSet(boolean mapCharacterSet)
	{
		ActionLogger.AddError("169. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public String getRecBitmapRotationList()
	{
		return ((POSPrinterProperties) this.getProperties()).getRecBitmapRotationList();
	}

	@Override
	public String getSlpBitmapRotationList()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpBitmapRotationList();
	}

	@Override
	public int getCapJrnCartridgeSensor()
	{
		return ((POSPrinterProperties) this.getProperties()).getCapJrnCartridgeSensor();
	}

	@Override
	public int getCapJrnColor()
	{
		return ((POSPrinterProperties) this.getProperties()).getCapJrnColor();
	}

	@Override
	public int getCapRecCartridgeSensor()
	{
		return ((POSPrinterProperties) this.getProperties()).getCapRecCartridgeSensor();
	}

	@Override
	public int getCapRecColor()
	{
		return ((POSPrinterProperties) this.getProperties()).getCapRecColor();
	}

	@Override
	public int getCapRecMarkFeed()
	{
		return ((POSPrinterProperties) this.getProperties()).getCapRecMarkFeed();
	}

	@Override
	public boolean getCapSlpBothSidesPrint()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpBothSidesPrint();
	}

	@Override
	public int getCapSlpCartridgeSensor()
	{
		return ((POSPrinterProperties) this.getProperties()).getCapSlpCartridgeSensor();
	}

	@Override
	public int getCapSlpColor()
	{
		return ((POSPrinterProperties) this.getProperties()).getCapSlpColor();
	}

	/*
	 * Cartridge
	 */

	@Override
	public int getCartridgeNotify()
	{
		return ((POSPrinterProperties) this.getProperties()).getCartridgeNotify();
	}

	/**
	 * The cartridge setters here and below only log errors 170 to 173. The matching getters keep
	 * returning the stored properties.
	 */
	@Override
	public void setCartridgeNotify(int notify)
	{
		ActionLogger.AddError("170. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getJrnCartridgeState()
	{
		return ((POSPrinterProperties) this.getProperties()).getJrnCartridgeState();
	}

	@Override
	public int getJrnCurrentCartridge()
	{
		return ((POSPrinterProperties) this.getProperties()).getJrnCurrentCartridge();
	}

	@Override
	public void setJrnCurrentCartridge(int cartridge)
	{
		ActionLogger.AddError("171. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getRecCartridgeState()
	{
		return ((POSPrinterProperties) this.getProperties()).getRecCartridgeState();
	}

	@Override
	public int getRecCurrentCartridge()
	{
		return ((POSPrinterProperties) this.getProperties()).getRecCurrentCartridge();
	}

	@Override
	public void setRecCurrentCartridge(int cartridge)
	{
		ActionLogger.AddError("172. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getSlpCartridgeState()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpCartridgeState();
	}

	@Override
	public int getSlpCurrentCartridge()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpCurrentCartridge();
	}

	@Override
	public void setSlpCurrentCartridge(int cartridge)
	{
		ActionLogger.AddError("173. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getSlpPrintSide()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpPrintSide();
	}

	@Override
	public void changePrintSide(int side)
	{
		ActionLogger.AddError("174. The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * The type is passed straight to the Printer, which builds the feed command; no range check
	 * happens here.
	 */
	@Override
	public void markFeed(int type)
	{
		if (!getDeviceEnabled())
		{
			ActionLogger.AddError("175. The device is not enabled");
			return;
		}
		byte printData[] = getPrinter().getMarkFeedData(type);
		inputData(printData, false, false);
	}

	@Override
	public int getCapPowerReporting()
	{
		return ((POSPrinterProperties) this.getProperties()).getCapPowerReporting();
	}

	@Override
	public int getPowerNotify()
	{
		return ((POSPrinterProperties) this.getProperties()).getPowerNotify();
	}

	/**
	 * Refused with error 176. getPowerNotify and getPowerState only report the stored properties.
	 */
	@Override
	public void setPowerNotify(int powerNotify)
	{
		ActionLogger.AddError("176. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getPowerState()
	{
		return ((POSPrinterProperties) this.getProperties()).getPowerState();
	}

	/*
	 * Public Properties
	 */
	@Override
	public int getCapCharacterSet()
	{
		return ((POSPrinterProperties) this.getProperties()).getCapCharacterSet();
	}

	@Override
	public boolean getCapConcurrentJrnRec()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapConcurrentJrnRec();
	}

	@Override
	public boolean getCapConcurrentJrnSlp()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapConcurrentJrnSlp();
	}

	@Override
	public boolean getCapConcurrentRecSlp()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapConcurrentRecSlp();
	}

	@Override
	public boolean getCapCoverSensor()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapCoverSensor();
	}

	@Override
	public boolean getCapJrn2Color()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapJrn2Color();
	}

	@Override
	public boolean getCapJrnBold()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapJrnBold();
	}

	@Override
	public boolean getCapJrnDhigh()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapJrnDhigh();
	}

	@Override
	public boolean getCapJrnDwide()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapJrnDwide();
	}

	@Override
	public boolean getCapJrnDwideDhigh()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapJrnDwideDhigh();
	}

	@Override
	public boolean getCapJrnEmptySensor()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapJrnEmptySensor();
	}

	@Override
	public boolean getCapJrnItalic()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapJrnItalic();
	}

	@Override
	public boolean getCapJrnNearEndSensor()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapJrnNearEndSensor();
	}

	@Override
	public boolean getCapJrnPresent()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapJrnPresent();
	}

	@Override
	public boolean getCapJrnUnderline()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapJrnUnderline();
	}

	@Override
	public boolean getCapRec2Color()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRec2Color();
	}

	@Override
	public boolean getCapRecBarCode()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecBarCode();
	}

	@Override
	public boolean getCapRecBitmap()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecBitmap();
	}

	@Override
	public boolean getCapRecBold()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecBold();
	}

	@Override
	public boolean getCapRecDhigh()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecDhigh();
	}

	@Override
	public boolean getCapRecDwide()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecDwide();
	}

	@Override
	public boolean getCapRecDwideDhigh()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecDwideDhigh();
	}

	@Override
	public boolean getCapRecEmptySensor()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecEmptySensor();
	}

	@Override
	public boolean getCapRecItalic()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecItalic();
	}

	@Override
	public boolean getCapRecLeft90()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecLeft90();
	}

	@Override
	public boolean getCapRecNearEndSensor()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecNearEndSensor();
	}

	@Override
	public boolean getCapRecPapercut()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecPapercut();
	}

	@Override
	public boolean getCapRecPresent()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecPresent();
	}

	@Override
	public boolean getCapRecRight90()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecRight90();
	}

	@Override
	public boolean getCapRecRotate180()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecRotate180();
	}

	@Override
	public boolean getCapRecStamp()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecStamp();
	}

	@Override
	public boolean getCapRecUnderline()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapRecUnderline();
	}

	@Override
	public boolean getCapSlp2Color()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlp2Color();
	}

	@Override
	public boolean getCapSlpBarCode()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpBarCode();
	}

	@Override
	public boolean getCapSlpBitmap()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpBitmap();
	}

	@Override
	public boolean getCapSlpBold()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpBold();
	}

	@Override
	public boolean getCapSlpDhigh()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpDhigh();
	}

	@Override
	public boolean getCapSlpDwide()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpDwide();
	}

	@Override
	public boolean getCapSlpDwideDhigh()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpDwideDhigh();
	}

	@Override
	public boolean getCapSlpEmptySensor()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpEmptySensor();
	}

	@Override
	public boolean getCapSlpFullslip()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpFullslip();
	}

	@Override
	public boolean getCapSlpItalic()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpItalic();
	}

	@Override
	public boolean getCapSlpLeft90()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpLeft90();
	}

	@Override
	public boolean getCapSlpNearEndSensor()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpNearEndSensor();
	}

	@Override
	public boolean getCapSlpPresent()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpPresent();
	}

	@Override
	public boolean getCapSlpRight90()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpRight90();
	}

	@Override
	public boolean getCapSlpRotate180()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpRotate180();
	}

	@Override
	public boolean getCapSlpUnderline()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapSlpUnderline();
	}

	@Override
	public boolean getCapTransaction()
	{
		return ((POSPrinterProperties) this.getProperties()).isCapTransaction();
	}

	@Override
	public boolean getAsyncMode()
	{
		return ((POSPrinterProperties) this.getProperties()).isAsyncMode();
	}

	/**
	 * Stored without an enabled check and without sending anything to the device.
	 */
	@Override
	public void setAsyncMode(boolean asyncMode)
	{
		((POSPrinterProperties) this.getProperties()).setAsyncMode(asyncMode);
	}

	@Override
	public int getCharacterSet()
	{
		return ((POSPrinterProperties) this.getProperties()).getCharacterSet();
	}

	/**
	 * The character set is sent to the printer first and recorded afterwards. When the device is
	 * disabled, neither the command nor the stored value changes.
	 */
	@Override
	public void setCharacterSet(int characterSet)
	{
		if (!getDeviceEnabled())
		{
			ActionLogger.AddError("177. The device is not enabled.");
			return;
		}
		byte printData[] = getPrinter().getCharacterSetData(characterSet);
		inputData(printData, false, false);
		((POSPrinterProperties) this.getProperties()).setCharacterSet(characterSet);
	}

	@Override
	public int getOptReorderForFarsi()
	{
		return ((POSPrinterProperties) this.getProperties()).getOptReorderForFarsi();
	}

	/**
	 * Unlike setAsyncMode, this requires an enabled device even though it only stores the value
	 * and sends no command.
	 */
	@Override
	public void setOptReorderForFarsi(int reorder)
	{
		if (!getDeviceEnabled())
		{
			ActionLogger.AddError("178. The device is not enabled.");
			return;
		}
		((POSPrinterProperties) this.getProperties()).setOptReorderForFarsi(reorder);
	}

	@Override
	public String getCharacterSetList()
	{
		return ((POSPrinterProperties) this.getProperties()).getCharacterSetList();
	}

	@Override
	public boolean getCoverOpen()
	{
		return ((POSPrinterProperties) this.getProperties()).isCoverOpen();
	}

	@Override
	public int getErrorLevel()
	{
		return ((POSPrinterProperties) this.getProperties()).getErrorLevel();
	}

	@Override
	public int getErrorStation()
	{
		return ((POSPrinterProperties) this.getProperties()).getErrorStation();
	}

	@Override
	public String getErrorString()
	{
		return ((POSPrinterProperties) this.getProperties()).getErrorString();
	}

	@Override
	public boolean getFlagWhenIdle()
	{
		return ((POSPrinterProperties) this.getProperties()).isFlagWhenIdle();
	}

	@Override
	public void setFlagWhenIdle(boolean flagWhenIdle)
	{
		ActionLogger.AddError("179. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public String getFontTypefaceList()
	{
		return ((POSPrinterProperties) this.getProperties()).getFontTypefaceList();
	}

	@Override
	public boolean getJrnEmpty()
	{
		return ((POSPrinterProperties) this.getProperties()).isJrnEmpty();
	}

	@Override
	public boolean getJrnLetterQuality()
	{
		return ((POSPrinterProperties) this.getProperties()).isJrnLetterQuality();
	}

	@Override
	public void setJrnLetterQuality(boolean letterQuality)
	{
		ActionLogger.AddError("180. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getJrnLineChars()
	{
		return ((POSPrinterProperties) this.getProperties()).getJrnLineChars();
	}

	@Override
	public void setJrnLineChars(int lineChars)
	{
		ActionLogger.AddError("181. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public String getJrnLineCharsList()
	{
		return ((POSPrinterProperties) this.getProperties()).getJrnLineCharsList();
	}

	@Override
	public int getJrnLineHeight()
	{
		return ((POSPrinterProperties) this.getProperties()).getJrnLineHeight();
	}

	@Override
	public void setJrnLineHeight(int lineHeight)
	{
		ActionLogger.AddError("182. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getJrnLineSpacing()
	{
		return ((POSPrinterProperties) this.getProperties()).getJrnLineSpacing();
	}

	@Override
	public void setJrnLineSpacing(int lineSpacing)
	{
		ActionLogger.AddError("183. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getJrnLineWidth()
	{
		return ((POSPrinterProperties) this.getProperties()).getJrnLineWidth();
	}

	@Override
	public boolean getJrnNearEnd()
	{
		return ((POSPrinterProperties) this.getProperties()).isJrnNearEnd();
	}

	@Override
	public int getMapMode()
	{
		return ((POSPrinterProperties) this.getProperties()).getMapMode();
	}

	@Override
	public void setMapMode(int mapMode)
	{
		ActionLogger.AddError("184. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getOutputID()
	{
		return ((POSPrinterProperties) this.getProperties()).getOutputID();
	}

	@Override
	public String getRecBarCodeRotationList()
	{
		return ((POSPrinterProperties) this.getProperties()).getRecBarCodeRotationList();
	}

	@Override
	public boolean getRecEmpty()
	{
		return ((POSPrinterProperties) this.getProperties()).isRecEmpty();
	}

	@Override
	public boolean getRecLetterQuality()
	{
		return ((POSPrinterProperties) this.getProperties()).isRecLetterQuality();
	}

	@Override
	public void setRecLetterQuality(boolean letterQuality)
	{
		ActionLogger.AddError("185. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getRecLineChars()
	{
		return ((POSPrinterProperties) this.getProperties()).getRecLineChars();
	}

	/**
	 * Stored without checking the value against getRecLineCharsList; the journal and slip
	 * counterparts are refused instead.
	 */
	@Override
	public void setRecLineChars(int lineChars)
	{
		((POSPrinterProperties) this.getProperties()).setRecLineChars(lineChars);
	}

	@Override
	public String getRecLineCharsList()
	{
		return ((POSPrinterProperties) this.getProperties()).getRecLineCharsList();
	}

	@Override
	public int getRecLineHeight()
	{
		return ((POSPrinterProperties) this.getProperties()).getRecLineHeight();
	}

	/**
	 * Stored as given, with no command to the printer and no check against any limit.
	 */
	@Override
	public void setRecLineHeight(int lineHeight)
	{
		((POSPrinterProperties) this.getProperties()).setRecLineHeight(lineHeight);
	}

	@Override
	public int getRecLineSpacing()
	{
		return ((POSPrinterProperties) this.getProperties()).getRecLineSpacing();
	}

	@Override
	public void setRecLineSpacing(int lineSpacing)
	{
		ActionLogger.AddError("186. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getRecLinesToPaperCut()
	{
		return ((POSPrinterProperties) this.getProperties()).getRecLinesToPaperCut();
	}

	@Override
	public int getRecLineWidth()
	{
		return ((POSPrinterProperties) this.getProperties()).getRecLineWidth();
	}

	@Override
	public boolean getRecNearEnd()
	{
		return ((POSPrinterProperties) this.getProperties()).isRecNearEnd();
	}

	@Override
	public int getRecSidewaysMaxChars()
	{
		return ((POSPrinterProperties) this.getProperties()).getRecSidewaysMaxChars();
	}

	@Override
	public int getRecSidewaysMaxLines()
	{
		return ((POSPrinterProperties) this.getProperties()).getRecSidewaysMaxLines();
	}

	@Override
	public int getRotateSpecial()
	{
		return ((POSPrinterProperties) this.getProperties()).getRotateSpecial();
	}

	@Override
	public void setRotateSpecial(int rotateSpecial)
	{
		ActionLogger.AddError("187. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public String getSlpBarCodeRotationList()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpBarCodeRotationList();
	}

	@Override
	public boolean getSlpEmpty()
	{
		return ((POSPrinterProperties) this.getProperties()).isSlpEmpty();
	}

	@Override
	public boolean getSlpLetterQuality()
	{
		return ((POSPrinterProperties) this.getProperties()).isSlpLetterQuality();
	}

	@Override
	public void setSlpLetterQuality(boolean letterQuality)
	{
		ActionLogger.AddError("188. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getSlpLineChars()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpLineChars();
	}

	@Override
	public void setSlpLineChars(int lineChars)
	{
		ActionLogger.AddError("189. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public String getSlpLineCharsList()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpLineCharsList();
	}

	@Override
	public int getSlpLineHeight()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpLineHeight();
	}

	@Override
	public void setSlpLineHeight(int lineHeight)
	{
		ActionLogger.AddError("190. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getSlpLinesNearEndToEnd()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpLinesNearEndToEnd();
	}

	@Override
	public int getSlpLineSpacing()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpLineSpacing();
	}

	@Override
	public void setSlpLineSpacing(int lineSpacing)
	{
		ActionLogger.AddError("191. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getSlpLineWidth()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpLineWidth();
	}

	@Override
	public int getSlpMaxLines()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpMaxLines();
	}

	@Override
	public boolean getSlpNearEnd()
	{
		return ((POSPrinterProperties) this.getProperties()).isSlpNearEnd();
	}

	@Override
	public int getSlpSidewaysMaxChars()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpSidewaysMaxChars();
	}

	@Override
	public int getSlpSidewaysMaxLines()
	{
		return ((POSPrinterProperties) this.getProperties()).getSlpSidewaysMaxLines();
	}

	/*
	 * Methods
	 */
	@Override
	public void beginInsertion(int timeout)
	{
		ActionLogger.AddError("192. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void beginRemoval(int timeout)
	{
		ActionLogger.AddError("193. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void clearOutput()
	{
		ActionLogger.AddError("194. The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * The percentage is passed unchecked to the Printer, which builds the cut command. A disabled
	 * device is logged as error 195.
	 */
	@Override
	public void cutPaper(int percentage)
	{
		if (!getDeviceEnabled())
		{
			ActionLogger.AddError("195. The device is not enabled");
			return;
		}
		byte printData[] = getPrinter().getCutPaperData(percentage);
		inputData(printData, false, false);
	}

	@Override
	public void endInsertion()
	{
		ActionLogger.AddError("196. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void endRemoval()
	{
		ActionLogger.AddError("197. The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * The station is not forwarded; the Printer builds the barcode from the data and layout
	 * arguments. An IllegalArgumentException from it is logged as error 199, and nothing is sent
	 * in that case.
	 */
	@Override
	public void printBarCode(int station, String data, int symbology, int height, int width, int alignment, int textPos)
	{
		if (!getDeviceEnabled())
		{
			ActionLogger.AddError("198. The device is not enabled.");
			return;
		}
		byte barCodeData[] = null;
		try
		{
			barCodeData = getPrinter().getBarCodeData(data, symbology, height, width, alignment, textPos);
			inputData(barCodeData, true, true);
		}
		catch (IllegalArgumentException e)
		{
			ActionLogger.AddError("199. ." + e.getMessage());
		}
	}

	/**
	 * Splits the station the same way as the Bitmap overload, but logs errors 200 and 201 instead
	 * of throwing.
	 */
	@Override
	public void printBitmap(int station, String filename, int width, int alignment)
	{
		if (!getDeviceEnabled())
		{
			ActionLogger.AddError("200. The device is not enabled.");
			return;
		}
		// Big-endian again: station 0x00030500 gives stat 3 and subst 5, and the outer two bytes
		// are dropped.
		ByteBuffer buff = ByteBuffer.allocate(4);
		buff.putInt(station);
		byte stat = buff.get(1);
		byte subst = buff.get(2);
		try
		{
			inputData(getPrinter().getBitmapData(filename, width, alignment, stat, subst), true, true);
		}
		catch (IllegalArgumentException e)
		{
			ActionLogger.AddError("201. " + e.getMessage());
		}
	}

	@Override
	public void printImmediate(int station, String data) throws JposException
	{
		// Lines that carry both a left-aligned and a right-aligned part are padded with spaces to 42 columns
		String escape = new String(new byte[]{PrinterCommand.ESC, 124});
		// Each alignment sequence is four characters long, the two-character escape prefix plus
		// two letters, which the four-wide window in the search loop below depends on.
		String leftAlign = escape + "lA";
		String centerAlign = escape + "cA";
		String rightAlign = escape + "rA";
		StringBuffer buffer = new StringBuffer();
		// data must not be null. split drops trailing empty strings, so "a\n\n" yields one line
		// and prints as "a\n", while "" yields one empty line and prints as a single "\n".
		String[] lines = data.split("\n");
		int alignMarks = 0;
		for (int i = 0; i < lines.length; i++)
		{
			// The count is 2 only when a line holds both a left and a right sequence. A right
			// sequence without a left one leaves the count at 0.
			alignMarks = 0;
			if (lines[i].indexOf(leftAlign) >= 0)
			{
				alignMarks++;
				if (lines[i].indexOf(rightAlign) >= 0)
				{
					alignMarks++;
				}
			}
			// With a single left sequence, the line is kept as written, sequence included.
			if (alignMarks == 1)
			{
				buffer.append(lines[i] + "\n");
			}
			else if (alignMarks == 2)
			{
				String padding = "";
				// All left and right sequences are stripped here, so length comparisons ignore
				// them; any other escape sequence still counts toward the width.
				String plainText = lines[i].replace(leftAlign, "").replace(rightAlign, "");
				// Position of the last right-alignment sequence
				int rightPos = 0;
				for (int j = 0; j <= lines[i].length() - 4; j++)
				{
					if (lines[i].substring(j, j + 4).equals(rightAlign))
					{
						rightPos = j;
					}
				}
				// The line is split at the last right sequence. leftText is everything before it
				// without left sequences, and rightText is everything after it without right
				// sequences.
				String leftPart = lines[i].substring(0, rightPos);
				String rightPart = lines[i].substring(rightPos, lines[i].length());
				String leftText = leftPart.replace(leftAlign, "");
				String rightText = rightPart.replace(rightAlign, "");
				// Only the stripped length decides whether the line fits in 42 columns or needs
				// the wrapping branches.
				if (plainText.length() > 42)
				{
					if (leftText.length() <= 42)
					{
						String firstLine = plainText.substring(0, 42);
						// The loop adds 84 minus the stripped length in spaces. With left text of
						// 30 and right text of 20, the stripped text is 50 characters: the first
						// 42 take all of the left text and 12 of the right, then 34 spaces, then
						// the last 8. At 84 characters or more, no spaces are added.
						for (int j = 0; j < 42 - (plainText.length() - firstLine.length()); j++)
						{
							padding = padding + " ";
						}
						String rest = plainText.substring(42, plainText.length());
						padding = firstLine + padding + rest;
					}
					else
					{
						// The left text fills whole rows; the right text ends the row its remainder
						// starts, or follows it unpadded when the two do not fit in one row.
						int fullLinesLength = leftText.length() / 42 * 42;
						String fullLines = leftText.substring(0, fullLinesLength);
						// With left text of 100, fullLinesLength is 84 and the remainder is 16.
						// Right text of 10 then gets 16 spaces, giving 126 characters, three full
						// rows. Right text of 30 makes 46, which exceeds 42, so it follows with no
						// spaces.
						int remainder = leftText.length() - fullLinesLength;
						String lastLine = leftText.substring(fullLinesLength, leftText.length());
						String spaces = "";
						if (rightText.length() + remainder <= 42)
						{
							for (int j = 0; j < 42 - (remainder + rightText.length()); j++)
							{
								spaces = spaces + " ";
							}
						}
						padding = fullLines + lastLine + spaces + rightText;
					}
					buffer.append(padding + "\n");
					continue;
				}
				// For left "Total" (5) and right "9.99" (4), this gives 33 spaces and a
				// 42-character line. A negative count adds no spaces.
				int spaceCount = 42 - (leftText.length() + rightText.length());
				for (int j = 0; j < spaceCount; j++)
				{
					padding = padding + " ";
				}
				String line = leftText + padding + rightText;
				buffer.append(line + "\n");
			}
			else
			{
				// Lines with no left sequence, including centred and right-only lines, pass
				// through unchanged.
				buffer.append(lines[i] + "\n");
			}
		}
		// The rebuilt text goes through printNormal, which logs rather than throws, so a disabled
		// device or empty text is not reported to this caller.
		printNormal(station, buffer.toString());
	}

	/**
	 * Builds one buffer of format commands followed by the text, and logs every argument before
	 * checking anything. Alignment 2 and 3 select centre and right, and any other value selects
	 * left. fontId 2 and 3 select fonts B and C, and any other value selects font A.
	 */
	@Override
	public void printNormalEps(int station, String data, int alignment, int fontId, int style, int background, int fontMul) throws JposException
	{
		ActionLogger.AddLog(", Print Normal Eps:" + data + "!" + alignment + "!" + fontId + "!" + style + "!" + background + "!" + fontMul);
		if (!getDeviceEnabled()) 
		{
			ActionLogger.AddError("202. The device is not enabled.");
			return;
		}
		if ((data == null) || (data.length() == 0)) 
		{
			ActionLogger.AddError("203. Specified text is null or length is zero.");
			return;
		}
		byte printText[] = getPrinter().getNormalData(data);
		
		ActionLogger.AddLog(", printText bytes:" + printText.length);
		
		ByteBuffer buff;
		// The size is the sum of the default commands, plus one byte for fontMul, plus the text.
		// The branches below assume each alternative command is the same length as the default it
		// replaces.
		buff = ByteBuffer.allocate(PrinterCommand.LEFT_ALIGNMENT.length + PrinterCommand.SELECT_CHARACTER_FONT_A.length +
		                           PrinterCommand.TURN_UNDERLINE_MODE_OFF.length + PrinterCommand.TURN_EMPHASIZED_MODE_OFF.length +
		                           PrinterCommand.TURN_REVERSE_PRINT_MODE_OFF.length + PrinterCommand.SELECT_CHARACTER_SIZE.length + 1 + printText.length);
		// Style 2 turns on one-dot underline and emphasis, style 3 turns on two-dot underline with
		// emphasis off, and any other style turns both off. Reverse print is always sent as off.
		try
		{
			// Justification
			if(alignment == 2) buff.put(PrinterCommand.CENTER_ALIGNMENT);
			else if(alignment == 3) buff.put(PrinterCommand.RIGHT_ALIGNMENT);
			else buff.put(PrinterCommand.LEFT_ALIGNMENT);
			// Font
			if(fontId == 2) buff.put(PrinterCommand.SELECT_CHARACTER_FONT_B);
			else if(fontId == 3) buff.put(PrinterCommand.SELECT_CHARACTER_FONT_C);
			else buff.put(PrinterCommand.SELECT_CHARACTER_FONT_A);
			// Underline
			if(style == 2) buff.put(PrinterCommand.TURN_UNDERLINE_MODE_ON_1DOT_THICK);
			else if(style == 3) buff.put(PrinterCommand.TURN_UNDERLINE_MODE_ON_2DOT_THICK);
			else buff.put(PrinterCommand.TURN_UNDERLINE_MODE_OFF);
			// Emphasized mode
			if(style == 2) buff.put(PrinterCommand.TURN_EMPHASIZED_MODE_ON);
			else buff.put(PrinterCommand.TURN_EMPHASIZED_MODE_OFF);
			// Reverse print
			buff.put(PrinterCommand.TURN_REVERSE_PRINT_MODE_OFF);
			// Character size
			buff.put(PrinterCommand.SELECT_CHARACTER_SIZE);
			// Only the low eight bits are kept: 17 stays 17, and 256 becomes 0.
			buff.put((byte)fontMul);
			buff.put(printText);
		}
		catch (Exception e)
		{
			// A put past the end throws BufferOverflowException, which is logged here and not
			// rethrown, so the partly filled buffer is still sent below.
			ActionLogger.AddError(", printNormalEps Error. " + e.getMessage());
		}		
				
		// array() returns the whole backing array, so any unfilled tail, which stays zero, is sent
		// too.
		inputData(buff.array(), true, true);
	} // printNormalEps

	/**
	 * The station is not forwarded; the Printer turns the whole string into bytes, escape
	 * sequences included. A disabled device or empty text is logged as error 202 or 203.
	 */
	@Override
	public void printNormal(int station, String data)
	{
		ActionLogger.AddLog(", Print Normal:"+data);
		if (!getDeviceEnabled()) 
		{
			ActionLogger.AddError("202. The device is not enabled.");
			return;
		}
		if ((data == null) || (data.length() == 0)) 
		{
			ActionLogger.AddError("203. Specified text is null or length is zero.");
			return;
		}
		byte printData[] = getPrinter().getNormalData(data);
		inputData(printData, true, true);
	}

	/**
	 * Sends the data through printNormal on the receipt station, so it gets the same text
	 * conversion rather than being passed through byte for byte.
	 */
	@Override
	public void printRawData(String data) throws JposException
	{
		printNormal(POSPrinterConst.PTR_S_RECEIPT, data);
	}

	@Override
	public void printTwoNormal(int stations, String data1, String data2)
	{
		ActionLogger.AddError("204. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void rotatePrint(int station, int rotation)
	{
		ActionLogger.AddError("205. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment)
	{
		ActionLogger.AddError("206. The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void setLogo(int location, String data)
	{
		ActionLogger.AddError("207. The specified method is not supported by the UnifiedPOS Service.");
	}


	/**
	 * Only the control value is handed on, to the inherited setTransactionControl.
	 */
	@Override
	public void transactionPrint(int station, int control)
	{
		setTransactionControl(control);		
	}

	@Override
	public void validateData(int station, String data)
	{
		ActionLogger.AddError("208. The specified method is not supported by the UnifiedPOS Service.");
	}

	public void printBox(int station, int height, int width, int alignment, int box_type)
	{
	}

	/**
	 * Only the direction, orientation, origin, size and interline arguments reach the Printer. A
	 * disabled device is logged as error 209.
	 */
	@Override
	public void printLine(String data, int direction, int orientation, int origin, int size, int interline)	throws JposException
	{
		ActionLogger.AddLog("503. Calling Service PrintLine.");
		if (!getDeviceEnabled())
		{
			ActionLogger.AddError("209. The device is not enabled.");
			return;
		}
		try
		{
			inputData(getPrinter().printLine(direction, orientation, origin, size, interline), true, true);
		}
		catch (Exception e)
		{
			// Any exception from building or sending the line is written to the ordinary log, not
			// the error log, and is not rethrown.
			ActionLogger.AddLog("xxxx. " + e.getMessage());
		}
	}

	/**
	 * Renders every page at width dots (the line width when 0 or less) and y_dots high (when 0 or
	 * less, as the page's shape gives) and prints it as a bitmap, grayscale being its black
	 * threshold.
	 */
	private void printPdfDocument(MuPDFCore muPDFCore, int alignment, int width, int y_dots, int grayscale) throws JposException
	{
		// A width of 0 or less falls back to the receipt line width from the properties. If that
		// width is also not positive, createBitmap below throws and the print fails.
		int pageWidth = width > 0 ? width : getRecLineWidth();
		try
		{
			// The page count is read again on each pass, and every page is sent as its own bitmap.
			for (int page = 0; page < muPDFCore.countPages(); page++)
			{
				PointF size = muPDFCore.getPageSize(page);
				// With no height given, the height keeps the page's aspect ratio. For width 576
				// and a page of 595 by 842, that is 576 × 842 / 595 ≈ 815.1, rounded to 815.
				int pageHeight = y_dots > 0 ? y_dots : Math.round(pageWidth * size.y / size.x);
				// createBitmap rejects a width or height of 0 or less with
				// IllegalArgumentException, which the catch below turns into JPOS_E_ILLEGAL.
				Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
				muPDFCore.drawPage(bitmap, page);
				// The compression level and grayscale go in the two byte positions that the bitmap
				// overloads fill from the station; both are cut to their low eight bits.
				inputData(getPrinter().getBitmapData(bitmap, pageWidth, alignment, (byte) pdfCompressLevel, (byte) grayscale), true, true);
				// Each page's bitmap is recycled once its data has been sent, so only one page's
				// pixels are held at a time.
				bitmap.recycle();
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			// Pages already sent stay printed; the error stops the remaining pages.
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
		finally
		{
			// The document is released whether the loop finished or threw.
			muPDFCore.onDestroy();
		}
	}

}
