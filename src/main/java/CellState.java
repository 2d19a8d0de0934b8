/**
 * A particle of ParticleSystem, whose class comment says what each field holds.
 */
public final class CellState {
    public int partX, partY, partVx, partVy, partAge, partLife, burstsLeft, imageIndex;
    public boolean partDead;
}
