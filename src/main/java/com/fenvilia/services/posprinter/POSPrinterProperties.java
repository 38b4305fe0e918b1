/*
 * Holds the service's POSPrinter property values as plain fields, and Lombok generates a getter
 * and setter for each. The common state, claim, enable and power fields come from
 * CommonProperties, so one object carries both. POSPrinterBaseService creates it, and
 * createPrinter's cast of getProperties() relies on that. The printer classes receive the same
 * instance in their constructors, so the service and the printer share it.
 */
package com.fenvilia.services.posprinter;

import com.fenvilia.services.CommonProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * The UnifiedPOS POSPrinter properties the service reads and sets.
 */
@Getter
@Setter
public class POSPrinterProperties extends CommonProperties {
	/**
	 * Boolean fields start false, so every capability flag and paper or cover state reads false
	 * until something sets it. Lombok names these getters isX, for example isCapRecBarCode().
	 */
	private boolean asyncMode, capCompareFirmwareVersion, capConcurrentJrnRec, capConcurrentJrnSlp,
			capConcurrentPageMode, capConcurrentRecSlp, capCoverSensor, capJrn2Color, capJrnBold, capJrnDhigh,
			capJrnDwide, capJrnDwideDhigh, capJrnEmptySensor, capJrnItalic, capJrnNearEndSensor, capJrnPresent,
			capJrnUnderline, capMapCharacterSet, capRec2Color, capRecBarCode, capRecBitmap, capRecBold, capRecDhigh,
			capRecDwide, capRecDwideDhigh, capRecEmptySensor, capRecItalic, capRecLeft90, capRecNearEndSensor,
			capRecPageMode, capRecPapercut, capRecPresent, capRecRight90, capRecRotate180, capRecStamp,
			capRecUnderline, capSlp2Color, capSlpBarCode, capSlpBitmap, capSlpBold, capSlpBothSidesPrint, capSlpDhigh,
			capSlpDwide, capSlpDwideDhigh, capSlpEmptySensor, capSlpFullslip, capSlpItalic, capSlpLeft90,
			capSlpNearEndSensor, capSlpPageMode, capSlpPresent, capSlpRight90, capSlpRotate180, capSlpUnderline,
			capStatisticsReporting, capTransaction, capUpdateFirmware, capUpdateStatistics, coverOpen, flagWhenIdle,
			jrnEmpty, jrnLetterQuality, jrnNearEnd, mapCharacterSet, recEmpty, recLetterQuality, recNearEnd, slpEmpty,
			slpLetterQuality, slpNearEnd;
	/**
	 * Int fields, outputID included, start at 0 until set.
	 */
	private int capCharacterSet, capJrnCartridgeSensor, capJrnColor, capPowerReporting, capRecCartridgeSensor,
			capRecColor, capRecMarkFeed, capRecRuledLine, capSlpCartridgeSensor, capSlpColor, capSlpRuledLine,
			cartridgeNotify, characterSet, errorLevel, errorStation, jrnCartridgeState, jrnCurrentCartridge,
			jrnLineChars, jrnLineHeight, jrnLineSpacing, jrnLineWidth, mapMode, optReorderForFarsi, outputID,
			pageModeDescriptor, pageModeHorizontalPosition, pageModePrintDirection, pageModeStation,
			pageModeVerticalPosition, powerNotify, recCartridgeState, recCurrentCartridge, recLineChars,
			recLineHeight, recLineSpacing, recLineWidth, recLinesToPaperCut, recSidewaysMaxChars, recSidewaysMaxLines,
			rotateSpecial, slpCartridgeState, slpCurrentCartridge, slpLineChars, slpLineHeight, slpLineSpacing,
			slpLineWidth, slpLinesNearEndToEnd, slpMaxLines, slpPrintSide, slpSidewaysMaxChars, slpSidewaysMaxLines;
	/**
	 * String fields start null, not empty like checkHealthText in CommonProperties, so
	 * getErrorString() or getPageModeArea() return null before any set.
	 */
	private String characterSetList, errorString, fontTypefaceList, jrnLineCharsList, pageModeArea,
			pageModePrintArea, recBarCodeRotationList, recBitmapRotationList, recLineCharsList,
			slpBarCodeRotationList, slpBitmapRotationList, slpLineCharsList;
}
