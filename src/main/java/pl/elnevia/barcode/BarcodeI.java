/*
 * Contract for the barcode reader. Barcode fulfils it by forwarding every call to native code, and
 * Barcode.getInstance returns an implementation.
 */
package pl.elnevia.barcode;

import java.util.List;

import pl.elnevia.barcode.enums.SymbologyEnum;
import pl.elnevia.barcode.exceptions.BarcodeImageProcessException;

public interface BarcodeI {

    int initLib(String profileDirName);

    void selectSymbology(SymbologyEnum symbology);

    /**
     * Barcode rejects a null array, or one whose length is not width*height*3/2.
     */
    void setImageYUV(byte[] imageData, int width, int height) throws BarcodeImageProcessException;

    int readCamera();

    int readPhoto();

    List<String> getData();

    String getStatus();

    String decodeVehicleRegistrationDocumentXML(String xmlInput);

    String decodeVehicleRegistrationDocumentJSON(String jsonInput);
}
