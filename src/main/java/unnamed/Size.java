/*
 * A mutable width and height pair, both 0 by default, used for measured and offset sizes; toString
 * gives "width,height", for example "40,20".
 */
package unnamed;

public class Size {

    public int width;

    public int height;

    public Size(int i, int j) {
        width = 0;
        height = 0;
        width = i;
        height = j;
    }

    public Size() {
        width = 0;
        height = 0;
    }

    public String toString() {
        return (new StringBuffer()).append(width).append(",").append(height)
                .toString();
    }
}
