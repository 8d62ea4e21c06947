/*
 * Gives static entry points for a print job and turns each driver failure into an integer result:
 * 0 on success, otherwise the PrinterException error code. connectToPrinter stores the paper size
 * and picks a driver, both kept in static state shared by all calls. startPrinting then hands that
 * driver the connection's streams, sendImageToPrinter and newPage feed it content, and endPrinting
 * finishes the driver and closes the connection. The job methods need that order, because each
 * uses the driver chosen at connect time.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import java.io.InputStream;
import java.io.OutputStream;

class PrintToolsImpl {

    /**
     * Driver chosen by the last connectToPrinter; it stays null until then, so the job methods
     * must not be called before it.
     */
    private static PrinterDriver driver;
    private static int paperSize;

    public interface PrinterDriver {
        void begin(int paperSize, OutputStream outputStream, InputStream inputStream) throws PrinterException;
        void printBitmap(Bitmap bitmap) throws PrinterException;
        void feedPage() throws PrinterException;
        void finishPrinting() throws PrinterException;
    }


    @Keep
    public static boolean connectToPrinter(String connectionString, String printerConfiguration, int connectionTimeout, int connectionNumber, int paperSize, int driverType) {
        // Stored even when driverType is rejected below; startPrinting later passes it to the
        // driver's begin.
        PrintToolsImpl.paperSize = paperSize;
        // driverType 0 selects the PCL3 driver and 1 the ZPL driver; any other value returns false
        // before a connection is attempted.
        if (driverType == 0) {

            driver = new PrinterDriverPCL3();

        } else if (driverType == 1) {

            driver = new PrinterDriverZPL();

        } else {
            return false;
        }

        return PrinterConnection.connect(
                connectionString,
                    printerConfiguration,
                    connectionTimeout,
                    connectionNumber);


    }

    @Keep
    public static int disconnectLastConnection() {
        try {
            PrinterConnection.disconnect();
        } catch (PrinterException e) {
            return e.getErrorCode();
        }
        return 0;
    }

    @Keep
    public static int endPrinting() {
        try {
            driver.finishPrinting();
            // The driver sends its closing commands before the connection is closed; if
            // finishPrinting throws, disconnect is skipped and that error code is returned.
            PrinterConnection.disconnect();
        } catch (PrinterException e) {
            return e.getErrorCode();
        }
        return 0;
    }

    @Keep
    public static int newPage() {
        try {
            driver.feedPage();
        } catch (PrinterException e) {
            return e.getErrorCode();
        }
        return 0;
    }

    @Keep
    public static int sendImageToPrinter(Bitmap bitmap) {
        try {
            driver.printBitmap(bitmap);
        } catch (PrinterException e) {
            return e.getErrorCode();
        }
        return 0;
    }

    @Keep
    public static int startPrinting() {

        try {
            // Streams are fetched from the connection only now, so connectToPrinter must have
            // succeeded first.
            driver.begin(paperSize, PrinterConnection.getOutputStream(), PrinterConnection.getInputStream());
        } catch (PrinterException e) {
            return e.getErrorCode();
        }
        return 0;
    }

    @Keep
    public static int startSearchingPrinters(long timeout) {
        try {
            PrinterConnection.startSearching(timeout);
        } catch (PrinterException e) {
            return e.getErrorCode();
        }
        return 0;
    }

}
