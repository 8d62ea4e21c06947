/*
 * Turns Android bitmaps into a PCL raster print job written straight to the output stream handed
 * to begin. begin resets the printer and sends page setup and raster-start commands, printBitmap
 * sends natively encoded blocks, feedPage ends a page, and finishPrinting leaves raster mode,
 * resets and flushes. Each later step throws error code 4 when begin never stored a stream, and
 * any IOException while writing becomes a PrinterException with the same code.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverPCL3 implements PrintToolsImpl.PrinterDriver {

    private OutputStream outputStream = null;
    private  InputStream inputStream = null;

    /// Returns PCL page size code for paper size
    public static int getPaperCode(PaperSizeEnum paperSizeEnum) {

        // AUTO and any enum value not listed below fall back to the same code as A4.
        if (paperSizeEnum == PaperSizeEnum.A4) {
            return 26;
        } else if (paperSizeEnum == PaperSizeEnum.AUTO) {
            return 26;
        } else if (paperSizeEnum == PaperSizeEnum.CUSTOM) {
            return 101;
        } else if (paperSizeEnum == PaperSizeEnum.LETTER) {
            return 2;
        } else if (paperSizeEnum == PaperSizeEnum.LEGAL) {
            return 3;
        } else if (paperSizeEnum == PaperSizeEnum.EXECUTIVE) {
            return 1;
        } else if (paperSizeEnum == PaperSizeEnum.A5) {
            return 25;
        } else if (paperSizeEnum == PaperSizeEnum.B5) {
            return 45;
        } else if (paperSizeEnum == PaperSizeEnum.ENV_10) {
            return 81;
        } else if (paperSizeEnum == PaperSizeEnum.ENV_DL) {
            return 90;
        } else if (paperSizeEnum == PaperSizeEnum.ENV_C6) {
            return 92;
        } else if (paperSizeEnum == PaperSizeEnum.JAPANESE_POSTCARD) {
            return 71;
        } else if (paperSizeEnum == PaperSizeEnum.A6) {
            return 73;
        } else if (paperSizeEnum == PaperSizeEnum.DBL_JAPANESE_POSTCARD_ROTATED) {
            return 72;
        }
        return 26;

    }

    /**
     * Native encoder; printBitmap writes each returned byte array as one raster data block,
     * preceded by its own command.
     */
    private static native byte[][] coloredTIFFEncoding(int[] pix, int rows, int cols);

    private void writeBytes(String value) throws PrinterException {

        try {
            // Uses the platform default charset; the command strings sent through here are plain
            // ASCII, including the escape byte.
            outputStream.write(value.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new PrinterException("Error during writing bytes", 4);
        }
    }

    @Override
    public void begin(int paperSize, OutputStream outputStream, InputStream inputStream) throws PrinterException {

        PaperSizeEnum paperSizeEnum = PaperSizeEnum.AUTO;

        // Maps the numeric size to an enum by its code; with no match it stays AUTO, and if
        // several values matched, the last one would win.
        for (PaperSizeEnum e : PaperSizeEnum.values())

            if (e.getCode() == paperSize) {
                paperSizeEnum = e;
            }

        this.outputStream = outputStream;

        // Checked before any command is sent, so a null stream leaves nothing half-written.
        if (this.outputStream == null) {
            throw new PrinterException("Output Stream is null", 4);
        }

        // reset
        writeBytes("\033%-12345X");
        writeBytes("\033E");

        // set paper size
        writeBytes(String.format("\033&l%dA", getPaperCode(paperSizeEnum)));

        // no top margin, no perforation skip
        writeBytes(String.format("\033&l%dE", 0));
        writeBytes(String.format("\033&l%dL", 0));

        // set resolution
        writeBytes(String.format("\033*t%dR", 300));

        // simple color mode
        writeBytes(String.format("\033*r%dU", 3));

        // raster presentation mode, start raster graphics
        writeBytes("\033*r0F");
        writeBytes("\033*r1A");

        // set compression mode
        writeBytes(String.format("\033*b%dM", 2));

    }

    @Override
    public void printBitmap(Bitmap bitmap) throws PrinterException {

        if (this.outputStream == null) {
            throw new PrinterException("Output Stream is null", 4);
        }

        // getPixels fills a width-by-height ARGB array row by row with stride cols, e.g. a 100 by
        // 50 bitmap gives 5000 ints.
        int rows = bitmap.getHeight();
        int cols = bitmap.getWidth();

        int[] pixels = new int[rows * cols];

        bitmap.getPixels(pixels, 0, cols, 0, 0, cols, rows);

        byte[][] data = coloredTIFFEncoding(pixels, rows, cols);
        // Blocks are tagged in a repeating cycle of three: with six blocks the commands are V, V,
        // W, V, V, W, each carrying its block's byte length before the bytes follow.
        int colorMode = 1;

        for (int i = 0; i < data.length; ++i) {

            // Choose MODE
            if (colorMode != 3) {
                writeBytes(String.format("\033*b%dV", data[i].length));
            } else {
                writeBytes(String.format("\033*b%dW", data[i].length));
            }

            // Iterate color mode
            colorMode++;
            if (colorMode > 3) {
                colorMode = 1;
            }

            // Write bytes
            try {
                outputStream.write(data[i]);
            } catch (IOException e) {
                e.printStackTrace();
                throw new PrinterException("Error during writing bytes", 4);
            }
        }

    }

    @Override
    public void feedPage() throws PrinterException {

        if (this.outputStream == null) {
            throw new PrinterException("Output Stream is null", 4);
        }
        // A form feed character ends the current page.
        writeBytes("\f");

    }

    @Override
    public void finishPrinting() throws PrinterException {

        if (this.outputStream == null) {
            throw new PrinterException("Output Stream is null", 4);
        }

        // End raster graphics
        writeBytes("\033*rC");

        // reset
        writeBytes("\033%-12345X");
        writeBytes("\033E");

        try {
            // A flush failure is only logged, so finishPrinting still returns normally.
            this.outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
