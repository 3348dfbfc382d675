package parser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.function.ThrowingRunnable;

/** Test helper: what an action prints on standard output. */
public class Output {

    public static String capture(ThrowingRunnable action) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // System.out is restored even if the action throws.
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Parses the source and visits its Program with the visitor. */
    public static String visit(Parser.yyTree.Visitor visitor, String source) throws Throwable {
        return capture(() -> new Parser(new StringReader(source)).parse().visit(visitor));
    }

    /** The compiler's output for the given code words and an empty stack. */
    public static String listing(String... words) {
        StringBuilder text = new StringBuilder("var stack = [\n];\nvar code = [\n");
        // Example: listing("push", "4") gives the lines push,\t// 0 and 4,\t// 1 between the stack
        // and code headers.
        for (int i = 0; i < words.length; i++) text.append(words[i]).append(",\t// ").append(i).append('\n');
        return text.append("];\n").toString();
    }
}
