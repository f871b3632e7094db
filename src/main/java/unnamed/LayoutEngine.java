/*
 * Lays out a tree of content nodes as positioned runs. A cursor held in an ItemState moves right
 * as text and inline items are placed, and it drops to a new line when the right limit is reached.
 * layoutNode dispatches on node type: text goes to layoutInline and from there to layoutText,
 * tables go to layoutBlock and layoutTable, and table cells go to layoutCentered, while other
 * nodes lay out their children through each child's own layout method. layoutText cuts text into
 * tokens with nextTokenLength, so links, e-mail addresses and phone numbers can become separately
 * styled runs. When state.enabled is false no runs are created and only the cursor moves, which is
 * how measureContent sizes table cells before they are placed.
 */
package unnamed;

import java.util.Vector;

public class LayoutEngine {
    // style id given to link, e-mail and phone runs; cycles through 1..125
    static byte bypassTokenLimit = 0;

    /**
     * Compares prefix against text at offset, folding only ASCII 'A' to 'Z' in text to lower case,
     * so prefix must already be lower case to match. It returns false when the prefix would run
     * past the end of text, and also for an empty prefix, because a zero-length match is rejected.
     */
    private static boolean regionMatchesIgnoreCase(String text, int offset, String prefix) {
        int length = prefix.length();

        if (offset + length > text.length()) {
            return false;
        }

        int matched;
        compare:
        {
            for (matched = 0; matched < length; ++matched) {
                char ch = text.charAt(offset + matched);

                // Adding 32 maps 'A'..'Z' onto 'a'..'z'. Every other character, including
                // non-ASCII letters, is compared unchanged.
                if (ch >= 'A' && ch <= 'Z') {
                    ch = (char) (ch + 32);
                }

                if (ch != prefix.charAt(matched)) {
                    break compare;
                }
            }

            // Only a full, non-empty match falls through to true.
            if (matched != length || matched <= 0) {
                break compare;
            }

            return true;
        }

        return false;
    }

    public static int urlLength(String text, int offset) {
        boolean isFullHttp = regionMatchesIgnoreCase(text, offset, "http://");
        boolean isWww = regionMatchesIgnoreCase(text, offset, "www.");
        boolean isWap = regionMatchesIgnoreCase(text, offset, "wap.");
        boolean isHttps = regionMatchesIgnoreCase(text, offset, "https://");

        if (!isFullHttp && !isWww && !isWap && !isHttps) {
            return 0;
        }

        int length = 0;

        if (isFullHttp) {
            length = "http://".length();
        } else if (isWww) {
            length = "www.".length();
        } else if (isWap) {
            length = "wap.".length();
        } else if (isHttps) {
            length = "https://".length();
        }

        int bound = text.length();

        while (offset + length < bound) {
            char ch = text.charAt(offset + length);

            if ((ch >= 'A' && ch <= 'Z') ||
                    (ch >= 'a' && ch <= 'z') ||
                    (ch >= '0' && ch <= '9')) {
                ++length;
            } else if ("!#$%&'()*+,-./:;=?@[\\]^_`{|}~".indexOf(ch) < 0) {
                break;
            } else {
                ++length;
            }
        }

        return length;
    }

    public static int emailLength(String text, int offset) {
        int position = 0;
        int bound = text.length();
        char ch = text.charAt(offset + position);

        boolean seenAt = false;
        boolean seenDomain = false;
        boolean seenDot = false;

        while ((ch >= '0' && ch <= '9') ||
                (ch >= 'A' && ch <= 'Z') ||
                (ch >= 'a' && ch <= 'z') ||
                ch == '@' ||
                ch == '_' ||
                ch == '.' ||
                ch == '-') {
            if (ch == '@' && seenAt) {
                return 0;
            }

            if (ch == '@') {
                seenAt = true;
            } else if (seenAt) {
                seenDomain = true;
            }

            if (ch == '.' && seenAt) {
                // The previous character is always inside the scan here: an '@' was processed at
                // an earlier position, so position is at least 1.
                if (text.charAt(offset + position - 1) == '@') {
                    return 0;
                }

                seenDot = true;
            }

            ++position;

            // Stops at the end of text without reading past it; the last character has already
            // been counted.
            if (offset + position >= bound) {
                break;
            }

            ch = text.charAt(offset + position);
        }

        // seenDomain is set by any character after the '@', the dot included.
        if (!seenAt || !seenDomain || !seenDot) {
            return 0;
        }

        return position;
    }

    /**
     * Counts consecutive ASCII letters from offset. It returns 0 when the first character is not a
     * letter, which leaves digits, spaces and non-Latin letters to the caller's one-character
     * fallback. Like emailLength, it reads the first character without a bound check.
     */
    public static int wordLength(String text, int offset) {
        int length = 0;
        int bound = text.length();
        char ch = text.charAt(offset + length);

        while ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
            ++length;

            if (offset + length >= bound) {
                break;
            }

            ch = text.charAt(offset + length);
        }

        return length;
    }

    public static int phoneNumberLength(String text, int offset) {
        int length = 0;
        int bound = text.length();
        // The first '.' and '@' at or after offset are found up front. The run can hold only
        // digits and hyphens, so either index equals offset + length exactly when that character
        // comes right after the run.
        int dot = text.indexOf(".", offset);
        int at = text.indexOf("@", offset);
        char ch = text.charAt(offset + length);

        while ((ch >= '0' && ch <= '9') || ch == '-') {
            ++length;

            if (offset + length >= bound) {
                break;
            }

            if (ch == '-' && text.charAt(offset + length) == '-') {
                break;
            }

            ch = text.charAt(offset + length);
        }

        // A first character that is neither a digit nor '-' leaves length at 0, which this check
        // rejects.
        if (length <= 5 || length >= 15 || dot == offset + length || at == offset + length) {
            return 0;
        }

        return length;
    }

    public static int detectType(String text) {
        if (text == null || text.length() == 0) {
            return 0;
        }

        if (urlLength(text, 0) > 0) {
            return 1;
        }

        if (emailLength(text, 0) > 0) {
            return 3;
        }

        if (phoneNumberLength(text, 0) > 0) {
            return 2;
        }

        return 0;
    }

    /**
     * Returns how many characters from offset form the next layout token and records its kind in
     * tokenState: 5 for a link, 4 for e-mail, 3 for phone, 0 for plain. It returns 0 only for null
     * text, for an offset at or past upperBound, or for a NUL character, which layoutText treats
     * as the end. Every other character yields at least 1, so callers always advance.
     */
    int nextTokenLength(String text, int upperBound, int offset, TypedValue tokenState) {
        if (text == null) {
            return 0;
        }

        if (offset >= upperBound) {
            return 0;
        }

        char ch = text.charAt(offset);

        if (ch == 0) {
            return 0;
        }

        tokenState.setType((byte) 0);

        // 19968..40959 is the CJK Unified Ideographs block, U+4E00..U+9FFF. Each such character is
        // a separate plain token, so a line can wrap between any two of them.
        if (ch >= 19968 && ch <= 40959) {
            return 1;
        }

        // The order matters: link, then e-mail, then phone, then word. A digit run is tried as an
        // e-mail address before it is tried as a phone number.
        int length = urlLength(text, offset);

        if (length > 0) {
            tokenState.setType((byte) 5);

            return length;
        }

        length = emailLength(text, offset);

        if (length > 0) {
            tokenState.setType((byte) 4);

            return length;
        }

        length = phoneNumberLength(text, offset);

        if (length > 0) {
            tokenState.setType((byte) 3);

            return length;
        }

        length = wordLength(text, offset);

        if (length > 0) {
            return length;
        }

        return 1;
    }

    /**
     * Returns a run over text from start up to but not including end, or null when that range is
     * empty, reversed, negative or past the end of text. Callers stop laying out on null. The
     * offsets are cast to short.
     */
    Selectable createSpan(String text, int start, int end, TextBuffer owner) {
        Selectable span = null;

        if (text != null && text.length() >= end && start >= 0 && start < end) {
            span = new Selectable(text, (short) start, (short) end, owner);
        }

        return span;
    }

    Selectable createSpanFor(String text, ContentNode owner) {
        return new Selectable(text, owner);
    }

    /**
     * Places a TextBuffer's value as runs, wrapping to new lines at token boundaries and
     * hard-wrapping any token wider than a line. The pen x is state.left, the line's left edge
     * state.bottom, the right limit state.index, the line top state.top, and state.right the
     * lowest bottom reached on the line; a new line starts at state.right plus getLeading(). Plain
     * tokens merge into one pending run until something fails to fit. Link, e-mail and phone
     * tokens outside an anchor get runs of their own, tagged with bypassTokenLimit. Runs are
     * appended to findChildList() and, when present, findChildNodes().
     */
    void layoutText(ItemState state, TextBuffer text) {
        ContentNode parent = text.getParent();

        byte modeToggle = 1; // 0 = the whole text becomes one run without wrapping

        if (parent != null) {
            if (parent.getType() == 3 && parent.hasSpecialAttr()) {
                modeToggle = 0;
            }
        }

        String value = text.getValue();

        if (value == null) {
            return;
        }

        // When an anchor is found, typed tokens are handled like plain text: they merge with their
        // neighbours and get no style id.
        ContentNode parentNode = text.findAnchor();

        int totalLength = value.length();
        FontStyle font = text.findStyle();
        Vector spans = text.findChildList();

        // For empty text, or when no font or run list is found, nothing is laid out and the cursor
        // does not move.
        if (totalLength > 0 && font != null && spans != null) {
            Vector subspans = text.findChildNodes();
            Selectable currentRun = null;

            int pending = 0;
            // currentLength is the offset of the first character not yet emitted as a run, and
            // consumed counts the characters pending after it. Together they define the next run,
            // text[currentLength, currentLength + consumed).
            int currentLength = 0;
            int consumed = 0;

            // This is a shared object, and its type is overwritten for every token.
            TypedValue tokenState = HtmlConstants.rootBuffer;

            // altBase is where the pen would stand if the pending characters were already placed:
            // state.left plus their width.
            int altBase = state.left;

            // Single-run mode: the whole value becomes one run that starts at the cursor however
            // wide it is, the cursor moves past it, and no line is broken.
            if (modeToggle == 0) {
                if (state.enabled) {
                    currentRun = createSpan(value, currentLength, currentLength + totalLength, text);

                    if (currentRun == null) {
                        return;
                    }
                }

                long altWidth = 0;

                for (consumed = 0; consumed < totalLength; ++consumed) {
                    altWidth += HtmlGraphics.charWidth(value.charAt(consumed), HtmlConstants.colorParser, font);

                    if (altBase + altWidth > state.index) {
                        break;
                    }
                }

                int altSize = HtmlGraphics.stringWidth(value, currentLength, currentLength + totalLength, font);

                if (state.enabled) {
                    currentRun.setBounds(state.left, state.top, altSize, HtmlConstants.colorParser.height);

                    spans.addElement(currentRun);

                    if (subspans != null) {
                        subspans.addElement(currentRun);
                    }
                }

                state.left += altSize;

                // This raises the line bottom when the run is taller than anything placed on the
                // line so far. The same step follows every run placed below.
                if (state.top + HtmlConstants.colorParser.height > state.right) {
                    state.right = state.top + HtmlConstants.colorParser.height;
                }

                return;
            }

            int index;
            int lineOffset;
            int localTotal;
            int target;
            int nextWidth;
            int carry;

            // Each pass handles one token, text[index, index + lineOffset).
            for (index = 0; index < totalLength; index += lineOffset) {
                tokenState.setType((byte) 0);

                lineOffset = nextTokenLength(value, totalLength, index, tokenState);

                if (lineOffset == 0) {
                    break;
                }

                // The id changes once per typed token. So every run cut from one link shares an
                // id, while consecutive links get different ids.
                if (tokenState.getType() != 0) {
                    ++bypassTokenLimit;

                    if (bypassTokenLimit >= 126) {
                        bypassTokenLimit = 1;
                    }
                }

                localTotal = 0;
                target = -1;

                // localTotal becomes the token's width. target becomes the index, inside the
                // token, of the first character that would cross the right limit, or stays -1 if
                // none does.
                for (nextWidth = 0; nextWidth < lineOffset; ++nextWidth) {
                    localTotal += HtmlGraphics.charWidth(value.charAt(nextWidth + index), HtmlConstants.colorParser, font);

                    if (target == -1 && altBase + localTotal > state.index) {
                        target = nextWidth;
                    }
                }

                // A token that ends strictly left of the limit joins the pending run, unless it is
                // a typed token outside an anchor. Example with 10-wide characters, left edge 0
                // and limit 50: "ab" and " " become pending, leaving altBase at 30. "cd" would end
                // exactly at 50, so "ab " is emitted first and "cd" is then placed after it on the
                // same line.
                if (altBase + localTotal < state.index && (tokenState.getType() == 0 || parentNode != null)) {
                    consumed += lineOffset;
                    altBase += localTotal;

                    continue;
                }

                // The pending plain run is emitted before any token that does not simply join it.
                // This way the token starts at a settled cursor, and typed tokens never share a
                // run with earlier text.
                if (consumed > 0) {
                    if (state.enabled) {
                        currentRun = createSpan(value, currentLength, currentLength + consumed, text);

                        if (currentRun == null) {
                            return;
                        }
                    }

                    nextWidth = HtmlGraphics.stringWidth(value, currentLength, currentLength + consumed, font);

                    if (state.enabled) {
                        currentRun.setBounds(state.left, state.top, nextWidth, HtmlConstants.colorParser.height);

                        spans.addElement(currentRun);

                        if (subspans != null) {
                            subspans.addElement(currentRun);
                        }
                    }

                    currentLength += consumed;
                    consumed = 0;

                    state.left += nextWidth;
                    altBase = state.left;

                    if (state.top + HtmlConstants.colorParser.height > state.right) {
                        state.right = state.top + HtmlConstants.colorParser.height;
                    }
                }

                // The token crosses the limit, so the line breaks. If the token is wider than a
                // whole line and at least its first character fits, the characters before target
                // are first emitted on the current line; otherwise the whole token moves to the
                // next line.
                if (altBase + localTotal > state.index) {
                    if (localTotal > state.index - state.bottom && target > 0) {
                        carry = target;

                        if (state.enabled) {
                            if (tokenState.getType() != 0 && parentNode == null) {
                                currentRun = createSpan(value, currentLength, currentLength + carry, text);

                                if (currentRun != null) {
                                    currentRun.setStyle(bypassTokenLimit);
                                }
                            } else {
                                currentRun = createSpan(value, currentLength, currentLength + carry, text);
                            }

                            if (currentRun == null) {
                                return;
                            }
                        }

                        nextWidth = HtmlGraphics.stringWidth(value, currentLength, currentLength + carry, font);

                        if (state.enabled) {
                            currentRun.setBounds(state.left, state.top, nextWidth, HtmlConstants.colorParser.height);

                            spans.addElement(currentRun);

                            if (subspans != null) {
                                subspans.addElement(currentRun);
                            }
                        }

                        currentLength += carry;
                        consumed = 0;

                        // localTotal keeps the width of the token's characters that have not been
                        // emitted yet.
                        localTotal -= nextWidth;
                    }

                    state.left = state.bottom;
                    altBase = state.left;

                    if (state.top + HtmlConstants.colorParser.height > state.right) {
                        state.right = state.top + HtmlConstants.colorParser.height;
                    }

                    // A wrapped line starts below the tallest item of the finished line plus the
                    // leading. state.right is reset so the new line's bottom grows from its own
                    // top.
                    state.top = state.right + getLeading();
                    state.right = state.top;
                }

                // Places the token's remaining characters one at a time from currentLength. It
                // hard-wraps inside the token whenever the next character would pass the limit and
                // something is already pending. A character that cannot fit even on an empty line
                // is placed anyway, so the loop always makes progress.
                long accumulated = index + lineOffset;
                long lineWidth = 0;
                carry = currentLength;

                while (carry < accumulated) {
                    lineWidth += HtmlGraphics.charWidth(value.charAt(carry), HtmlConstants.colorParser, font);

                    if (lineWidth + state.left > state.index && consumed > 0) {
                        if (state.enabled) {
                            if (tokenState.getType() != 0 && parentNode == null) {
                                currentRun = createSpan(value, currentLength, currentLength + consumed, text);

                                if (currentRun != null) {
                                    currentRun.setStyle(bypassTokenLimit);
                                }
                            } else {
                                currentRun = createSpan(value, currentLength, currentLength + consumed, text);
                            }

                            if (currentRun == null) {
                                return;
                            }
                        }

                        nextWidth = HtmlGraphics.stringWidth(value, currentLength, currentLength + consumed, font);

                        if (state.enabled) {
                            currentRun.setBounds(state.left, state.top, nextWidth, HtmlConstants.colorParser.height);

                            spans.addElement(currentRun);

                            if (subspans != null) {
                                subspans.addElement(currentRun);
                            }
                        }

                        currentLength += consumed;
                        consumed = 0;

                        localTotal -= nextWidth;
                        lineWidth = 0;
                        // carry is stepped back so the character that triggered the wrap is
                        // measured again on the new line.
                        --carry;

                        state.left = state.bottom;
                        altBase = state.left;

                        if (state.top + HtmlConstants.colorParser.height > state.right) {
                            state.right = state.top + HtmlConstants.colorParser.height;
                        }

                        state.top = state.right + getLeading();
                        state.right = state.top;
                    } else {
                        ++consumed;
                    }

                    ++carry;
                }

                // A typed token is emitted at once so it never merges with the text that follows.
                // A plain token's characters stay pending, and only altBase moves past them.
                if (consumed > 0 && tokenState.getType() != 0) {
                    if (state.enabled) {
                        if (tokenState.getType() != 0 && parentNode == null) {
                            currentRun = createSpan(value, currentLength, currentLength + consumed, text);

                            if (currentRun != null) {
                                currentRun.setStyle(bypassTokenLimit);
                            }
                        } else {
                            currentRun = createSpan(value, currentLength, currentLength + consumed, text);
                        }

                        if (currentRun == null) {
                            return;
                        }
                    }

                    nextWidth = HtmlGraphics.stringWidth(value, currentLength, currentLength + consumed, font);

                    if (state.enabled) {
                        currentRun.setBounds(state.left, state.top, nextWidth, HtmlConstants.colorParser.height);

                        spans.addElement(currentRun);

                        if (subspans != null) {
                            subspans.addElement(currentRun);
                        }
                    }

                    currentLength += consumed;
                    consumed = 0;

                    state.left += nextWidth;
                    altBase = state.left;

                    if (state.top + HtmlConstants.colorParser.height > state.right) {
                        state.right = state.top + HtmlConstants.colorParser.height;
                    }
                } else {
                    altBase += localTotal;
                }
            }

            // Emits the plain text still pending after the last token; the cursor ends just after
            // it on the last line.
            if (consumed > 0) {
                if (state.enabled) {
                    if (tokenState.getType() != 0 && parentNode == null) {
                        currentRun = createSpan(value, currentLength, currentLength + consumed, text);

                        if (currentRun != null) {
                            currentRun.setStyle(bypassTokenLimit);
                        }
                    } else {
                        currentRun = createSpan(value, currentLength, currentLength + consumed, text);
                    }

                    if (currentRun == null) {
                        return;
                    }
                }

                carry = HtmlGraphics.stringWidth(value, currentLength, currentLength + consumed, font);

                if (state.enabled) {
                    currentRun.setBounds(state.left, state.top, carry, HtmlConstants.colorParser.height);

                    spans.addElement(currentRun);

                    if (subspans != null) {
                        subspans.addElement(currentRun);
                    }
                }

                state.left += carry;

                if (state.top + HtmlConstants.colorParser.height > state.right) {
                    state.right = state.top + HtmlConstants.colorParser.height;
                }
            }

            return;
        }
    }

    /**
     * Returns the vertical gap added between wrapped lines, read from HtmlConstants on each call.
     */
    int getLeading() {
        return HtmlConstants.leading;
    }

    /**
     * Uses tokenState's value as a cursor into spans. Starting there, it copies into runs (cleared
     * first) the consecutive spans whose Y equals the first one's, and advances the cursor past
     * them. It stops at limit or at the first span on another row. It returns false when the
     * cursor is already at limit, is past the end of the list, or points at null.
     */
    boolean collectRun(Vector spans, TypedValue tokenState, int limit, Vector runs) {
        Selectable run;
        long currentY;

        if (spans == null || tokenState.getValue() == limit || runs == null) {
            return false;
        }

        if (tokenState.getValue() >= spans.size()) {
            return false;
        }

        run = (Selectable) spans.elementAt(tokenState.getValue());

        if (run == null) {
            return false;
        }

        currentY = run.getY();

        runs.removeAllElements();

        while (tokenState.getValue() != limit) {
            run = (Selectable) spans.elementAt(tokenState.getValue());

            if (run == null) {
                continue;
            }

            if (currentY != run.getY()) {
                break;
            }

            runs.addElement(run);

            tokenState.setValue(tokenState.getValue() + 1);
        }

        return runs.size() != 0;
    }

    /**
     * Shifts each row of runs in node's findChildNodes() list horizontally. Alignment 4 moves a
     * row so its last run ends at right, 16 centres the row's extent between left and right, and
     * any other value leaves the runs where they were placed. A row is a maximal group of
     * consecutive runs with equal Y, collected with HtmlConstants.textBuffer as a shared cursor.
     * Rows that already reach right are not moved.
     */
    void alignRow(byte alignment, int left, int right, ContentNode node) {
        Vector spans = node.findChildNodes();

        if (spans == null) {
            return;
        }

        Vector rowRuns = null;

        byte normalizedAlignment = alignment;

        if (normalizedAlignment == 4 || normalizedAlignment == 16) {
            rowRuns = new Vector(32);

            if (rowRuns == null) {
                return;
            }

            int i = 0;
            int count = spans.size();

            while (i < count) {
                rowRuns.removeAllElements();

                HtmlConstants.textBuffer.setValue(i);

                if (!collectRun(spans, HtmlConstants.textBuffer, count, rowRuns)) {
                    return;
                }

                // The next row is collected starting from the first span after this one.
                i = HtmlConstants.textBuffer.getValue();

                if (rowRuns.size() == 0) {
                    continue;
                }

                Selectable firstRun = (Selectable) rowRuns.elementAt(0);
                Selectable lastRun = (Selectable) rowRuns.elementAt(rowRuns.size() - 1);

                if (firstRun == null || lastRun == null) {
                    return;
                }

                if (normalizedAlignment == 4) {
                    if (lastRun.getX() + lastRun.getWidth() < right) {
                        // Example: with right at 100 and the last run ending at 60, every run in
                        // the row moves by 40.
                        int delta = right - (lastRun.getX() + lastRun.getWidth());
                        int runCount = rowRuns.size();

                        for (int j = 0; j < runCount; ++j) {
                            Selectable adjust = (Selectable) rowRuns.elementAt(j);

                            if (adjust != null) {
                                adjust.shiftX(delta);
                            }
                        }
                    }
                } else if (normalizedAlignment == 16 && lastRun.getX() + lastRun.getWidth() < right) {
                    // The row's extent runs from firstRun's x to lastRun's right edge, and the
                    // spare width is halved. Example: left 0, right 100, row from 10 to 70: the
                    // extent is 60 and the spare width 40, so the row should start at 20 and delta
                    // is 10.
                    int delta = (left + (((right - left) - (lastRun.getX() + lastRun.getWidth() - firstRun.getX())) >> 1)) - firstRun.getX();
                    int runCount = rowRuns.size();

                    for (int j = 0; j < runCount; ++j) {
                        Selectable adjust = (Selectable) rowRuns.elementAt(j);

                        if (adjust != null) {
                            adjust.shiftX(delta);
                        }
                    }
                }
            }

            {
                return;
            }
        }
    }

    /**
     * Groups the container's consecutive runs by equal Y and passes each group's tallest height to
     * extendBottom on every run of that group. Runs must be listed in row order: a Y value that
     * comes back after a different one starts a new group. Null entries are skipped.
     */
    void normalizeRowHeights(ItemSelector container) {
        if (container == null) {
            return;
        }

        Vector spans = container.getItems();

        if (spans == null) {
            return;
        }

        Selectable run = null;
        int currentY = 0;
        int currentHeight = 0;

        int blockStart = spans.size();
        int blockEnd = blockStart;

        if (blockStart > 0) {
            run = (Selectable) spans.elementAt(0);

            if (run != null) {
                currentY = run.getY();
                blockStart = 0;
                currentHeight = run.getHeight();
                blockEnd = blockStart;
            }
        }

        int count = spans.size();

        for (int index = 0; index < count; ++index) {
            run = (Selectable) spans.elementAt(index);

            if (run == null) {
                continue;
            }

            int y = run.getY();

            // currentHeight tracks the tallest run in the current group; the first run of each
            // group seeds it when the group starts.
            if (y == currentY && currentHeight < run.getHeight()) {
                currentHeight = run.getHeight();
            }

            if (y != currentY) {
                // The finished group spans blockStart to blockEnd inclusive. This loop covers
                // every run but the one at blockEnd, and the separate call below covers that run.
                for (int clearIndex = blockStart; clearIndex != blockEnd; ++clearIndex) {
                    Selectable clearRun = (Selectable) spans.elementAt(clearIndex);

                    if (clearRun != null) {
                        clearRun.extendBottom(currentHeight);
                    }
                }

                if (blockEnd != count) {
                    Selectable boundaryRun = (Selectable) spans.elementAt(blockEnd);

                    if (boundaryRun != null) {
                        boundaryRun.extendBottom(currentHeight);
                    }
                }

                // The run at index opens the next group.
                blockEnd = index;
                blockStart = index;

                if (blockStart != count) {
                    Selectable nextRun = (Selectable) spans.elementAt(blockStart);

                    if (nextRun != null) {
                        currentY = nextRun.getY();
                        currentHeight = nextRun.getHeight();
                    }
                }
            } else {
                blockEnd = index;
            }
        }

        // The final group is never closed inside the loop, so it gets the same treatment here.
        if (blockStart != count) {
            for (int index = blockStart; index != blockEnd; ++index) {
                Selectable tailRun = (Selectable) spans.elementAt(index);

                if (tailRun != null) {
                    tailRun.extendBottom(currentHeight);
                }
            }

            if (blockEnd != count) {
                Selectable boundaryRun = (Selectable) spans.elementAt(blockEnd);

                if (boundaryRun != null) {
                    boundaryRun.extendBottom(currentHeight);
                }
            }
        }
    }

    /**
     * Lays out one node at the cursor held in state, dispatching on getType(). Types 26, 14 and 16
     * go to layoutInline, layoutBlock and layoutCentered, and types 7 and 19 are handled here.
     * Every other node lays out its children in order through their layout method, passing this
     * engine. Around the children it may start and end lines, set the alignment in state.kind, and
     * align the rows of block nodes. It records the node's Bounds from the line where it starts to
     * where the cursor ends.
     */
    void layoutNode(ItemState state, ContentNode node) {
        if (node == null) {
            return;
        }

        byte kind = node.getType();

        if (kind == 26) {
            layoutInline(state, (TextBuffer) node);

            return;
        }

        // A type-29 node inside a container is laid out only when its hide id is positive and the
        // container's flag for that id is set; otherwise it takes no space. Without a container it
        // is laid out normally.
        if (kind == 29) {
            ItemSelector container = node.findContainer();

            if (container != null) {
                int id = node.getHideId();

                if (id <= 0 || !container.getFlag(id)) {
                    return;
                }
            }
        }

        boolean ownsLevel = false;
        Vector level = node.getChildCache();

        if (level != null) {
            level.removeAllElements();
        }

        byte savedMode = state.kind;
        Bounds bounds = node.getBounds();
        Vector children = node.getChildren();

        // Types 14 and 16 get their boxes from layoutBlock and layoutTable, so their origin is not
        // set here.
        if (bounds != null && node.getType() != 14 && node.getType() != 16) {
            bounds.x = state.bottom;
            bounds.y = state.top;
        }

        // Type 7 ends the current line: the next item starts at the left edge, just below the
        // tallest item so far and with no leading. No children are laid out.
        if (kind == 7) {
            state.left = state.bottom;
            state.top = state.right;
            state.right = state.top;

            return;
        }

        // Type 19 takes a full-width box, ruleGap high, at the start of a new line, then leaves
        // the cursor ruleGap + 1 below that line's bottom. Without bounds it only ends the line.
        if (kind == 19) {
            state.left = state.bottom;
            state.top = state.right;
            state.right = state.top;

            if (bounds != null) {
                bounds.x = state.bottom;
                bounds.y = state.right;

                state.top = state.right + HtmlConstants.ruleGap;
                state.right = state.top;

                bounds.width = state.index - state.bottom;
                bounds.height = HtmlConstants.ruleGap;

                state.top = state.top + 1;
                state.right = state.top;
            }

            return;
        }

        ownsLevel = false;

        // An inline-typed node whose first child is not inline, and which lacks the special
        // attribute, takes its own lines. It starts on a new line after a gap that depends on its
        // type (blockGap for 5, none for 30, paragraphGap otherwise) and ends with a line break
        // after its children.
        if (node.isInlineType() && children != null && children.size() >= 1
                && !((ContentNode) children.elementAt(0)).isInlineType() && !node.hasSpecialAttr()) {
            ownsLevel = true;
        }

        if (ownsLevel) {
            state.left = state.bottom;
            if (kind == 5) {
                state.top = state.right + HtmlConstants.blockGap;
            } else if (kind == 30) {
                state.top = state.right + 0;
            } else {
                state.top = state.right + HtmlConstants.paragraphGap;
            }
            state.right = state.top;
        }

        if (kind == 14) {
            layoutBlock(state, node);

            return;
        }

        if (kind == 16) {
            layoutCentered(state, node);

            return;
        }

        // Children inherit the caller's alignment unless this node sets its own; the caller's
        // value is restored after the children.
        state.kind = node.align != 0 ? node.align : savedMode;

        if (children != null) {
            int count = children.size();
            for (int index = 0; index < count; ++index) {
                ContentNode child = (ContentNode) children.elementAt(index);

                if (child != null) {
                    child.layout(state, this);
                }
            }
        }

        // Block nodes align the rows their children produced between the line's left edge and the
        // right limit.
        if (node.isBlockType()) {
            alignRow(state.kind, state.bottom, state.index, node);
        }

        state.kind = savedMode;

        if (level != null) {
            level.removeAllElements();
        }

        // A node with the special attribute also ends with a line break, even when it did not
        // start on one.
        if (ownsLevel || node.hasSpecialAttr()) {
            if (node.getType() == 5) {
                state.left = state.bottom;
                state.top = state.right + HtmlConstants.blockGap;
                state.right = state.top;
            } else if (node.getType() == 30) {
                state.top = state.right + 0;
            } else {
                state.left = state.bottom;
                state.top = state.right;
                state.right = state.top;
            }
        }

        // Types 15 and 31 always end their line after their children, so the next sibling starts
        // on a new line.
        if (kind == 15 || kind == 31) {
            state.left = state.bottom;
            state.top = state.right;
            state.right = state.top;
        }

        // The box spans the full line width. Its height reaches down to state.top, which includes
        // the last line only if a line break has already moved the top below it.
        if (bounds != null && kind != 14 && kind != 16) {
            bounds.width = state.index - state.bottom;
            bounds.height = state.top - bounds.y;
        }

        // Type 3 reserves getFootspace() units below itself: the line top and bottom both move
        // down by that amount, and its box grows by the same amount.
        if (kind == 3) {
            int footspace = node.getFootspace();

            if (footspace > 0) {
                state.top = state.top + footspace;
                state.right = state.right + footspace;

                if (bounds != null) {
                    bounds.height += footspace;
                }
            }
        }
    }

    /**
     * Places a non-block TextBuffer as one box-sized item; block buffers go to layoutText instead.
     * The container writes the item's size for the buffer's key into the shared
     * HtmlConstants.colorParser. The item stays on the current line if it fits before the right
     * limit. Otherwise it starts a new line at the left edge, without leading, even when it is
     * wider than the line. A run is created and appended only when state.enabled is true.
     */
    void layoutInline(ItemState state, TextBuffer text) {
        if (text == null) {
            return;
        }

        if (text.isBlock()) {
            layoutText(state, text);

            return;
        }

        String value = text.getKey();

        if (value == null) {
            return;
        }

        Vector spans = text.findChildNodes();
        ItemSelector container = text.findContainer();

        if (container == null) {
            return;
        }

        Vector targetSpans = text.findChildList();

        if (targetSpans == null) {
            return;
        }

        Bounds box = null;
        box = HtmlConstants.colorParser;

        if (container.canScroll()) {
            container.fillBounds(text.getKey(), box, true);
        } else {
            container.fillBounds(text.getKey(), box, false);
        }

        Selectable run = null;

        if (state.enabled) {
            run = createSpanFor(text.getKey(), text);

            if (run == null) {
                return;
            }
        }

        // Example: left edge 0, limit 100, cursor at 70. A 30-wide box fits, since 70 + 30 <= 100,
        // and ends at 100; a 40-wide box moves to x 0 on the next line.
        if (box.width + state.left <= state.index) {
            if (run != null) {
                run.setBounds(state.left, state.top, box.width, box.height);
            }

            state.left += box.width;

            if (state.top + box.height > state.right) {
                state.right = state.top + box.height;
            }
        } else if (box.width <= state.index - state.bottom && box.height >= 1) {
            state.left = state.bottom;
            state.top = state.right;

            if (run != null) {
                run.setBounds(state.left, state.top, box.width, box.height);
            }

            state.left += box.width;
            // On a new line, the line bottom becomes the item's bottom directly; on the current
            // line, it is only ever raised.
            state.right = state.top + box.height;
        } else {
            state.left = state.bottom;
            state.top = state.right;

            if (run != null) {
                run.setBounds(state.left, state.top, box.width, box.height);
            }

            state.left += box.width;
            state.right = state.top + box.height;
        }

        if (state.enabled) {
            targetSpans.addElement(run);

            if (spans != null) {
                spans.addElement(run);
            }
        }
    }

    /**
     * Lays out a type-14 node as a table. A copy of state lays out the type-27 children that come
     * before the first row, and only its vertical position is copied back. In measuring mode only
     * the table height from layoutTable is added. Otherwise the table's box starts at the cursor
     * x, layoutTable sizes and positions every cell, and the children are laid out into those
     * cells. The cursor then moves to the left edge just below the table, and the saved left edge
     * and right limit are put back.
     */
    void layoutBlock(ItemState state, ContentNode node) {
        if (node == null) {
            return;
        }

        // The right limit shrinks by 2 before anything is measured, so the table and its cells are
        // sized 2 short of the caller's limit.
        state.index -= 2;

        ItemState probe = state.copy();
        layoutPending(probe, node);

        state.top = probe.top;
        state.right = probe.right;

        // Measuring mode: the table's height is added below the line top without laying the
        // children out into their cells.
        if (!state.enabled) {
            state.right = layoutTable(node, state.left, state.top, state.index);
            state.top = state.right;

            return;
        }

        int left = state.bottom;
        int right = state.index;

        // The table's left edge becomes the cursor x for the duration of the layout, and the saved
        // value is put back at the end.
        state.bottom = state.left;

        Bounds bounds = node.ensureBounds();

        bounds.x = state.bottom;
        bounds.y = state.top;
        bounds.width = state.index - state.bottom;
        bounds.height = layoutTable(node, state.left, state.top, state.index) - state.top;

        layoutChildren(state, node);

        state.top = bounds.y + bounds.height;
        state.right = state.top;
        state.left = left;
        state.bottom = left;
        state.index = right;
    }

    /**
     * Lays out, in order, the node's type-27 children that come before its first type-15 child.
     * Other children in that stretch are skipped, and nothing after the first type-15 child is
     * visited.
     */
    void layoutPending(ItemState state, ContentNode node) {
        Vector children = node.getChildren();

        if (children == null) {
            return;
        }

        int count = children.size();

        for (int index = 0; index < count; ++index) {
            ContentNode child = (ContentNode) children.elementAt(index);

            if (child != null && child.getType() == 27) {
                child.layout(state, this);

                continue;
            }

            if (child != null && child.getType() == 15) {
                return;
            }
        }
    }

    /**
     * Sizes and positions the cells of table between left and right, starting at top, and returns
     * the y just below the last row. Rows are the table's type-15 children and cells are their
     * type-16 children. Column widths come from how tall each column's cells are at a narrow trial
     * width, and row heights from laying out each row at the final widths. A grid of CellSpan
     * entries tracks which grid cells colspan or rowspan already cover. Returns top unchanged when
     * there are no rows or no columns.
     */
    int layoutTable(ContentNode table, int left, int top, int right) {
        CellSpan[][] spans = null;
        int maxColumns = 0;
        int weightTotal = 0;
        int x = left;
        int y = top;
        int effectiveWidth = right - left;

        if (table == null) {
            return y;
        }

        Vector children = table.getChildren();

        if (children == null) {
            return y;
        }

        Vector tableRows = new Vector();
        int childCount = children.size();

        for (int index = 0; index < childCount; ++index) {
            ContentNode child = (ContentNode) children.elementAt(index);

            if (child == null || child.getType() != 15) {
                continue;
            }

            int spannedWidth = countColumnSpans(child);

            if (spannedWidth > maxColumns) {
                maxColumns = spannedWidth;
            }

            tableRows.addElement(child);
        }

        int rowCount = tableRows.size();
        // countCells counts the table's type-15 children, so this equals rowCount, and the grid
        // has one row per table row.
        int rowSpanCount = countCells(table);

        if (maxColumns == 0 || rowSpanCount == 0) {
            return y;
        }

        int localRowIndex = 0;

        // maxColumns is nonzero here. Each cell is measured at half this trial width for every
        // column it spans.
        int planningWidth = effectiveWidth / maxColumns;

        spans = new CellSpan[rowSpanCount][maxColumns];

        for (int row = 0; row < rowSpanCount; ++row) {
            for (int col = 0; col < maxColumns; ++col) {
                spans[row][col] = new CellSpan(this);
            }
        }

        int[] rowHeights = new int[rowSpanCount];
        int[] colWeights = new int[maxColumns];
        int[] colWidths = new int[maxColumns];

        for (int i = 0; i < maxColumns; ++i) {
            colWeights[i] = 0;
        }

        for (int row = 0; row < rowCount; ++row) {
            // A column's weight is the summed height of its cells measured narrow, so columns with
            // more content get more width.
            distributeHeights((ContentNode) tableRows.elementAt(row), planningWidth / 2, maxColumns, colWeights);
        }

        for (int i = 0; i < maxColumns; ++i) {
            weightTotal += colWeights[i];
        }

        // When all weights are zero the total is forced to 1. Every column then gets 0, and the
        // last column later receives the whole width.
        if (weightTotal <= 0) {
            weightTotal = 1;
        }

        int fixedWidth = 0;
        int fixedWeights = 0;

        // First pass: a column with a zero share gets 0, a column whose share is under 20 is fixed
        // at 20, and the rest are marked -1 to split what is left. Example: width 200 and weights
        // 1 and 99: column 0 would get 200*1/100 = 2, so it is fixed at 20, and column 1 is
        // marked.
        for (int col = 0; col < maxColumns; ++col) {
            colWidths[col] = (effectiveWidth * colWeights[col]) / weightTotal;

            if (colWidths[col] <= 0) {
                colWidths[col] = 0;

                continue;
            }

            if (colWidths[col] < 20) {
                colWidths[col] = 20;
                fixedWidth += colWidths[col];
                fixedWeights += colWeights[col];

                continue;
            }

            colWidths[col] = -1;
        }

        // Second pass: the remaining width is divided among the marked columns by weight.
        // Continuing the example, 180 is left for weight 99, so column 1 gets 180.
        int availableWidth = effectiveWidth - fixedWidth;
        int availableWeights = weightTotal - fixedWeights;
        int adjusted = 0;

        for (int k = 0; k < maxColumns; ++k) {
            if (colWidths[k] >= 0) {
                continue;
            }

            colWidths[k] = (availableWidth * colWeights[k]) / availableWeights;
            adjusted += colWidths[k];
        }

        // Any width left over from integer division, or left because no column was marked, goes to
        // the last column.
        colWidths[maxColumns - 1] += availableWidth - adjusted;

        // Row heights use the final widths. Each grid cell starts free (flags 1) and holds its
        // column width and its row height.
        for (int row = 0; row < rowCount; ++row) {
            int rowHeight = measureRowHeight((ContentNode) tableRows.elementAt(row), colWidths);

            rowHeights[localRowIndex] = rowHeight;

            for (int col = 0; col < maxColumns; ++col) {
                spans[localRowIndex][col].position = colWidths[col];
                spans[localRowIndex][col].total = rowHeight;
                spans[localRowIndex][col].flags = 1;
            }

            ++localRowIndex;
        }

        localRowIndex = 0;

        for (int row = 0; row < rowCount; ++row) {
            ContentNode rowNode = (ContentNode) tableRows.elementAt(row);
            int colAdvance = 0;
            int cellIndex = 0;
            int currentX = x;

            Vector layoutCells = getCells(rowNode);

            if (layoutCells == null) {
                ++localRowIndex; // an empty row has height 0
                continue;
            }

            int layoutCount = layoutCells.size();

            for (colAdvance = 0; colAdvance < maxColumns; ++colAdvance) {
                int cellWidth = 1;
                int rowspan = 1;

                // Flags 1 means the grid cell is free, so the row's next cell starts here. Flags 2
                // means a cell from an earlier row or column already covers it.
                if (spans[localRowIndex][colAdvance].flags == 1) {
                    if (cellIndex < layoutCount) {
                        ContentNode cell = (ContentNode) layoutCells.elementAt(cellIndex);

                        if (cell != null) {
                            cellWidth = getColspan(cell);
                            rowspan = getRowspan(cell);

                            // Spans are clipped to the grid's right and bottom edges.
                            if (colAdvance + cellWidth >= maxColumns) {
                                cellWidth = maxColumns - colAdvance;
                            }

                            if (localRowIndex + rowspan >= rowSpanCount) {
                                rowspan = rowSpanCount - localRowIndex;
                            }

                            int spanWidth = 0;
                            int spanHeight = 0;

                            for (int span = 0; span < cellWidth; ++span) {
                                spanWidth += spans[localRowIndex][colAdvance + span].position;
                            }

                            // Every grid cell the span covers is marked, its own included. Its own
                            // entry is then reset to 1 and holds the merged size.
                            for (int span = 0; span < rowspan; ++span) {
                                spanHeight += rowHeights[localRowIndex + span];

                                for (int innerCol = 0; innerCol < cellWidth; ++innerCol) {
                                    spans[localRowIndex + span][colAdvance + innerCol].flags = 2;
                                }
                            }

                            spans[localRowIndex][colAdvance].flags = 1;
                            spans[localRowIndex][colAdvance].position = spanWidth;
                            spans[localRowIndex][colAdvance].total = spanHeight;

                            // Example: with column widths 50 and 150, a colspan-2 cell in a
                            // 30-high row gets width 200 and height 30 at the row's left x.
                            setBounds(cell, currentX, y, spans[localRowIndex][colAdvance].position, spans[localRowIndex][colAdvance].total);

                            colAdvance += cellWidth - 1;

                            currentX += spanWidth;

                            ++cellIndex;

                            continue;
                        }
                    }

                    // A free grid cell with no cell left to place ends the row, and the remaining
                    // columns stay empty.
                    break;
                }

                // column covered by a cell spanning from an earlier row or column
                currentX += spans[localRowIndex][colAdvance].position;
            }

            // Each row advances y by its own height; a rowspan does not change where the next row
            // starts.
            y += rowHeights[localRowIndex];

            ++localRowIndex;
        }

        localRowIndex = 0;

        // The result is top plus every row height, which is the y just below the last row.
        for (localRowIndex = 0; localRowIndex < rowSpanCount; ++localRowIndex) {
            top += rowHeights[localRowIndex];
        }

        return top;
    }

    static void setBounds(ContentNode node, int x, int y, int width, int height) {
        Bounds bounds = node.ensureBounds();

        bounds.x = x;
        bounds.y = y;
        bounds.width = width;
        bounds.height = height;
    }

    /**
     * Returns the row's type-16 children in order. It returns null when the row or its child list
     * is null, and an empty vector when the row has no cells.
     */
    static Vector getCells(ContentNode row) {
        if (row == null) {
            return null;
        }

        Vector children = row.getChildren();

        if (children == null) {
            return null;
        }

        Vector rowCells = new Vector();
        int cellCount = children.size();

        for (int index = 0; index < cellCount; ++index) {
            ContentNode child = (ContentNode) children.elementAt(index);

            if (child != null && child.getType() == 16) {
                rowCells.addElement(child);
            }
        }

        return rowCells;
    }

    /**
     * Returns the tallest content height among the row's type-16 cells. Each cell is measured
     * without creating runs, at the summed width of the columns its colspan covers, with columns
     * taken left to right from the first.
     */
    int measureRowHeight(ContentNode row, int[] columnWidths) {
        if (row == null) {
            return 0;
        }

        Vector children = row.getChildren();

        if (children == null) {
            return 0;
        }

        int count = children.size();
        int maxHeight = 0;

        int columnIndex = 0;

        for (int index = 0; index < count; ++index) {
            ContentNode cell = (ContentNode) children.elementAt(index);

            if (cell == null || cell.getType() != 16) {
                continue;
            }

            int colspan = getColspan(cell);
            int spanWidth = 0;

            for (int span = 0; span < colspan; ++span) {
                spanWidth += columnWidths[columnIndex];
                ++columnIndex;
            }

            int height = measureContent(cell, spanWidth, null);

            if (height > maxHeight) {
                maxHeight = height;
            }
        }

        return maxHeight;
    }

    /**
     * Adds each cell's content height, measured at colspan times cellWidth, to the roomHeights
     * entry of every column it spans. Columns are taken left to right from column 0, and those at
     * or beyond columnLimit are ignored. layoutTable uses the totals as column weights.
     */
    void distributeHeights(ContentNode row, int cellWidth, int columnLimit, int[] roomHeights) {
        if (row == null) {
            return;
        }

        Vector children = row.getChildren();

        if (children == null) {
            return;
        }

        int count = children.size();
        int columnIndex = 0;

        for (int index = 0; index < count; ++index) {
            ContentNode cell = (ContentNode) children.elementAt(index);

            if (cell == null || cell.getType() != 16) {
                continue;
            }

            int colspan = getColspan(cell);
            int height = measureContent(cell, colspan * cellWidth, null);
            int span = 0;

            while (span < colspan && columnIndex < columnLimit) {
                roomHeights[columnIndex] += height;
                ++span;
                ++columnIndex;
            }
        }
    }

    /**
     * Returns the height that node's children take when laid out from (0, 0) with right limit
     * maxWidth and runs disabled, which is the final line bottom. When bounds is given, it
     * receives that height, plus a width equal to the cursor x but only if everything stayed on
     * the first line; otherwise the width is 0. Example: a single 60-wide line gives width 60,
     * while wrapped content gives 0, which layoutCentered reads as "keep the full width".
     */
    int measureContent(ContentNode node, int maxWidth, Bounds bounds) {
        ItemState old = new ItemState();

        old.left = 0;
        old.bottom = 0;
        old.top = 0;
        old.right = 0;
        old.index = maxWidth;
        old.kind = 0;
        old.enabled = false;

        layoutChildren(old, node);

        if (bounds != null) {
            bounds.height = old.right;
            bounds.width = 0;

            if (old.top == 0) {
                bounds.width = old.left;
            }
        }

        return old.right;
    }

    /**
     * Counts the type-15 children of the given node; layoutTable passes the table, so the result
     * is its row count.
     */
    static int countCells(ContentNode row) {
        if (row == null) {
            return 0;
        }

        Vector children = row.getChildren();

        if (children == null) {
            return 0;
        }

        int total = 0;
        int count = children.size();

        for (int index = 0; index < count; ++index) {
            ContentNode child = (ContentNode) children.elementAt(index);

            if (child != null && child.getType() == 15) {
                ++total;
            }
        }

        return total;
    }

    /**
     * Sums the colspans of a row's type-16 cells, which is the number of grid columns the row
     * needs.
     */
    static int countColumnSpans(ContentNode row) {
        if (row == null) {
            return 0;
        }

        Vector children = row.getChildren();

        if (children == null) {
            return 0;
        }

        int total = 0;
        int count = children.size();

        for (int index = 0; index < count; ++index) {
            ContentNode cell = (ContentNode) children.elementAt(index);

            if (cell != null && cell.getType() == 16) {
                total += getColspan(cell);
            }
        }

        return total;
    }

    /**
     * Parses the colspan attribute, defaulting to 1 when it is absent or not an integer. A parsed
     * zero or negative value is returned as it is.
     */
    static int getColspan(ContentNode cell) {
        int colspan = 1;
        String spec = cell.getAttribute("colspan");

        if (spec != null) {
            try {
                colspan = Integer.parseInt(spec);
            } catch (NumberFormatException ignored) {
            }
        }

        return colspan;
    }

    /**
     * Parses the rowspan attribute the same way as getColspan, defaulting to 1.
     */
    static int getRowspan(ContentNode cell) {
        int rowspan = 1;
        String spec = cell.getAttribute("rowspan");

        if (spec != null) {
            try {
                rowspan = Integer.parseInt(spec);
            } catch (NumberFormatException ignored) {
            }
        }

        return rowspan;
    }

    /**
     * Lays out each non-null child in order with the same state, so the cursor flows from one
     * child to the next. Each child does this through its own layout method, given this engine.
     */
    void layoutChildren(ItemState state, ContentNode node) {
        if (node == null) {
            return;
        }

        Vector children = node.getChildren();

        if (children == null) {
            return;
        }

        int count = children.size();

        for (int index = 0; index < count; ++index) {
            ContentNode child = (ContentNode) children.elementAt(index);

            if (child != null) {
                child.layout(state, this);
            }
        }
    }

    /**
     * Centres a cell's content inside the Bounds that layoutTable already set. With runs enabled,
     * it measures the content at the cell width and moves the cursor down by half the spare
     * height. When the content fits on one line, it also narrows the line box to the content
     * width, centred in the cell; multi-line content keeps the full cell width. With runs
     * disabled, as during measureContent, the children simply flow from the current cursor. The
     * state is left inside the cell afterwards. Example: a 100×40 cell holding one 60×20 line gets
     * offsets 20 and 10.
     */
    void layoutCentered(ItemState state, ContentNode node) {
        if (state.enabled) {
            Bounds bounds = node.ensureBounds();
            Bounds mirror = new Bounds();
            Bounds capture = null;

            capture = mirror;

            measureContent(node, bounds.width, capture);

            int width = capture.width;
            int verticalOffset = (bounds.height - capture.height) >> 1;
            int horizontalOffset = 0;

            state.left = bounds.x;
            state.bottom = bounds.x;
            state.index = bounds.x + bounds.width;

            if (width != 0) {
                horizontalOffset = (bounds.width - width) >> 1;
                state.bottom += horizontalOffset;
                state.index = state.bottom + width;
                state.left = state.bottom;
            }

            state.right = bounds.y + verticalOffset;
            state.top = state.right;
        }

        layoutChildren(state, node);
    }
}
