/*
 * Executes a parsed program tree directly: each visit method evaluates one node kind, visits its
 * children in order, and returns either a value (Integer, String, Boolean or Object[]) or the node
 * itself for statements. Variables live in a stack of maps shared by all methods. A block pushes a
 * map on entry and pops it on exit; reads and updates search from the top map down, while new
 * names and new arrays go into the top map. Conditions in Select and Loop treat any value other
 * than null or Boolean.FALSE as true, while And and Or also treat 0 and text that prints as empty
 * as false.
 */
package interpreter;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import parser.Parser.yyTree;

public class InterpreterElementDoVisitor implements yyTree.Visitor {

    /**
     * Scope stack: the bottom map holds top-level variables and each enclosing Begin adds one map
     * above it, so the top map is the innermost open block.
     */
    protected Stack<Map<Object, Object>> hashTables;

    /**
     * Starts with exactly one map on the stack, so peek and the lookups always have a scope to
     * work with even outside any block.
     */
    public InterpreterElementDoVisitor() {
        super();
        hashTables = new Stack<Map<Object, Object>>();
        hashTables.push(new HashMap<Object, Object>());
    }

    // Program
    public Object visit(yyTree.Program obj) {
        // Children run strictly in order, so an assignment in an earlier statement is visible to
        // every later one.
        for (int i = 0; i < obj.size(); i++) ((yyTree.Visit) (obj.get(i))).visit(this);
        return obj;
    }

    // Statement
    public Object visit(yyTree.Statement obj) {
        for (int i = 0; i < obj.size(); i++) ((yyTree.Visit) (obj.get(i))).visit(this);
        return obj;
    }

    // Assign
    public Object visit(yyTree.Assign obj) {
        Object result = null;
        if (obj.size() == 2) {
            // The value expression is evaluated after the name, and the binding goes into the
            // innermost scope that holds the name, so assigning inside a block updates an outer
            // variable; a new name is bound in the innermost scope.
            String name = (String) ((yyTree.Visit) (obj.get(0))).visit(this);
            scopeOf(name).put(name, ((yyTree.Visit) (obj.get(1))).visit(this));
            result = hashTables.peek().get(obj.get(0));
        }
        return result;
    }

    // Select
    public Object visit(yyTree.Select obj) {
        // Child 0 is the condition and the remaining children form the body; a SelectElse, if
        // present, is the last child.
        yyTree.Select res = null;
        if (obj.size() >= 1) {
            Object cond = ((yyTree.Visit) (obj.get(0))).visit(this);
            // Only null and FALSE count as false here, so 0 or an empty string runs the body,
            // unlike in And and Or.
            if (cond != null && !Boolean.FALSE.equals(cond)) {
                // The last child is visited even when it is a SelectElse, but that visit returns
                // the node without running its statements, so the else branch never runs on a true
                // condition.
                for (int i = 1; i < obj.size(); i++) {
                    ((yyTree.Visit) (obj.get(i))).visit(this);
                }
                res = obj;
            } else if (obj.get(obj.size()-1) instanceof yyTree.SelectElse) {
                //SelectElse
                yyTree.SelectElse elseSt = (yyTree.SelectElse)obj.get(obj.size()-1);
                for(int i = 0; i < elseSt.size(); i++)
                    ((yyTree.Visit)(elseSt.get(i))).visit(this);
            }
        }
        return res;
    }

    /**
     * Does nothing by itself; the else statements run only through the Select that owns this node,
     * when that Select's condition is false.
     */
    public Object visit(yyTree.SelectElse obj) {
        return obj;
    }

    // Loop
    public Object visit(yyTree.Loop obj) {
        // Returns null when the body never ran and the node when it ran at least once; a node with
        // only a condition child never loops.
        yyTree.Loop res = null;
        if (obj.size() >= 2) {
            Object cond = ((yyTree.Visit) (obj.get(0))).visit(this);
            while (cond != null && !(Boolean.FALSE.equals(cond))) {
                res = obj;
                for (int i = 1; i < obj.size(); i++) {
                    ((yyTree.Visit) (obj.get(i))).visit(this);
                }
                // The condition is evaluated again after every pass, so assignments made in the
                // body can end the loop.
                cond = ((yyTree.Visit) (obj.get(0))).visit(this);
            }
        }
        return res;
    }

    // Begin
    public Object visit(yyTree.Begin obj) {
        // A new scope for the block; variables first assigned inside vanish when it ends.
        hashTables.push(new HashMap<Object, Object>());
        for (int i = 0; i < obj.size(); i++) ((yyTree.Visit) (obj.get(i))).visit(this);
        // Popping discards the block's map, but changes to outer variables were written into their
        // own maps and survive.
        hashTables.pop();
        return obj;
    }

    // Print
    public Object visit(yyTree.Print obj) {
        // Operands are printed back to back with no separator; for example, the values 1 and "a"
        // print as 1a.
        for (int i = 0; i < obj.size(); i++) System.out.print(((yyTree.Visit) (obj.get(i))).visit(this).toString());
        return obj;
    }

    // PrintLn
    public Object visit(yyTree.PrintLn obj) {
        // Unlike Print, each operand ends with its own line break, so two operands give two lines.
        for (int i = 0; i < obj.size(); i++) System.out.println(((yyTree.Visit) (obj.get(i))).visit(this).toString());
        return obj;
    }

    // Expression
    public Object visit(yyTree.Expression obj) {
        Object result = null;
        if (obj.size() == 1) {
            // A bare Integer or String child is a literal already held in the tree and is returned
            // as is; any other child is a node and is evaluated.
            if (obj.get(0) instanceof Integer || obj.get(0) instanceof String)
                result = obj.get(0);
            else result = ((yyTree.Visit) (obj.get(0))).visit(this);
        }
        return result;
    }

    // Add
    public Object visit(yyTree.Add obj) {
        Object result = null;
        Object next = null;
        if (obj.size() >= 2) {
            try {
                // If the first operand is not an Integer, the cast fails and the operand is
                // visited a second time to be taken as a String.
                result = (Integer) ((yyTree.Visit) (obj.get(0))).visit(this);
            } catch (ClassCastException e) {
                result = (String) ((yyTree.Visit) (obj.get(0))).visit(this);
            }
            // Operands fold left to right, so the type changes only once a String appears: 1 + 2 +
            // "a" gives 3, then "3a", while "a" + 1 + 2 gives "a1", then "a12".
            for (int i = 1; i < obj.size(); i++) {
                next = ((yyTree.Visit) (obj.get(i))).visit(this);
                // Mixed Integer and String operands fail the Integer cast and are joined as text.
                // Integer sums wrap on overflow, as with int.
                try {
                    result = (Integer) result + (Integer) next;
                } catch (ClassCastException e) {
                    result = String.valueOf(result) + next;
                }
            }
        }
        return result;
    }

    // Dif
    public Object visit(yyTree.Dif obj) {
        Integer result = null;
        Object next = null;
        if (obj.size() >= 2) {
            // Subtraction folds left to right, so the operands 10, 3, 2 give (10 - 3) - 2 = 5.
            result = (Integer) ((yyTree.Visit) (obj.get(0))).visit(this);
            for (int i = 1; i < obj.size(); i++) {
                next = ((yyTree.Visit) (obj.get(i))).visit(this);
                result = result - (Integer) next;
            }
        }
        return result;
    }

    // Mul
    public Object visit(yyTree.Mul obj) {
        Integer result = null;
        Object next = null;
        if (obj.size() >= 2) {
            result = (Integer) ((yyTree.Visit) (obj.get(0))).visit(this);
            for (int i = 1; i < obj.size(); i++) {
                next = ((yyTree.Visit) (obj.get(i))).visit(this);
                // Products fold left to right and, like int, wrap on overflow.
                result = result * (Integer) next;
            }
        }
        return result;
    }

    // Div
    public Object visit(yyTree.Div obj) {
        Integer result = null;
        Object next = null;
        if (obj.size() >= 2) {
            result = (Integer) ((yyTree.Visit) (obj.get(0))).visit(this);
            for (int i = 1; i < obj.size(); i++) {
                next = ((yyTree.Visit) (obj.get(i))).visit(this);
                // A zero divisor is passed over and leaves the running value as it is; 10, 0, 2
                // gives 10 / 2 = 5. Other quotients truncate toward zero, so -7 / 2 gives -3.
                if ((Integer) next != 0) {
                    result = result / (Integer) next;
                }
            }
        }
        return result;
    }

    // Mod
    public Object visit(yyTree.Mod obj) {
        Integer result = null;
        Object next = null;
        if (obj.size() >= 2) {
            result = (Integer) ((yyTree.Visit) (obj.get(0))).visit(this);
            for (int i = 1; i < obj.size(); i++) {
                next = ((yyTree.Visit) (obj.get(i))).visit(this);
                // The remainder takes the sign of the left operand, as with Java int: -7 % 3 gives
                // -1.
                result = result % (Integer) next;
            }
        }
        return result;
    }

    // Eq
    public Object visit(yyTree.Eq obj) {
        Boolean result = null;
        Object next = null;
        Object prev = null;
        if (obj.size() >= 2) {
            // Operands are compared pairwise along the chain, so a = b = c is true only when every
            // neighbour matches, and the first mismatch returns at once without evaluating later
            // operands.
            prev = ((yyTree.Visit) (obj.get(0))).visit(this);
            for (int i = 1; i < obj.size(); i++) {
                next = ((yyTree.Visit) (obj.get(i))).visit(this);
                if (!prev.equals(next)) {
                    return Boolean.FALSE;
                }
                result = Boolean.TRUE;
                prev = next;
            }
        }
        return result;
    }

    // Neq
    public Object visit(yyTree.Neq obj) {
        Boolean result = null;
        Object next = null;
        Object prev = null;
        if (obj.size() >= 2) {
            prev = ((yyTree.Visit) (obj.get(0))).visit(this);
            for (int i = 1; i < obj.size(); i++) {
                next = ((yyTree.Visit) (obj.get(i))).visit(this);
                // Returns TRUE as soon as any neighbouring pair differs and FALSE only when every
                // operand equals the next; 1, 1, 2 gives TRUE and 3, 3 gives FALSE.
                if (!prev.equals(next)) {
                    return Boolean.TRUE;
                }
                result = Boolean.FALSE;
                prev = next;
            }
        }
        return result;
    }

    // Gt
    public Object visit(yyTree.Gt obj) {
        Boolean result = null;
        Object next = null;
        Object prev = null;
        if (obj.size() >= 2) {
            prev = ((yyTree.Visit) (obj.get(0))).visit(this);
            for (int i = 1; i < obj.size(); i++) {
                next = ((yyTree.Visit) (obj.get(i))).visit(this);
                // The chain must strictly decrease: 5, 3, 1 gives TRUE, while 5, 5 gives FALSE at
                // the first pair.
                if ((Integer) prev <= (Integer) next) {
                    return Boolean.FALSE;
                }
                result = Boolean.TRUE;
                prev = next;
            }
        }
        return result;
    }

    // Gte
    public Object visit(yyTree.Gte obj) {
        Boolean result = null;
        Object next = null;
        Object prev = null;
        if (obj.size() >= 2) {
            prev = ((yyTree.Visit) (obj.get(0))).visit(this);
            for (int i = 1; i < obj.size(); i++) {
                next = ((yyTree.Visit) (obj.get(i))).visit(this);
                // The chain must not increase anywhere: 5, 5, 2 gives TRUE and 2, 3 gives FALSE.
                if ((Integer) prev < (Integer) next) {
                    return Boolean.FALSE;
                }
                result = Boolean.TRUE;
                prev = next;
            }
        }
        return result;
    }

    // Lt
    public Object visit(yyTree.Lt obj) {
        Boolean result = null;
        Object next = null;
        Object prev = null;
        if (obj.size() >= 2) {
            prev = ((yyTree.Visit) (obj.get(0))).visit(this);
            for (int i = 1; i < obj.size(); i++) {
                next = ((yyTree.Visit) (obj.get(i))).visit(this);
                // The chain must strictly increase: 1, 2, 3 gives TRUE and 1, 1 gives FALSE.
                if ((Integer) prev >= (Integer) next) {
                    return Boolean.FALSE;
                }
                result = Boolean.TRUE;
                prev = next;
            }
        }
        return result;
    }

    // Lte
    public Object visit(yyTree.Lte obj) {
        Boolean result = null;
        Object next = null;
        Object prev = null;
        if (obj.size() >= 2) {
            prev = ((yyTree.Visit) (obj.get(0))).visit(this);
            for (int i = 1; i < obj.size(); i++) {
                next = ((yyTree.Visit) (obj.get(i))).visit(this);
                // The chain must not decrease anywhere: 1, 1, 4 gives TRUE and 4, 1 gives FALSE.
                if ((Integer) prev > (Integer) next) {
                    return Boolean.FALSE;
                }
                result = Boolean.TRUE;
                prev = next;
            }
        }
        return result;
    }

    // And
    public Object visit(yyTree.And obj) {
        Boolean result = null;
        Object next = null;
        if (obj.size() >= 2) {
            for (int i = 0; i < obj.size(); i++) {
                next = ((yyTree.Visit) (obj.get(i))).visit(this);
                // An operand is false when it is null, FALSE, the Integer 0 or prints as empty
                // text. Evaluation stops at the first false operand, so later operands are never
                // visited.
                if ((next == null) || (next == Boolean.FALSE) || (Integer.valueOf(0).equals(next)) || (next.toString().equals(""))) {
                    result = Boolean.FALSE;
                    break;
                }
            }
            if (result == null) result = Boolean.TRUE;
        }
        return result;
    }

    // OR
    public Object visit(yyTree.Or obj) {
        Boolean result = null;
        Object next = null;
        if (obj.size() >= 2) {
            for (int i = 0; i < obj.size(); i++) {
                next = ((yyTree.Visit) (obj.get(i))).visit(this);
                // Uses the same test as And, negated: the first operand that passes makes the
                // result TRUE and stops evaluation. FALSE results only when no operand passes.
                if ((next != null) && (next != Boolean.FALSE) && (!Integer.valueOf(0).equals(next)) && (!next.toString().equals(""))) {
                    result = Boolean.TRUE;
                    break;
                }
            }
            if (result == null) result = Boolean.FALSE;
        }
        return result;
    }

    // Str
    public Object visit(yyTree.Str obj) {
        String result = null;
        if (obj.size() == 1) {
            // Drops the first and last characters, the quotes around the literal, so the source
            // "ab" yields ab and "" yields the empty string.
            String s = ((String) obj.get(0)).substring(1);
            result = s.substring(0, s.length() - 1);
            // Escapes are read in one pass, left to right: \\ gives a backslash, \n a newline and
            // \r a carriage return, so a source \\n is a backslash then n.
            result = Pattern.compile("\\\\([\\\\nr])").matcher(result).replaceAll(m -> Matcher.quoteReplacement(
                    m.group(1).equals("n") ? "\n" : m.group(1).equals("r") ? "\r" : "\\"));
        }
        return result;
    }

    // VarName
    public Object visit(yyTree.VarName obj) {
        String result = null;
        if (obj.size() == 1) {
            // Returns the bare identifier text without looking it up, so it serves as the map key
            // for assignments and array operations.
            result = (String) obj.get(0);
        }
        return result;
    }

    // Var
    public Object visit(yyTree.Var obj) {
        // An unknown name yields 0 rather than failing: the search below runs off the bottom of
        // the stack and the EmptyStackException leaves this default.
        Object res = 0;
        if (obj.size() == 1) {
            String key = (String) obj.get(0);
            // Searches a copy of the stack so the pops here do not remove scopes from the real
            // stack.
            Stack<?> hashClone = (Stack<?>) hashTables.clone();
            Map<Object, Object> hashTable = (Map<Object, Object>) hashClone.pop();
            try {
                // Maps are tried from innermost to outermost, so a block-local variable hides an
                // outer one with the same name.
                while (!hashTable.containsKey(key)) {
                    hashTable = (Map<Object, Object>) hashClone.pop();
                }
                res = hashTable.get(key);
            } catch (EmptyStackException e) {

            }
        }
        return res;
    }

    // Int
    public Object visit(yyTree.Intg obj) {
        Integer result = null;
        if (obj.size() == 1) {
            result = (Integer) obj.get(0);
        }
        return result;
    }

    // Bool
    public Object visit(yyTree.Bool obj) {
        Boolean result = null;
        if (obj.size() == 1) {
            String s = (String) obj.get(0);
            // The match ignores case, so @TRUE also works; any other text gives null, which
            // conditions treat as false.
            if (s.equalsIgnoreCase("@true")) result = Boolean.TRUE;
            else if (s.equalsIgnoreCase("@false")) result = Boolean.FALSE;
        }
        return result;
    }

    // Array Index
    public Object visit(yyTree.ArrayIndex obj) {
        Object result = null;
        if (obj.size() == 1) {
            // Just evaluates its single child, so an index can be any expression that yields an
            // Integer.
            result = ((yyTree.Visit) (obj.get(0))).visit(this);
        }
        return result;
    }

    // CreateArray
    public Object visit(yyTree.CreateArray obj) {
        Object result = null;
        Object[] arr;
        int n;
        if (obj.size() == 2) {
            // The size (child 1) is evaluated before the name (child 0), and every slot of the new
            // array starts as null.
            n = (Integer) ((yyTree.Visit) (obj.get(1))).visit(this);
            arr = new Object[n];
            // Always binds in the innermost scope, so creating an array inside a block hides any
            // outer binding of that name until the block ends.
            hashTables.peek().put(((yyTree.Visit) (obj.get(0))).visit(this), arr);
            result = hashTables.peek().get(obj.get(0));
        }
        return result;
    }

    // Assign ArrayElement
    public Object visit(yyTree.AssignArrayEl obj) {
        Object result = null;
        Object[] arr;
        if (obj.size() == 3) {
            // The array is looked up from the innermost scope outward, so one created in an outer
            // block is found here.
            String name = (String) ((yyTree.Visit) (obj.get(0))).visit(this);
            Map<Object, Object> scope = scopeOf(name);
            arr = (Object[]) scope.get(name);
            // The element is stored in place in the array object; the put below rebinds the same
            // reference in the scope that holds it.
            arr[(Integer) ((yyTree.Visit) (obj.get(1))).visit(this)] = ((yyTree.Visit) (obj.get(2))).visit(this);
            scope.put(name, arr);
            result = hashTables.peek().get(obj.get(0));
        }
        return result;
    }

    // get ArrayElement
    public Object visit(yyTree.ArrEl obj) {
        Object result = null;
        if (obj.size() == 2) {
            // Child 0 must evaluate to the Object[] itself, typically through a variable lookup,
            // and child 1 to an Integer index.
            result = ((Object[]) ((yyTree.Visit) (obj.get(0))).visit(this))[(Integer) ((yyTree.Visit) (obj.get(1))).visit(this)];
        }
        return result;
    }

    public Object visit(yyTree.Def obj) {
        // Each visit returns a fresh, non-null Object, which Select and Loop conditions count as
        // true.
        return new Object();
    }

    // Default
    public Object visit(yyTree.Visit obj) {
        // The fallback for node kinds with no dedicated method; its null result counts as false in
        // conditions.
        return null;
    }

    /** The innermost scope that holds the name, or the current one if none does. */
    protected Map<Object, Object> scopeOf(String name) {
        // Walks indexes from the top of the stack down to 0, matching the innermost-first search
        // order used by Var.
        for (int i = hashTables.size() - 1; i >= 0; i--) {
            if (hashTables.get(i).containsKey(name)) return hashTables.get(i);
        }
        return hashTables.peek();
    }
}
