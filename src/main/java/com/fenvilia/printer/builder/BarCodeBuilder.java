/*
 * Turns a barcode request, given as JavaPOS POSPrinterConst codes for symbology, alignment and
 * human-readable text position, into one byte array of printer commands. getBarCodeData is the
 * only public entry point. For symbology codes below 201 it first runs validateBarCodeArguments,
 * which throws IllegalArgumentException on bad input, and then buildLinearBarCodeCommand. For the
 * four 2D codes it goes straight to a per-symbology builder. Each builder encodes the text with
 * the platform default charset, sizes a ByteBuffer from the lengths of PrinterCommand or
 * MobileCommand constants, writes settings, alignment, data and a print command in a fixed order,
 * and returns the backing array. The class has no fields, so calls may come in any order.
 */
package com.fenvilia.printer.builder;

import com.fenvilia.printer.MobileCommand;
import com.fenvilia.printer.PrinterCommand;

import java.nio.ByteBuffer;

import jpos.POSPrinterConst;

public final class BarCodeBuilder {

    /**
     * Builds the printer command for a barcode.
     * Linear symbologies (below 201) are validated before the command is built.
     * PDF417 (201), Maxi code (202), Data Matrix (203) and QR code (204) are built without validation.
     *
     * @param data Barcode data
     * @param symbology symbology of the barcode
     * @param height barcode height (module height for PDF417)
     * @param width barcode width (module or code size for 2D symbologies)
     * @param alignment -1 left, -2 center, -3 right
     * @param textPosition -13 below, -12 above, -11 not printed
     *
     * @return barcode command, or null if a 2D symbology is not supported
     * @throws IllegalArgumentException If invalid arguments are passed for a linear barcode
     */
    public static byte[] getBarCodeData(String data, int symbology, int height, int width, int alignment, int textPosition) {
        // Only this branch validates; validation must come first because the builder trusts
        // height, width and data length to fit in one unsigned byte each.
        if (symbology < 201) {
            validateBarCodeArguments(data, symbology, height, width, alignment, textPosition);
            return buildLinearBarCodeCommand(data, symbology, height, width, alignment, textPosition);
        }

        // Stays null for any code of 201 or more that matches none of the four cases, so callers
        // must check for null rather than catch an exception.
        byte[] command = null;
        switch (symbology) {
            case POSPrinterConst.PTR_BCS_PDF417: // PDF417
                command = buildPdf417Command(data, height, width, alignment);
                break;
            case POSPrinterConst.PTR_BCS_MAXICODE: // Maxi code
                command = buildMaxiCodeCommand(data, alignment);
                break;
            case POSPrinterConst.PTR_BCS_DATAMATRIX: // Data Matrix
                command = buildDataMatrixCommand(data, width, alignment);
                break;
            case POSPrinterConst.PTR_BCS_QRCODE: // QR code
                command = buildQrCodeCommand(data, width, alignment);
                break;
            // For example, 205 lands here and the method returns null.
            default:
                break;
        }

        return command;
    }


    /**
     * Throws IllegalArgumentException on the first rule broken: data, then per-symbology length
     * and character set, then the shared linear height and width limits, then alignment, then text
     * position. It returns normally only when every check passes, and it changes nothing.
     */
    private static void validateBarCodeArguments(String data, int symbology, int height, int width, int alignment, int textPosition) {
        // check data
        if (data == null || data.length() == 0) throw new IllegalArgumentException("Not all characters in data are supported by symbology");

        // The length bounds accept input with or without the final digit. For example, UPC-A takes
        // 11 or 12 digits, so "01234567890" (11) and "012345678905" (12) both pass, while a
        // 10-digit string throws.
        switch (symbology) {
            case POSPrinterConst.PTR_BCS_UPCA: // UPC-A
                // UPC-A requires 11 or 12 characters, each of them '0' to '9'.
                if (data.length() < 11 || data.length() > 12) {
                    throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                for (int i = 0; i < data.length(); i++) {
                    if ((data.charAt(i) < '0') || (data.charAt(i) > '9')) throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                break;
            case POSPrinterConst.PTR_BCS_UPCE: // UPC-E
                // UPC-E uses the same 11–12 digit bounds as UPC-A.
                if (data.length() < 11 || data.length() > 12) {
                    throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                for (int i = 0; i < data.length(); i++) {
                    // A UPC-E number must begin with '0'. For example, "012345678905" passes, but
                    // "112345678905" throws at index 0.
                    if (i == 0) {
                        if (data.charAt(i) != '0') throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                    }
                    if ((data.charAt(i) < '0') || (data.charAt(i) > '9')) throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                break;
            case POSPrinterConst.PTR_BCS_EAN8: // EAN-8
                // EAN-8 takes 7 or 8 digits.
                if (data.length() < 7 || data.length() > 8) {
                    throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                for (int i = 0; i < data.length(); i++) {
                    if ((data.charAt(i) < '0') || (data.charAt(i) > '9')) throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                break;
            case POSPrinterConst.PTR_BCS_EAN13: // EAN-13
                // EAN-13 takes 12 or 13 digits.
                if (data.length() < 12 || data.length() > 13) {
                    throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                for (int i = 0; i < data.length(); i++) {
                    if ((data.charAt(i) < '0') || (data.charAt(i) > '9')) throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                break;
            case POSPrinterConst.PTR_BCS_Code39: // CODE39
                // Code 39 takes 1 to 255 characters. Each must be a digit, an uppercase letter
                // A–Z, or one of space $ % * + - . /. Lowercase letters are rejected, so "abc"
                // throws and "ABC-1" passes.
                if (data.length() < 1 || data.length() > 255) {
                    throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                for (int i = 0; i < data.length(); i++) {
                    if ((data.charAt(i) != ' ') && (data.charAt(i) != '$') && (data.charAt(i) != '%')
                            && (data.charAt(i) != '*') && (data.charAt(i) != '+') && (data.charAt(i) != '-') && (data.charAt(i) != '.')
                            && (data.charAt(i) != '/') && ((data.charAt(i) < '0') || (data.charAt(i) > '9'))
                            && ((data.charAt(i) < 'A') || (data.charAt(i) > 'Z'))) {
                        throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                    }
                }
                break;
            case POSPrinterConst.PTR_BCS_ITF: // ITF
                // ITF digits are encoded in pairs, so the length must be even. The 255 cap
                // therefore means at most 254 digits in practice: "1234" passes and "123" throws.
                if (data.length() <= 0 || data.length() > 255 || data.length() % 2 != 0) {
                    throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                for (int i = 0; i < data.length(); i++) {
                    if ((data.charAt(i) < '0') || (data.charAt(i) > '9')) throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                break;
            case POSPrinterConst.PTR_BCS_Codabar: // CODABAR
                if (data.length() <= 0 || data.length() > 255) {
                    throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                for (int i = 0; i < data.length(); i++) {
                    // The first character must pass both this A–Z test and the general test below,
                    // so in effect it must be A, B, C or D. For example, "A123B" passes and
                    // "E123B" throws.
                    if (i == 0) {
                        if ((data.charAt(i) < 'A') || (data.charAt(i) > 'Z')) throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                    }
                    // After the first position, Codabar allows digits, $ + - . / : and the letters
                    // A to D.
                    if (((data.charAt(i) < '0') || (data.charAt(i) > '9')) && (data.charAt(i) != '$') && (data.charAt(i) != '+') && (data.charAt(i) != '-') && (data.charAt(i) != '.')
                            && (data.charAt(i) != '/') && (data.charAt(i) != ':')
                            && (data.charAt(i) != 'A') && (data.charAt(i) != 'B') && (data.charAt(i) != 'C') && (data.charAt(i) != 'D')) {
                        throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                    }
                }
                break;
            case POSPrinterConst.PTR_BCS_Code93: // CODE93
                if (data.length() <= 0 || data.length() > 255) {
                    throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                // Code 93 takes 1 to 255 characters. The cast (byte) 0x7f is 127, so any char
                // above 127, such as 'é', throws.
                for (int i = 0; i < data.length(); i++) {
                    // ASCII characters
                    if ((data.charAt(i) < 0) || (data.charAt(i) > (byte) 0x7f)) {
                        throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                    }
                }
                break;
            case POSPrinterConst.PTR_BCS_Code128: // CODE128
            case POSPrinterConst.PTR_BCS_Code128_Parsed:
                // Code 128, parsed or not, needs at least 2 characters. The character test after
                // this matches the one used for Code 93.
                if (data.length() < 2 || data.length() > 255) {
                    throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                }
                for (int i = 0; i < data.length(); i++) {
                    // ASCII characters
                    if ((data.charAt(i) < 0) || (data.charAt(i) > (byte) 0x7f)) {
                        throw new IllegalArgumentException("Not all characters in data are supported by symbology");
                    }
                }
                break;
            case POSPrinterConst.PTR_BCS_PDF417: // PDF417
                if ((height < 2) || (height > 8)) {
                    throw new IllegalArgumentException("Height or width is zero or too big");
                }
                if ((width < 2) || (width > 3)) {
                    throw new IllegalArgumentException("Height or width is zero or too big");
                }
                break;
            case POSPrinterConst.PTR_BCS_MAXICODE: // Maxi code
                break;
            case POSPrinterConst.PTR_BCS_DATAMATRIX: // Data Matrix
                if ((width < 2) || (width > 3)) {
                    throw new IllegalArgumentException("Height or width is zero or too big");
                }
                break;
            case POSPrinterConst.PTR_BCS_QRCODE: // QR code
                if ((width <= 0) || (width > 8)) {
                    throw new IllegalArgumentException("Height or width is zero or too big");
                }
                break;
            default:
                // Any symbology code below 201 without a case here is rejected before the size
                // checks run.
                throw new IllegalArgumentException("Symbology is not supported");
        }

        // Linear limits: height 1 to 255 and width 1 to 6, so both fit into the single parameter
        // byte that buildLinearBarCodeCommand writes. For example, height 0 or width 7 throws.
        if (symbology < 201) {
            if ((height <= 0) || (height > 255)) {
                throw new IllegalArgumentException("Height or width is zero or too big");
            }
            if ((width <= 0) || (width > 6)) {
                throw new IllegalArgumentException("Height or width is zero or too big");
            }
        }

        // -3 right, -2 center, -1 left
        if (alignment != POSPrinterConst.PTR_BC_RIGHT && alignment != POSPrinterConst.PTR_BC_CENTER && alignment != POSPrinterConst.PTR_BC_LEFT) {
            // Only the three JavaPOS alignment constants are accepted. This matters because the
            // builders write nothing for any other value.
            throw new IllegalArgumentException("Alignment is invalid or too big");
        }

        // -13 below, -12 above, -11 not printed
        switch (textPosition) {
            // All three text positions pass. Any other value, such as 0, throws.
            case POSPrinterConst.PTR_BC_TEXT_BELOW:
            case POSPrinterConst.PTR_BC_TEXT_ABOVE:
            case POSPrinterConst.PTR_BC_TEXT_NONE:
                break;
            default:
                throw new IllegalArgumentException("textPosition is invalid");
        }

    }


    /**
     * Expects input that validateBarCodeArguments has already accepted. The bytes go out in this
     * order: height, width, text font, alignment, text position, symbology command, a count byte,
     * then the data.
     */
    private static byte[] buildLinearBarCodeCommand(String data, int symbology, int height, int width, int alignment, int textPosition) {
        // Uses the platform default charset. Validated linear data is 7-bit ASCII, so the byte
        // count equals the character count.
        byte[] dataBytes = data.getBytes();
        // Each choice group is sized by one representative constant: LEFT_ALIGNMENT, NOT_PRINTED,
        // FONT_A and UPC_A. Every alternative in a group must have the same length. A longer one
        // makes put throw BufferOverflowException, and a shorter one leaves trailing zero bytes in
        // the result. The "+ 1" terms are the height, width and count bytes.
        ByteBuffer buffer = ByteBuffer.allocate(
                PrinterCommand.SET_BAR_CODE_HEIGHT.length + 1 +
                        PrinterCommand.SET_BAR_CODE_WIDTH.length + 1 +
                        PrinterCommand.LEFT_ALIGNMENT.length +
                        PrinterCommand.SELECT_HRI_CHARACTERS_PRINT_POSITION_NOT_PRINTED.length +
                        PrinterCommand.SELECT_HRI_CHARACTER_FONT_A.length +
                        PrinterCommand.PRINT_BAR_CODE_UPC_A.length + 1 +
                        dataBytes.length);

        //SET_BAR_CODE_HEIGHT
        buffer.put(PrinterCommand.SET_BAR_CODE_HEIGHT);
        // Height 1 to 255 fits one unsigned byte. For example, 200 is stored as (byte) -56, which
        // is 0xC8 on the wire.
        buffer.put((byte) height);
        //SET_BAR_CODE_WIDTH
        buffer.put(PrinterCommand.SET_BAR_CODE_WIDTH);
        buffer.put((byte) width);
        // Width 1, the narrowest bars, selects the smaller font B for the printed text. Widths 2
        // to 6 use font A.
        if (width == 1) {
            buffer.put(PrinterCommand.SELECT_HRI_CHARACTER_FONT_B);
        } else {
            buffer.put(PrinterCommand.SELECT_HRI_CHARACTER_FONT_A);
        }
        //ALIGNMENT
        switch (alignment) {
            // Validation guarantees one of these three cases matches, so exactly one alignment
            // command is written.
            case POSPrinterConst.PTR_BC_LEFT:
                buffer.put(PrinterCommand.LEFT_ALIGNMENT);
                break;
            case POSPrinterConst.PTR_BC_CENTER:
                buffer.put(PrinterCommand.CENTER_ALIGNMENT);
                break;
            case POSPrinterConst.PTR_BC_RIGHT:
                buffer.put(PrinterCommand.RIGHT_ALIGNMENT);
                break;
        }
        //TEXT POSITION
        switch (textPosition) {
            case POSPrinterConst.PTR_BC_TEXT_BELOW:
                buffer.put(PrinterCommand.SELECT_HRI_CHARACTERS_PRINT_POSITION_BELOW_BAR_CODE);
                break;
            case POSPrinterConst.PTR_BC_TEXT_ABOVE:
                buffer.put(PrinterCommand.SELECT_HRI_CHARACTERS_PRINT_POSITION_ABOVE_BAR_CODE);
                break;
            case POSPrinterConst.PTR_BC_TEXT_NONE:
                buffer.put(PrinterCommand.SELECT_HRI_CHARACTERS_PRINT_POSITION_NOT_PRINTED);
                break;
        }
        //SYMBOLOGY
        switch (symbology) {
            // Code128 and Code128_Parsed share one print command. Validation guarantees that one
            // case here matches.
            case POSPrinterConst.PTR_BCS_UPCA:
                buffer.put(PrinterCommand.PRINT_BAR_CODE_UPC_A);
                break;
            case POSPrinterConst.PTR_BCS_UPCE:
                buffer.put(PrinterCommand.PRINT_BAR_CODE_UPC_E);
                break;
            case POSPrinterConst.PTR_BCS_EAN8:
                buffer.put(PrinterCommand.PRINT_BAR_CODE_EAN8);
                break;
            case POSPrinterConst.PTR_BCS_EAN13:
                buffer.put(PrinterCommand.PRINT_BAR_CODE_EAN13);
                break;
            case POSPrinterConst.PTR_BCS_ITF:
                buffer.put(PrinterCommand.PRINT_BAR_CODE_ITF);
                break;
            case POSPrinterConst.PTR_BCS_Codabar:
                buffer.put(PrinterCommand.PRINT_BAR_CODE_CODABAR);
                break;
            case POSPrinterConst.PTR_BCS_Code39:
                buffer.put(PrinterCommand.PRINT_BAR_CODE_CODE39);
                break;
            case POSPrinterConst.PTR_BCS_Code93:
                buffer.put(PrinterCommand.PRINT_BAR_CODE_CODE93);
                break;
            case POSPrinterConst.PTR_BCS_Code128:
            case POSPrinterConst.PTR_BCS_Code128_Parsed: // CODE128 parsed
                buffer.put(PrinterCommand.PRINT_BAR_CODE_CODE128);
                break;
        }
        //DATA
        buffer.put((byte) dataBytes.length);
        // The count byte written just before this holds the data length, at most 255. For example,
        // "012345678905" gives a count of 12 followed by those 12 bytes.
        buffer.put(dataBytes);

        // array() returns the whole backing array. Its size equals the allocation, so the output
        // is only exact when every put filled the buffer.
        return buffer.array();
    }

    /**
     * getBarCodeData does not validate this call, so height and width are written as given,
     * truncated to their low 8 bits. For example, 300 becomes 44. A null data value throws
     * NullPointerException at getBytes.
     */
    private static byte[] buildPdf417Command(String data, int height, int width, int alignment) {
        byte[] dataBytes = data.getBytes();
        // Sized for the two module bytes, one alignment command, a two-byte length and the data.
        // An alignment other than the three constants writes nothing, so the returned array ends
        // with LEFT_ALIGNMENT.length zero bytes.
        ByteBuffer buffer = ByteBuffer.allocate(
                PrinterCommand.PDF417_SET_MODULE_HEIGHT.length + 1 +
                        PrinterCommand.PDF417_SET_MODULE_WIDTH.length + 1 +
                        PrinterCommand.LEFT_ALIGNMENT.length +
                        PrinterCommand.PDF417_STORE_DATA_IN_SYMBOL_STORAGE_AREA.length + 2 +
                        PrinterCommand.PDF417_STORE_DATA_IN_SYMBOL_STORAGE_AREA_FUNCTION.length +
                        dataBytes.length +
                        PrinterCommand.PDF417_PRINT_SYMBOL_DATA.length);

        //SET_MODULE_HEIGHT
        buffer.put(PrinterCommand.PDF417_SET_MODULE_HEIGHT);
        // Module height and module width are set before the data is stored, so they take effect
        // before the print command at the end.
        buffer.put((byte) height);

        //SET_MODULE_WIDTH
        buffer.put(PrinterCommand.PDF417_SET_MODULE_WIDTH);
        buffer.put((byte) width);

        //ALIGNMENT
        switch (alignment) {
            case POSPrinterConst.PTR_BC_LEFT:
                buffer.put(PrinterCommand.LEFT_ALIGNMENT);
                break;
            case POSPrinterConst.PTR_BC_CENTER:
                buffer.put(PrinterCommand.CENTER_ALIGNMENT);
                break;
            case POSPrinterConst.PTR_BC_RIGHT:
                buffer.put(PrinterCommand.RIGHT_ALIGNMENT);
                break;
        }
        //DATA
        buffer.put(PrinterCommand.PDF417_STORE_DATA_IN_SYMBOL_STORAGE_AREA);
        // The stored length is the data byte count plus 3, written low byte first and then high
        // byte. For example, 10 data bytes give 13 then 0, and 300 bytes give 303, written as 47
        // then 1.
        buffer.put((byte)((dataBytes.length+3)%256));
        buffer.put((byte)((dataBytes.length+3)/256));
        buffer.put(PrinterCommand.PDF417_STORE_DATA_IN_SYMBOL_STORAGE_AREA_FUNCTION);
        buffer.put(dataBytes);
        // Printing is requested only after the data has been stored, so this command must stay
        // last.
        buffer.put(PrinterCommand.PDF417_PRINT_SYMBOL_DATA);

        return buffer.array();
    }

    /**
     * QR has a single module size, taken from width. There is no height, and the value is not
     * range-checked on this path.
     */
    private static byte[] buildQrCodeCommand(String data, int width, int alignment) {
        byte[] dataBytes = data.getBytes();

        ByteBuffer buffer = ByteBuffer.allocate(
                PrinterCommand.QR_CODE_SET_MODULE_SIZE.length + 1 +
                        PrinterCommand.LEFT_ALIGNMENT.length +
                        PrinterCommand.QR_CODE_STORE_DATA_IN_SYMBOL_STORAGE_AREA.length + 2 +
                        PrinterCommand.QR_CODE_STORE_DATA_IN_SYMBOL_STORAGE_AREA_FUNCTION.length +
                        dataBytes.length +
                        PrinterCommand.QR_CODE_PRINT_SYMBOL_DATA.length);

        //SET_MODULE_SIZE
        buffer.put(PrinterCommand.QR_CODE_SET_MODULE_SIZE);
        // The cast keeps the low 8 bits of width. For example, 4 is written as 4 and 260 is
        // written as 4.
        buffer.put((byte) width);

        //ALIGNMENT
        switch (alignment) {
            case POSPrinterConst.PTR_BC_LEFT:
                buffer.put(PrinterCommand.LEFT_ALIGNMENT);
                break;
            case POSPrinterConst.PTR_BC_CENTER:
                buffer.put(PrinterCommand.CENTER_ALIGNMENT);
                break;
            case POSPrinterConst.PTR_BC_RIGHT:
                buffer.put(PrinterCommand.RIGHT_ALIGNMENT);
                break;
        }
        //DATA
        buffer.put(PrinterCommand.QR_CODE_STORE_DATA_IN_SYMBOL_STORAGE_AREA);
        // Same length encoding as PDF417: (n + 3) % 256, then (n + 3) / 256. For example, 255 data
        // bytes give 2 then 1, since 258 = 256 + 2.
        buffer.put((byte)((dataBytes.length+3)%256));
        buffer.put((byte)((dataBytes.length+3)/256));
        buffer.put(PrinterCommand.QR_CODE_STORE_DATA_IN_SYMBOL_STORAGE_AREA_FUNCTION);
        buffer.put(dataBytes);
        buffer.put(PrinterCommand.QR_CODE_PRINT_SYMBOL_DATA);

        return buffer.array();
    }

    /**
     * Data Matrix takes its command bytes, including alignment, from MobileCommand rather than
     * PrinterCommand. Width sets the code size.
     */
    private static byte[] buildDataMatrixCommand(String data, int width, int alignment) {
        byte[] dataBytes = data.getBytes();

        // Same layout as the QR builder. The switch below picks among MobileCommand alignments, so
        // the alternatives there must match MobileCommand.LEFT_ALIGNMENT in length.
        ByteBuffer buffer = ByteBuffer.allocate(
                MobileCommand.DATAMATRIX_SET_CODE_SIZE.length + 1 +
                        MobileCommand.LEFT_ALIGNMENT.length +
                        MobileCommand.DATAMATRIX_STORE_DATA_IN_SYMBOL_STORAGE_AREA.length + 2 +
                        MobileCommand.DATAMATRIX_STORE_DATA_IN_SYMBOL_STORAGE_AREA_FUNCTION.length +
                        dataBytes.length +
                        MobileCommand.DATAMATRIX_PRINT_SYMBOL_DATA.length);

        //SET_CODE_SIZE
        buffer.put(MobileCommand.DATAMATRIX_SET_CODE_SIZE);
        // Width is written unchecked as one byte of code size.
        buffer.put((byte) width);

        //ALIGNMENT
        switch (alignment) {
            case POSPrinterConst.PTR_BC_LEFT:
                buffer.put(MobileCommand.LEFT_ALIGNMENT);
                break;
            case POSPrinterConst.PTR_BC_CENTER:
                buffer.put(MobileCommand.CENTER_ALIGNMENT);
                break;
            case POSPrinterConst.PTR_BC_RIGHT:
                buffer.put(MobileCommand.RIGHT_ALIGNMENT);
                break;
        }
        //DATA
        buffer.put(MobileCommand.DATAMATRIX_STORE_DATA_IN_SYMBOL_STORAGE_AREA);
        buffer.put((byte)((dataBytes.length+3)%256));
        buffer.put((byte)((dataBytes.length+3)/256));
        buffer.put(MobileCommand.DATAMATRIX_STORE_DATA_IN_SYMBOL_STORAGE_AREA_FUNCTION);
        buffer.put(dataBytes);
        buffer.put(MobileCommand.DATAMATRIX_PRINT_SYMBOL_DATA);

        return buffer.array();
    }

    /**
     * MaxiCode has no size parameter, so the caller's height and width are ignored. The output is
     * alignment, stored data and the print command.
     */
    private static byte[] buildMaxiCodeCommand(String data, int alignment) {
        byte[] dataBytes = data.getBytes();

        // No size bytes are reserved, only alignment, the two-byte length, the function bytes, the
        // data and the print command.
        ByteBuffer buffer = ByteBuffer.allocate(
                MobileCommand.LEFT_ALIGNMENT.length +
                        MobileCommand.MAXICODE_STORE_DATA_IN_SYMBOL_STORAGE_AREA.length + 2 +
                        MobileCommand.MAXICODE_STORE_DATA_IN_SYMBOL_STORAGE_AREA_FUNCTION.length +
                        dataBytes.length +
                        MobileCommand.MAXICODE_PRINT_SYMBOL_DATA.length);

        //ALIGNMENT
        switch (alignment) {
            case POSPrinterConst.PTR_BC_LEFT:
                buffer.put(MobileCommand.LEFT_ALIGNMENT);
                break;
            case POSPrinterConst.PTR_BC_CENTER:
                buffer.put(MobileCommand.CENTER_ALIGNMENT);
                break;
            case POSPrinterConst.PTR_BC_RIGHT:
                buffer.put(MobileCommand.RIGHT_ALIGNMENT);
                break;
        }
        //DATA
        buffer.put(MobileCommand.MAXICODE_STORE_DATA_IN_SYMBOL_STORAGE_AREA);
        // Data longer than 65532 bytes makes (n + 3) / 256 exceed 255, and the cast then keeps
        // only the low 8 bits of that high byte.
        buffer.put((byte)((dataBytes.length+3)%256));
        buffer.put((byte)((dataBytes.length+3)/256));
        buffer.put(MobileCommand.MAXICODE_STORE_DATA_IN_SYMBOL_STORAGE_AREA_FUNCTION);
        buffer.put(dataBytes);
        // The print command comes last, after the data is stored, just as in the other 2D
        // builders.
        buffer.put(MobileCommand.MAXICODE_PRINT_SYMBOL_DATA);

        // The caller receives the full backing array. It holds trailing zeros only if no alignment
        // command was written.
        return buffer.array();
    }

}
