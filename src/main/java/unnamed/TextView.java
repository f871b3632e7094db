/*
 * Shows wrapped text whose runs can be grouped into selectable links, and lets the user step
 * through them by key or tap. TextWrapper splits the text into runs, each carrying a line index, a
 * pixel width and a flag saying whether the next run continues the same group. paintContent lays
 * the runs out and records each run's screen position, which the pointer hit test and findNext and
 * findPrevious then read. Keys move the selection only among groups inside the enclosing
 * ScrollPanel's visible area. When no visible group is left, they return false so the container
 * can scroll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextView extends ViewContainer implements Focusable
{
    /**
     * Replaced on every setItems. needsLayout tells the next paint or getOffset to rewrap it at
     * the current width.
     */
    TextWrapper list;
    boolean fancyRender;
    ActorState selected;
    /**
     * next and previous cache the last neighbour found. lastNext and lastPrevious let handleKey
     * tell whether getHeadBounds or getTailBounds computed a fresher value since the last key.
     */
    ActorState next;
    ActorState previous;
    ActorState lastNext;
    ActorState lastPrevious;

    Callback listener;

    /**
     * Written as a side effect of getParentTop and read right after it by findNext and
     * findPrevious.
     */
    int parentHeight;


    public void setListener(Callback callback)
    {
        this.listener = callback;
    }

    public TextView()
    {
        this.fancyRender = true;
        this.list = new TextWrapper(getFont());
    }

    public TextView(boolean bl)
    {
        this.fancyRender = bl;
        this.list = new TextWrapper(getFont());
    }

    /**
     * Clears every selection reference because the old runs no longer belong to the new wrapper.
     */
    public void setItems(String text)
    {
        this.list = new TextWrapper(getFont());
        this.list.setText(text);
        this.selected = null;
        this.next = null;
        this.previous = null;
        this.lastNext = null;
        this.lastPrevious = null;
        this.needsLayout = true;

        requestFocus();
    }

    /**
     * Keys 10 and 11 move to the next or previous visible group. Keys 12 and 13 step through
     * scrollDelta and scrollDeltaAt, which always return 0, so they return false only when no
     * group was found. Key 14 reports activation with event 1001. Returning false for unhandled
     * keys leaves them to the container.
     */
    public boolean handleKey(int key)
    {
        switch (key)
        {
            // Only recomputes when next has not changed since the last press. A value set by
            // getHeadBounds is used as is.
            case 10:
            {
                if (this.next == this.lastNext)
                    this.next = findNext(this.selected);
                this.lastNext = this.next;

                if (this.next == null) return false;
                // findNext returns the current selection when the next group lies below the
                // visible area, so this hands the key back for scrolling.
                if (this.next == this.selected) return false;
                select(this.next);
            }
            break;

            case 11:
            {
                if (this.previous == this.lastPrevious)
                    this.previous = findPrevious(this.selected);
                this.lastPrevious = this.previous;

                if (this.previous == null) return false;
                if (this.previous == this.selected) return false;
                select(this.previous);
            }
            break;

            case 12:
                if (scrollDelta(0, 0) == 0 && this.previous == null) return false;
                break;

            case 13:
                if (scrollDeltaAt(0, 0) == 0 && this.next == null) return false;
                break;

            case 14:
                if (this.listener != null) this.listener.onEvent(1001, this);
                break;

            default:
                return false;
        }

        invalidate();
        return true;
    }

    protected boolean handleKeyReleased(int key)
    {
        return false;
    }

    /**
     * The old group is unhighlighted first. The selection is always stored as the first run of its
     * group, which is what isSelected and the bounds methods compare against.
     */
    private void select(ActorState st)
    {
        if (this.selected != null)
            setExpanded(this.selected, false);

        this.selected = findGroupStart(st);
        setExpanded(this.selected, true);
    }

    public void releaseFocus()
    {
        super.releaseFocus();
        if (this.selected != null)
            setExpanded(this.selected, false);

        this.selected = null;
        this.next = null;
        this.previous = null;
        this.lastNext = null;
        this.lastPrevious = null;
    }

    private void drawFocus(Graphics g)
    {
        if (isLocked() == false) return;
        g.setColor(getOutlineColor());
        g.drawRect(getX(), getY(), getWidth2(), getHeight2());
    }

    /**
     * Layout is deferred to the first paint after setItems, because the width is only known once
     * the view has been sized.
     */
    protected void paintContent(Graphics g)
    {
        if (this.needsLayout)
        {
            this.list.setWidth(getWidth2());
            this.list.layout();
            this.needsLayout = false;
        }

        drawFocus(g);

        g.setColor(getBackground());
        g.fillRect(getX(), getY(), getWidth2(), getHeight2());

        // clph is the bottom edge of the clip, not its height.
        final int clpy = g.getClipY();
        final int clph = clpy + g.getClipHeight();

        g.setFont(getFont());
        g.setColor(getTextColor());

        final int cnt = this.list.getRunCount();
        final int lineHeight = getFontHeight();
        int currentX, currentY = getY();
        int lastLevel = 0;
        currentX = getX();

        for (int i = 0; i < cnt; i++)
        {
            ActorState run = this.list.getRun(i);
            if (run.score != lastLevel)
            {
                currentY = getY() + lineHeight * run.score;
                currentX = getX();
                lastLevel = run.score;
            }

            // Stores the run's screen position for onPointerPressed and the visibility tests in
            // findNext and findPrevious. Runs outside the clip keep the position set here, but
            // their x does not advance.
            run.hp = (short) currentX;
            run.level = (short) currentY;

            if (currentY + lineHeight >= clpy)
            {
                // The loop ends once a run's y reaches a full view height below the clip bottom.
                // Runs between the clip bottom and that limit are still placed, just not drawn.
                if (currentY >= clph + getHeight2())
                    break;
                if (currentY < clph)
                {
                    if (this.fancyRender)
                    {
                        switch (run.type)
                        {
                            case 2:
                            case 3:
                            case 4:
                                // The hidden flag marks runs of the selected group, which
                                // setExpanded sets. Those runs are drawn highlighted, and other
                                // link runs are drawn underlined.
                                if (run.hidden)
                                {
                                    drawHighlighted(g, run, currentX, currentY);
                                }
                                else
                                {
                                    drawUnderlined(g, run, currentX, currentY);
                                }
                                break;

                            default:
                                drawItem(g, run, currentX, currentY);
                        }
                    }
                    else
                        drawItem(g, run, currentX, currentY);
                    // ticks is the run's pixel width, so the next run on the same line starts
                    // where this one ends.
                    currentX += run.ticks;
                }
            }
        }
        // Drawn again after the runs so the outline is not covered by the background fill painted
        // above.
        drawFocus(g);
    }

    /**
     * speed and direction pick the run's slice out of the wrapped text.
     */
    private void drawItem(Graphics g, ActorState st, int x, int y)
    {
        g.drawString(this.list.sliceText(st.speed, st.direction), x, y, Graphics.LEFT | Graphics.TOP);
    }

    private void drawUnderlined(Graphics g, ActorState st, int x, int y)
    {
        g.setColor(0x1478F4);
        g.drawString(this.list.sliceText(st.speed, st.direction), x, y, Graphics.LEFT | Graphics.TOP);

        int lineHeight = getFontHeight();
        g.drawLine(x, y + lineHeight - 2, x + st.ticks, y + lineHeight - 2);
        g.setColor(getTextColor());
    }

    private void drawHighlighted(Graphics g, ActorState st, int x, int y)
    {
        int lineHeight = getFontHeight();
        g.setColor(0x1478F4);
        g.fillRect(x, y, st.ticks, lineHeight);

        g.setColor(0x00ffffff);
        g.drawString(this.list.sliceText(st.speed, st.direction), x, y, Graphics.LEFT | Graphics.TOP);

        g.drawLine(x, y + lineHeight - 2, x + st.ticks, y + lineHeight - 2);
        g.setColor(getTextColor());
    }

    protected void onPointerPressed(int x, int y)
    {
        int lineHeight = getFontHeight();
        int run = 0;
        int level = 0;
        // line index of the pressed point, used as the start of the hit search
        if ((y - getY()) % lineHeight > 0)
            level = (y - getY()) / lineHeight - 1 + 1;
        else
            level = (y - getY()) / lineHeight - 1;

        for (int j = 0; j < this.list.getRunCount(); j++)
        {
            ActorState st = this.list.getRun(j);
            if (st.score == level)
            {
                run = j;
                break;
            }
        }

        for (int i = run; i < this.list.getRunCount(); i++)
        {
            ActorState st = this.list.getRun(i);
            if (x > st.hp && x < st.hp + st.ticks && y > st.level && y < st.level + lineHeight)
            {
                // Plain text runs are skipped, so the scan goes on to later runs whose boxes might
                // also match.
                if (isToggleable(st) == false) continue;
                if (isSelected(st))
                {
                    if (this.listener != null) this.listener.onEvent(1001, this);
                }
                else
                    select(st);
                break;
            }
        }
        invalidate();
    }

    private boolean isSelected(ActorState st)
    {
        if (this.selected != null)
        {
            ActorState l = findGroupStart(st);
            if (this.selected == l) return true;
        }
        return false;
    }

    /**
     * Walks forward while the previous run's dead flag is set, so every run of the group gets the
     * same hidden value.
     */
    private void setExpanded(ActorState st, boolean expanded)
    {
        st.hidden = expanded;
        boolean testMirror = st.dead;

        int pos = this.list.indexOfRun(st);
        ActorState t1 = null;

        if (pos != -1)
        {
            for (int i = pos + 1; i < this.list.getRunCount(); i++)
            {
                t1 = (ActorState) this.list.getRun(i);
                if (testMirror == false) return;
                t1.hidden = expanded;
                testMirror = t1.dead;
            }
        }
    }

    /**
     * Steps back while the preceding run's dead flag is set, because that flag means the run
     * continues into the next one. Returns the earliest run of the chain, or null for a run not in
     * the wrapper.
     */
    private ActorState findGroupStart(ActorState st)
    {
        ActorState prev = st;

        int pos = this.list.indexOfRun(st);
        ActorState t1 = null;

        if (pos != -1)
        {
            for (int i = pos - 1; i >= 0; i--)
            {
                t1 = (ActorState) this.list.getRun(i);
                if (t1.dead == false) return prev;
                prev = t1;
            }
        }
        else
            return null;
        return prev;
    }

    /**
     * When the group runs to the last run in the wrapper, the loop ends without its early return
     * and st itself is returned.
     */
    private ActorState findGroupEnd(ActorState st)
    {
        ActorState prev = st;

        int pos = this.list.indexOfRun(st);
        boolean testMirror = st.dead;
        ActorState t1 = null;

        if (pos != -1)
        {
            for (int i = pos + 1; i < this.list.getRunCount(); i++)
            {
                t1 = (ActorState) this.list.getRun(i);
                if (testMirror == false) return prev;
                prev = t1;
                testMirror = t1.dead;
            }
        }
        else
            return null;
        return st;
    }

    protected void onPointerReleased(int x, int y)
    {
    }

    /**
     * Finds the first ancestor with a non-zero size. With none, the width is the screen width
     * minus 20. A width equal to the screen width, or 15 less, loses 15. Any other width keeps its
     * gap to lastWidth, measured from the screen width minus 15: with screen 240, lastWidth 200
     * and width 180, that gives 240 - 15 - 20 = 205. The height follows the wrapped line count
     * plus 20 pixels.
     */
    public Size getOffset()
    {
        Size s = super.getOffset();
        Widget form = this;
        while (s != null && s.width == 0 && s.height == 0)
        {
            Widget p = form.getParent();
            if (p != null)
            {
                form = p;
                s = form.getSize();
            }
            else
                s = null;
        }
        if (s == null)
            s = new Size(BaseGameCanvas.screenWidth - 20, BaseGameCanvas.screenHeight);
        else if (s.width == BaseGameCanvas.screenWidth || s.width == BaseGameCanvas.screenWidth - 15)
            s.width -= 15;
        else
            s.width = BaseGameCanvas.screenWidth - 15 - (BaseGameCanvas.lastWidth - s.width);

        this.list.setWidth(s.width);
        if (this.needsLayout)
        {
            this.list.layout();
            this.needsLayout = false;
        }
        s.height = this.list.getLineCount() * getFontHeight() + 20;
        return s;
    }

    private boolean isToggleable(ActorState st)
    {
        if (st.type != 4 && st.type != 2 && st.type != 3) return false;
        return true;
    }

    /**
     * The box covers every line from the selected group's first run to its last run, at full view
     * width.
     */
    public Bounds getFocusBounds()
    {
        if (this.selected != null)
        {
            ActorState l = findGroupEnd(this.selected);
            int lineHeight = getFontHeight();
            int y = getY() + lineHeight * this.selected.score;
            return new Bounds(getX(), y, getWidth2(), lineHeight * (l.score - this.selected.score + 1));
        }
        return null;
    }

    /**
     * Also stores the result in next without touching lastNext, so the next key 10 press reuses
     * it. Returns null when the following group is not visible.
     */
    public Bounds getHeadBounds()
    {
        this.next = findNext(this.selected);
        if (this.next == this.selected) return null;
        if (this.next != null)
        {
            ActorState l = findGroupEnd(this.next);
            int lineHeight = getFontHeight();
            int y = getY() + lineHeight * this.next.score;
            return new Bounds(getX(), y, getWidth2(), lineHeight * (l.score - this.next.score + 1));
        }
        return null;
    }

    public Bounds getTailBounds()
    {
        this.previous = findPrevious(this.selected);
        if (this.previous == this.selected) return null;
        if (this.previous != null)
        {
            ActorState l = findGroupEnd(this.previous);
            int lineHeight = getFontHeight();
            int y = getY() + lineHeight * this.previous.score;
            return new Bounds(getX(), y, getWidth2(), lineHeight * (l.score - this.previous.score + 1));
        }
        return null;
    }

    /**
     * Climbs the parents until it finds a ScrollPanel. Its scroll offset is added to each run's
     * recorded y in the visibility tests.
     */
    private int getParentMargin()
    {
        Widget p = getParent();
        while (!(p instanceof ScrollPanel))
            p = p.getParent();
        if (p != null)
            return ((ScrollPanel) p).getScrollY();
        return 0;
    }

    private int getParentTop()
    {
        int y = 0;
        Widget p = getParent();
        while (!(p instanceof ScrollPanel))
            p = p.getParent();
        if (p != null)
        {
            y = p.getY();
            this.parentHeight = p.getHeight2();
        }
        return y;
    }

    /**
     * Visibility uses each run's recorded y plus the scroll margin plus one line height against
     * the ScrollPanel's top and bottom. Runs above the top are skipped. The first run past the
     * bottom ends the search and returns st. The first visible toggleable run yields its group
     * start. getParentTop has to run before parentMax is computed because it sets parentHeight.
     */
    protected ActorState findNext(ActorState st)
    {
        int margin = getParentMargin();
        int parentMin = getParentTop();
        int parentMax = parentMin + this.parentHeight;

        if (st == null)
        {
            for (int i = 0; i < this.list.getRunCount(); i++)
            {
                ActorState t1 = (ActorState) this.list.getRun(i);
                if (t1.level + margin + getFontHeight() < parentMin || t1 == st)
                    continue;
                if (t1.level + margin + getFontHeight() >= parentMax)
                    return st;
                if (isToggleable(t1))
                    return findGroupStart(t1);
            }
            return null;
        }
        int pos = this.list.indexOfRun(st);
        boolean testMirror = st.dead;
        ActorState t1 = null;

        // a selection below the visible area restarts the search from the top
        if (st.level + margin + getFontHeight() >= parentMax)
        {
            pos = -1;
            testMirror = false;
        }

        for (int i = pos + 1; i < this.list.getRunCount(); i++)
        {
            t1 = (ActorState) this.list.getRun(i);

            if (t1.level + margin + getFontHeight() < parentMin || t1 == st)
                continue;
            if (t1.level + margin + getFontHeight() >= parentMax)
                return st;

            // While testMirror is set, the runs still belong to the current group and are passed
            // over. Once a run ends the chain, the next toggleable run can match.
            if (testMirror)
                testMirror = t1.dead;
            else if (isToggleable(t1))
                return findGroupStart(t1);
        }
        return null;
    }

    /**
     * Mirrors findNext going backwards. A selection above the visible area restarts from the last
     * run, and reaching a run above the top returns st. With no selection, the scan runs from the
     * end and returns the group of the lowest visible toggleable run.
     */
    protected ActorState findPrevious(ActorState st)
    {
        int margin = getParentMargin();
        int parentMin = getParentTop();
        int parentMax = parentMin + this.parentHeight;

        if (st != null)
        {
            int pos = this.list.indexOfRun(st);

            // a selection above the visible area restarts the search from the bottom
            if (st.level + margin + getFontHeight() <= parentMin)
                pos = this.list.runs.size();

            ActorState t1 = null;
            for (int i = pos - 1; i >= 0; i--)
            {
                t1 = (ActorState) this.list.getRun(i);

                // The run is skipped when it starts below the bottom edge. Unlike findNext, this
                // test does not add a line height.
                if (t1.level + margin >= parentMax || t1 == st)
                    continue;
                if (t1.level + margin + getFontHeight() <= parentMin)
                    return st;
                if (isToggleable(t1))
                    return findGroupStart(t1);
            }
        }
        else
        {
            ActorState t1 = null;
            for (int i = this.list.runs.size() - 1; i >= 0; i--)
            {
                t1 = (ActorState) this.list.getRun(i);
                if (t1.level + margin < parentMax)
                {
                    if (t1.level + margin + getFontHeight() <= parentMin)
                        return st;
                    if (isToggleable(t1))
                        return findGroupStart(t1);
                }
            }
        }
        return null;
    }


    public void setScrollBottom(int key)
    {
        scrollDeltaAt(0, 0);
    }

    /**
     * Moves the selection to the next visible group and always returns 0, so callers must check
     * next to learn whether anything moved.
     */
    public int scrollDeltaAt(int x, int y)
    {
        this.next = findNext(this.selected);
        this.lastNext = this.next;
        if (this.next != null)
            select(this.next);
        return 0;
    }

    public int scrollDelta(int x, int y)
    {
        this.previous = findPrevious(this.selected);
        this.lastPrevious = this.previous;
        if (this.previous != null)
            select(this.previous);
        return 0;
    }

    /**
     * Passing null makes findNext return the first visible group from the top of the text.
     */
    public void setScrollTop(int key)
    {
        this.next = findNext(null);
        this.lastNext = this.next;
        if (this.next != null)
            select(this.next);
    }
}
