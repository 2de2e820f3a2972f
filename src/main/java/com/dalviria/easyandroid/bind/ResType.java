/*
 * Names the kinds of resource a BindRes annotation can ask to be bound into a field.
 */
package com.dalviria.easyandroid.bind;

/**
 * 资源类型.
 */
public enum ResType {
    Animation,
    Boolean,
    Color,
    ColorStateList,
    Dimension,
    DimensionPixelOffset,
    DimensionPixelSize,
    Integer,
    IntArray,
    String,
    StringArray,
    Text,
    TextArray,
    Drawable,
    Xml,
    Movie
}
