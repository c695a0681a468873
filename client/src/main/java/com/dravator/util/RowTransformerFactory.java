package com.dravator.util;

/**
 * Hands out transformers for the rows of a result set; each acquired transformer is given back
 * through release once its result set is closed.
 */
public interface RowTransformerFactory {

    RowTransformer acquire();

    void release(RowTransformer transformer);
}
