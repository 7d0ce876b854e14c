package examples.scheduler;

import com.alibaba.dts.client.executor.job.processor.LongTimeJobProcessor;
import com.alibaba.dts.client.executor.longtime.processor.LongTimeJobContext;
import com.alibaba.dts.common.domain.result.ProcessResult;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.store.TaskSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A long-time job that dispatches ten sub-tasks to the nodes of its group from each task the server
 * gives it; the nodes print the sub-tasks they run. A long-time instance runs its tasks again and
 * again, so each task acts once.
 */
public class GridDispatchProcessor implements LongTimeJobProcessor {

    private static final Set<Long> done = ConcurrentHashMap.newKeySet();

    @Override
    public ProcessResult process(LongTimeJobContext context) {
        TaskSnapshot task = context.getTask();
        ProcessResult result = new ProcessResult(true);
        result.setSleepTime(1000);
        if (!done.add(task.getId())) {
            return result;
        }
        if ("sub".equals(task.getTaskName())) {
            System.out.println("GridDispatchProcessor: ran sub-task " + task.getId());
        } else {
            List<Integer> subTasks = new ArrayList<Integer>();
            for (int i = 0; i < 10; i++) {
                subTasks.add(i);
            }
            Result<Boolean> dispatched = context.dispatchTaskList(subTasks, "sub");
            System.out.println("GridDispatchProcessor: dispatched 10 sub-tasks of " + task.getTaskName() + ": " + dispatched);
        }
        return result;
    }
}
