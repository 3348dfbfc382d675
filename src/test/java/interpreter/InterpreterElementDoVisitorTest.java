/*
 * Runs small programs through the interpreter and compares what they print.
 */
package interpreter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import parser.Output;

public class InterpreterElementDoVisitorTest {

    private static String run(String source) throws Throwable {
        return Output.visit(new InterpreterElementDoVisitor(), source);
    }

    @Test
    public void beginBlockUpdatesOuterVariablesAndForgetsItsOwn() throws Throwable {
        // y, assigned only inside begin, prints as 0 afterwards, while x keeps the block's update.
        assertEquals("x=2\n2\n0\n", run("x := 1; begin x := x + 1; y := 3; println \"x=\" + x; end println x, y;"));
    }

    @Test
    public void whileLoopUpdatesItsCounterAndIfTakesElse() throws Throwable {
        assertEquals("0one2", run("i := 0; while i < 3 do if i = 1 then print \"one\"; else print i; end i := i + 1; end"));
    }

    @Test
    public void arraysAreCreatedSetAndRead() throws Throwable {
        assertEquals("21\n", run("array a[2]; a[0] := 7; begin a[1] := a[0] * 2; end println a[0] + a[1];"));
    }

    @Test
    public void stringEscapesAreReadLeftToRight() throws Throwable {
        // The source holds two backslashes before the first n, printed as one backslash with the n
        // kept, and a single backslash before the second n, printed as a newline.
        assertEquals("a\\nb|c\nd", run("print \"a\\\\nb|c\\nd\";"));
    }
}
