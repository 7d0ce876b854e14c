/*
 * Each SDK method turns its one argument into a query parameter, either the job as JSON or the
 * decimal job id. It passes that with an event name to call. call appends the encoded token and
 * parameter to the console URL that HttpService builds, then has HttpService parse the answer into
 * the Result type given.
 */
package com.alibaba.dts.sdk;

import com.alibaba.dts.client.service.HttpService;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.domain.store.assemble.JobStatus;
import com.alibaba.dts.shade.com.google.gson.Gson;
import com.alibaba.dts.shade.com.google.gson.reflect.TypeToken;

/**
 * The SDK over HTTP: each call goes with the caller's token to the console at domainName
 * (host:port), which answers a Result as JSON. A refused token or a failed call gives FAILURE.
 */
public class DtsSecureSDKManagerImpl implements DtsSecureSDKManager {

    private final String domainName;

    /**
     * One HttpService per manager; the constructor switches off HTTPS before any call is made.
     */
    private final HttpService httpService = new HttpService();

    public DtsSecureSDKManagerImpl(String domainName) {
        this.domainName = domainName;
        httpService.setUseHttps(false);
    }

    @Override
    public Result<Long> createJob(String token, Job job) {
        // A new Gson with default settings serializes the job, so fields that are null are left
        // out of the JSON.
        return call("create_job", token, "job", new Gson().toJson(job), new TypeToken<Result<Long>>() {});
    }

    @Override
    public Result<Integer> deleteJob(String token, long dtsJobId) {
        return call("delete_job", token, "jobId", String.valueOf(dtsJobId), new TypeToken<Result<Integer>>() {});
    }

    @Override
    public Result<Job> getJobConfig(String token, long dtsJobId) {
        return call("get_job_config", token, "jobId", String.valueOf(dtsJobId), new TypeToken<Result<Job>>() {});
    }

    @Override
    public Result<Integer> updateJob(String token, Job job) {
        return call("update_job", token, "job", new Gson().toJson(job), new TypeToken<Result<Integer>>() {});
    }

    @Override
    public Result<Boolean> instanceRunJob(String token, long dtsJobId) {
        return call("instance_run_job", token, "jobId", String.valueOf(dtsJobId), new TypeToken<Result<Boolean>>() {});
    }

    @Override
    public Result<JobStatus> getJobRunningStatus(String token, long dtsJobId) {
        return call("get_job_running_status", token, "jobId", String.valueOf(dtsJobId),
            new TypeToken<Result<JobStatus>>() {});
    }

    @Override
    public Result<Boolean> instanceStopJob(String token, long dtsJobId) {
        return call("instance_stop_job", token, "jobId", String.valueOf(dtsJobId), new TypeToken<Result<Boolean>>() {});
    }

    @Override
    public Result<Boolean> disableJob(String token, long dtsJobId) {
        return call("disable_job", token, "jobId", String.valueOf(dtsJobId), new TypeToken<Result<Boolean>>() {});
    }

    @Override
    public Result<Boolean> enableJob(String token, long dtsJobId) {
        return call("enable_job", token, "jobId", String.valueOf(dtsJobId), new TypeToken<Result<Boolean>>() {});
    }

    /**
     * The anonymous TypeToken at each call site keeps the full generic type, such as Result<Long>,
     * which a class literal would lose to erasure; this lets the JSON be bound to the right
     * payload type. Example: deleteJob(t, 7) adds &token=<encoded t>&jobId=7 to the delete_job
     * URL.
     */
    private <T> Result<T> call(String event, String token, String name, String value, TypeToken<Result<T>> type) {
        return httpService.requestResult(httpService.apiUrl(domainName, event) + "&token=" + HttpService.encode(token)
            + "&" + name + "=" + HttpService.encode(value), type.getType());
    }
}
