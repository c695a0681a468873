package com.dravator.util;

import java.sql.SQLException;

/**
 * Interface that is used to transform rows returned from the JDBC wrapper into another types
 * such as Parquet schemas.
 */
@FunctionalInterface
public interface RowTransformer {

    /**
     * The result may be a different Row object than the one passed in, so callers must use the
     * returned value.
     */
    Row transform(Row row) throws SQLException;

}
