/*
 * Opens the local H2 store of dispatched grid tasks and hands out its data access object. init
 * creates the table and index when absent, then adds the rows already on disk to the flow-control
 * task count, and only after that builds the DAO on the same connection. getTaskSnapshotDao
 * returns null until init has succeeded.
 */
package com.alibaba.dts.client.store;

import com.alibaba.dts.client.executor.grid.flowcontrol.FlowControlParameterWatcher;
import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.store.access.TaskSnapshotAccess;
import com.alibaba.dts.client.store.access.TaskSnapshotDao;
import com.alibaba.dts.common.exception.InitException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The local store of dispatched grid tasks: an H2 database file in the folder dbPath.
 */
public class Store {

    /**
     * Two statements in one string. IF NOT EXISTS lets init run on a file that already has them.
     * The index on (job_instance_id, status) matches the count and timeout queries, which filter
     * on both columns.
     */
    private static final String SCHEMA = "CREATE TABLE IF NOT EXISTS task_snapshot (id BIGINT PRIMARY KEY,"
        + " job_instance_id BIGINT NOT NULL, job_processor VARCHAR(1024), task_name VARCHAR(1024), body VARBINARY,"
        + " status INT NOT NULL, retry_count INT NOT NULL, gmt_create TIMESTAMP, gmt_modified TIMESTAMP);"
        + " CREATE INDEX IF NOT EXISTS idx_task_snapshot_instance ON task_snapshot (job_instance_id, status)";

    private final ClientContextImpl clientContext;

    /**
     * Volatile, so the DAO set in init is seen by threads that call getTaskSnapshotDao later.
     */
    private volatile TaskSnapshotAccess taskSnapshotDao;

    public Store(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    public void init() throws InitException {
        File file = new File(clientContext.getNodeConfig().getDbPath(), "schedulerx");
        try {
            // The connection is not closed here. It is handed to the DAO and serves all of its
            // statements from then on.
            Connection connection = DriverManager.getConnection("jdbc:h2:file:" + file.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                statement.execute(SCHEMA);
                try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM task_snapshot")) {
                    resultSet.next();
                    // Rows left from an earlier run are counted in, so flow control starts level
                    // with the table rather than at zero.
                    FlowControlParameterWatcher.dbTasksCount.addAndGet(resultSet.getLong(1));
                }
            }
            taskSnapshotDao = new TaskSnapshotDao(connection);
        } catch (SQLException e) {
            throw new InitException("[Store]: init error, dbPath:" + clientContext.getNodeConfig().getDbPath(), e);
        }
    }

    public TaskSnapshotAccess getTaskSnapshotDao() {
        return taskSnapshotDao;
    }
}
