/*
 * Holds two byte arrays as given; the getters hand back the same array references, so changes to
 * them show through the pair.
 */
package app.qrcode;

/**
 * 两个字节数组的封装
 */
final class BytePair {
    private final byte[] first;
    private final byte[] second;

    BytePair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public byte[] getFirst() {
        return this.first;
    }

    public byte[] getSecond() {
        return this.second;
    }
}
