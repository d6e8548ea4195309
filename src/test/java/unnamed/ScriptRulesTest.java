/*
 * Runs DialogBox's script interpreter directly on small scripts. Each test writes its lines to a
 * script file in the class path, where loadScript finds it the same way it finds a game script.
 * run writes the file, loads it and steps it while stage is 3, until the script has finished at
 * stage 5. Stage, lines and the variables are static in DialogBox and are shared by every
 * interpreter, so each test builds a new one and calls execute before using it. After each test
 * the file and, if it is empty, the folder are deleted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * DialogBox's interpreter on small scripts written for it: readUTF lines (as
 * tools/make_resources.py writes the game's own) put in the class path's /script/ and removed
 * again. The variables are those of /script.tbd. No game runs: the lines used need no canvas.
 */
@RunWith(FreshGameRunner.class)
public class ScriptRulesTest {

    /** /script/ beside this test's own package folder in the class path (target/test-classes). */
    private final File dir = new File(classPathRoot(), "script");
    private final File script = new File(dir, "zz_rules_test.s");
    private DialogBox dialog;

    private static File classPathRoot() {
        try {
            // The class file sits in the unnamed package folder, so two getParentFile calls climb
            // from the file to the class path root.
            return new File(ScriptRulesTest.class.getResource("ScriptRulesTest.class").toURI())
                    .getParentFile().getParentFile();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void newInterpreter() {
        dialog = new DialogBox(null);
        dialog.execute(); // creates the line store and zeroes the variables
    }

    @After
    public void removeScript() {
        // File.delete returns false instead of throwing when the file is missing, so this also
        // runs quietly after a test that never wrote the script.
        script.delete();
        dir.delete(); // only if empty
    }

    /** Writes the lines as the script, loads it and steps it to its end. */
    private void run(String... lines) throws IOException {
        dir.mkdirs();
        // writeUTF puts a two-byte length before each line, which is the form the loader reads the
        // lines back in.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(script))) {
            for (String line : lines) {
                out.writeUTF(line);
            }
        }
        assertTrue(dialog.loadScript(script.getName()));
        // Stepping stops once stage leaves 3, and the cap of 1000 steps stops a script that never
        // finishes from hanging the test, which then fails the assertion below.
        for (int i = 0; DialogBox.stage == 3 && i < 1000; i++) {
            dialog.step();
        }
        assertEquals("ran to its end", 5, DialogBox.stage);
    }

    private static int var(String name) {
        return DialogBox.lookupVar(name);
    }

    @Test
    public void assignmentsCopyAndComputeWithVariablesOrNumbers() throws IOException {
        // With gap at 7: money is 7 + 5 = 12, height is 7 - 9 = -2, LR is 21, miniMoney is 7 / 2 =
        // 3 and miniItem is 7 % 4 = 3. The last line stores Quest + miniArm = 7 + 0 into GAP,
        // which is gap because case is ignored, so gap staying 7 checks both points.
        run("x3(gap=7)", "x3(quest=gap)", "x3(money=gap+5)", "x3(height=gap-9)", "x3(LR=gap*3)",
                "x3(miniMoney=gap/2)", "x3(miniItem=gap%4)", "x3(miniArm=gap/0)", "x3(miniBoss=-5)",
                "x3(GAP=Quest+miniArm)");
        assertEquals("variable copied", 7, var("quest"));
        assertEquals(12, var("money"));
        assertEquals(-2, var("height"));
        assertEquals(21, var("LR"));
        assertEquals("integer division", 3, var("miniMoney"));
        assertEquals(3, var("miniItem"));
        assertEquals("division by zero gives 0", 0, var("miniArm"));
        assertEquals("a leading minus", -5, var("miniBoss"));
        assertEquals("names ignore case; a variable at 0 counts as 0", 7, var("gap"));
    }

    @Test
    public void labelsSkipWhenTheConditionFailsAndCloseEndsTheScript() throws IOException {
        // gap is 1, so x0(gap=1,1) holds and quest becomes 1. x0(gap=2,2) fails and jumps to
        // x1(2), passing over the x1(3) inside, so quest gains nothing more and height runs once.
        // x0(gap>5) has no label number, so it jumps to the next x1. money then runs, and x2 ends
        // the script.
        run("Đầu:",
                "x3(gap=1)",
                "x0(gap=1,1)", "x3(quest=quest+1)", "x1(1)", // holds: runs on
                "x0(gap=2,2)", "x3(quest=quest+10)", "x1(3)", "x3(quest=quest+100)", "x1(2)",
                "x3(height=height+1)", // after label 2
                "x0(gap>5)", "x3(LR=LR+1)", "x1(7)", // no label number: to the next x1
                "x3(money=money+1)",
                "x2()",
                "x3(miniBoss=9)");
        assertEquals("only the first block ran", 1, var("quest"));
        assertEquals(1, var("height"));
        assertEquals("skipped to the next label", 0, var("LR"));
        assertEquals(1, var("money"));
        assertEquals("nothing runs after x2", 0, var("miniBoss"));
    }

    @Test
    public void conditionsCompareAVariableWithANumberOrVariable() {
        // setVar writes the same static variables that the scripts write.
        DialogBox.setVar("gap", 3);
        DialogBox.setVar("quest", 5);
        assertTrue(dialog.evalCondition("gap<5"));
        assertFalse(dialog.evalCondition("gap>5"));
        assertFalse(dialog.evalCondition("gap!=3"));
        assertTrue(dialog.evalCondition("GAP=3"));
        assertTrue(dialog.evalCondition("gap<=3"));
        assertFalse(dialog.evalCondition("gap>=4"));
        assertTrue("] is >=", dialog.evalCondition("gap]3"));
        assertFalse("[ is <=", dialog.evalCondition("gap[2"));
        assertTrue("right side a variable", dialog.evalCondition("gap<quest"));
        assertTrue("an unknown name reads 0", dialog.evalCondition("nobody=0"));
        assertFalse("no operator", dialog.evalCondition("gap"));

        // With gap 3 and quest 5, each pair differs only in its second condition, so that
        // condition decides both the && case and the || case.
        assertTrue(dialog.evalConditions("gap=3 && quest=5"));
        assertFalse(dialog.evalConditions("gap=3 && quest=4"));
        assertTrue(dialog.evalConditions("gap=1 || quest=5"));
        assertFalse(dialog.evalConditions("gap=1 || quest=4"));
    }

    @Test
    public void aMissingScriptIsNotLoadedAndTheCurrentLinesStay() throws IOException {
        // A script is run first so there are lines to keep, and loading it again without stepping
        // gives the line count that must survive the failed loads.
        run("x3(gap=1)");
        dialog.loadScript(script.getName());
        int lines = DialogBox.lines.size();
        assertFalse(dialog.loadScript("zz_no_such_script.s"));
        assertEquals("no script runs, so the player is not frozen", 5, DialogBox.stage);
        assertFalse(dialog.loadScript(null));
        assertFalse(dialog.loadScript("  "));
        assertEquals("the loaded script is kept", lines, DialogBox.lines.size());
    }
}
