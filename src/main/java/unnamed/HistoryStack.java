/*
 * Keeps a stack of content nodes, each paired with the key that opened it and that key's tag code,
 * in three vectors that grow and shrink together so index i of each describes one entry. findPage
 * and popTo unwind the stack, and an entry keyed with the root marker is never removed, so
 * unwinding always stops there.
 */
package unnamed;

import java.util.Vector;

class HistoryStack {
    private Vector pages;
    private Vector keys;
    private Vector hashes;
    /** 查找可容纳该标签的页面，必要时弹出历史记录 */
    public ContentNode findPage(String key) {
        ContentNode page = this.topPage();
        Byte hash = this.topHash();
        if(key == null) {
            return null;
        } else {
            byte tagCode = HtmlConstants.getTagCode(key);
            if(page != null && hash != null) {
                if(HtmlConstants.canContain(hash.byteValue(), tagCode)) {
                    return page;
                } else {
                    for(boolean popped = this.pop(); popped; popped = this.pop()) {
                        page = this.topPage();
                        hash = this.topHash();
                        if(hash == null) {
                            return null;
                        }

                        if(HtmlConstants.canContain(hash.byteValue(), tagCode)) {
                            return page;
                        }
                    }

                    return null;
                }
            } else {
                return page;
            }
        }
    }

    /**
     * Nothing is popped unless the key occurs somewhere in the stack. For example, with root,
     * body, p and b stacked, popTo("P") removes b and then p, leaving body on top.
     */
    public void popTo(String key) {
        if(this.containsKey(key)) {
            for(String topKey = this.topKey(); !HtmlConstants.equalsIgnoreCase(topKey, key); topKey = this.topKey()) {
                if(!this.pop()) {
                    return;
                }
            }

            this.pop();
        }
    }

    public ContentNode topPage() {
        return this.pages == null?null:(this.pages.size() <= 0?null:(ContentNode)this.pages.elementAt(this.pages.size() - 1));
    }

    public Byte topHash() {
        return this.hashes == null?null:(this.hashes.size() <= 0?null:(Byte)((Byte)this.hashes.elementAt(this.hashes.size() - 1)));
    }

    public String topKey() {
        return this.keys == null?null:(this.keys.size() <= 0?null:(String)this.keys.elementAt(this.keys.size() - 1));
    }

    /**
     * Scans from the top down, ignoring case; a null key yields false.
     */
    boolean containsKey(String key) {
        if(key != null && this.keys != null) {
            for(int i = this.keys.size() - 1; i >= 0; --i) {
                if(HtmlConstants.equalsIgnoreCase(key, (String)this.keys.elementAt(i))) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    boolean pop() {
        if(this.pages != null && this.keys != null && this.hashes != null) {
            int pagesSize = this.pages.size();
            int keysSize = this.keys.size();
            int hashesSize = this.hashes.size();
            if(pagesSize >= 1 && keysSize >= 1 && hashesSize >= 1) {
                // 根节点不出栈
                if(((String)this.keys.elementAt(keysSize - 1)).equals("_#$^&*%@MagHtmlRoot_+!")) {
                    return false;
                }
                // All three vectors drop their last element together so their indexes stay
                // aligned.
                this.pages.removeElementAt(pagesSize - 1);
                this.keys.removeElementAt(keysSize - 1);
                this.hashes.removeElementAt(hashesSize - 1);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /** 将连接添加到maghtml的历史堆栈里 */
    public void push(String key, ContentNode page) {
        // Null keys or pages are dropped silently, so every stored element is non-null for the
        // casts in the top accessors.
        if(key == null) {
            return;
        } else if(page == null) {
            return;
        } else {
            byte tagCode = HtmlConstants.getTagCode(key);
            this.pages.addElement(page);
            this.keys.addElement(key);
            this.hashes.addElement(new Byte(tagCode));
        }
    }

    HistoryStack() {
        this.pages = new Vector(64);
        this.keys = new Vector(64);
        this.hashes = new Vector(64);
    }
}
