package examples.scheduler;

import com.alibaba.dts.common.domain.result.ProcessResult;
import com.alibaba.edas.schedulerx.ScxSimpleJobContext;
import com.alibaba.edas.schedulerx.ScxSimpleJobProcessor;

/**
 * A simple job that prints the context it runs with.
 */
public class PrintContextProcessor implements ScxSimpleJobProcessor {

    @Override
    public ProcessResult process(ScxSimpleJobContext context) {
        System.out.println("PrintContextProcessor: " + context);
        return new ProcessResult(true);
    }
}
