public final class MathUtil {

    /**
     * Sine of an angle in degrees, in 8.8 fixed point (256 is 1).
     */
    public static final int sin(int degrees) {
	return (int) (Math.sin(Math.toRadians(degrees)) * 256);
    }
}
