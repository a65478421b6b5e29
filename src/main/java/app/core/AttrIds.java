/*
 * Holds fixed arrays of attribute resource ids, one set for a toolbar and one for a menu.
 */
package app.core;

// 自定义属性的资源 Id
public final class AttrIds {
    public static final int[] toolbarAttrs = {
            2130903387,
            2130903870,
            2130903872,
            2130904059,
            2130904109,
            2130904111};
    public static final int[] menuAttrs = {2130903710, 2130903711};
}
