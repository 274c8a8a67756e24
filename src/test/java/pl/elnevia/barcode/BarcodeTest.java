/*
 * Generates QR codes with ZXing, lays them out as NV21 camera frames and feeds them to the Barcode
 * reader. The first test goes through the shared instance with initLib and readPhoto. The second
 * uses a fresh Barcode to check setImageYUV's input checks and that frames of different sizes can
 * follow one another on one instance.
 */
package pl.elnevia.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import pl.elnevia.barcode.enums.SymbologyEnum;
import pl.elnevia.barcode.exceptions.BarcodeImageProcessException;

public class BarcodeTest {

    /** The QR code of text as an NV21 image: a size x size luminance plane, then neutral chroma. */
    private static byte[] nv21(String text, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // NV21 needs width*height luminance bytes plus half as many for the chroma pairs; for size
        // 200 that is 40000 + 20000 = 60000.
        byte[] image = new byte[size * size * 3 / 2];
        // 128 is the zero point of each chroma byte; the luminance part is overwritten below.
        Arrays.fill(image, (byte) 128);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // BitMatrix.get takes column then row; set modules become black (0) and all others
                // white (255).
                image[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return image;
    }

    @Test
    public void readsTheTextOfAGeneratedQrImage() throws Exception {
        BarcodeI barcode = Barcode.getInstance();
        // With the JVM's temporary directory as its argument, initLib is expected to return 0.
        assertEquals(0, barcode.initLib(System.getProperty("java.io.tmpdir")));
        barcode.selectSymbology(SymbologyEnum.QR_CODE);
        barcode.setImageYUV(nv21("EVX-0001", 200), 200, 200);

        // readPhoto is expected to report one code, and that code's text alone fills getData.
        assertEquals(1, barcode.readPhoto());
        assertEquals(Collections.singletonList("EVX-0001"), barcode.getData());
        assertEquals("OK", barcode.getStatus());
    }

    @Test
    public void setImageYUVRefusesAMissingOrMissizedImageAndTakesImagesOfAnySize() throws Exception {
        Barcode barcode = new Barcode();
        barcode.selectSymbology(SymbologyEnum.ALL);
        // A 160x160 frame needs 38400 bytes. A missing array, 76800 bytes and the bare 25600-byte
        // luminance plane must all be refused, with null getting its own message.
        for (byte[] image : new byte[][]{null, new byte[160 * 160 * 3], new byte[160 * 160]}) {
            try {
                barcode.setImageYUV(image, 160, 160);
                fail();
            } catch (BarcodeImageProcessException expected) {
                assertEquals(image == null ? "Proszę podać tablice bajtow obrazu"
                        : "Rozmiar tablicy bajtow obrazu nie zgadza sie z podanymi wymiarami obraz: array.length== (width*height*3)/2",
                        expected.getMessage());
            }
        }
        // Sizes switch from 160 to 240 and back on the same instance, and each read must give only
        // the new text, not any earlier one.
        String[][] reads = {{"first", "160"}, {"second", "160"}, {"third", "240"}, {"fourth", "160"}};
        for (String[] read : reads) {
            int size = Integer.parseInt(read[1]);
            barcode.setImageYUV(nv21(read[0], size), size, size);
            assertEquals(1, barcode.readCamera());
            assertEquals(Collections.singletonList(read[0]), barcode.getData());
        }
    }
}
