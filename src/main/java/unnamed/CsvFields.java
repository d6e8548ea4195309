package unnamed;

/**
 * Splits a delimited data line into the requested field, skipping over
 * quoted sections so embedded separators do not cause erroneous splits.
 */
public final class CsvFields
{
    /**
     * Returns the {@code fieldNo}-th field of {@code line} (1-indexed),
     * using {@code sep} as the separator. Separators inside quoted regions
     * (delimited by '"') are ignored. Returns {@code null} if the requested
     * field does not exist.
     */
    public static String getField(String line, int fieldNo, String sep)
    {
        // A non-positive field number, null input or empty separator yields null instead of an
        // exception.
        if (fieldNo <= 0 || line == null || sep == null || sep.length() == 0)
        {
            return null;
        }

        int searchFrom = 0;
        int nextSep = 0;
        int sepLen = sep.length();

        // Each pass starts just past the previous separator. For a,"b,c",d field 2 is "b,c" with
        // its quotes kept.
        for (int i = 0; i < fieldNo; i++)
        {
            if (i == 0)
            {
                searchFrom = nextSep;
            }
            else
            {
                searchFrom = nextSep + sepLen;
            }

            // Running off the end, or past a last field with no separator after it, means the line
            // has fewer fields. A trailing separator also ends here, so "a," has no field 2.
            if (nextSep == -1 || searchFrom >= line.length())
            {
                return null;
            }

            nextSep = indexOfUnquoted(line, sep, searchFrom);
        }

        if (nextSep == -1)
        {
            // There is no further separator, so the field runs to the end of the line. Quotes stay
            // in the result; only whitespace is trimmed.
            return line.substring(searchFrom).trim();
        }
        else
        {
            return line.substring(searchFrom, nextSep).trim();
        }
    }

    /**
     * Returns the index of the first occurrence of {@code sep} at or after
     * {@code from} that is not inside a quoted section. -1 if not found.
     */
    private static int indexOfUnquoted(String line, String sep, int from)
    {
        int len = line.length();
        int sepLen = sep.length();
        boolean inQuote = false;

        // last is the final index where a whole separator still fits, so matching never reads past
        // the line.
        int last = len - sepLen;
        for (int i = from; i <= last; i++)
        {
            char c = line.charAt(i);
            if (c == '"')
            {
                inQuote = !inQuote;
            }

            if (!inQuote)
            {
                boolean match = true;
                for (int j = 0; j < sepLen; j++)
                {
                    if (line.charAt(i + j) != sep.charAt(j))
                    {
                        match = false;
                        break;
                    }
                }
                if (match)
                {
                    return i;
                }
            }
        }
        return -1;
    }
}
