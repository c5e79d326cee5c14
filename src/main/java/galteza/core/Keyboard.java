/*
 * Namespace for ModifierKey, the four modifier keys SHIFT, CTRL, ALT and META.
 */
package galteza.core;

public class Keyboard {
    /**
     * 功能键抽象(常在快捷键中使用)
     */
    public enum ModifierKey {SHIFT,CTRL,ALT,META}
}
