/*
 * Declares the token-based SDK operations on DTS jobs: create, read, update, delete, run or stop
 * an instance, query status, enable or disable. Each takes the caller token first and wraps its
 * answer in a Result.
 */
package com.alibaba.dts.sdk;

import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.domain.store.assemble.JobStatus;

/**
 * 对外暴露的SDK接口
 */
public interface DtsSecureSDKManager {
    /**
     * 创建一个DTS Job
     */
    Result<Long> createJob(String token, Job job);

    /**
     * 删除一个DTS JOb
     */
    Result<Integer> deleteJob(String token, long dtsJobId);

    /**
     * 获取一个DTS Job
     */
    Result<Job> getJobConfig(String token, long dtsJobId);

    /**
     * 更新一个DTS Job
     */
    Result<Integer> updateJob(String token, Job job);


    /**
     * Triggers an immediate run of the job by id.
     */
    Result<Boolean> instanceRunJob(String token, long dtsJobId);

    /**
     * 获取实例的执行状态
     */
    Result<JobStatus> getJobRunningStatus(String token, long dtsJobId);

    Result<Boolean> instanceStopJob(String token, long dtsJobId);

    /**
     * Disabling and enabling take only the job id alongside the token.
     */
    Result<Boolean> disableJob(String token, long dtsJobId);

    Result<Boolean> enableJob(String token, long dtsJobId);

}
