/*
 * Walks a parse tree as a visitor and compiles it into a flat list of string words for a stack
 * machine. Operands are pushed first and each operator word follows, variables are loaded and
 * stored by slot number, and branches jump to absolute word indices. Each visit method both
 * appends code to the current buffer and returns a compile-time value, which the arithmetic and
 * comparison methods combine; for a variable that value is its slot number. Scopes form a stack of
 * name-to-slot maps that blocks push and pop. Branch bodies are compiled into a temporary buffer
 * first, so the jump in front of them can be computed from their size, with codeBase keeping
 * indices absolute.
 */
package compiler;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import parser.Parser;

public class CompilerElementDoVisitor implements Parser.yyTree.Visitor{
    
    /**
     * Scope stack with the innermost scope on top; each map gives a variable name its slot number.
     * The bottom map is pushed by the constructor, and no method here pops it.
     */
    protected Stack<Map<String, Integer>> stackAddresses;
    /**
     * Read only by getStackString, which lists its entries ahead of the code.
     */
    protected Stack<String> stack;
    /**
     * Next free variable slot. It only counts up, so slots from a closed block are not handed out
     * again.
     */
    protected Integer currentStackPos;
    /**
     * Current output buffer. Each instruction name and each operand is its own entry, so "push 5"
     * takes two words and every index counts words.
     */
    protected Stack<String> code;
    /**
     * Outer buffers saved by startTempCode while a branch body is compiled; stopTempCode restores
     * them in reverse order.
     */
    protected Stack<Stack<String>> tempCode;
    // Absolute index of the current buffer's first word; jump targets add it to the buffer's size.
    protected int codeBase;

    public CompilerElementDoVisitor(){
        this.stackAddresses = new Stack();
        // The outermost scope, so that peek() in Assign finds a map even outside any block.
        this.stackAddresses.push(new HashMap<String, Integer>());
        this.tempCode = new Stack();
        this.currentStackPos = 0;
        this.stack = new Stack();
        this.code = new Stack();
    }

    
    public Object visit(Parser.yyTree.Program node){
        for (int i=0; i<node.size(); i++){
            ((Parser.yyTree.Visit) node.get(i)).visit(this);
        }
        // Printed only after every statement is compiled. The code listing numbers each word, and
        // since codeBase is back at 0 at top level, those numbers are the targets that bf and br
        // operands refer to.
        System.out.println(getStackString()+"\n"+getCodeString());
        return node;
    }

    public Object visit(Parser.yyTree.Statement node) {
        for (int i=0; i<node.size(); i++){
            ((Parser.yyTree.Visit) node.get(i)).visit(this);
        }
        return node;
    }

    public Object visit(Parser.yyTree.Assign node) {
        Object result = null;
        // Any other shape emits nothing and returns null.
        if(node.size() == 2){
            // Looks the name up from the innermost scope outward, so assigning inside a block
            // writes to an outer variable's slot; only a new name gets a slot in the innermost one.
            String name = (String) ((Parser.yyTree.Visit) node.get(0)).visit(this);
            Integer addr = this.addressOf(name);
            if(addr == null){
                addr = this.currentStackPos;
                this.stackAddresses.peek().put(name, addr);
                this.currentStackPos++;
            }
            ((Parser.yyTree.Visit) node.get(1)).visit(this);
            this.code.push("st");
            this.code.push(addr.toString());
            result = this.stackAddresses.peek().get(node.get(0));
        }
        return result;
    }

    public Object visit(Parser.yyTree.AssignArrayEl node) {
        return new Object();
    }

    public Object visit(Parser.yyTree.CreateArray node) {
        return new Object();
    }

    public Object visit(Parser.yyTree.Select node) {
        Parser.yyTree.Select result = null;
        if(node.size() >= 1){
            ((Parser.yyTree.Visit) node.get(0)).visit(this);
            int lastIndex = node.size()-1;
            boolean isMultiElement = false;
            // The bodies are buffered so that the size of the then-part is known before the bf
            // operand is written.
            this.startTempCode();
            for(int i=1; i<node.size(); i++){
                if(!(node.get(i) instanceof Parser.yyTree.SelectElse)){
                    ((Parser.yyTree.Visit) node.get(i)).visit(this);
                }else{
                    isMultiElement = true;
                }
            }
            result = node;
            Stack<String> brCode = this.stopTempCode();
            this.code.push("bf");
            // The target is just past the then-part: codeBase, plus the words so far including
            // "bf", plus the buffered body, plus one for the operand itself. E.g. at top level
            // with a five-word condition, bf is word 5 and its operand word 6, a four-word body
            // takes words 7 to 10, and the target is 0+6+4+1 = 11.
            int len = this.codeBase+this.code.size()+brCode.size()+1;
            if(isMultiElement){
                // also skip the "br" jump emitted in front of the else branch
                len += 2;
            }
            this.code.push(Integer.toString(len));
            this.code.addAll(brCode);
            // The else goes after the then-part. Its leading br ends the then-part and skips the
            // else body, while the false jump above lands just after that br.
            if(node.get(lastIndex) instanceof Parser.yyTree.SelectElse){
                ((Parser.yyTree.Visit) node.get(node.size()-1)).visit(this);    
            }
        }
        return result;
    }
    public Object visit(Parser.yyTree.SelectElse node) {
        this.startTempCode();
        for(int i=0; i<node.size(); i++){
            ((Parser.yyTree.Visit) node.get(i)).visit(this);
        }
        Stack<String> br = this.stopTempCode();
        this.code.push("br");
        // The target is the word after the else body, computed as in Select; the body was buffered
        // so its size is known here.
        this.code.push(Integer.toString(this.codeBase+this.code.size()+br.size()+1));
        this.code.addAll(br);
        return node;
    }

    public Object visit(Parser.yyTree.Loop node) {
        // With fewer than two children, nothing is emitted.
        if(node.size() >= 2){
            // Absolute index of the condition's first word; the closing br jumps back here, so the
            // condition is tested again each round.
            int whileCond = this.codeBase+this.code.size();
            ((Parser.yyTree.Visit) node.get(0)).visit(this);
            this.startTempCode();
            for(int i=1; i<node.size(); i++){
                ((Parser.yyTree.Visit) node.get(i)).visit(this);
            }
            Stack<String> brCode = this.stopTempCode();
            this.code.push("bf");
            // The +3 covers the bf operand plus the closing br and its operand. E.g. with a
            // three-word condition at words 0 to 2, bf at 3, operand at 4, a four-word body at 5
            // to 8, and br at 9 with operand 10, the target is 0+4+4+3 = 11.
            int len = this.codeBase+this.code.size()+brCode.size()+3;
            this.code.push(Integer.toString(len));
            this.code.addAll(brCode);
            this.code.push("br");
            this.code.push(Integer.toString(whileCond));
        }
        return node;
    }

    public Object visit(Parser.yyTree.Begin node) {
        // A new innermost scope: names first assigned in the block get slots here and leave lookup
        // when it is popped, but currentStackPos is not rewound.
        this.stackAddresses.push(new HashMap<String, Integer>());
        for (int i=0; i<node.size(); i++){
            ((Parser.yyTree.Visit) node.get(i)).visit(this);
        }
        this.stackAddresses.pop();
        return node;
    }

    public Object visit(Parser.yyTree.Print node) {
        for(int i=0; i<node.size(); i++){
            ((Parser.yyTree.Visit) node.get(i)).visit(this);
            // Each child is printed on its own, e.g. two children give the words for a, pr, the
            // words for b, pr.
            this.code.push("pr");
        }
        return node;
    }

    public Object visit(Parser.yyTree.PrintLn node) {
        for(int i=0; i<node.size(); i++){
            ((Parser.yyTree.Visit) node.get(i)).visit(this);
            // Same as Print, with prln after each child.
            this.code.push("prln");
        }
        return node;
    }

    public Object visit(Parser.yyTree.Expression node) {
        Object result = null;
        if(node.size() == 1){
            // A bare literal child is pushed directly; any other child is a node whose visit emits
            // its own code.
            if(node.get(0) instanceof Integer || node.get(0) instanceof String){
                result = node.get(0);
                this.code.push("push");
                this.code.push(result.toString());
            }else{
                result = ((Parser.yyTree.Visit) node.get(0)).visit(this);
            }
        }
        return result;
    }

    /**
     * The returned value mirrors the operands at compile time; later operands are added as
     * Integers, falling back to String concatenation, of text and numbers alike, if a cast fails.
     */
    public Object visit(Parser.yyTree.Add node) {
        Object result = null;
        if(node.size() >= 2){
            Object first = ((Parser.yyTree.Visit) node.get(0)).visit(this);
            try{
                result = (Integer)first;
            }catch(ClassCastException e){
                result = (String)first;
            }
            for(int i=1; i<node.size(); i++){
                Object o = ((Parser.yyTree.Visit) node.get(i)).visit(this);
                try{
                    result = (Integer)result + (Integer)o;
                }catch(ClassCastException e){
                    result = String.valueOf(result) + o;
                }
                this.code.push("add");
            }
        }
        return result;
    }

    public Object visit(Parser.yyTree.Dif node) {
        Integer result = null;
        if(node.size() >= 2){
            // Operands must be Integers at compile time, or the cast throws ClassCastException.
            // Each operand after the first emits one sub after its code, so a - b - c becomes a,
            // b, sub, c, sub.
            result = (Integer)((Parser.yyTree.Visit) node.get(0)).visit(this);
            for(int i=1; i<node.size(); i++){
                Object o = ((Parser.yyTree.Visit) node.get(i)).visit(this);
                result -= (Integer)o;
                this.code.push("sub");
            }
        }
        return result;
    }

    public Object visit(Parser.yyTree.Mul node) {
        Integer result = null;
        if(node.size() >= 2){
            // Same shape as Dif: e.g. 2*3*4 emits push 2 push 3 mul push 4 mul and returns 24.
            result = (Integer)((Parser.yyTree.Visit) node.get(0)).visit(this);
            for(int i=1; i<node.size(); i++){
                Object o = ((Parser.yyTree.Visit) node.get(i)).visit(this);
                result *= (Integer)o;
                this.code.push("mul");
            }
        }
        return result;
    }

    public Object visit(Parser.yyTree.Div node) {
        Integer result = null;
        if(node.size() >= 2){
            // Java integer division truncates toward zero, e.g. 7/2 gives 3 and -7/2 gives -3.
            result = (Integer)((Parser.yyTree.Visit) node.get(0)).visit(this);
            for(int i=1; i<node.size(); i++){
                Object o = ((Parser.yyTree.Visit) node.get(i)).visit(this);
                // Every divisor emits a "div"; only the compile-time value skips a zero one, which
                // may be a variable's slot number, not its value.
                if((Integer)o != 0){
                    result /= (Integer)o;
                }
                this.code.push("div");
            }
        }
        return result;
    }
    
    public Object visit(Parser.yyTree.Mod node) {
        Integer result = null;
        if(node.size() >= 2){
            // Java's % keeps the sign of the dividend, e.g. -7 % 3 gives -1.
            result = (Integer)((Parser.yyTree.Visit) node.get(0)).visit(this);
            for(int i=1; i<node.size(); i++){
                Object o = ((Parser.yyTree.Visit) node.get(i)).visit(this);
                // As in Div, the compile-time value skips a zero divisor; the "mod" is always
                // emitted.
                if((Integer)o != 0){
                    result %= (Integer)o;
                }
                this.code.push("mod");
            }
        }
        return result;
    }

    public Object visit(Parser.yyTree.Eq node) {
        Boolean result = null;
        if(node.size() >= 2){
            // The compile-time value is true only if each pair of neighbours is equal by equals(),
            // e.g. 1 = 1 = 1 is true. One eq follows each later operand's code.
            Object tmp = ((Parser.yyTree.Visit) node.get(0)).visit(this);
            for(int i=1; i<node.size(); i++){
                Object o = ((Parser.yyTree.Visit) node.get(i)).visit(this);
                this.code.push("eq");
                // After the first mismatch the chain's value stays false, but later operands are
                // still visited so that they emit their code.
                if(result == Boolean.FALSE || tmp == null || !tmp.equals(o)){
                    result = false;
                    continue;
                }
                result = true;
                tmp = o;
            }
        }
        return result;
    }

    public Object visit(Parser.yyTree.Neq node) {
        Boolean result = null;
        if(node.size() >= 2){
            Object tmp = ((Parser.yyTree.Visit) node.get(0)).visit(this);
            for(int i=1; i<node.size(); i++){
                Object o = ((Parser.yyTree.Visit) node.get(i)).visit(this);
                this.code.push("neq");
                // Once any pair differs, or the first value is null, the result stays true. It is
                // false only if every neighbour pair is equal, e.g. 2 != 2 is false and 2 != 3 !=
                // 3 is true.
                if(result == Boolean.TRUE || tmp == null || !tmp.equals(o)){
                    result = true;
                    continue;
                }
                result = false;
                tmp = o;
            }
        }
        return result;
    }

    public Object visit(Parser.yyTree.Gt node) {
        Boolean result = null;
        if(node.size() >= 2){
            Object tmp = ((Parser.yyTree.Visit) node.get(0)).visit(this);
            for(int i=1; i<node.size(); i++){
                Object o = ((Parser.yyTree.Visit) node.get(i)).visit(this);
                this.code.push("gt");
                // Chained like Eq but with Integer comparison: true only if each value is strictly
                // greater than the next. E.g. 5 > 3 > 1 is true, but 5 > 3 > 4 is false at the
                // second pair. A Boolean or String value makes the cast throw, and null fails on
                // unboxing.
                if(result == Boolean.FALSE || (Integer)tmp <= (Integer)o){
                    result = false;
                    continue;
                }
                result = true;
                tmp = o;
            }
        }
        return result;
    }

    public Object visit(Parser.yyTree.Gte node) {
        Boolean result = null;
        if(node.size() >= 2){
            Object tmp = ((Parser.yyTree.Visit) node.get(0)).visit(this);
            for(int i=1; i<node.size(); i++){
                Object o = ((Parser.yyTree.Visit) node.get(i)).visit(this);
                this.code.push("gte");
                // True only if the values never increase, e.g. 3 >= 3 >= 1 is true.
                if(result == Boolean.FALSE || (Integer)tmp < (Integer)o){
                    result = false;
                    continue;
                }
                result = true;
                tmp = o;
            }
        }
        return result;
    }

    public Object visit(Parser.yyTree.Lt node) {
        Boolean result = null;
        if(node.size() >= 2){
            Object tmp = ((Parser.yyTree.Visit) node.get(0)).visit(this);
            for(int i=1; i<node.size(); i++){
                Object o = ((Parser.yyTree.Visit) node.get(i)).visit(this);
                this.code.push("lt");
                // True only if each value is strictly less than the next, e.g. 1 < 2 < 3.
                if(result == Boolean.FALSE || (Integer)tmp >= (Integer)o){
                    result = false;
                    continue;
                }
                result = true;
                tmp = o;
            }
        }
        return result;
    }

    public Object visit(Parser.yyTree.Lte node) {
        Boolean result = null;
        if(node.size() >= 2){
            Object tmp = ((Parser.yyTree.Visit) node.get(0)).visit(this);
            for(int i=1; i<node.size(); i++){
                Object o = ((Parser.yyTree.Visit) node.get(i)).visit(this);
                this.code.push("lte");
                // True only if the values never decrease, e.g. 1 <= 1 <= 2.
                if(result == Boolean.FALSE || (Integer)tmp > (Integer)o){
                    result = false;
                    continue;
                }
                result = true;
                tmp = o;
            }
        }
        return result;
    }

    public Object visit(Parser.yyTree.And node) {
        Boolean result = null;
        if(node.size() >= 2){
            for(int i=0; i<node.size(); i++){
                Object o = ((Parser.yyTree.Visit) node.get(i)).visit(this);
                // Reference comparison: only the cached Boolean.FALSE and the cached Integer 0
                // count as false. All operands are visited, and each one after the first emits
                // one "and", as in Add.
                if(o == null || o == Boolean.FALSE || o == Integer.valueOf(0)){
                    result = false;
                }
                if(i > 0) this.code.push("and");
            }    
        }
        return result;
    }

    public Object visit(Parser.yyTree.Or node) {
        Boolean result = null;
        if(node.size() >= 2){
            for(int i=0; i<node.size(); i++){
                Object o = ((Parser.yyTree.Visit) node.get(i)).visit(this);
                // The result stays null unless a truthy operand is seen; each operand after the
                // first emits one "or".
                if(o != null && o != Boolean.FALSE && o != Integer.valueOf(0)){
                    result = true;
                }
                if(i > 0) this.code.push("or");
            }
        }
        return result;
    }

    public Object visit(Parser.yyTree.VarName node) {
        String result = null;
        if(node.size() == 1){
            // Returns the raw name and emits no code; Assign uses it to find or create the slot.
            result = (String) node.get(0);
        }
        return result;
    }

    public Object visit(Parser.yyTree.Var node) {
        Object result = new Integer(0);
        if(node.size() == 1){
            String currentName = (String)node.get(0);
            Map<String, Integer> currentMap;
            // A shallow copy of the scope stack, so popping while searching leaves the real scopes
            // in place; the maps themselves are shared.
            Stack<Map<String, Integer>> s = (Stack<Map<String, Integer>>)this.stackAddresses.clone();
            currentMap = s.pop();
            // If no scope holds the name, the clone runs empty and the exception is caught: the
            // variable reads as 0, as in the interpreter, and the result stays 0.
            try{
                while(!currentMap.containsKey(currentName)){
                    currentMap = s.pop();
                }
                // The value returned is the slot number, not the variable's contents; "ld" with
                // that slot loads the contents at run time.
                result = currentMap.get(currentName);
                this.code.push("ld");
                this.code.push(result.toString());
            }catch(EmptyStackException | NullPointerException e){
                this.code.push("push");
                this.code.push("0");
            }
        }
        return result;
    }
    
    public Object visit(Parser.yyTree.Str node) {
        String result = null;
        if(node.size() == 1){
            result = (String) node.get(0);
            // The literal text becomes a single word of the listing.
            this.code.push("push");
            this.code.push(result);
        }
        return result;
    }

    public Object visit(Parser.yyTree.Intg node) {
        Integer result = null;
        if(node.size() == 1){
            result = (Integer) node.get(0);
            this.code.push("push");
            this.code.push(result.toString());
        }
        return result;
    }

    public Object visit(Parser.yyTree.Bool node) {
        Boolean result = null;
        if(node.size() == 1){
            String bool = (String) node.get(0);
            this.code.push("push");
            // Matched ignoring case, so @TRUE also pushes true; the compile-time value is a
            // Boolean.
            if(bool.equalsIgnoreCase("@true")){
                this.code.push("true");
                result = true;
            }else if(bool.equalsIgnoreCase("@false")){
                this.code.push("false");
                result = false;
            }
        }
        return result;
    }

    public Object visit(Parser.yyTree.Def node) {
        // Emits no code, so a definition adds nothing to the listing; the return is a new plain
        // Object.
        return new Object();
    }

    public Object visit(Parser.yyTree.ArrEl node) {
        return new Object();
    }

    public Object visit(Parser.yyTree.ArrayIndex node) {
        return new Object();
    }

    public Object visit(Parser.yyTree.Visit node) {
        // Fallback for a node with no more specific overload; it emits nothing and returns null.
        return null;
    }

    /** The slot of the name in the innermost scope that holds it, or null if none does. */
    protected Integer addressOf(String name){
        for(int i=this.stackAddresses.size()-1; i>=0; i--){
            if(this.stackAddresses.get(i).containsKey(name)){
                return this.stackAddresses.get(i).get(name);
            }
        }
        return null;
    }

    /**
     * Saves the current buffer and starts a fresh one; each call must pair with stopTempCode,
     * which restores it in LIFO order so nested branches work. The fresh buffer will stand after
     * the outer one's words and the jump word and operand that each caller writes before it.
     */
    protected void startTempCode(){
        this.codeBase += this.code.size()+2;
        this.tempCode.push(this.code);
        this.code = new Stack();
    }

    protected Stack<String> stopTempCode(){
        Stack<String> result = this.code;
        this.code = this.tempCode.pop();
        // Undoes startTempCode's step. The restored outer buffer has the same size as when it was
        // saved, so subtracting its size plus 2 brings codeBase back exactly. E.g. saving a 6-word
        // buffer at codeBase 0 sets it to 8, and restoring sets it to 0 again.
        this.codeBase -= this.code.size()+2;
        return result;
    }   
    
    protected String getStackString(){
        // Text in the same array-literal form as getCodeString, printed just before it.
        String result = "var stack = [\n";
        for(String s : this.stack){
            result += s + ",\n";
        }
        result += "];";
        return result;
    }

    protected String getCodeString(){
        String result = "var code = [\n";
        int i = 0;
        for(String s : this.code){
            // Each word is followed by a // comment with its index, which matches the absolute
            // targets written by bf and br.
            result += s + ",\t// " + i + "\n";
            i++;
        }
        result += "];";
        return result;
    }

}
