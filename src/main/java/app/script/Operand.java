/*
 * Mutable type, value and extra triple, all starting at -1.
 */
package app.script;

final class Operand {
    public int type = -1;
    public int value = -1;
    public int extra = -1;
}
