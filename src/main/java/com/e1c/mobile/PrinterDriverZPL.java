/*
 * Prints bitmaps on a ZPL label printer by uploading each one as a stored graphic and later
 * composing the stored graphics into one label. begin keeps both streams, resets the image list
 * and checks paper status; printBitmap uploads and records an image; feedPage prints all recorded
 * images stacked top to bottom and deletes them; finishPrinting prints anything left, checks
 * status again and flushes. Each status check starts a StatusReader thread that reads the
 * printer's reply into statusBytes and wakes the waiting caller through the shared lock object.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PrinterDriverZPL implements PrintToolsImpl.PrinterDriver {

    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    /**
     * Reply to the last status request; reset to null before each request and set by StatusReader
     * only when a full reply arrived.
     */
    private byte[] statusBytes = null;

    /**
     * Static monitor shared by all instances, used for the handoff between checkPaperStatus and
     * StatusReader.
     */
    private static Object lock = new Object();
    /**
     * Each entry is a stored image name and its height in rows; the list is created in begin, so
     * printBitmap and feedPage need begin to have run first.
     */
    private ArrayList<Pair<String, Integer>> storedImages;

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Sends a separate format that sets the label length to the given value and a zero home
     * position, then saves that configuration, ahead of the label format itself.
     */
    private void writeFormatHeader(int length) throws PrinterException {
        // format
        writeBytes("^XA");
        writeBytes(String.format("^MN%s", "N"));

        // form length
        writeBytes(String.format("^LL%d", length));

        // print start
        writeBytes(String.format("^LH%d,%d", 0, 0));

        // save configuration
        writeBytes(String.format("^JU%s", "S"));

        writeBytes("^XZ");
    }

    private String toHex(byte[] bytes) {
        // Two hex digits per byte, high nibble first: byte 0xA5 becomes "A5", so the string is
        // twice the data length.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static native byte[] encodeBitmapToGRF(int[] pix, int rows, int cols);

    private void checkPaperStatus() throws PrinterException {
        writeBytes("~HS");
        statusBytes = null;

        // Expects an 82-byte reply and polls up to 1000 times with 10 ms sleeps, so it gives up
        // after about ten seconds.
        StatusReader statusReader = new StatusReader(82, 1000);

        synchronized (lock) {
            try {
                statusReader.start();
                // Returns once the reader notifies, whether it stored a reply, timed out or
                // failed.
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String data;

        try {
            // A missing reply leaves statusBytes null; the NullPointerException from the String
            // constructor is turned into error code 4.
            data = new String(statusBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new PrinterException("Error during reading bytes", 4);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new PrinterException("Error during reading bytes", 4);
        }

        // A digit 1 at character 5 or at character 45 of the reply is reported as out of paper,
        // error code 5.
        if (Character.getNumericValue(data.charAt(5)) == 1 || Character.getNumericValue(data.charAt(45)) == 1) {
            throw new PrinterException("Out of paper", 5);
        }
    }

    private void deleteStoredImages() throws PrinterException {

        // Nothing is sent for an empty list.
        if (storedImages.size() == 0) {
            return;
        }

        writeBytes("^XA");

        for (Pair<String, Integer> i : storedImages) {
            // delete stored image
            writeBytes(String.format("^ID%s:%s", "R", "R" + i.first));
            writeBytes("^FS");
        }
        writeBytes("^XZ");
        // Clearing restarts numbering, so the next upload is named IMAGE1.GRF again.
        storedImages.clear();
    }

    private void writeBytes(String value) throws PrinterException {

        try {
            outputStream.write(value.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw new PrinterException("Error during writing bytes", 4);
        }
    }

    @Override
    public void begin(int paperSize, OutputStream outputStream, InputStream inputStream) throws PrinterException {
        this.outputStream = outputStream;
        this.inputStream = inputStream;

        if (this.outputStream == null) {
            throw new PrinterException("Output Stream is null", 4);
        }

        storedImages = new ArrayList<>();

        // A failed check throws out of begin, so the job does not start.
        checkPaperStatus();

    }

    @SuppressLint("DefaultLocale")
    @Override
    public void printBitmap(Bitmap bitmap) throws PrinterException {

        if (this.outputStream == null) {
            throw new PrinterException("Output Stream is null", 4);
        }

        int rows = bitmap.getHeight();
        int cols = bitmap.getWidth();

        int[] pixels = new int[rows * cols];
        bitmap.getPixels(pixels, 0, cols, 0, 0, cols, rows);

        byte[] data = encodeBitmapToGRF(pixels, rows, cols);
        int compressedByteCount = data.length;
        // Bytes per row is the encoded length divided by the height, e.g. 400 bytes over 100 rows
        // gives 4; integer division drops any remainder.
        int bytesPerRow = compressedByteCount/rows;

        String imageData = toHex(data);
        // Names count up from the list size: with two images recorded the next one is IMAGE3.GRF.
        String imageName = "IMAGE" + String.valueOf(storedImages.size() + 1) + ".GRF";

        storedImages.add(new Pair<>(imageName, rows));

        // ~DG uploads the graphic with its total byte count, bytes per row and hex data; the hex
        // text is twice the byte count.
        writeBytes(String.format("~DG%s%s,%d,%d,%s\n", "R", imageName, compressedByteCount, bytesPerRow, imageData));

    }

    @Override
    public void feedPage() throws PrinterException {

        // The label length is the sum of all stored heights, e.g. images of 100 and 50 rows give
        // 150.
        int formHeight = 0;

        for (Pair<String, Integer> i : storedImages) {
            formHeight += i.second;
        }

        writeFormatHeader(formHeight);

        // format
        writeBytes("^XA");
        writeBytes(String.format("^PO%s", "I"));

        // Images are placed top to bottom at cumulative offsets, 0 and then 100 in the example
        // above.
        int currentOffset = 0;

        for (Pair<String, Integer> i : storedImages) {

            // offset
            writeBytes(String.format("^FO%d,%d", 0, currentOffset));

            // put graphic
            writeBytes(String.format("^XG%s%s,%d,%d", "R", i.first, 1, 1));
            writeBytes("^FS");

            currentOffset += i.second;
        }

        writeBytes("^XZ");

        // Deleting after printing empties the list, so the next page starts again from IMAGE1.GRF.
        deleteStoredImages();
    }

    @Override
    public void finishPrinting() throws PrinterException {

        if (this.outputStream == null) {
            throw new PrinterException("Output Stream is null", 4);
        }

        // Any images still stored are printed as a final label; after that the list is empty, so
        // deleteStoredImages has nothing to do.
        feedPage();
        deleteStoredImages();
        // Paper status is checked again after the last label.
        checkPaperStatus();

        try {
            // A flush failure is only logged.
            this.outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public class StatusReader extends Thread {

        private int bufferSize;
        private int timeoutTicks;

        public StatusReader(int bufferSize, int timeoutTicks) {
            this.bufferSize = bufferSize;
            this.timeoutTicks = timeoutTicks;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[bufferSize];

            try {

                int timer = 0;

                // Waits in 10 ms steps until input is available or the tick limit is reached.
                while (inputStream.available() == 0 && timer < timeoutTicks) {

                    timer++;

                    Thread.sleep(10);
                }

                if (inputStream.available() != 0) {

                    int index = 0;

                    // Reads one byte at a time until the whole buffer is full, so a reply shorter
                    // than bufferSize keeps this loop reading.
                    do {
                        byte[] data = new byte[1];
                        inputStream.read(data, 0, 1);
                        buffer[index++] = data[0];
                    } while (index != bufferSize);

                    // Publishes a copy into the enclosing driver's field for checkPaperStatus to
                    // decode.
                    statusBytes = buffer.clone();
                }

                synchronized (lock) {
                    lock.notify();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Notifies on failure too, so checkPaperStatus stops waiting; statusBytes then
                // stays null and is reported as error 4.
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
    }
}
