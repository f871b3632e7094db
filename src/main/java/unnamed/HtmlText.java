/*
 * Turns an HTML string either into a tree of content nodes or into plain text, by pulling tokens
 * from an HtmlTokenizer until it returns token 1. parseHtml keeps a HistoryStack of open tags
 * paired with their ContentNode. It appends text and attributes to the node on top of that stack
 * and styles nodes from CSS rules gathered out of style elements into a ParamMap, matched by tag,
 * class and id. toPlainText reads the same token stream but writes only text and collapsed line
 * breaks into a buffer, stopping once its character count reaches maxLength. Both ignore
 * everything inside an open block tag, and both skip table tags.
 */
package unnamed;

public class HtmlText {

	/**
	 * Builds nodes under root and returns root. If root is null, one is made from parent through
	 * HtmlConstants.createRoot. Returns null for null html or when no root can be made.
	 * recoverError makes the tokenizer use readWord and lets repeated space tokens through.
	 */
	public static ItemSelector parseHtml(String html, RichTextView parent, ItemSelector root, boolean recoverError) {
		HtmlTokenizer tokenizer = new HtmlTokenizer(html);
		if (tokenizer == null || html == null) {
			return null;
		}
		// state counts open style elements, and while it is above zero their text goes to
		// styleBuf. preLevel counts open pre elements and is passed to nextToken. lastWasSpace is
		// 1 after a space, which is used to collapse runs of spaces.
		int state = 0;
		int preLevel = 0;
		int lastWasSpace = 0;
		StringBuffer styleBuf = null;
		Object obj1 = null;
		int unusedCount = 0;
		Object obj2 = null;
		// str names an open block tag; while it is non-empty every token except its own end tag is
		// ignored, and that end tag resets it to the empty string, not null.
		String str = null;
		if (root == null) {
			root = (ItemSelector) HtmlConstants.createRoot(parent);
		}
		if (root == null) {
			obj1 = null;
			return null;
		}
		ParamMap styleMap = new ParamMap();
		HistoryStack recent = new HistoryStack();
		// the root container sits under a reserved tag name at the bottom of the stack
		recent.findPage("_#$^&*%@MagHtmlRoot_+!");
		recent.push("_#$^&*%@MagHtmlRoot_+!", root);
		// tagName, tagType and anchorParent cache the top of the stack: its key, its hash byte (0
		// when absent) and the node that receives text and attributes.
		String tagName = "_#$^&*%@MagHtmlRoot_+!";
		byte tagType = 1;
		ContentNode anchorParent = root;
		int done = 0;
		int running = 1;
		while (done == 0) {
			char token;
			if (recoverError) {
				token = tokenizer.readWord();
			} else {
				token = tokenizer.nextToken((preLevel > 0));
			}
			switch (token) {
			case 1:
				done = 1;
				break;
			case 2: {
				// start tag
				String tag = tagName;
				lastWasSpace = 0;
				tagName = tokenizer.getTagName();
				// Inside a block tag, or on a table tag, the previous tagName is put back so it
				// still names the element on the stack.
				if (str != null && str.length() > 0) {
					tagName = tag;
					break;
				}
				if (HtmlConstants.isTableTag(tagName)) {
					tagName = tag;
					break;
				}
				// A style start tag opens a new buffer; a nested one replaces it.
				if (tagName != null && tagName.equals("style")) {
					state++;
					styleBuf = new StringBuffer();
					break;
				}
				if (tagName != null && tagName.equals("pre")) {
					preLevel++;
				}
				if (HtmlConstants.isTableTag(tagName)) {
					break;
				}
				// A block tag only records its name in str; no node is created.
				if (HtmlConstants.isBlockTag(tagName)) {
					str = tagName;
					break;
				}
				// When findPage gives no parent node for this tag name, the tag is dropped and the
				// stack is unchanged.
				ContentNode parentNode = recent.findPage(tagName);
				if (parentNode != null) {
					ContentNode child = HtmlConstants.createElement(tagName, parentNode);
					if (child != null) {
						parentNode.addChild(child);
						recent.push(tagName, child);
						anchorParent = child;
						Byte byteType = recent.topHash();
						if (byteType != null) {
							tagType = byteType.byteValue();
						} else {
							tagType = 0;
						}
						// Only rules parsed from style elements that were already closed match
						// here by bare tag name; a later style element does not restyle this node.
						CssStyle style = styleMap.find(tagName);
						if (style != null) {
							FontStyle fontstyle = style.getTextStyle();
							if (fontstyle != null) {
								child.mergeStyle(fontstyle);
							}
							child.setAlign(style.getAlign());
						}
					}
				}
				break;
			}
			case 3: {
				// end tag
				String endTag = tokenizer.getTagName();
				lastWasSpace = 0;
				// Inside a block tag only its own end tag counts and clears str; any other end tag
				// is ignored.
				if (str != null && str.length() > 0) {
					if (str.equals(endTag)) {
						str = "";
					}
					break;
				}
				if (HtmlConstants.isTableTag(endTag)) {
					break;
				}
				if (preLevel > 0 && endTag != null && endTag.equals("pre")) {
					preLevel--;
					preLevel = (preLevel < 0) ? 0 : preLevel;
				}
				// Closing a style element feeds its collected text to styleMap.parse, so its rules
				// reach only elements opened afterwards.
				if (state > 0 && endTag != null && endTag.equals("style")) {
					state--;
					state = (state < 0) ? 0 : state;
					if (styleMap != null && styleBuf != null) {
						styleMap.parse(styleBuf.toString());
					}
				}
				recent.popTo(endTag);
				tagName = recent.topKey();
				anchorParent = recent.topPage();
				Byte byteType = recent.topHash();
				if (byteType != null) {
					tagType = byteType.byteValue();
				} else {
					tagType = 0;
				}
				break;
			}
			case 4: {
				// attribute of the current element
				if (str != null && str.length() > 0) {
					break;
				}
				if (HtmlConstants.isTableTag(tagName)) {
					break;
				}
				if (anchorParent == null) {
					break;
				}
				// Attributes met while a style element is open are ignored.
				if (state > 0) {
					break;
				}
				String attrName = tokenizer.getAttrName();
				String attrVal = tokenizer.getText();
				if (attrName.equals("style")) {
					if (styleMap != null) {
						CssStyle styleDecl = styleMap.parseParams(attrVal);
						if (styleDecl != null) {
							anchorParent.mergeStyle(styleDecl.getTextStyle());
							anchorParent.setAlign(styleDecl.getAlign());
						}
					}
				} else if (attrName.equals("class")) {
					String selector = new StringBuffer().append(tagName).append(".").toString();
					CssStyle style = styleMap.find(new StringBuffer().append(selector).append(attrVal).toString());
					if (style != null) {
						anchorParent.mergeStyle(style.getTextStyle());
						anchorParent.setAlign(style.getAlign());
					}
					style = styleMap.find(new StringBuffer().append(".").append(attrVal).toString());
					if (style != null) {
						anchorParent.mergeStyle(style.getTextStyle());
						anchorParent.setAlign(style.getAlign());
					}
					style = styleMap.find(attrVal);
					if (style != null) {
						anchorParent.mergeStyle(style.getTextStyle());
						anchorParent.setAlign(style.getAlign());
					}
				} else if (attrName.equals("id")) {
					String selector = new StringBuffer().append("#").append(attrVal).toString();
					CssStyle style = styleMap.find(selector);
					if (style != null) {
						anchorParent.mergeStyle(style.getTextStyle());
						anchorParent.setAlign(style.getAlign());
					}
				} else {
					// Attributes other than style, class and id are stored on the node unchanged.
					anchorParent.setAttribute(attrName, attrVal);
				}
				break;
			}
			case 5:
			case 6:
				// Token 6 is dropped right after a space unless recoverError is set. Inside a
				// style element its text goes to styleBuf. Otherwise it sets lastWasSpace and
				// shares the text path with token 5.
				if (token == 6) {
					if (!recoverError && lastWasSpace != 0) {
						break;
					}
					if (state > 0) {
						if (styleBuf != null) {
							String text = tokenizer.getText();
							styleBuf.append(text);
						}
						break;
					}
					lastWasSpace = 1;
				}
				if (str != null && str.length() > 0) {
					break;
				}
				if (HtmlConstants.isTableTag(tagName)) {
					break;
				}
				if (anchorParent == null) {
					break;
				}
				// When the current tag's type byte passes isLineBreak, that element is closed
				// before the text, so the text lands in its parent.
				if (HtmlConstants.isLineBreak(tagType)) {
					recent.popTo(tagName);
					tagName = recent.topKey();
					anchorParent = recent.topPage();
					Byte byteType = recent.topHash();
					if (byteType != null) {
						tagType = byteType.byteValue();
					} else {
						tagType = 0;
					}
				}
				if (state > 0) {
					if (styleBuf != null) {
						String text = tokenizer.getText();
						styleBuf.append(text);
					}
					break;
				}
				String text = tokenizer.getText();
				// Text whose first character is below a space, such as a newline or tab, is
				// discarded.
				if (text.length() > 0 && text.charAt(0) < ' ') {
					break;
				}
				// Outside pre and without recoverError, only one space in a row is kept: token 5
				// texts "a", " ", " ", "b" append "a b".
				if (text.equals(" ")) {
					if (preLevel == 0 && !recoverError && lastWasSpace != 0) {
						break;
					}
					lastWasSpace = 1;
				} else {
					lastWasSpace = 0;
				}
				anchorParent.appendText(text);
				break;
			default:
				break;
			}
		}
		return root;
	}

	/**
	 * Returns the visible text of html, with breaks written for br, headings and p, div, table and
	 * tr tags, and at most two newlines in a row. singleLine writes a space instead of each break.
	 * Returns null for null html.
	 */
	public static String toPlainText(String html, int maxLength, boolean singleLine) {
		HtmlTokenizer tokenizer = new HtmlTokenizer(html);
		if (tokenizer == null || html == null) {
			return null;
		}
		int state = 0;
		int preLevel = 0;
		int lastWasSpace = 0;
		String tagName = null;
		StringBuffer result = new StringBuffer(255);
		int resultLen = 0;
		String str = null;
		// doubleBreak is set by a p, div, table or tr start tag and is written before the next
		// other start tag or text. doubleBreakCount is set by their end tag and is written before
		// the next other end tag. lineBreakCount starts at 1, so the output can open with at most
		// one newline.
		int doubleBreak = 0;
		int doubleBreakCount = 0;
		int lineBreakCount = 1;
		int canAddBreak = 1;
		int done = 0;
		while (done == 0) {
			char token = tokenizer.nextToken((preLevel > 0));
			switch (token) {
			case 1:
				done = 1;
				break;
			case 2:
				lastWasSpace = 0;
				doubleBreakCount = 0;
				String tag = tagName;
				tagName = tokenizer.getTagName();
				if (str != null && str.length() > 0) {
					tagName = tag;
					break;
				}
				if (HtmlConstants.isTableTag(tagName)) {
					tagName = tag;
					break;
				}
				if (tagName != null && tagName.equals("style")) {
					state++;
					break;
				}
				if (tagName != null && tagName.equals("pre")) {
					preLevel++;
				}
				if (HtmlConstants.isTableTag(tagName)) {
					break;
				}
				if (HtmlConstants.isBlockTag(tagName)) {
					str = tagName;
					break;
				}
				if (tagName.equals("br")) {
					if (singleLine) {
						result.append(" ");
					} else if (lineBreakCount < 2) {
						result.append("\n");
						lineBreakCount++;
					}
					// resultLen grows even when the newline is suppressed, so the limit counts
					// breaks requested, not breaks written.
					resultLen++;
					if (resultLen >= maxLength) {
						done = 1;
					}
					break;
				} else if (tagName.equals("h1") || tagName.equals("h2") || tagName.equals("h3") || tagName.equals("h4")
						|| tagName.equals("h5") || tagName.equals("h6")) {
					if (singleLine) {
						result.append(" ");
					} else if (lineBreakCount < 2) {
						result.append("\n");
						lineBreakCount++;
					}
					resultLen++;
					if (resultLen >= maxLength) {
						done = 1;
					}
					break;
				} else if (tagName.equals("p") || tagName.equals("div") || tagName.equals("table") || tagName.equals("tr")) {
					// the break is written before the next content
					doubleBreak = 1;
					break;
				}
				// A pending block break is flushed before any other start tag: "<p><b>" writes one
				// break before b.
				if (doubleBreak != 0) {
					if (singleLine) {
						result.append(" ");
					} else if (lineBreakCount < 2) {
						result.append("\n");
						lineBreakCount++;
					}
					resultLen++;
					if (resultLen >= maxLength) {
						done = 1;
						break;
					}
				}
				doubleBreak = 0;
				break;
			case 3:
				lastWasSpace = 0;
				String endTag = tokenizer.getTagName();
				if (preLevel > 0 && endTag != null && endTag.equals("pre")) {
					preLevel--;
					preLevel = (preLevel < 0) ? 0 : preLevel;
				}
				if (state > 0 && endTag != null && endTag.equals("style")) {
					state--;
					state = (state < 0) ? 0 : state;
				}
				if (str != null && str.length() > 0) {
					if (str.equals(endTag)) {
						str = "";
					}
					break;
				}
				// The break for a closing p, div, table or tr waits for the next other end tag, as
				// in "</p></b>".
				if (endTag.equals("p") || endTag.equals("div") || endTag.equals("table") || endTag.equals("tr")) {
					doubleBreakCount = 1;
					break;
				}
				if (doubleBreakCount != 0) {
					if (singleLine) {
						result.append(" ");
					} else if (lineBreakCount < 2) {
						result.append("\n");
						lineBreakCount++;
					}
					resultLen++;
					if (resultLen >= maxLength) {
						done = 1;
						break;
					}
				}
				doubleBreakCount = 0;
				break;
			case 5:
			case 6:
				if (token == 6) {
					if (lastWasSpace != 0) {
						break;
					}
					if (state > 0) {
						break;
					}
					lastWasSpace = 1;
				}
				if (str != null && str.length() > 0) {
					break;
				}
				if (HtmlConstants.isTableTag(tagName)) {
					break;
				}
				if (state > 0) {
					break;
				}
				String html2 = tokenizer.getText();
				if (html2.length() > 0 && html2.charAt(0) < 32) {
					break;
				}
				if (html2.equals(" ")) {
					if (preLevel == 0 && lastWasSpace != 0) {
						break;
					}
					lastWasSpace = 1;
				} else {
					lastWasSpace = 0;
				}
				// A pending start-tag break is written before the text itself.
				if (doubleBreak != 0) {
					if (singleLine) {
						result.append(" ");
					} else if (lineBreakCount < 2) {
						result.append("\n");
						lineBreakCount++;
					}
					resultLen++;
					if (resultLen >= maxLength) {
						done = 1;
						break;
					}
				}
				doubleBreak = 0;
				if (html2.equals("\n")) {
					if (singleLine) {
						result.append(" ");
					} else if (lineBreakCount < 2) {
						result.append("\n");
						lineBreakCount++;
					}
				} else {
					// Ordinary text resets lineBreakCount, so up to two newlines may follow it.
					lineBreakCount = 0;
				}
				result.append(html2);
				resultLen += html2.length();
				// The limit is checked only after the whole text is appended: with maxLength 5 the
				// text "hello world" is kept in full, 11 characters.
				if (resultLen >= maxLength) {
					done = 1;
				}
				break;
			default:
				break;
			}
		}
		// Trailing newlines (char 10) are trimmed from the end.
		for (int j = result.length() - 1; j >= 0; j--) {
			if (result.charAt(j) != 10) {
				break;
			}
			result.setLength(j);
		}

		String resultStr = result.toString();
		Object obj = null;
		return resultStr;
	}
}
