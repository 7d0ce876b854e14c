/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.recordprocessor;

import com.alibaba.dts.common.Util;
import com.alibaba.dts.formats.avro.Field;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

/**
 * Turns a field value of the encoding (text) into a Java value for the field's database type.
 */
public abstract class FieldConverter {

    public abstract Object convert(Field field, Object value);

    /**
     * The converter for the database type; this replacement knows {@code mysql}.
     *
     * @param options not used by this replacement (the starter passes null)
     */
    public static FieldConverter getConverter(final String dbType, final String options) {
        Util.require("mysql".equalsIgnoreCase(dbType), "unsupported db type: " + dbType);
        return new MysqlFieldConverter();
    }

    /**
     * MySQL: whole numbers as BigInteger (BIGINT UNSIGNED passes a long), DECIMAL as BigDecimal, FLOAT and DOUBLE
     * as Double, everything else as its text; NULL stays null.
     */
    private static class MysqlFieldConverter extends FieldConverter {

        @Override
        public Object convert(final Field field, final Object value) {
            if (value == null) {
                return null;
            }
            final String text = value.toString();
            switch (field.getDataType().toUpperCase(Locale.ROOT).split("[ (]")[0]) {
                case "TINYINT", "SMALLINT", "MEDIUMINT", "INT", "INTEGER", "BIGINT", "YEAR":
                    return new BigInteger(text.trim());
                case "DECIMAL", "NUMERIC":
                    return new BigDecimal(text.trim());
                case "FLOAT", "DOUBLE", "REAL":
                    return Double.valueOf(text.trim());
                default:
                    return text;
            }
        }
    }
}
