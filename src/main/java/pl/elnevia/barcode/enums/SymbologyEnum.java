package pl.elnevia.barcode.enums;

/**
 * Symbologies the reader can be limited to (Barcode.selectSymbology). The value is what the native
 * library receives; it maps each value to a zxing BarcodeFormat, ALL letting it try every format.
 */
public enum SymbologyEnum {
    ALL(0),
    QR_CODE(1),
    DATA_MATRIX(2),
    AZTEC(3),
    PDF417(4),
    CODE_128(5),
    CODE_39(6),
    EAN_13(7),
    EAN_8(8),
    ITF(9);

    private final int val;

    SymbologyEnum(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
