/*
 * Java wrapper over a native barcode library that is loaded when the class initializes. Each
 * method forwards to a BarcodeNative instance. setImageYUV checks the frame and copies it into a
 * reusable direct buffer first, and getData turns the native object array into strings.
 */
package pl.elnevia.barcode;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import pl.elnevia.barcode.enums.SymbologyEnum;
import pl.elnevia.barcode.exceptions.BarcodeImageProcessException;

public class Barcode implements BarcodeI{

    /**
     * Message used when the image array length does not equal width*height*3/2.
     */
    private static String ERROR_IMG_SIZE = "Rozmiar tablicy bajtow obrazu nie zgadza sie z podanymi wymiarami obraz: array.length== (width*height*3)/2";

    private static String ERROR_NO_IMG_ARRAY = "Proszę podać tablice bajtow obrazu";
    private BarcodeNative nativeBarcode = null;

    private ByteBuffer bufImage;

    static {
        System.loadLibrary("BarcodeLibrary");
    }

    public Barcode() {

        this.nativeBarcode = new BarcodeNative();
    }

    /**
     * Returns a new instance on every call.
     */
    public static BarcodeI getInstance(){

        return new Barcode();
    }
    public int initLib(String profileDirName){
        return nativeBarcode.InitLib(profileDirName);
    }

    public void selectSymbology(SymbologyEnum symbology){
        nativeBarcode.SelectSymbology(symbology.getVal());
    }

    public void setImageYUV(byte[] imageData, int width, int height) throws BarcodeImageProcessException {

        if(imageData == null){
            throw new BarcodeImageProcessException(ERROR_NO_IMG_ARRAY);
        }else if( (imageData != null) && (imageData.length != ( (width*height*3)/2) )   ){
            throw new BarcodeImageProcessException(ERROR_IMG_SIZE);
        }

        // The direct buffer is kept between calls and reallocated only when the frame size
        // changes. Direct memory lets native code address the bytes without copying them from the
        // Java heap.
        if (bufImage != null) {
            ((Buffer) bufImage).clear();
            if (bufImage.capacity() != ((width * height * 3) / 2)) {
                bufImage = null;
                bufImage = ByteBuffer.allocateDirect((width * height * 3) / 2);
            }
        } else {
            bufImage = ByteBuffer.allocateDirect((width * height * 3) / 2);
        }
        try {
            ((Buffer) bufImage).clear();
            bufImage.put(imageData);
            nativeBarcode.SetImageYUV(bufImage, width, height);
        }catch(Exception e){
            // Any failure while filling the buffer or in the native call is rethrown as
            // BarcodeImageProcessException.
            throw new BarcodeImageProcessException(e);
        }
    }

    public int readCamera(){
        return nativeBarcode.ReadCamera();
    }

    public int readPhoto(){
        return nativeBarcode.ReadPhoto();
    }

    public List<String> getData(){

        Object[] objTab =nativeBarcode.GetData();
        List<String> result = new ArrayList<String>();
        // A null native array yields an empty list rather than null.
        if(objTab!=null) {
            for (Object obj : objTab) {
                result.add(obj.toString());
            }
        }

        return result;
    }

    public String getStatus(){
        return nativeBarcode.GetStatus();
    }

    public String decodeVehicleRegistrationDocumentXML(String xmlInput){
        return nativeBarcode.DecodeVehicleRegistrationDocumentXML(xmlInput);
    }

    public String decodeVehicleRegistrationDocumentJSON(String jsonInput){
        return nativeBarcode.DecodeVehicleRegistrationDocumentJSON(jsonInput);
    }

}
