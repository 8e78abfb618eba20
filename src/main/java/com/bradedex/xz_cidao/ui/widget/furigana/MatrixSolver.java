package com.bradedex.xz_cidao.ui.widget.furigana;

/**
 * Finds the smallest offsets x (least sum of squares) with a·x >= b for every row of the system,
 * by Hildreth's row-by-row method on the dual. Rows that are all zero are skipped.
 */
public class MatrixSolver {
    private static final int ROUNDS = 200;

    private final float[][] a;
    private final float[] b;

    public MatrixSolver(float[][] a, float[] b) {
        this.a = a;
        this.b = b;
    }

    public void solve(float[] x) {
        float[] lambda = new float[a.length];
        for (int round = 0; round < ROUNDS; round++) {
            for (int row = 0; row < a.length; row++) {
                float norm = 0f;
                float dot = 0f;
                for (int col = 0; col < x.length; col++) {
                    norm += a[row][col] * a[row][col];
                    dot += a[row][col] * x[col];
                }
                if (norm == 0f) {
                    continue;
                }
                float next = Math.max(0f, lambda[row] + (b[row] - dot) / norm);
                float step = next - lambda[row];
                lambda[row] = next;
                for (int col = 0; col < x.length; col++) {
                    x[col] += step * a[row][col];
                }
            }
        }
    }
}
