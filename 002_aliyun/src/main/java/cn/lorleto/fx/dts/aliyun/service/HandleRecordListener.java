/*
 * Turns each DTS change record into the project's domain Record form and passes it to the
 * configured RecordListener beans. consume keeps only insert, update and delete operations on
 * tables whose database.table name passes the configured filter. For those it brings the source
 * timestamp to milliseconds, converts the before and after images column by column with the
 * FieldConverter, and hands them to every listener. Every record, handled or skipped, is then
 * committed with its raw source timestamp.
 */
package cn.lorleto.fx.dts.aliyun.service;

import cn.lorleto.fx.common.lang.util.DateUtils;
import cn.lorleto.fx.common.lang.util.NumberUtils;
import cn.lorleto.fx.common.lang.util.RegExUtils;
import cn.lorleto.fx.dts.aliyun.autoconfigure.DtsProperties;
import cn.lorleto.fx.dts.domain.Method;

import com.alibaba.dts.common.FieldEntryHolder;
import com.alibaba.dts.common.RecordListener;
import com.alibaba.dts.common.UserRecord;
import com.alibaba.dts.common.Util;
import com.alibaba.dts.formats.avro.Field;
import com.alibaba.dts.formats.avro.Operation;
import com.alibaba.dts.formats.avro.Record;
import com.alibaba.dts.recordprocessor.FieldConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实体订阅方类
 */
public class HandleRecordListener implements RecordListener {
    private static final Logger log = LoggerFactory.getLogger(HandleRecordListener.class);

    private static final String                        KEY_ID      = "id";
    /**
     * Only these three operations are delivered; any other operation is skipped but still
     * committed.
     */
    private static final Map<Operation, Method>        METHOD_MAP  =
            Map.of(Operation.INSERT, Method.INSERT
                    , Operation.UPDATE, Method.UPDATE
                    , Operation.DELETE, Method.DELETE);
    private final DtsProperties properties;
    private final List<cn.lorleto.fx.dts.service.RecordListener>  recordListeners;
    private final FieldConverter fieldConverter;

    private static final Long EXEC_TIME = System.currentTimeMillis() / 100;

    @Override
    @SuppressWarnings("unchecked")
    public void consume(final UserRecord userRecord) {
        final Record record = userRecord.getRecord();
        final Operation operation = record.getOperation();
        if (METHOD_MAP.containsKey(operation)) {
            final TableInfo tableInfo = getTable(record);
            if (isMatch(tableInfo)) {
                Long execTime = record.getSourceTimestamp();
                // When DateUtils.isMsTimestamp rejects the value, it is taken as seconds, e.g.
                // 1700000000 becomes 1700000000000.
                if (!DateUtils.isMsTimestamp(execTime)) {
                    execTime = execTime * 1000;
                }
                final List<Field> fields = (List<Field>) record.getFields();
                // 根据操作类型获取执行方法
                final Method method = METHOD_MAP.get(operation);
                // 修改前数据
                final cn.lorleto.fx.dts.domain.Record before = convert(tableInfo, fields,
                        (List<Object>) record.getBeforeImages(), execTime);
                // 修改后数据
                final cn.lorleto.fx.dts.domain.Record after = convert(tableInfo, fields,
                        (List<Object>) record.getAfterImages(), execTime);
                // If a listener throws, the exception leaves consume before the commit below, so
                // that record is not committed.
                invoke(method, before, after);
            }
        }
        // The commit uses the unconverted source timestamp, not execTime.
        userRecord.commit(String.valueOf(record.getSourceTimestamp()));
    }

    /**
     * Builds a domain Record carrying database, table and execTime. Null or empty fields or images
     * give a Record holding only those three values and no id.
     */
    private cn.lorleto.fx.dts.domain.Record convert(final TableInfo tableInfo, final List<Field> fields,
            final List<Object> images, final Long execTime) {
        final cn.lorleto.fx.dts.domain.Record record = new cn.lorleto.fx.dts.domain.Record();
        record.setDatabase(tableInfo.getDatabase());
        record.setTable(tableInfo.getTable());
        record.setExecuteTime(execTime);
        if (fields == null || fields.isEmpty() || images == null || images.isEmpty()) {
            return record;
        }
        final FieldEntryHolder values = new FieldEntryHolder(images);
        final Iterator<Field> fieldIterator = fields.iterator();
        // Fields and image values are paired by position, and the loop stops at the shorter list:
        // with 5 fields and 3 values, only the first 3 columns are written. Each value is
        // converted for its field and stored as its toString form, with null kept as null.
        while (fieldIterator.hasNext() && values.hasNext()) {
            final Field field = fieldIterator.next();
            final Object value = values.take();
            final Object javaObj = fieldConverter.convert(field, value);
            // 写入值
            record.add(field.getName(), javaObj == null ? null : javaObj.toString());
        }
        // 把ID设置为long
        if (record.get(KEY_ID) != null) {
            record.setId(NumberUtils.toLong(record.get(KEY_ID)));
        }
        return record;
    }

    private void invoke(final Method method, final cn.lorleto.fx.dts.domain.Record before,
            final cn.lorleto.fx.dts.domain.Record after) {
        final ArrayList<cn.lorleto.fx.dts.domain.Record> args = new ArrayList<>();
        // INSERT sends only the after image, DELETE only the before image, and UPDATE, the
        // remaining case, sends before then after.
        switch (method) {
            case INSERT:
                args.add(after);
                break;
            case DELETE:
                args.add(before);
                break;
            default:
                args.add(before);
                args.add(after);
                break;
        }
        // Listeners are called in list order on the thread that called consume, each with a fresh
        // array holding the same Record objects.
        recordListeners.forEach(recordListener -> recordListener.receive(method,
                args.toArray(new cn.lorleto.fx.dts.domain.Record[0])));
    }

    private boolean isMatch(final TableInfo tableInfo) {
        // Builds the name as database.table, e.g. shop.orders, and tests it with
        // RegExUtils.findMatch against the configured filter; a record whose names came back null
        // is tested as null.null.
        return RegExUtils.findMatch(tableInfo.getDatabase() + "." + tableInfo.getTable(), properties.getFilter());
    }

    /**
     * Splits the record's object name with Util.uncompressionObjectName. Two parts give database
     * and table, three parts use the third as the table, one part throws, and a null result leaves
     * both names null.
     */
    private TableInfo getTable(final Record record) {
        String database = null;
        String table = null;
        final String[] dbPair = Util.uncompressionObjectName(record.getObjectName());
        if (null != dbPair) {
            // case1: db.table
            database = dbPair[0];
            if (dbPair.length == 2) {
                table = dbPair[1];
            } else if (dbPair.length == 3) {
                // case2: 三段形式，取第三段作为表名
                table = dbPair[2];
            } else if (dbPair.length == 1) {
                throw new RuntimeException("invalid db and table name pair for record [" + record + "]");
            }
        }
        return new TableInfo(database, table);
    }

    /**
     * Holds the database and table names read from one record's object name.
     */
    private static class TableInfo {
        private String database;
        private String table;

        public String getDatabase() {
            return database;
        }

        public TableInfo(final String database, final String table) {
            this.database = database;
            this.table = table;
        }

        public String getTable() {
            return table;
        }
    }

    public HandleRecordListener(final DtsProperties properties,
            final List<cn.lorleto.fx.dts.service.RecordListener> recordListeners,
            final FieldConverter fieldConverter) {
        this.properties = properties;
        this.recordListeners = recordListeners;
        this.fieldConverter = fieldConverter;
    }
}
