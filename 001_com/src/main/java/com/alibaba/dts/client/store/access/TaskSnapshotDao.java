/*
 * Runs the SQL for task_snapshot over one shared JDBC connection. Every method is synchronized on
 * the DAO, so statements from different threads do not interleave on it. insertBatch adds the
 * batch size to FlowControlParameterWatcher.dbTasksCount and deleteByJobInstanceId subtracts the
 * rows it removed; together with Store's count at startup, this keeps the figure level with the
 * table. updateWaitingStatus changes a row only while its status is 0, which is how
 * NodeServerServiceLocal.acknowledge tells a first acknowledgement from a repeat.
 */
package com.alibaba.dts.client.store.access;

import com.alibaba.dts.client.executor.grid.flowcontrol.FlowControlParameterWatcher;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.exception.AccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The task table of the local store; every change of its size goes to the flow control count.
 */
public class TaskSnapshotDao implements TaskSnapshotAccess {

    /**
     * Shared by every method and never closed by this class.
     */
    private final Connection connection;

    public TaskSnapshotDao(Connection connection) {
        this.connection = connection;
    }

    @Override
    public synchronized void insertBatch(List<TaskSnapshot> taskSnapshots) throws AccessException {
        String sql = "INSERT INTO task_snapshot (id, job_instance_id, job_processor, task_name, body, status, retry_count,"
            + " gmt_create, gmt_modified) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (TaskSnapshot taskSnapshot : taskSnapshots) {
                statement.setLong(1, taskSnapshot.getId());
                statement.setLong(2, taskSnapshot.getJobInstanceId());
                statement.setString(3, taskSnapshot.getJobProcessor());
                statement.setString(4, taskSnapshot.getTaskName());
                statement.setBytes(5, taskSnapshot.getBody());
                statement.setInt(6, taskSnapshot.getStatus());
                statement.setInt(7, taskSnapshot.getRetryCount());
                statement.setTimestamp(8, new Timestamp(taskSnapshot.getGmtCreate().getTime()));
                statement.setTimestamp(9, new Timestamp(taskSnapshot.getGmtModified().getTime()));
                statement.addBatch();
            }
            statement.executeBatch();
            // Reached only when executeBatch returns, so a failed batch leaves the count as it
            // was. The list size is added, not the update counts, e.g. three tasks add 3.
            FlowControlParameterWatcher.dbTasksCount.addAndGet(taskSnapshots.size());
        } catch (SQLException e) {
            throw new AccessException("insertBatch error, size:" + taskSnapshots.size(), e);
        }
    }

    @Override
    public synchronized int queryTaskCountByJobInstanceId(long jobInstanceId, int status) throws AccessException {
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT COUNT(*) FROM task_snapshot WHERE job_instance_id = ? AND status = ?")) {
            statement.setLong(1, jobInstanceId);
            statement.setInt(2, status);
            try (ResultSet resultSet = statement.executeQuery()) {
                // COUNT(*) always yields exactly one row, so next() needs no check; an instance
                // with no rows gives 0.
                resultSet.next();
                return resultSet.getInt(1);
            }
        } catch (SQLException e) {
            throw new AccessException("queryTaskCountByJobInstanceId error, jobInstanceId:" + jobInstanceId, e);
        }
    }

    @Override
    public synchronized List<TaskSnapshot> queryTimeoutTasks(long jobInstanceId, int status, Date gmtModified)
        throws AccessException {
        // An empty list, not null, when nothing matches.
        List<TaskSnapshot> taskSnapshots = new ArrayList<TaskSnapshot>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT id, job_processor, task_name, body,"
            + " retry_count, gmt_create, gmt_modified FROM task_snapshot WHERE job_instance_id = ? AND status = ?"
            + " AND gmt_modified < ?")) {
            statement.setLong(1, jobInstanceId);
            statement.setInt(2, status);
            statement.setTimestamp(3, new Timestamp(gmtModified.getTime()));
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    TaskSnapshot taskSnapshot = new TaskSnapshot();
                    taskSnapshot.setId(resultSet.getLong(1));
                    // Instance id and status are not selected but copied from the arguments, since
                    // the WHERE clause fixes both.
                    taskSnapshot.setJobInstanceId(jobInstanceId);
                    taskSnapshot.setJobProcessor(resultSet.getString(2));
                    taskSnapshot.setTaskName(resultSet.getString(3));
                    taskSnapshot.setBody(resultSet.getBytes(4));
                    taskSnapshot.setStatus(status);
                    taskSnapshot.setRetryCount(resultSet.getInt(5));
                    taskSnapshot.setGmtCreate(resultSet.getTimestamp(6));
                    taskSnapshot.setGmtModified(resultSet.getTimestamp(7));
                    taskSnapshots.add(taskSnapshot);
                }
            }
            return taskSnapshots;
        } catch (SQLException e) {
            throw new AccessException("queryTimeoutTasks error, jobInstanceId:" + jobInstanceId, e);
        }
    }

    @Override
    public synchronized void updateGmtModified(List<TaskSnapshot> taskSnapshots, Date gmtModified) throws AccessException {
        try (PreparedStatement statement = connection.prepareStatement(
            "UPDATE task_snapshot SET gmt_modified = ? WHERE id = ?")) {
            for (TaskSnapshot taskSnapshot : taskSnapshots) {
                // Rebound for each row because addBatch records the parameter values current at
                // that call.
                statement.setTimestamp(1, new Timestamp(gmtModified.getTime()));
                statement.setLong(2, taskSnapshot.getId());
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new AccessException("updateGmtModified error, size:" + taskSnapshots.size(), e);
        }
    }

    @Override
    public synchronized int updateWaitingStatus(long id, int status, int retryCount) throws AccessException {
        try (PreparedStatement statement = connection.prepareStatement(
            "UPDATE task_snapshot SET status = ?, retry_count = ?, gmt_modified = ? WHERE id = ? AND status = 0")) {
            statement.setInt(1, status);
            statement.setInt(2, retryCount);
            statement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            statement.setLong(4, id);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new AccessException("updateWaitingStatus error, id:" + id, e);
        }
    }

    @Override
    public synchronized int deleteByJobInstanceId(long jobInstanceId) throws AccessException {
        try (PreparedStatement statement = connection.prepareStatement(
            "DELETE FROM task_snapshot WHERE job_instance_id = ?")) {
            statement.setLong(1, jobInstanceId);
            int deleted = statement.executeUpdate();
            // Lowers the count by exactly the rows removed, e.g. 5 deleted subtract 5, and none
            // deleted leaves it unchanged.
            FlowControlParameterWatcher.dbTasksCount.addAndGet(-deleted);
            return deleted;
        } catch (SQLException e) {
            throw new AccessException("deleteByJobInstanceId error, jobInstanceId:" + jobInstanceId, e);
        }
    }
}
