package unnamed;

/**
 * A row or column count of zero or less is derived from the child count. Children are placed
 * row-major: child i goes to row i / cols, column i % cols.
 */
public class GridLayout implements Layouter {

    int gapX;
    int gapY;
    
    int rows;
    int columns;
    
    public GridLayout() {
        this(1, 0, 0, 0);
    }
    
    public GridLayout(int rows, int columns) {
        this(rows, columns, 0, 0);
    }
    
    /**
     * When both counts are 0, one row is assumed, so the column count can be derived without
     * dividing by zero.
     */
    public GridLayout(int rows, int columns, int gapX, int gapY) {
        if (rows == 0 && columns == 0) {
            rows = 1;
        }
        this.rows = rows;
        this.columns = columns;
        this.gapX = gapX;
        this.gapY = gapY;
    }
    
    public void handleEvent(Widget target, Object event) {
        
    }

    public void layout(ViewContainer container) {
        int count = container.getChildCount();
        int numRows = rows;
        int numCols = columns;
        if (count == 0) {
            return;
        }
        if (numCols <= 0) {
            // Rounds up: 5 children in 2 rows gives 3 columns, and child 4 lands in row 1, column
            // 1.
            numCols = (count + numRows - 1) / numRows;
        } else if (numRows <= 0) {
            numRows = (count + numCols - 1) / numCols;
        }
        
        Rect padding = container.getPadding();
        int w = container.getWidth2() - padding.left - padding.right;
        int h = container.getHeight2() - padding.top - padding.bottom;
        // Integer division leaves any remainder unused at the right and bottom. For example, w=100
        // with 3 columns and a 5px gap gives cells of 30px.
        int cellW = (w - (numCols - 1) * gapX) / numCols;
        int cellH = (h - (numRows - 1) * gapY) / numRows;
        int childX = container.getX() + padding.left;
        int childY = container.getY() + padding.top;
        int cellX = 0;
        for (int col = 0; col < numCols; col++) {
            int cellY = 0;
            for (int row = 0; row < numRows; row++) {
                int idx = row * numCols + col;
                if (idx < count) {                    
                    container.getChild(idx).setBounds(childX + cellX, 
                            childY + cellY, cellW, cellH);
                }
                cellY += cellH + gapY;
            }
            cellX += cellW + gapX;
        }
    }

    /**
     * Every cell takes the size of the largest child's offset. For example, 3 columns with a
     * widest child of 40 and a 5px gap give 130 plus padding.
     */
    public Size measure(ViewContainer container) {
        int count = container.getChildCount();
        int numRows = rows;
        int numCols = columns;
        if (numRows <= 0) {
            numRows = (count + numCols - 1) / numCols;
        } else if (numCols <= 0) {
            numCols = (count + numRows - 1) / numRows;
        }
        
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < count; i++) {
            Widget child = container.getChild(i);
            Size size = child.getOffset();
            if (maxWidth < size.width) {
                maxWidth = size.width;
            }
            if (maxHeight < size.height) {
                maxHeight = size.height;
            }
        }
        Size result = new Size(
                maxWidth * numCols + (numCols - 1) * gapX, 
                maxHeight * numRows + (numRows - 1) * gapY);
        Rect padding = container.getPadding();
        result.width += padding.left + padding.right;
        result.height += padding.top + padding.bottom;
        return result;
    }

}
