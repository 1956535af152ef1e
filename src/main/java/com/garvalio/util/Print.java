/*
 * Builds text in a StringBuilder that a Formatter also writes into, so format and the append calls
 * share one buffer. Most mutators return this so calls can be chained. An offset marks an
 * insertion point that offsetAppend and offsetFormat write at. The filter hook passes values
 * through unchanged; it is applied in format, append(CharSequence) and both varargs appends.
 */
package com.garvalio.util;

import java.io.Serializable;
import java.io.Writer;
import java.util.Formatter;

public class Print implements Serializable, Comparable<String>, Appendable, CharSequence {

    private static final long serialVersionUID = -6676689614343392283L;

    Formatter formatter;
    StringBuilder sb;
    Writer writer;
    int offset;



    /**
     * The empty StringBuffer is copied into a new StringBuilder by the CharSequence constructor
     * and is not kept.
     */
    public Print() {
        this(new StringBuffer());
    }

    public Print(Object ...texts) {
        this(new StringBuilder());

        append(texts);
    }

    public Print(CharSequence appendable) {
         // A null argument gives an empty buffer; otherwise the text is copied, not shared.
         this.sb = (appendable==null) ? new StringBuilder() : new StringBuilder(appendable);
         formatter = new Formatter(sb);
    }

    public Writer getWriter() {
        if(null==writer) {
            writer = new AppendableWriter(sb);
        }

        return writer;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
    /**
     * Marks the current end as the insertion point. For example, with "ab", setOffset() gives 2;
     * after append("cd"), offsetAppend("X") yields "abXcd".
     */
    public void setOffset() {
        offset = sb.length();
    }

    public Print offsetAppend(Object ...args) {
        String msg = BaseUtil.append(args);
        // An out-of-range offset is clamped to the end. The offset is not advanced after an
        // insert, so repeated calls put later text first: "ab" with offset 2, then X, then Y,
        // gives "abYX".
        if (offset<0 || offset > sb.length()) {
            offset = sb.length();
        }
        sb.insert(offset, msg);
        return this;
    }

    public Print offsetFormat(String format, Object ...args) {
        // A null format appends nothing and leaves the offset unchanged.
        if (format != null) {
            String msg = BaseUtil.fmt(format, args);
            if(offset<0 || offset > sb.length()) {
                offset = sb.length();
            }

            sb.insert(offset, msg);
        }

        return this;
    }
    public StringBuilder sb() {
        return sb;
    }

    /**
     * Keeps the offset. A stale offset beyond the new length is clamped on the next offset call.
     */
    public Print clear() {
        sb.setLength(0);
        return this;
    }

    public Print format(String format, Object ... args) {
        formatter.format(filter(format), args);
        return this;
    }

    public Print insert(int offset, Object obj) {
        sb.insert(offset, obj);
        return this;
    }

    @Override
    public Print append(char c) {
        sb.append(c);
        return this;
    }

    public Print append(int c) {
        sb.append(c);
        return this;
    }

    public Print append(Object ...args) {
        if(args!=null) {
            try {
                // Each argument is appended through StringBuilder.append(Object), so a null
                // appears as "null". A failure stops the loop, and the text appended before it
                // stays.
                for(int i=0;i<args.length;) {
                    sb.append(filter(args[i++]));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return this;
    }

    /**
     * A non-positive len appends nothing.
     */
    public Print appChars(CharSequence c, int len) {
        for(int i=0; i<len; i++) {
            sb.append(c);
        }
        return this;
    }

    public Print appChars(char c, int len) {
        for(int i=0; i<len; i++) {
            sb.append(c);
        }
        return this;
    }
    public Print append(CharSequence ...args) {
        if(args!=null) {
            try {
                // Unlike the Object version, a failure here is swallowed silently.
                for(int i=0;i<args.length;) {
                    sb.append(filter(args[i++]));
                }
            } catch (Throwable e) {

            }
        }

        return this;
    }


    @Override
    public String toString() {
        // Formatter.toString returns its destination's text, which is the content of sb.
        return formatter.toString();
    }

    @Override
    public int compareTo(String str) {
        return sb.toString().compareTo(str);
    }

    @Override
    public char charAt(int index) {
        return sb.charAt(index);
    }

    @Override
    public int length() {
        return sb.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return sb.subSequence(start, end);
    }

    /**
     * Identity hook for subclasses. insert, the char and int appends, append(csq, start, end) and
     * appChars bypass it.
     */
    public<T> T filter(T csq) {

        return csq;
    }

    @Override
    public Print append(CharSequence csq) {
        sb.append(filter(csq));
        return this;
    }

    @Override
    public Print append(CharSequence csq, int start, int end) {
        sb.append(csq, start, end);
        return this;
    }


    public Print trimEnd() {
        int len = sb.length();

        int count = len-1;

        // count ends at the last non-whitespace index, or at -1. For example, "ab \n" is cut to
        // length 2, and all-whitespace text to 0.
        for(; count>=0;count--) {
            if(!Character.isWhitespace(sb.charAt(count))) {
                break;
            }
        }

        sb.setLength(Math.min(len, count+1));
        return this;
    }

}
