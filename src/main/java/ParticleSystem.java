import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Particles reuse CellState fields: rowIndex and colIndex hold the position, cellWidth and
 * cellHeight the velocity, startX the age and startY the life. pointX is a countdown, pointY the
 * image index, and visible marks a dead particle.
 */
public final class ParticleSystem {

    public CellState[] particles;

    public boolean finished;

    public int deadCount;

    public Image[] images;

    public byte imageMode = 0;

    public int lifeFrames;

    public int gravityX;

    public int gravityY;

    static {
        new Random();
    }

    public ParticleSystem(Image img, int count, int life) {
        this.images = new Image[1];
        if (img != null) {
            this.images[0] = img;
        }

        // Slots stay null until emit fills them. update and render read every slot, so all count
        // slots must be emitted first.
        this.particles = new CellState[count];
        this.lifeFrames = life;
    }

    public ParticleSystem(Image[] array, int count, int life) {
        this.images = new Image[array.length];
        if (this.images != null) {
            for (int i = 0; i < this.images.length; ++i) {
                if (array[i] != null) {
                    this.images[i] = array[i];
                }
            }
        }

        this.imageMode = 1;
        this.particles = new CellState[count];
        this.lifeFrames = life;
    }

    public final void emit(int idx, int x, int y, int vx, int vy, int life) {
        this.particles[idx] = new CellState();
        // Position is stored as x + |offset|, and render adds the current offset back.
        this.particles[idx].rowIndex = x + Math.abs(GameMidlet.gameCanvas.offsetX);
        this.particles[idx].colIndex = y + Math.abs(GameMidlet.gameCanvas.offsetY);
        this.particles[idx].cellWidth = vx;
        this.particles[idx].cellHeight = vy;
        this.particles[idx].startY = life;
        this.particles[idx].pointX = this.lifeFrames;
        // Images are assigned by slot in turn: slot 5 with 3 images uses image 2.
        this.particles[idx].pointY = idx % this.images.length;
    }

    public final void setAcceleration(int ax, int ay) {
        this.gravityX = ax;
        this.gravityY = ay;
    }

    public final void update() {
        if (!this.finished) {
            for (int i = 0; i < this.particles.length; ++i) {
                if (!this.particles[i].visible) {
                    // Position moves by the old velocity before acceleration is applied. A life of
                    // 10 makes a particle die on its 11th update.
                    this.particles[i].rowIndex = this.particles[i].rowIndex + this.particles[i].cellWidth;
                    this.particles[i].colIndex = this.particles[i].colIndex + this.particles[i].cellHeight;
                    this.particles[i].cellWidth += this.gravityX;
                    this.particles[i].cellHeight += this.gravityY;
                    CellState particle = this.particles[i];
                    ++particle.startX;
                    if (this.particles[i].startX > this.particles[i].startY) {
                        this.particles[i].visible = true;
                    }
                } else {
                    // deadCount grows by one for every dead particle on every update, not once per
                    // particle.
                    ++this.deadCount;
                    if (this.deadCount > this.particles.length) {
                        this.finished = true;
                        CellState particle = this.particles[i];
                        --particle.pointX;
                        if (this.particles[i].pointX >= 1) {
                            GameMidlet.gameCanvas.spawnWave(this.particles[i].rowIndex,
                                    this.particles[i].colIndex, 40, 20, 0, 1, false);
                        }
                    }
                }
            }
        }
    }

    public final void render(Graphics g) {
        if (!this.finished) {
            for (int i = 0; i < this.particles.length; ++i) {
                if (!this.particles[i].visible && this.images != null) {
                    if (this.imageMode == 0) {
                        if (this.images[0] != null) {
                            g.drawImage(this.images[0], this.particles[i].rowIndex + GameMidlet.gameCanvas.offsetX,
                                    this.particles[i].colIndex + GameMidlet.gameCanvas.offsetY, 0x14);
                        }
                    } else if (this.images[this.particles[i].pointY] != null) {
                        g.drawImage(this.images[this.particles[i].pointY], this.particles[i].rowIndex + GameMidlet.gameCanvas.offsetX,
                                this.particles[i].colIndex + GameMidlet.gameCanvas.offsetY, 0x14);
                    }
                }
            }
        }
    }
}
