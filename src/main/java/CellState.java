/**
 * A particle of ParticleSystem, whose class comment says what each field holds.
 */
public final class CellState {
    public int rowIndex, colIndex, cellWidth, cellHeight, startX, startY, pointX, pointY;
    public boolean visible;
}
