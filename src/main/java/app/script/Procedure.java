/*
 * Holds one procedure's name, symbol index and decoded instruction operands.
 */
package app.script;

/**
 * Procedure structure.
 */
final class Procedure {
    public int nameIndex;
    public int instructionCount;
    public Operand[] instructions;
    public String name;
}
