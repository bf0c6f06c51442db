/*
 * Holds two byte arrays by reference as a fixed pair, read back with getFirst and getSecond.
 */
package qr.matrix;

final class ByteArrayPair {
  private final byte[] one;
  private final byte[] two;

  ByteArrayPair(byte[] one, byte[] two) {
    this.one = one;
    this.two = two;
  }

  public byte[] getFirst() {
    return one;
  }

  public byte[] getSecond() {
    return two;
  }

}
