/*
 * Lists four glasses models; any use of ordinal() depends on this declaration order.
 */
package com.lanbevel.sxaiglasses.core.data;

public enum GlassesTypeEnum {
    G401,G421,G540,G542
}
