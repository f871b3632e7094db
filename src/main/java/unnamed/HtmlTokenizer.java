/*
 * Splits an HTML string into tokens that nextToken returns as small char codes. The token's
 * content is left in the text, tag or attribute-name buffer, where getText, getTagName and
 * getAttrName read it. A state char picks the reader for the next call: text, tag attributes,
 * comments, CDATA, doctype, entity declarations or script bodies. readTagOpen switches state when
 * it recognises one of those constructs, and the block readers switch back to text afterwards.
 * Every read goes through nextChar, whose one-character pushback lets a reader look one char
 * ahead. The NUL char marks end of input, so a NUL in the source also ends reading.
 */
package unnamed;

public class HtmlTokenizer
{

    public HtmlTokenizer(String htmlContent)
    {
        // State 1 is plain text, so reading starts outside any tag.
        state = '\001';
        textBuffer = new StringBuffer(256);
        tagBuffer = new StringBuffer(256);
        nameBuffer = new StringBuffer(256);
        pendingToken = false;
        pushedBack = '\0';
        position = 0;
        source = htmlContent;
    }

    public char nextChar()
    {
        // A zero in pushedBack means the slot is empty, so pushing back '\0' has no effect. Once
        // the source is used up, every call returns 0.
        if (pushedBack != 0)
        {
            char c = pushedBack;
            pushedBack = '\0';
            return c;
        }
        if (position < source.length())
        {
            char c = source.charAt(position++);
            return c;
        } else
        {
            return '\0';
        }
    }

    public void pushBack(char ch)
    {
        // There is one slot only; a second pushBack before the next read overwrites the first.
        pushedBack = ch;
    }

    public void appendText(char ch)
    {
        textBuffer.append(ch);
    }

    public void appendTag(char ch)
    {
        // Only ASCII capitals are lowered, so tag names compare in lowercase. For example, 'D'
        // (68) becomes 97 + 3 = 'd'.
        if (ch >= 'A' && ch <= 'Z')
        {
            ch = (char)(97 + (ch - 65));
        }
        tagBuffer.append(ch);
    }

    public void appendName(char ch)
    {
        if (ch >= 'A' && ch <= 'Z')
        {
            ch = (char)(97 + (ch - 65));
        }
        nameBuffer.append(ch);
    }

    public String getText()
    {
        return textBuffer.toString();
    }

    public String getTagName()
    {
        return tagBuffer.toString();
    }

    public String getAttrName()
    {
        return nameBuffer.toString();
    }

    boolean matchesPrefix(StringBuffer sb, String target)
    {
        if (sb == null || target == null)
        {
            return false;
        }
        // Compares only up to the shorter length, so the result is true when either string is a
        // prefix of the other. "scr" matches "script", and an empty buffer matches anything.
        int length = Math.min(sb.length(), target.length());
        for (int i = 0; i < length; i++)
        {
            if (sb.charAt(i) != target.charAt(i))
            {
                return false;
            }
        }

        return true;
    }

    boolean matchesChars(char chars[], String target)
    {
        if (chars == null || target == null)
        {
            return false;
        }
        // Compares over the shorter of the array and the target. Callers check the name length
        // first, which makes the match exact.
        int length = Math.min(chars.length, target.length());
        for (int i = 0; i < length; i++)
        {
            if (chars[i] != target.charAt(i))
            {
                return false;
            }
        }

        return true;
    }

    boolean isWhitespace(char ch)
    {
        // Space, tab, newline, carriage return and form feed count as whitespace; the leading test
        // rejects anything above space.
        if (ch <= ' ' && (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f'))
        {
            return true;
        } else
        {
            return false;
        }
    }

    char skipWhitespace()
    {
        // Consumes and returns the first non-whitespace char, or 0 when input ends.
        for (char c = nextChar(); c != 0; c = nextChar())
        {
            if (!isWhitespace(c))
            {
                return c;
            }
        }

        return '\0';
    }

    char whitespaceToken(char ch)
    {
        switch (ch)
        {
        case 9: // '\t'
            // A tab becomes six spaces of text.
            for (int i = 0; i < 6; i++)
            {
                appendText(' ');
            }

            break;

        case 10: // '\n'
            // A newline is reported as a tag token named "br", the same code readTagOpen returns,
            // so callers treat it as a line break.
            tagBuffer.setLength(0);
            appendTag('b');
            appendTag('r');
            return '\002';

        case 12: // '\f'
        case 32: // ' '
            appendText(' ');
            break;

        default:
            // Carriage return and any other char add no text, yet still return the whitespace
            // token 6.
            break;
        }
        return '\006';
    }

    // Dispatches on the current lexer state and returns the next token type.
    public char nextToken(boolean renderWhitespace)
    {
        switch (state)
        {
        case 1: // '\001'
            return readText(renderWhitespace);
        case 4: // '\004'
            return readDoctype(renderWhitespace);
        case 3: // '\003'
            return readCdata(renderWhitespace);
        case 2: // '\002'
            return readComment(renderWhitespace);
        case 5: // '\005'
            return readEntityDecl(renderWhitespace);
        case 6: // '\006'
            return readAttribute(renderWhitespace);
        case 7: // '\007'
            return readScriptBody(renderWhitespace);
        }
        // An unknown state yields 0.
        return '\0';
    }

    char readAttribute(boolean renderWhitespace)
    {
        char first = skipWhitespace();
        char c = first;
        // A '>' ends the tag, and reading continues straight into the following text within the
        // same call.
        if (first == '>')
        {
            state = 1;
            return readText(renderWhitespace);
        }
        if (c == '<')
        {
            state = 1;
            pushBack(c);
            return '\0';
        }
        // "/>" returns 3, the code readTagOpen gives a closing tag. A '/' without '>' is dropped
        // and the following char is pushed back.
        if (c == '/')
        {
            char next = nextChar();
            if (next == '>')
            {
                state = 1;
                return '\003';
            }
            pushBack(next);
            return '\0';
        }

        // Attribute names are lowercased into nameBuffer, and the value buffer is cleared. Input
        // ending inside the name returns 1.
        for (nameBuffer.setLength(0), textBuffer.setLength(0); c != '='; c = nextChar())
        {
            if (c == 0)
            {
                return '\001';
            }
            if (c == '>')
            {
                pushBack(c);
                return '\004';
            }
            if (!isWhitespace(c))
            {
                if (c == '<')
                {
                    state = 1;
                    pushBack(c);
                    return '\0';
                }
                appendName(c);
                continue;
            }
            // Whitespace inside a name ends it. If the next non-space char is not '=', the
            // attribute has no value, that char is pushed back and 4 is returned with empty text.
            char afterSpace = skipWhitespace();
            if (afterSpace != '=')
            {
                pushBack(afterSpace);
                return '\004';
            }
            break;
        }

        c = skipWhitespace();
        // A quoted value runs to the matching quote, with entities decoded on the way. It returns
        // 4, and input that ends before the closing quote returns 0. The state stays 6, so the
        // next call reads the next attribute.
        if (c == '"')
        {
            for (char ch = nextChar(); ch != 0; ch = nextChar())
            {
                if (ch == '"')
                {
                    return '\004';
                }
                if (ch == '&')
                {
                    ch = readEntity(renderWhitespace);
                    if (ch == ';')
                    {
                        continue;
                    }
                }
                appendText(ch);
            }

            return '\0';
        }
        if (c == '\'')
        {
            for (char ch = nextChar(); ch != 0; ch = nextChar())
            {
                if (ch == '\'')
                {
                    return '\004';
                }
                if (ch == '&')
                {
                    ch = readEntity(renderWhitespace);
                    if (ch == ';')
                    {
                        continue;
                    }
                }
                appendText(ch);
            }

            return '\0';
        }
        // An unquoted value ends at whitespace or '>'. The '>' is pushed back so the next call
        // closes the tag.
        do
        {
            if (isWhitespace(c))
            {
                return '\004';
            }
            if (c == '>')
            {
                pushBack(c);
                return '\004';
            }
            appendText(c);
        } while ((c = nextChar()) != 0);

        return '\0';
    }

    public char readTagOpen(boolean renderWhitespace)
    {
        tagBuffer.setLength(0);
        boolean closing = false;
        char first = nextChar();
        char c = first;
        // A leading '/' marks a closing tag; the name is collected without it.
        if (first == '/')
        {
            closing = true;
            char next = nextChar();
            c = next;
        }
        for (; c != 0; c = nextChar())
        {
            if (isWhitespace(c))
            {
                c = skipWhitespace();
                break;
            }
            if (c == '/' || c == '>')
            {
                break;
            }
            if (c == '<')
            {
                state = 1;
                pushBack(c);
                return '\0';
            }
            appendTag(c);
            // Special blocks are detected as soon as the name reaches length 3, 7 or 8. "!--"
            // gives state 2 and token 8, "![cdata[" state 3 and token 10, "!doctype" state 4 and
            // token 16, "!entity" state 5 and token 14.
            switch (tagBuffer.length())
            {
            case 3: // '\003'
                if (matchesPrefix(tagBuffer, "!--"))
                {
                    state = 2;
                    return '\b';
                }
                break;

            case 8: // '\b'
                if (matchesPrefix(tagBuffer, "![cdata["))
                {
                    state = 3;
                    return '\n';
                }
                if (matchesPrefix(tagBuffer, "!doctype"))
                {
                    state = 4;
                    return '\020';
                }
                break;

            case 7: // '\007'
                if (matchesPrefix(tagBuffer, "!entity"))
                {
                    state = 5;
                    return '\016';
                }
                break;
            }
        }

        if (c == 0)
        {
            return '\0';
        }
        // A closing tag returns 3 only if '>' follows the name, possibly after whitespace;
        // otherwise it returns 0.
        if (closing)
        {
            if (c == '>')
            {
                return '\003';
            } else
            {
                return '\0';
            }
        }
        // The char that ended the name is pushed back and state 6 is set, so the next calls read
        // attributes or the tag end. An opening tag returns 2.
        pushBack(c);
        state = 6;
        if (matchesPrefix(tagBuffer, "script"))
        {
            state = 6;
            return '\002';
        }
        return '\002';
    }

    // Skips script content until a closing script tag is found.
    char readScriptBody(boolean renderWhitespace)
    {
        tagBuffer.setLength(0);
        char c = nextChar();
        while (c != 0) 
        {
            if (c == '<')
            {
                // Collects the chars of each tag inside the script, ignoring whitespace, up to
                // '>'. A nested '<' is pushed back, so the outer loop rescans it as a new tag
                // start.
                do
                {
                    char read = nextChar();
                    char tagChar = read;
                    if (read == 0)
                    {
                        return '\001';
                    }
                    if (tagChar == '<')
                    {
                        pushBack(tagChar);
                        break;
                    }
                    if (!isWhitespace(tagChar))
                    {
                        if (tagChar == '>')
                        {
                            break;
                        }
                        appendTag(tagChar);
                    }
                } while (true);
                // The collected name is tested against "/script" with matchesPrefix. On a match,
                // state returns to text; otherwise the buffer is cleared and skipping continues.
                if (!matchesPrefix(tagBuffer, "/script"))
                {
                    tagBuffer.setLength(0);
                } else
                {
                    state = 1;
                    return '\0';
                }
            }
            c = nextChar();
        }
        return '\001';
    }

    char readComment(boolean renderWhitespace)
    {
        // Comments take two calls. The first returns 7 with the text and sets pendingToken; the
        // second returns 9 and switches back to text. Input ending inside the comment returns 1.
        if (pendingToken)
        {
            state = 1;
            pendingToken = false;
            return '\t';
        }
        textBuffer.setLength(0);
        do
        {
            char c = nextChar();
            if (c == 0)
            {
                return '\001';
            }
            appendText(c);
            if (textBuffer.length() > 2)
            {
                char last = textBuffer.charAt(textBuffer.length() - 1);
                char secondLast = textBuffer.charAt(textBuffer.length() - 2);
                char thirdLast = textBuffer.charAt(textBuffer.length() - 3);
                if (last == '>' && secondLast == '-' && thirdLast == '-')
                {
                    pendingToken = true;
                    // The last two chars of the "-->" terminator are cut from the text before it
                    // is returned.
                    textBuffer.setLength(textBuffer.length() - 2);
                    return '\007';
                }
            }
        } while (true);
    }

    char readCdata(boolean renderWhitespace)
    {
        // Works like readComment: first 7 with the CDATA text, then 11 as the end marker. The
        // block ends at "]]>".
        if (pendingToken)
        {
            state = 1;
            pendingToken = false;
            return '\013';
        }
        textBuffer.setLength(0);
        do
        {
            char c = nextChar();
            if (c == 0)
            {
                return '\001';
            }
            appendText(c);
            if (textBuffer.length() > 2)
            {
                char last = textBuffer.charAt(textBuffer.length() - 1);
                char secondLast = textBuffer.charAt(textBuffer.length() - 2);
                char thirdLast = textBuffer.charAt(textBuffer.length() - 3);
                if (last == '>' && secondLast == ']' && thirdLast == ']')
                {
                    pendingToken = true;
                    textBuffer.setLength(textBuffer.length() - 2);
                    return '\007';
                }
            }
        } while (true);
    }

    // Reads up to the first '>' outside double quotes.
    char readEntityDecl(boolean renderWhitespace)
    {
        if (pendingToken)
        {
            state = 1;
            pendingToken = false;
            return '\017';
        }
        // i counts the double quotes seen, so only a '>' after an even count ends the declaration.
        // In `"a>b">`, the first '>' follows one quote and is kept, and the second ends the block.
        // The text keeps the final '>'. The follow-up call returns 15.
        int i = 0;
        textBuffer.setLength(0);
        do
        {
            char c = nextChar();
            if (c == 0)
            {
                return '\001';
            }
            appendText(c);
            if (c == '"')
            {
                i++;
                continue;
            }
            if (c == '>' && (i & 1) == 0)
            {
                break;
            }
        } while (true);
        pendingToken = true;
        return '\007';
    }

    char readDoctype(boolean renderWhitespace)
    {
        // A doctype ends at its first '>', which stays in the text. The follow-up call returns 17.
        if (pendingToken)
        {
            state = 1;
            pendingToken = false;
            return '\021';
        }
        textBuffer.setLength(0);
        do
        {
            char c = nextChar();
            if (c == 0)
            {
                return '\001';
            }
            appendText(c);
            if (textBuffer.length() >= 0)
            {
                if (c == '>')
                {
                    pendingToken = true;
                    return '\007';
                }
            }
        } while (true);
    }

    boolean isNameChar(char ch)
    {
        // ASCII digits, ASCII letters and '#' may appear in an entity name.
        if (ch >= '0' && ch <= '9')
        {
            return true;
        }
        if (ch >= 'A' && ch <= 'Z')
        {
            return true;
        }
        if (ch >= 'a' && ch <= 'z')
        {
            return true;
        }
        return ch == '#';
    }

    // Decodes an entity after '&'. Returns ';' when the result was already appended to the text.
    char readEntity(boolean renderWhitespace)
    {
        char chars[] = new char[64];
        int i = 0;
        do
        {
            // At most 31 name chars are read. A longer name stops there without needing a ';'.
            if (i >= 31)
            {
                break;
            }
            char c = nextChar();
            if (c == 0)
            {
                return '\001';
            }
            if (isNameChar(c))
            {
                chars[i++] = c;
            } else
            {
                // A char that is neither a name char nor ';' means no real entity. The '&' and the
                // name read so far are written literally, that char is pushed back, and ';' is
                // returned.
                if (c == ';')
                {
                    break;
                }
                pushBack(c);
                appendText('&');
                for (int j = 0; j < i; j++)
                {
                    appendText(chars[j]);
                }

                return ';';
            }
        } while (true);
        chars[i] = '\0';
        // Recognised names return their char for the caller to append: gt, lt, amp, nbsp, emsp,
        // apos, quot, copy as ©, raquo as » and middot as ·.
        if (i == 2)
        {
            if (matchesChars(chars, "gt"))
            {
                return '>';
            }
            if (matchesChars(chars, "lt"))
            {
                return '<';
            }
        } else
        if (i == 3)
        {
            if (matchesChars(chars, "amp"))
            {
                return '&';
            }
        } else
        if (i == 4)
        {
            if (matchesChars(chars, "nbsp"))
            {
                return ' ';
            }
            if (i == 4)
            {
                if (matchesChars(chars, "emsp"))
                {
                    return ' ';
                }
                if (matchesChars(chars, "apos"))
                {
                    return '\'';
                }
                if (matchesChars(chars, "quot"))
                {
                    return '"';
                }
                if (matchesChars(chars, "copy"))
                {
                    return '\251';
                }
            }
        } else
        if (i == 5)
        {
            if (matchesChars(chars, "raquo"))
            {
                return '\273';
            }
        } else
        if (i == 6 && matchesChars(chars, "middot"))
        {
            return '\267';
        }
        // A name starting with '#' goes to HtmlConstants.parseColor with radix 10. A positive
        // result is appended directly as a char.
        if (chars[0] == '#')
        {
            String s = new String(chars);
            char c = (char)HtmlConstants.parseColor(s, 10);
            if (c > 0)
            {
                appendText(c);
                return ';';
            }
        }
        // An unknown name is written back literally as "&name;". When the 31-char limit stopped
        // reading, the ';' is left off.
        appendText('&');
        for (int k = 0; k < i; k++)
        {
            appendText(chars[k]);
        }
        if (i < 31)
        {
            appendText(';');
        }

        return ';';
    }

    public char readWord()
    {
        // Reads one whitespace-delimited word with no tag or entity handling. Whitespace goes to
        // whitespaceToken, a word returns 5, and empty input returns 1.
        char c = nextChar();
        textBuffer.setLength(0);
        if (c == 0)
        {
            return '\001';
        }
        if (isWhitespace(c))
        {
            return whitespaceToken(c);
        }
        do
        {
            appendText(c);
            c = nextChar();
            if (c == 0)
            {
                if (textBuffer.length() > 0)
                {
                    return '\005';
                } else
                {
                    return '\001';
                }
            }
            if (isWhitespace(c))
            {
                break;
            }
        } while (true);
        // The whitespace that ended the word is pushed back, so the next call handles it.
        pushBack(c);
        return '\005';
    }

    public char readText(boolean renderWhitespace)
    {
        char first = nextChar();
        char c = first;
        textBuffer.setLength(0);
        if (c == 0)
        {
            return '\001';
        }
        if (c == '<')
        {
            return readTagOpen(renderWhitespace);
        }
        // A decoded entity char starts the word. A ';' result means the text was already appended,
        // so the token ends there.
        if (c == '&')
        {
            char decoded = readEntity(renderWhitespace);
            c = decoded;
            if (c == ';')
            {
                return '\005';
            }
        }
        if (c == ';')
        {
            appendText(c);
            return '\005';
        }
        if (isWhitespace(c))
        {
            // With renderWhitespace set, newline, tab and space become layout tokens. Otherwise
            // the single whitespace char is returned as text.
            if (renderWhitespace && (c == '\n' || c == '\t' || c == ' '))
            {
                return whitespaceToken(c);
            }
            appendText(c);
            return '\005';
        }
        do
        {
            appendText(c);
            // A text token is capped at 256 chars; longer runs are split over several calls.
            if (textBuffer.length() >= 256)
            {
                return '\005';
            }
            c = nextChar();
            // Pushing back 0 leaves the slot empty, so the next call again sees end of input.
            if (c == 0)
            {
                char pending = c;
                pushBack(pending);
                return '\005';
            }
            // '<', '&' and whitespace end the word and are pushed back. For example, "ab<i>"
            // returns "ab" with 5, and the next call opens the tag.
            if (c == '<')
            {
                char pending = c;
                pushBack(pending);
                return '\005';
            }
            if (c == '&')
            {
                char pending = c;
                pushBack(pending);
                return '\005';
            }
            if (isWhitespace(c))
            {
                char pending = c;
                pushBack(pending);
                return '\005';
            }
        } while (true);
    }

    /**
     * Selects the reader nextToken uses; 1 is text and 6 is inside a tag.
     */
    private char state;
    private StringBuffer textBuffer;
    private StringBuffer tagBuffer;
    private StringBuffer nameBuffer;
    /**
     * Set after a block's content has been returned, so the next call emits the block's end token.
     */
    private boolean pendingToken;
    /**
     * Holds one pushed-back char; 0 means empty.
     */
    private char pushedBack;
    private String source;
    private int position;
}
