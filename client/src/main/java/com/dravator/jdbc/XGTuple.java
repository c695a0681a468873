package com.dravator.jdbc;

/**
 * A TUPLE(T1, T2, ...) value: its attributes and the Dravator names of their types.
 */
public class XGTuple {

    private final String[] elementTypes;
    private final Object[] attributes;

    public XGTuple(String[] elementTypes, Object[] attributes) {
        this.elementTypes = elementTypes;
        this.attributes = attributes;
    }

    public Object[] getAttributes() {
        return attributes.clone();
    }

    public String[] getElementTypes() {
        return elementTypes.clone();
    }

    /** "(1, a)"; a NULL attribute prints as NULL. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(");
        for (int i = 0; i < attributes.length; i++) {
            text.append(i > 0 ? ", " : "").append(attributes[i] == null ? "NULL" : attributes[i]);
        }
        return text.append(')').toString();
    }
}
