/*
 * Holds one tab of a special-topic page as an id, a tab key and display text, and is Serializable
 * so it can be passed around intact. Equality and hashing use only id and tab, so two tabs with
 * different text are treated as the same tab.
 */
package cn.drabevex.dailycoupon.ui.special;

import java.io.Serializable;
import java.util.Objects;

// 专题页Tab
public class SpecialTab implements Serializable {

    private String id;

    private String tab;

    private String text;

    public SpecialTab() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class check is used, so an instance of a subclass never equals a SpecialTab.
        if (o == null || SpecialTab.class != o.getClass()) return false;
        SpecialTab that = (SpecialTab) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(tab, that.tab);
    }

    public String getId() {
        return this.id;
    }

    public String getTab() {
        return this.tab;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields that equals compares, so equal tabs always hash alike.
        return Objects.hash(this.id, this.tab);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    public void setText(String text) {
        this.text = text;
    }

    public SpecialTab(String id, String tab, String text) {
        this.id = id;
        this.tab = tab;
        this.text = text;
    }
}
