package pl.elnevia.barcode.exceptions;

/**
 * The image handed to the reader cannot be processed (missing, wrong size, or refused by the native library).
 */
public class BarcodeImageProcessException extends Exception {

    public BarcodeImageProcessException(String message) {
        super(message);
    }

    public BarcodeImageProcessException(Exception cause) {
        super(cause);
    }
}
