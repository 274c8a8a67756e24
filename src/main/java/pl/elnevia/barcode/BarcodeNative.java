/*
 * JNI declarations called by Barcode. They bind to the library loaded in Barcode's static
 * initializer, so Barcode must be initialized before any of them run.
 */
package pl.elnevia.barcode;

import java.nio.ByteBuffer;

public class BarcodeNative {

     /**
      * The protected constructor limits creation to this package, where Barcode creates it.
      */
     protected BarcodeNative() {}

     protected native int InitLib(String profileDirName);

     protected native void SelectSymbology(int val);

     protected native void SetImageYUV(ByteBuffer bufImage, int width, int height);

     protected native int ReadCamera();

     protected native int ReadPhoto();

     protected native Object[] GetData();

     protected native String GetStatus();

     protected native String DecodeVehicleRegistrationDocumentXML(String xmlInput);

     protected native String DecodeVehicleRegistrationDocumentJSON(String jsonInput);
}
