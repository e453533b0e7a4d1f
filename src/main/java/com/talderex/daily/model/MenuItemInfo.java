/*
 * Describes one menu entry: an id and text fixed at construction, plus mutable type, icon
 * resources, selection and highlight flags, an attached object and extras. It is made either from
 * id and text or through the fluent Builder, whose setters each return the builder so calls chain
 * before build(). Neither constructor sets object or extras, so both stay null until assigned.
 */
package com.talderex.daily.model;

import android.os.Bundle;

public class MenuItemInfo {
    public final int id;
    public int type;
    public final String text;
    public int iconRes;
    public int iconSelectedRes;
    public boolean selected;
    public boolean highlight;
    public Object object;
    public Bundle extras;

    /**
     * All other fields keep their Java defaults: 0, false or null.
     */
    public MenuItemInfo(int id, String text) {
        super();
        this.id = id;
        this.text = text;
    }

    /**
     * Copies the builder's values, so changing the builder after build() does not affect items
     * already built.
     */
    public MenuItemInfo(Builder builder) {
        super();
        this.id = builder.id;
        this.type = builder.type;
        this.text = builder.text;
        this.iconRes = builder.iconRes;
        this.iconSelectedRes = builder.iconSelectedRes;
        this.selected = builder.selected;
        this.highlight = builder.highlight;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The label reads MenuItemResource, and iconSelectedRes, object and extras are not
        // printed.
        builder.append("MenuItemResource [id=").append(id).append(", type=").append(type).append(", text=")
                .append(text).append(", icon=").append(iconRes).append(", selected=").append(selected)
                .append(", highlight=").append(highlight).append("]");
        return builder.toString();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int id;
        private int type;
        private String text;
        private int iconRes;
        private int iconSelectedRes;
        private boolean selected;
        private boolean highlight;

        /**
         * Fields left unset stay at their defaults, e.g. id 0 and text null.
         */
        public Builder() {

        }

        public MenuItemInfo build() {
            return new MenuItemInfo(this);
        }

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder icon(int icon) {
            this.iconRes = icon;
            return this;
        }

        public Builder iconSelected(int res) {
            this.iconSelectedRes = res;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder highlight(boolean highlight) {
            this.highlight = highlight;
            return this;
        }

    }

}
