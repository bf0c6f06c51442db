/*
 * Scores a grid of 0 and 1 modules with four separate penalties: runs of five or more equal cells
 * along rows and columns, 2x2 blocks of one value, 1011101 patterns with a clear side, and the
 * share of 1s away from half. acceptsMask tells whether mask code 0 to 7 is true at a given (x,
 * y). All methods read the ByteMatrix's array directly and never change it.
 */
package qr.matrix;

final class MaskPenalty {


  /**
   * Weights: N1 is the base for a long run, N2 is per equal 2x2 block, N3 is per finder-like
   * pattern, N4 is per step of imbalance.
   */
  private static final int N1 = 3;
  private static final int N2 = 3;
  private static final int N3 = 40;
  private static final int N4 = 10;

  static int runPenalty(ByteMatrix bits) {
    return runPenaltyAxis(bits, true) + runPenaltyAxis(bits, false);
  }


  private static int runPenaltyAxis(ByteMatrix bits, boolean rowAxis) {
    int outerCount = rowAxis ? bits.getHeight() : bits.getWidth();
    int innerCount = rowAxis ? bits.getWidth() : bits.getHeight();
    byte[][] matrix = bits.getMatrix();
    int penalty = 0;
    for (int outer = 0; outer < outerCount; ++outer) {
      // -1 differs from 0 and 1, so the first cell of each line always starts a new run.
      byte lastValue = -1;
      int aLength = 0;
      for (int inner = 0; inner < innerCount; ++inner) {
        byte current = rowAxis ? matrix[outer][inner] : matrix[inner][outer];
        if (current == lastValue) {
          ++aLength;
        } else {
          // A run of length L of at least 5 adds N1 + (L - 5); e.g. a run of 7 adds 3 + 2 = 5.
          if (aLength >= 5) {

            aLength -= 5;
            penalty += N1 + aLength;
          }
          aLength = 1;
          lastValue = current;
        }
      }
      // A run that reaches the end of the line has no change after it, so it is scored here.
      if (aLength >= 5) {

        aLength -= 5;
        penalty += N1 + aLength;
      }
    }
    return penalty;
  }

  /**
   * Any code outside 0 to 7 throws. Example, code 5 at x=2, y=3: y becomes 6, then (6 & 1) + 6 % 3
   * = 0, so the mask is true.
   */
  static boolean acceptsMask(int code, int x, int y) {
    switch (code) {

      case 0:
        return (((x + y) & 1) == 0);
      case 1:
        return (y & 1) == 0;
      case 2:
        return x % 3 == 0;
      case 3:
        return (y + x) % 3 == 0;
      case 4:
        return (((y / 2) + (x / 3)) & 1) == 0;
      case 5:
        y *= x;
        return (y & 1) + y % 3 == 0;
      case 6:
        y *= x;
        return (((y & 1) + y % 3) & 1) == 0;
      case 7:
        return (((x * y % 3) + ((y + x) & 1)) & 1) == 0;
      default:
        throw new IllegalArgumentException("Invalid mask pattern: " + code);
    }
  }


  /**
   * Indices outside the array are skipped, so a range past an edge only checks cells that exist;
   * e.g. start -3, end 1 checks only index 0.
   */
  private static boolean isRowRangeClear(byte[] image, int start, int end) {

    for (int i = start; i < end; i++) {
      if (i >= 0 && i < image.length && image[i] == 1) return false;
    }
    return true;
  }

  private static boolean isColumnRangeClear(byte[][] bits, int i, int start, int end) {
    for (int j = start; j < end; j++) {
      if (j >= 0 && j < bits.length && bits[j][i] == 1) return false;
    }
    return true;
  }

  static int blockPenalty(ByteMatrix bits) {
    byte[][] matrix = bits.getMatrix();
    int width = bits.getWidth();
    int height = bits.getHeight();
    int penalty = 0;

    // Windows overlap and each is counted; a 3x3 area of one value holds 4 windows, giving 4 * N2
    // = 12.
    for (int y = 0; y < height - 1; ++y) {
      for (int x = 0; x < width - 1; ++x) {
        byte value = matrix[y][x];
        if (value == matrix[y][x + 1]
            && value == matrix[y + 1][x]
            && value == matrix[y + 1][x + 1]) {
          ++penalty;
        }
      }
    }
    return N2 * penalty;
  }


  static int finderPenalty(ByteMatrix bits) {
    byte[][] matrix = bits.getMatrix();
    int width = bits.getWidth();
    int height = bits.getHeight();
    int penalty = 0;
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {

        // counts 1011101 patterns with four clear modules on either side, per row and per column
        byte[] aY = matrix[y];
        if ((x + 6) < width
            && aY[x] == 1 && aY[x + 1] == 0
            && aY[x + 2] == 1 && aY[x + 3] == 1 && aY[x + 4] == 1
            && aY[x + 5] == 0 && aY[x + 6] == 1) {

          // The pattern counts when the four cells on either side are clear; both sides clear
          // still add only one.
          if (isRowRangeClear(aY, x - 4, x)
              || isRowRangeClear(aY, x + 7, x + 11)
              ) {
            ++penalty;
          }
        }
        if ((y + 6) < height
            && matrix[y][x] == 1 && matrix[y + 1][x] == 0
            && matrix[y + 2][x] == 1 && matrix[y + 3][x] == 1 && matrix[y + 4][x] == 1
            && matrix[y + 5][x] == 0 && matrix[y + 6][x] == 1) {
          if (isColumnRangeClear(matrix, x, y - 4, y)
              || isColumnRangeClear(matrix, x, y + 7, y + 11)
              ) {
            ++penalty;
          }
        }
      }
    }
    return penalty * N3;
  }

  static int balancePenalty(ByteMatrix bits) {
    byte[][] matrix = bits.getMatrix();
    int width = bits.getWidth();
    int height = bits.getHeight();
    int blackCount = 0;
    for (int y = 0; y < height; ++y) {
      byte[] matrixY = matrix[y];
      for (int x = 0; x < width; ++x) {
        if (matrixY[x] == 1) {
          ++blackCount;
        }
      }
    }
    int total = bits.getHeight() * bits.getWidth();
    // Integer division rounds down to whole steps of 5% away from half; e.g. 441 cells with 250
    // ones gives |500 - 441| * 10 / 441 = 1, times N4 = 10.
    return Math.abs(blackCount * 2 - total) * 10 / total * N4;
  }
}
