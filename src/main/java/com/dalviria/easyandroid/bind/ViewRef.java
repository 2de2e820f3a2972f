/*
 * Pairs a view id with a parent id and compares by both values, so equal pairs act as one key in
 * hash maps and sets.
 */
package com.dalviria.easyandroid.bind;

/**
 * view的id和父view的id.
 */
public class ViewRef {
    public Object id;
    public int parentId;

    public ViewRef() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ViewRef viewRef = (ViewRef) o;
        return parentId == viewRef.parentId && (id == null ? viewRef.id == null : id.equals(viewRef.id));
    }

    @Override
    public int hashCode() {
        // For example, Integer id 5 with parentId 0 hashes to 31 * 5 + 0 = 155.
        return 31 * (id == null ? 0 : id.hashCode()) + parentId;
    }
}
