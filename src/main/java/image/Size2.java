/*
 * Immutable width and height; the rotating constructor swaps sides unless the angle is a multiple
 * of 180, and scaling returns new instances.
 */
package image;

public class Size2 {
    private final int width;
    private final int height;

    public Size2(final int width, final int height, int rotationDegrees) {
        // 0 or 180 keep the sides; 90, 270 or any other angle swap them, so 100x50 at 90 gives
        // 50x100.
        if (rotationDegrees % 180 == 0) {
            this.width = width;
            this.height = height;
        } else {
            // Rotated by a quarter turn, swap width and height
            this.width = height;
            this.height = width;
        }
    }
    
    public Size2(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public Size2 scale(final float scaleFactor) {
        // Casts truncate: 101x51 scaled by 0.5 gives 50x25.
        return new Size2((int) (width * scaleFactor), (int) (height * scaleFactor));
    }

    public Size2 scaleDown(final int scaleFactor) {
        // Integer division truncates, and a factor of 0 throws ArithmeticException.
        return new Size2(width / scaleFactor, height / scaleFactor);
    }

    @Override
    public String toString() {
        return new StringBuilder(9).append(width).append("x").append(height).toString();
    }
}
