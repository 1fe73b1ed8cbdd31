//矩形
public final class Rect
{

    short left;//左上角世界坐标
    short top;
    short right;
    short bottom;

    /**
     * Each int is narrowed to short, so values outside the short range wrap around.
     */
    public Rect(int x1, int y1, int x2, int y2) {
        left = (short) x1;
        top = (short) y1;
        right = (short) x2;
        bottom = (short) y2;
    }
}
