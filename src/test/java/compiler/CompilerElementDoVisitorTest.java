/*
 * Compiles small programs and compares standard output word for word with the listing the compiler
 * should print.
 */
package compiler;

import static org.junit.Assert.assertEquals;
import static parser.Output.listing;

import org.junit.Test;

import parser.Output;

public class CompilerElementDoVisitorTest {

    private static String compile(String source) throws Throwable {
        return Output.visit(new CompilerElementDoVisitor(), source);
    }

    @Test
    public void ifElseInsideWhileJumpsToAbsoluteIndexes() throws Throwable {
        // Jump targets are absolute word indexes: bf 35 leaves the loop one past the last word, br
        // 4 returns to the condition at index 4, bf 23 jumps to the else branch and br 26 skips
        // it.
        assertEquals(listing("push", "0", "st", "0",
                "ld", "0", "push", "2", "lt", "bf", "35",
                "ld", "0", "push", "0", "eq", "bf", "23", "push", "\"a\"", "pr", "br", "26",
                "push", "\"b\"", "pr",
                "ld", "0", "push", "1", "add", "st", "0", "br", "4"),
                compile("i := 0; while i < 2 do if i = 0 then print \"a\"; else print \"b\"; end i := i + 1; end"));
    }

    @Test
    public void eachOperandAfterTheFirstEmitsOneWord() throws Throwable {
        // A chain of three operands emits its operator word twice, once after each operand past
        // the first; @ literals are pushed as the bare word.
        assertEquals(listing("push", "\"a\"", "push", "\"b\"", "add", "pr",
                "push", "false", "push", "true", "and", "push", "true", "and", "pr",
                "push", "false", "push", "false", "or", "push", "true", "or", "pr"),
                compile("print \"a\" + \"b\"; print @false and @true and @true; print @false or @false or @true;"));
    }

    @Test
    public void blockAssignsToOuterSlotAndZeroSlotDivisorsKeepTheirWords() throws Throwable {
        // Slots follow the order of first assignment, d in 0 and n in 1; the assignment inside
        // begin stores to n's existing slot 1.
        assertEquals(listing("push", "3", "st", "0", "push", "7", "st", "1",
                "ld", "1", "ld", "0", "mod", "st", "1", "ld", "1", "ld", "0", "div", "pr"),
                compile("d := 3; n := 7; begin n := n % d; end print n / d;"));
    }

    @Test
    public void textAddsNullComparisonsAndChainsCompileEveryOperand() throws Throwable {
        // 1 = 2 = 2 gives two eq words left to right, and the parenthesized and-chain is compiled
        // before its comparison with false.
        assertEquals(listing("push", "\"b\"", "st", "0", "push", "\"a\"", "ld", "0", "add", "pr",
                "push", "true", "push", "true", "and", "push", "false", "neq", "pr",
                "push", "1", "push", "2", "eq", "push", "2", "eq", "pr"),
                compile("s := \"b\"; print \"a\" + s, (@true and @true) != @false, 1 = 2 = 2;"));
    }
}
