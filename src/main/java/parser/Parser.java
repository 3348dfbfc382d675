/*
 * Turns source text into the yyTree that the interpreter and compiler visit, keeping one character
 * of lookahead in ch and one token of lookahead in token. parse primes both, then statements,
 * statement, expr and factor descend the grammar, consuming tokens through next, accept and
 * expect, which leave token holding the next unconsumed token. Every node is an ArrayList of its
 * children built by make; leaves hold the token text or an Integer. An unexpected token raises a
 * ParseException carrying the current value of line.
 */
package parser;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Scanner and recursive-descent parser: reads a source text and builds the yyTree that both the
 * interpreter and the compiler visit. Each statement is wrapped in a Statement node of its own.
 */
public class Parser {

    /** The keywords that start a statement; a NAME starts one too. */
    private static final Set<String> STARTS = Set.of("if", "while", "begin", "print", "println", "array", "def");
    /** Words that are not names. */
    private static final Set<String> KEYWORDS = Set.of("if", "then", "else", "while", "do", "begin", "end",
            "print", "println", "array", "def", "and", "or");
    /** The operators of expr, and, cmp, sum and term, loosest first. */
    private static final String[][] OPERATORS = {
        {"or"}, {"and"}, {"=", "!=", ">", ">=", "<", "<="}, {"+", "-"}, {"*", "/", "%"}};

    private final Reader in;
    /**
     * The next unread character, or -1 once the Reader is exhausted.
     */
    private int ch;
    /**
     * Line where the current token starts: scan counts the newlines it skips before a token, and
     * strings cannot span lines, so error reports the offending token's line.
     */
    private int line = 1;
    /** The current token's text; empty at the end of the input. */
    private String token;

    public Parser(Reader in) {
        this.in = in;
    }

    // program = { statement }
    public yyTree.Program parse() throws IOException, ParseException {
        // Fills the character lookahead before the first scan, because scan expects ch to already
        // hold the next character.
        ch = in.read();
        scan();
        yyTree.Program program = statements(new yyTree.Program());
        // statements stops at the first token that cannot start a statement, so anything left
        // there except end of input, such as a stray 'end' or 'then', is a syntax error.
        if (!token.isEmpty()) throw error();
        return program;
    }

    // { statement }, each in a Statement node
    private <T extends List<Object>> T statements(T list) throws IOException, ParseException {
        while (STARTS.contains(token) || isName()) list.add(make(new yyTree.Statement(), statement()));
        // Returns the list it was given, so callers can pass a fresh node and use it in place; an
        // empty body leaves it unchanged.
        return list;
    }

    // statement
    private Object statement() throws IOException, ParseException {
        // A statement that starts with a name is an assignment, to the whole variable or, after
        // '[', to one array element; the target becomes a VarName holding the name text.
        if (isName()) {
            yyTree.VarName name = make(new yyTree.VarName(), next());
            Object node;
            if (accept("[")) {
                yyTree.ArrayIndex index = make(new yyTree.ArrayIndex(), expr(0));
                expect("]");
                expect(":=");
                // Children in order: VarName, ArrayIndex, value expression.
                node = make(new yyTree.AssignArrayEl(), name, index, expr(0));
            } else {
                expect(":=");
                node = make(new yyTree.Assign(), name, expr(0));
            }
            expect(";");
            return node;
        }
        // Here token is one of STARTS, since statements calls statement only when it is or when
        // isName holds; next consumes the keyword.
        switch (next()) {
            case "if":
                // Select holds the condition first, then each then-branch Statement, then at most
                // one SelectElse as its last child.
                yyTree.Select select = make(new yyTree.Select(), expr(0));
                expect("then");
                statements(select);
                // An else with an empty body still adds an empty SelectElse.
                if (accept("else")) select.add(statements(new yyTree.SelectElse()));
                expect("end");
                return select;
            case "while":
                // Loop holds the condition followed by its body statements, which may be none.
                yyTree.Loop loop = make(new yyTree.Loop(), expr(0));
                expect("do");
                statements(loop);
                expect("end");
                return loop;
            case "begin":
                yyTree.Begin begin = statements(new yyTree.Begin());
                expect("end");
                return begin;
            case "print":
                // print and println take one or more comma-separated expressions, kept as children
                // in order.
                return arguments(new yyTree.Print());
            case "println":
                return arguments(new yyTree.PrintLn());
            case "array":
                // CreateArray holds the VarName and an ArrayIndex wrapping the bracketed
                // expression.
                yyTree.VarName name = make(new yyTree.VarName(), name());
                expect("[");
                yyTree.CreateArray array = make(new yyTree.CreateArray(), name, make(new yyTree.ArrayIndex(), expr(0)));
                expect("]");
                expect(";");
                return array;
            default:
                // Only def reaches here: it wraps a single VarName and takes no value.
                yyTree.Def def = make(new yyTree.Def(), make(new yyTree.VarName(), name()));
                expect(";");
                return def;
        }
    }

    // expr { "," expr } ";"
    private <T extends List<Object>> T arguments(T node) throws IOException, ParseException {
        // The do-while reads at least one expression, so 'print;' fails at ';' inside factor.
        do node.add(expr(0)); while (accept(","));
        expect(";");
        return node;
    }

    /**
     * expr, and, cmp, sum and term, by their level in OPERATORS. Operands joined by the same
     * operator make one node; where the operator changes, the node so far becomes the first
     * operand of the next. A lone operand makes no node.
     */
    private Object expr(int level) throws IOException, ParseException {
        // Levels 0 to 4 follow OPERATORS and level 5 reaches factor, so or binds loosest and * / %
        // tightest.
        if (level == OPERATORS.length) return factor();
        Object node = expr(level + 1);
        String last = null;
        while (Arrays.asList(OPERATORS[level]).contains(token)) {
            String op = next();
            // last is null before the first operator, so the first one always wraps the operand. A
            // new node starts only when the operator differs from the previous one: 1 + 2 + 3 - 4
            // gives Add(1,2,3), then Dif(Add(1,2,3),4); in 1 + 2 - 3 + 4 the second + wraps the
            // Dif in a new Add.
            if (!op.equals(last)) node = make(operator(op), node);
            last = op;
            ((List<Object>) node).add(expr(level + 1));
        }
        return node;
    }

    /**
     * Only tokens from OPERATORS reach this, so the default case is reached only by %.
     */
    private static List<Object> operator(String op) {
        return switch (op) {
            case "or" -> new yyTree.Or();
            case "and" -> new yyTree.And();
            case "=" -> new yyTree.Eq();
            case "!=" -> new yyTree.Neq();
            case ">" -> new yyTree.Gt();
            case ">=" -> new yyTree.Gte();
            case "<" -> new yyTree.Lt();
            case "<=" -> new yyTree.Lte();
            case "+" -> new yyTree.Add();
            case "-" -> new yyTree.Dif();
            case "*" -> new yyTree.Mul();
            case "/" -> new yyTree.Div();
            default -> new yyTree.Mod();
        };
    }

    // factor
    private Object factor() throws IOException, ParseException {
        // token is empty at end of input; taking a blank as its first character avoids charAt on
        // an empty string and lets name() report end of input.
        char first = token.isEmpty() ? ' ' : token.charAt(0);
        // scan builds digit-led tokens from digits only, so Integer.valueOf parses them; a literal
        // beyond the int range throws NumberFormatException rather than ParseException.
        if (Character.isDigit(first)) return make(new yyTree.Intg(), Integer.valueOf(next()));
        // Str and Bool keep the raw token, quotes or @ included, such as Str("c") and Bool(@true);
        // scan makes @ followed by any letters, even none, a Bool token.
        if (first == '"') return make(new yyTree.Str(), next());
        if (first == '@') return make(new yyTree.Bool(), next());
        if (accept("(")) {
            // Parentheses give an Expression node, so grouping stays visible in the tree.
            yyTree.Expression expression = make(new yyTree.Expression(), expr(0));
            expect(")");
            return expression;
        }
        // Anything else must be a name, read as Var; a following '[' makes an ArrEl of the Var and
        // an ArrayIndex.
        yyTree.Var var = make(new yyTree.Var(), name());
        if (!accept("[")) return var;
        yyTree.ArrEl element = make(new yyTree.ArrEl(), var, make(new yyTree.ArrayIndex(), expr(0)));
        expect("]");
        return element;
    }

    /**
     * Appends the children in argument order and returns the node itself, so construction can nest
     * inside a single expression.
     */
    private static <T extends List<Object>> T make(T node, Object... children) {
        node.addAll(Arrays.asList(children));
        return node;
    }

    /**
     * A name starts with a letter or underscore and is not a keyword, so 'then := 2;' fails;
     * digit-led text never qualifies because scan reads it as a number token.
     */
    private boolean isName() {
        return !token.isEmpty() && (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_')
                && !KEYWORDS.contains(token);
    }

    private String name() throws IOException, ParseException {
        if (!isName()) throw error();
        return next();
    }

    /**
     * Consumes the current token only on an exact text match; the empty end-of-input token matches
     * none of the texts callers pass.
     */
    private boolean accept(String text) throws IOException, ParseException {
        if (!token.equals(text)) return false;
        next();
        return true;
    }

    private void expect(String text) throws IOException, ParseException {
        if (!accept(text)) throw error();
    }

    /** Returns the current token and moves to the next one. */
    private String next() throws IOException, ParseException {
        String text = token;
        scan();
        return text;
    }

    private ParseException error() {
        return error(token.isEmpty() ? "end of input" : "'" + token + "'");
    }

    /**
     * The line number is also stored as the exception's error offset.
     */
    private ParseException error(String found) {
        return new ParseException("line " + line + ": syntax error at " + found, line);
    }

    /** Reads the next token into token. */
    private void scan() throws IOException, ParseException {
        // Newlines skipped here are counted so line matches the start of the token that follows.
        while (Character.isWhitespace(ch)) {
            if (ch == '\n') line++;
            ch = in.read();
        }
        // Each branch reads a whole token through take and leaves ch at the first character after
        // it.
        StringBuilder text = new StringBuilder();
        if (Character.isLetter(ch) || ch == '_') {
            while (Character.isLetterOrDigit(ch) || ch == '_') take(text);
        } else if (Character.isDigit(ch)) {
            while (Character.isDigit(ch)) take(text);
        } else if (ch == '"') {
            // A string runs from its opening quote to the next quote, with backslashes copied
            // unchanged. A newline or end of input first is an error showing the text read so far,
            // such as '"ab'.
            do take(text); while (ch != '"' && ch != '\n' && ch != -1);
            if (ch != '"') throw error("'" + text + "'");
            take(text);
        } else if (ch == '@') {
            // @ plus any letters that follow, possibly none.
            do take(text); while (Character.isLetter(ch));
        } else if (ch == ':' || ch == '!' || ch == '<' || ch == '>') {
            // These four may take a following '='; ':' and '!' are valid only as ':=' and '!=',
            // while '<' and '>' alone are comparisons.
            take(text);
            if (ch == '=') take(text);
            else if (text.charAt(0) == ':' || text.charAt(0) == '!') throw error("'" + text + "'");
        } else if ("=+-*/%;,[]()".indexOf(ch) >= 0) {
            take(text);
        } else if (ch != -1) {
            // Any other character is rejected; at end of input ch is -1, no branch matches and
            // token is left empty.
            throw error("'" + (char) ch + "'");
        }
        token = text.toString();
    }

    private void take(StringBuilder text) throws IOException {
        // Each caller checks ch before calling, so the cast never sees -1.
        text.append((char) ch);
        ch = in.read();
    }

    /** The parse tree: each node is a list of its children, visited through a Visitor. */
    public static class yyTree {

        /**
         * Double dispatch: each node's visit calls the Visitor overload for its own class and
         * returns what that overload returns.
         */
        public interface Visit {
            Object visit(Visitor v);
        }

        /**
         * One method per node class; both the interpreter and the compiler visitors implement
         * every one.
         */
        public interface Visitor {
            Object visit(Program node);
            Object visit(Statement node);
            Object visit(Assign node);
            Object visit(Select node);
            Object visit(SelectElse node);
            Object visit(Loop node);
            Object visit(Begin node);
            Object visit(Print node);
            Object visit(PrintLn node);
            Object visit(Expression node);
            Object visit(Add node);
            Object visit(Dif node);
            Object visit(Mul node);
            Object visit(Div node);
            Object visit(Mod node);
            Object visit(Eq node);
            Object visit(Neq node);
            Object visit(Gt node);
            Object visit(Gte node);
            Object visit(Lt node);
            Object visit(Lte node);
            Object visit(And node);
            Object visit(Or node);
            Object visit(Str node);
            Object visit(VarName node);
            Object visit(Var node);
            Object visit(Intg node);
            Object visit(Bool node);
            Object visit(ArrayIndex node);
            Object visit(CreateArray node);
            Object visit(AssignArrayEl node);
            Object visit(ArrEl node);
            Object visit(Def node);
        }

        // Program
        public static class Program extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Statement
        public static class Statement extends ArrayList<Object> implements Visit {
            /**
             * Holds exactly one statement node, added by statements.
             */
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Assign
        public static class Assign extends ArrayList<Object> implements Visit {
            /**
             * Children: the VarName, then the value expression.
             */
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Select
        public static class Select extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // SelectElse
        public static class SelectElse extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Loop
        public static class Loop extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Begin
        public static class Begin extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Print
        public static class Print extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // PrintLn
        public static class PrintLn extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Expression
        public static class Expression extends ArrayList<Object> implements Visit {
            /**
             * Holds one child, the expression inside the parentheses.
             */
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Add
        public static class Add extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Dif
        public static class Dif extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Mul
        public static class Mul extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Div
        public static class Div extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Mod
        public static class Mod extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Eq
        public static class Eq extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Neq
        public static class Neq extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Gt
        public static class Gt extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Gte
        public static class Gte extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Lt
        public static class Lt extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Lte
        public static class Lte extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // And
        public static class And extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Or
        public static class Or extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Str
        public static class Str extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // VarName
        public static class VarName extends ArrayList<Object> implements Visit {
            /**
             * VarName holds the name of an assignment or declaration target, while Var holds a
             * name read inside an expression; both contain the name text.
             */
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Var
        public static class Var extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Intg
        public static class Intg extends ArrayList<Object> implements Visit {
            /**
             * Holds one Integer parsed from the digits.
             */
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Bool
        public static class Bool extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // ArrayIndex
        public static class ArrayIndex extends ArrayList<Object> implements Visit {
            /**
             * Holds one expression: the index in AssignArrayEl and ArrEl, the bracketed expression
             * in CreateArray.
             */
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // CreateArray
        public static class CreateArray extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // AssignArrayEl
        public static class AssignArrayEl extends ArrayList<Object> implements Visit {
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // ArrEl
        public static class ArrEl extends ArrayList<Object> implements Visit {
            /**
             * Children: the Var, then its ArrayIndex.
             */
            public Object visit(Visitor v) { return v.visit(this); }
        }

        // Def
        public static class Def extends ArrayList<Object> implements Visit {
            /**
             * Holds a single VarName.
             */
            public Object visit(Visitor v) { return v.visit(this); }
        }
    }
}
