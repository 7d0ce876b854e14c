package com.alibaba.dts.client.store.access;

import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.exception.AccessException;

import java.util.Date;
import java.util.List;

/**
 * The grid tasks that this node has dispatched, in its local store.
 */
public interface TaskSnapshotAccess {

    void insertBatch(List<TaskSnapshot> taskSnapshots) throws AccessException;

    int queryTaskCountByJobInstanceId(long jobInstanceId, int status) throws AccessException;

    /** Tasks of the instance in that status, last modified before the given time. */
    List<TaskSnapshot> queryTimeoutTasks(long jobInstanceId, int status, Date gmtModified) throws AccessException;

    void updateGmtModified(List<TaskSnapshot> taskSnapshots, Date gmtModified) throws AccessException;

    /** Sets status and retry count of a task that is still waiting (status 0); returns the tasks changed, 0 or 1. */
    int updateWaitingStatus(long id, int status, int retryCount) throws AccessException;

    int deleteByJobInstanceId(long jobInstanceId) throws AccessException;
}
