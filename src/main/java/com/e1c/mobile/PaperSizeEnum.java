package com.e1c.mobile;

/**
 * Paper sizes with the codes that the engine passes as paperSize.
 */
public enum PaperSizeEnum {

    /**
     * The codes are what the engine passes, so the names may be reordered but a code must never
     * change.
     */
    AUTO(0),
    A4(1),
    CUSTOM(2),
    LETTER(3),
    LEGAL(4),
    EXECUTIVE(5),
    A5(6),
    B5(7),
    ENV_10(8),
    ENV_DL(9),
    ENV_C6(10),
    JAPANESE_POSTCARD(11),
    A6(12),
    DBL_JAPANESE_POSTCARD_ROTATED(13);

    private final int code;

    PaperSizeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
