/*
 * Tests the QR mask scoring in MaskPenalty and the ByteMatrix it reads: each penalty rule is
 * checked on small hand-drawn matrices, and the eight mask patterns are compared with their
 * formulas over a 12 by 12 grid. The rows helper builds a matrix from strings of digits, one
 * string per row and one character per column, with the first string setting the width.
 */
package qr.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MaskPenaltyTest {

    private static ByteMatrix rows(String... rows) {
        ByteMatrix m = new ByteMatrix(rows[0].length(), rows.length);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                m.set(x, y, rows[y].charAt(x) - '0');
            }
        }
        return m;
    }

    @Test
    public void matrixIsIndexedByColumnThenRowAndPrintsTwoCharactersACell() {
        ByteMatrix m = new ByteMatrix(3, 2);
        m.set(2, 0, 1);
        m.set(0, 1, 2);
        m.setBoolean(1, 1, true);
        // Each cell prints as a space and its digit, and a cell holding 2 prints as two blanks;
        // storing 257 and reading back 1 shows cells keep only a byte, wrapping modulo 256.
        assertEquals(" 0 0 1\n   1 0\n", m.toString());
        m.set(0, 0, 257);
        assertEquals(1, m.get(0, 0));
    }

    @Test
    public void runsOfFiveOrMoreCostThreePlusTheExtraCells() {
        assertEquals(0, MaskPenalty.runPenalty(rows("0000100001")));
        // A run of five ones costs 3 and the following run of six zeros costs 3 + 1; the runs of
        // four and one in the first row cost nothing.
        assertEquals(3 + (3 + 1), MaskPenalty.runPenalty(rows("11111000000")));
        // the same run down a column
        assertEquals(3 + 1, MaskPenalty.runPenalty(rows("1", "1", "1", "1", "1", "1")));
    }

    @Test
    public void everyTwoByTwoBlockOfOneColourCostsThree() {
        // Overlapping blocks each count, so a 3 by 3 grid of one colour holds four 2 by 2 blocks.
        assertEquals(4 * 3, MaskPenalty.blockPenalty(rows("000", "000", "000")));
        assertEquals(3, MaskPenalty.blockPenalty(rows("110", "111", "010")));
        assertEquals(0, MaskPenalty.blockPenalty(rows("0101", "1010")));
    }

    @Test
    public void finderLikePatternWithFourLightCellsBesideCostsForty() {
        // The pattern 1011101 counts when four light cells lie on either side of it, in a row or
        // in a column; 11011101001 contains no such match.
        assertEquals(40, MaskPenalty.finderPenalty(rows("10111010000")));
        assertEquals(40, MaskPenalty.finderPenalty(rows("00001011101")));
        assertEquals(0, MaskPenalty.finderPenalty(rows("11011101001")));
        assertEquals(40, MaskPenalty.finderPenalty(rows("1", "0", "1", "1", "1", "0", "1", "0", "0", "0", "0")));
    }

    @Test
    public void balanceCostsTenForEachFullFivePercentFromHalf() {
        assertEquals(0, MaskPenalty.balancePenalty(rows("10", "01")));
        // Six dark cells of ten is 60 percent, two full five-percent steps from 50, so 20; four of
        // four dark is ten steps, so 100.
        assertEquals(20, MaskPenalty.balancePenalty(rows("1111110000")));
        assertEquals(100, MaskPenalty.balancePenalty(rows("1111")));
    }

    @Test
    public void maskPatternsFollowTheQrCodeDefinitions() {
        // expected uses the standard formulas with i as row and j as column, while acceptsMask
        // takes the column first, so it is called with j, i; any code above 7 throws.
        for (int i = 0; i < 12; i++) {          // row
            for (int j = 0; j < 12; j++) {      // column
                boolean[] expected = {
                    (i + j) % 2 == 0,
                    i % 2 == 0,
                    j % 3 == 0,
                    (i + j) % 3 == 0,
                    (i / 2 + j / 3) % 2 == 0,
                    (i * j) % 2 + (i * j) % 3 == 0,
                    ((i * j) % 2 + (i * j) % 3) % 2 == 0,
                    ((i + j) % 2 + (i * j) % 3) % 2 == 0,
                };
                for (int code = 0; code < 8; code++) {
                    assertEquals("mask " + code + " at " + j + "," + i, expected[code], MaskPenalty.acceptsMask(code, j, i));
                }
            }
        }
        assertThrows(IllegalArgumentException.class, () -> MaskPenalty.acceptsMask(8, 0, 0));
    }
}
