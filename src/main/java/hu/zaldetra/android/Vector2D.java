package hu.zaldetra.android;

/**
 * A point or a movement on the picture.
 */
public class Vector2D {
    public float x;
    public float y;

    public Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float GetLength() {
        return (float) Math.sqrt(x * x + y * y);
    }
}
