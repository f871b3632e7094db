package unnamed;

public class GridLayout implements Layouter {

    int gapX;
    int gapY;
    
    int columns;
    int rows;
    
    public GridLayout() {
        this(1, 0, 0, 0);
    }
    
    public GridLayout(int columns, int rows) {
        this(columns, rows, 0, 0);
    }
    
    public GridLayout(int columns, int rows, int gapX, int gapY) {
        if (columns == 0 && rows == 0) {
            columns = 1;
        }
        this.columns = columns;
        this.rows = rows;
        this.gapX = gapX;
        this.gapY = gapY;
    }
    
    public void handleEvent(Widget target, Object event) {
        
    }

    public void layout(ViewContainer container) {
        int count = container.getChildCount();
        int numCols = columns;
        int numRows = rows;
        if (count == 0) {
            return;
        }
        if (numRows <= 0) {
            numRows = (count + numCols - 1) / numCols;
        } else if (numCols <= 0) {
            numCols = (count + numRows - 1) / numRows;
        }
        
        Rect padding = container.getPadding();
        int w = container.getWidth2() - padding.left - padding.right;
        int h = container.getHeight2() - padding.top - padding.bottom;
        int cellW = (w - (numRows - 1) * gapX) / numRows;
        int cellH = (h - (numCols - 1) * gapY) / numCols;
        int childX = container.getX() + padding.left;
        int childY = container.getY() + padding.top;
        int cellX = 0;
        for (int col = 0; col < numRows; col++) {
            int cellY = 0;
            for (int row = 0; row < numCols; row++) {
                int idx = row * numRows + col;
                if (idx < count) {                    
                    container.getChild(idx).setBounds(childX + cellX, 
                            childY + cellY, cellW, cellH);
                }
                cellY += cellH + gapY;
            }
            cellX += cellW + gapX;
        }
    }

    public Size measure(ViewContainer container) {
        int count = container.getChildCount();
        int numCols = columns;
        int numRows = rows;
        if (numCols <= 0) {
            numCols = (count + numRows - 1) / numRows;
        } else if (numRows <= 0) {
            numRows = (count + numCols - 1) / numCols;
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
                maxWidth * numRows + (numRows - 1) * gapX, 
                maxHeight * numCols + (numCols - 1) * gapY);
        Rect padding = container.getPadding();
        result.width += padding.left + padding.right;
        result.height += padding.top + padding.bottom;
        return result;
    }

}
