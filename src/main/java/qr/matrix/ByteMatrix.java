/*
 * Stores a width by height grid of bytes as rows, so the array is indexed [y][x] while get and set
 * take x first. setBoolean writes 1 or 0, and getMatrix returns the live array, which MaskPenalty
 * reads directly. toString prints one line per row and uses two characters per cell.
 */
package qr.matrix;

/**
 * A class which wraps a 2D array of bytes
 */
public final class ByteMatrix {

  private final byte[][] matrix;
  private final int width;
  private final int height;

  public ByteMatrix(int width, int height) {
    matrix = new byte[height][width];
    this.width = width;
    this.height = height;
  }

  public byte get(int x, int y) {
    return matrix[y][x];
  }

  public void fill(byte value) {
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        matrix[y][x] = value;
      }
    }
  }

  public void set(int x, int y, int value) {
    matrix[y][x] = (byte) value;
  }

  public void setBoolean(int x, int y, boolean value) {
    matrix[y][x] = (byte) (value ? 1 : 0);
  }


  public byte[][] getMatrix() {
    return matrix;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }


  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(2 * width * height + 2);
    for (int y = 0; y < height; ++y) {
      byte[] bytesY = matrix[y];
      for (int x = 0; x < width; ++x) {
        switch (bytesY[x]) {
          case 0:
            result.append(" 0");
            break;
          case 1:
            result.append(" 1");
            break;
          // Values other than 0 and 1 print as two spaces, so the columns stay aligned.
          default:
            result.append("  ");
        }
      }
      result.append('\n');
    }
    return result.toString();
  }
}
