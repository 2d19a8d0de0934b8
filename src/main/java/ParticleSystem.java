/*
 * Moves and draws a fixed set of particles in world coordinates. emit fills one slot, storing the
 * screen position shifted by the camera offset; update moves each live particle by its velocity,
 * adds gravity and marks it dead once its age passes its life; render draws live particles shifted
 * back by the camera offset. imageMode 0 draws one shared image, while 1 uses the image chosen by
 * slot index. Dead slots raise deadCount on every update, and once it passes the array length the
 * system is finished and may ask the game canvas to spawn a wave.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Particles are CellState objects: partX and partY hold the position, partVx and partVy the
 * velocity, partAge the age and partLife the life. burstsLeft is a countdown, imageIndex the image
 * index, and partDead marks a dead particle.
 */
public final class ParticleSystem {

    /**
     * Every slot must be filled by emit before update or render runs, because both read each
     * entry.
     */
    public CellState[] particles;

    /**
     * Once true, update and render do nothing.
     */
    public boolean finished;

    /**
     * Not reset between calls, so it counts visits to dead slots: with 10 particles all dead, one
     * update adds 10 and the first dead slot of the next update makes it 11, which finishes the
     * system.
     */
    public int deadCount;

    public Image[] images;

    public byte imageMode = 0;

    /**
     * Copied into each emitted particle's burst countdown.
     */
    public int chainBursts;

    /**
     * Added to every live particle's velocity after each move.
     */
    public int gravityX;

    public int gravityY;

    static {
        new Random();
    }

    public ParticleSystem(Image img, int count, int burstTotal) {
        this.images = new Image[1];
        // A null image leaves slot 0 empty, and render then skips every particle.
        if (img != null) {
            this.images[0] = img;
        }

        this.particles = new CellState[count];
        this.chainBursts = burstTotal;
    }

    public ParticleSystem(Image[] sourceImages, int count, int burstTotal) {
        this.images = new Image[sourceImages.length];
        if (this.images != null) {
            for (int i = 0; i < this.images.length; ++i) {
                if (sourceImages[i] != null) {
                    this.images[i] = sourceImages[i];
                }
            }
        }

        this.imageMode = 1;
        this.particles = new CellState[count];
        this.chainBursts = burstTotal;
    }

    public final void emit(int idx, int x, int y, int vx, int vy, int life) {
        this.particles[idx] = new CellState();
        // Example: with offsetX -30, a particle emitted at screen x 10 is stored at 40; render
        // adds -30 and draws it at 10 again.
        this.particles[idx].partX = x + Math.abs(GameMidlet.gameCanvas.offsetX);
        this.particles[idx].partY = y + Math.abs(GameMidlet.gameCanvas.offsetY);
        this.particles[idx].partVx = vx;
        this.particles[idx].partVy = vy;
        this.particles[idx].partLife = life;
        this.particles[idx].burstsLeft = this.chainBursts;
        // Slots cycle through the images: with 3 images, slot 4 uses image 1.
        this.particles[idx].imageIndex = idx % this.images.length;
    }

    public final void setAcceleration(int ax, int ay) {
        this.gravityX = ax;
        this.gravityY = ay;
    }

    public final void update() {
        if (!this.finished) {
            for (int i = 0; i < this.particles.length; ++i) {
                if (!this.particles[i].partDead) {
                    // The position moves by the current velocity before gravity is added, so
                    // acceleration takes effect from the next call.
                    this.particles[i].partX += this.particles[i].partVx;
                    this.particles[i].partY += this.particles[i].partVy;
                    this.particles[i].partVx += this.gravityX;
                    this.particles[i].partVy += this.gravityY;
                    ++this.particles[i].partAge;
                    // A particle with life 5 moves on 6 calls and is marked dead on the sixth,
                    // when its age reaches 6.
                    if (this.particles[i].partAge > this.particles[i].partLife) {
                        this.particles[i].partDead = true;
                    }
                } else {
                    ++this.deadCount;
                    if (this.deadCount > this.particles.length) {
                        this.finished = true;
                        // Only the slot being visited when the threshold is passed gets its
                        // countdown lowered and may spawn a wave at its position.
                        --this.particles[i].burstsLeft;
                        if (this.particles[i].burstsLeft >= 1) {
                            GameMidlet.gameCanvas.spawnWave(this.particles[i].partX,
                                    this.particles[i].partY, 40, 20, 0, 1, false);
                        }
                    }
                }
            }
        }
    }

    public final void render(Graphics g) {
        if (!this.finished) {
            for (int i = 0; i < this.particles.length; ++i) {
                if (!this.particles[i].partDead && this.images != null) {
                    if (this.imageMode == 0) {
                        if (this.images[0] != null) {
                            g.drawImage(this.images[0], this.particles[i].partX + GameMidlet.gameCanvas.offsetX,
                                    this.particles[i].partY + GameMidlet.gameCanvas.offsetY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (this.images[this.particles[i].imageIndex] != null) {
                        g.drawImage(this.images[this.particles[i].imageIndex], this.particles[i].partX + GameMidlet.gameCanvas.offsetX,
                                this.particles[i].partY + GameMidlet.gameCanvas.offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }
}
