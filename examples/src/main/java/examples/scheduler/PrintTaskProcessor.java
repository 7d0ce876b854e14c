package examples.scheduler;

import com.alibaba.dts.client.executor.job.processor.LongTimeJobProcessor;
import com.alibaba.dts.client.executor.longtime.processor.LongTimeJobContext;
import com.alibaba.dts.common.domain.result.ProcessResult;

/**
 * A long-time job that prints the task it runs; each task runs again about once a second until the instance stops.
 */
public class PrintTaskProcessor implements LongTimeJobProcessor {

    @Override
    public ProcessResult process(LongTimeJobContext context) {
        System.out.println("PrintTaskProcessor: instance " + context.getJobInstanceSnapshot().getId() + ", " + context.getTask());
        ProcessResult result = new ProcessResult(true);
        result.setSleepTime(1000);
        return result;
    }
}
