package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Field splitting as DialogBox.getString (which appends a ',') and script command x3 use it. */
public class CsvFieldsTest {

    @Test
    public void fieldsAreTrimmedAndQuotedSeparatorsDoNotSplit() {
        String args = "12, \"Hi, you\" ,,name,";
        assertEquals("12", CsvFields.getField(args, 1, ","));
        assertEquals("quotes are kept", "\"Hi, you\"", CsvFields.getField(args, 2, ","));
        assertEquals("an empty field", "", CsvFields.getField(args, 3, ","));
        assertEquals("name", CsvFields.getField(args, 4, ","));
        assertNull("nothing after the trailing separator", CsvFields.getField(args, 5, ","));
        assertEquals("the last field runs to the end", "money + 5",
                CsvFields.getField("x := money + 5", 2, ":="));
        assertNull(CsvFields.getField(args, 0, ","));
        assertNull("past the last field of a line with no trailing separator",
                CsvFields.getField("a,b", 3, ","));
    }
}
