/*
 * Parses short sources and checks either the resulting tree, rendered as text by show, or the
 * ParseException message.
 */
package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;
import java.text.ParseException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ParserTest {

    private static Parser.yyTree.Program parse(String source) throws Exception {
        return new Parser(new StringReader(source)).parse();
    }

    /** A node as its class name and children, such as Add(Intg(1),Intg(2)). */
    private static String show(Object node) {
        // Leaves such as token text and Integers print through String.valueOf, so a Str keeps its
        // quotes.
        if (!(node instanceof List)) return String.valueOf(node);
        String children = ((List<?>) node).stream().map(ParserTest::show).collect(Collectors.joining(","));
        return node.getClass().getSimpleName() + "(" + children + ")";
    }

    @Test
    public void operatorsOfOneLevelChainIntoOneNode() throws Exception {
        // Operands of the same operator share one node, as Add with three Intgs, while and binds
        // tighter than or and parentheses leave an Expression node.
        assertEquals("Program(Statement(PrintLn(Dif(Add(Intg(1),Intg(2),Intg(3)),Mul(Intg(4),Intg(5))),"
                + "Gt(Intg(5),Intg(3),Intg(1)),Or(And(Var(a),Expression(Eq(Var(b),Str(\"c\")))),Bool(@true)))))",
                show(parse("println 1 + 2 + 3 - 4 * 5, 5 > 3 > 1, a and (b = \"c\") or @true;")));
    }

    @Test
    public void ifWithElseEndsInSelectElse() throws Exception {
        assertEquals("Program(Statement(Select(Var(x),Statement(Assign(VarName(y),Intg(1))),"
                + "SelectElse(Statement(AssignArrayEl(VarName(y),ArrayIndex(Intg(0)),ArrEl(Var(z),ArrayIndex(Intg(2)))))))))",
                show(parse("if x then y := 1; else y[0] := z[2]; end")));
    }

    @Test
    public void syntaxErrorsNameTheirLine() {
        assertEquals("line 2: syntax error at ';'",
                assertThrows(ParseException.class, () -> parse("x := 1;\ny := (2 + ;")).getMessage());
        assertEquals("line 3: syntax error at 'then'",
                assertThrows(ParseException.class, () -> parse("x := 1;\n\nthen := 2;")).getMessage());
        // scan rejects the string that reaches a newline, showing the text read before it.
        assertEquals("line 1: syntax error at '\"ab'",
                assertThrows(ParseException.class, () -> parse("print \"ab\n\";")).getMessage());
        // The loop body is empty, so expect("end") fails on the empty end-of-input token.
        assertEquals("line 1: syntax error at end of input",
                assertThrows(ParseException.class, () -> parse("while 1 do")).getMessage());
    }
}
