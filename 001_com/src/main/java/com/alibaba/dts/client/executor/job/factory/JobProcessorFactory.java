package com.alibaba.dts.client.executor.job.factory;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.job.processor.LongTimeJobProcessor;
import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.edas.schedulerx.ScxSimpleJobProcessor;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;

/**
 * Finds the processor that a job names: its class name is the text before the first ':' of
 * Job.getJobProcessor(). A Spring-managed client takes the bean of that type from its context;
 * otherwise the class is loaded through the customer class loader and instantiated. One instance
 * per class is kept unless every run wants a new one.
 */
public class JobProcessorFactory {

    private final ClientContextImpl clientContext;

    private final ConcurrentHashMap<String, Object> processors = new ConcurrentHashMap<String, Object>();

    private volatile ApplicationContext applicationContext;

    private volatile ClassLoader classLoader;

    public JobProcessorFactory(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Settles the class loader: the customer's when set, else the one of the thread that starts the client. */
    public void init() throws InitException {
        ClassLoader customerClassLoader = clientContext.getProxyService().getCustomerClassLoader();
        classLoader = customerClassLoader != null ? customerClassLoader : Thread.currentThread().getContextClassLoader();
        processors.clear();
    }

    public ScxSimpleJobProcessor createAndGetScxSimpleJobProcessor(Job job, boolean newInstance) throws Exception {
        return createAndGet(job, ScxSimpleJobProcessor.class, newInstance);
    }

    public LongTimeJobProcessor createAndGetLongTimeJobProcessor(Job job, boolean newInstance) throws Exception {
        return createAndGet(job, LongTimeJobProcessor.class, newInstance);
    }

    private synchronized <T> T createAndGet(Job job, Class<T> type, boolean newInstance) throws Exception {
        String className = job.getJobProcessor().split(":")[0].trim();
        boolean everyTimeNew = newInstance || clientContext.getClientConfig().isEveryTimeNew();
        if (!everyTimeNew) {
            Object processor = processors.get(className);
            if (processor != null) {
                return type.cast(processor);
            }
        }
        ClassLoader loader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
        Class<?> processorClass = Class.forName(className, true, loader);
        Object processor;
        if (clientContext.getClientConfig().isSpring() && applicationContext != null) {
            processor = applicationContext.getBean(processorClass);
        } else {
            processor = processorClass.getDeclaredConstructor().newInstance();
        }
        if (!everyTimeNew) {
            processors.put(className, processor);
        }
        return type.cast(processor);
    }
}
