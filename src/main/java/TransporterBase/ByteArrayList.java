/*
 * Stores a message as boxed bytes so that binary gzip data can be searched and cut out by its
 * surrounding XML tags, with every String conversion using the platform charset. find scans for a
 * tag's bytes, getElement pairs an opening tag with the first closing tag after it and copies the
 * bytes between them, and replace swaps the first match in place.
 */
package TransporterBase;

import java.util.ArrayList;
import java.util.Collection;

// A growing list of raw bytes, so that zipped data can travel between XML tags without passing
// through a String.
public class ByteArrayList extends ArrayList<Byte>
{
    public ByteArrayList()
    {
        super();
    }

    public ByteArrayList(Collection<Byte> bytes)
    {
        super(bytes);
    }

    public void appendString(String text)
    {
        appendBytes(text.getBytes());
    }

    public void appendBytes(byte[] bytes)
    {
        appendBytes(bytes, bytes.length);
    }

    public void appendBytes(byte[] bytes, int count)
    {
        // Grows the list once up front, so a large append does not resize the backing array again
        // and again.
        ensureCapacity(size() + count);
        for (int i = 0; i < count; i++)
            add(bytes[i]);
    }

    public int find(String text)
    {
        return find(text.getBytes(), 0);
    }

    private int find(byte[] pattern, int from)
    {
        // Checks every start position in turn; the bound stops at the last start where the whole
        // pattern still fits, so an empty list or a pattern longer than the list gives -1 at once.
        for (int i = from; i <= size() - pattern.length; i++)
        {
            int j = 0;
            while (j < pattern.length && get(i + j) == pattern[j])
                j++;
            if (j == pattern.length)
                return i;
        }
        return -1;
    }

    public void replace(String text, String replacement)
    {
        int start = find(text);
        if (start < 0)
            return;
        // Only the first occurrence is replaced, and the length removed is counted in bytes, the
        // same way find measured it.
        subList(start, start + text.getBytes().length).clear();
        ByteArrayList inserted = new ByteArrayList();
        inserted.appendString(replacement);
        addAll(start, inserted);
    }

    public byte[] getElement(String name)
    {
        byte[] open = ("<" + name + ">").getBytes();
        int start = find(open, 0);
        if (start < 0)
            return null;
        // Looks for the closing tag only after the opening tag, so for <a>xy</a> the opening tag
        // is found at 0, the content starts at 3, the closing tag is found at 5 and the result is
        // the two bytes xy.
        int end = find(("</" + name + ">").getBytes(), start + open.length);
        if (end < 0)
            return null;
        return toArray(start + open.length, end);
    }

    private byte[] toArray(int from, int to)
    {
        byte[] bytes = new byte[to - from];
        for (int i = from; i < to; i++)
            bytes[i - from] = get(i);
        return bytes;
    }

    public String toString()
    {
        return new String(toArray(0, size()));
    }
}
