/*
 * Parses one UTF-8 source file and passes the resulting Program to the compiler visitor when the
 * first argument is -c, otherwise to the interpreter visitor. Read and syntax errors print their
 * message and end the process with status 1.
 */
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import compiler.CompilerElementDoVisitor;
import interpreter.InterpreterElementDoVisitor;
import parser.Parser;

/**
 * Start: `FILE` runs a source file with the interpreter, `-c FILE` prints it as stack-machine
 * code with the compiler.
 */
public class Main {

    public static void main(String[] args) {
        boolean compile = args.length > 0 && args[0].equals("-c");
        // With -c the file name must be the second and last argument, so "-c" alone fails the
        // count check and prints the usage.
        if (args.length != (compile ? 2 : 1)) fail("usage: java -jar lang.jar [-c] FILE");
        String file = args[args.length - 1];
        try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
            Parser.yyTree.Program program = new Parser(in).parse();
            program.visit(compile ? new CompilerElementDoVisitor() : new InterpreterElementDoVisitor());
        } catch (IOException | ParseException e) {
            fail(e.getMessage());
        }
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
