/*
 * Runs the DTS record generator and record processor as two separately restarting loops on a
 * static two-thread scheduled pool. Once Spring has set the bean up, schedule registers the
 * listener with the processor and queues each loop one second out. Each run, whether it returns or
 * throws, queues its own next run one second later from its finally block. On failure the failing
 * component is closed and the error logged before the restart, and the same instances are reused.
 */
package cn.lorleto.fx.dts.aliyun.service;

import cn.lorleto.fx.dts.service.RecordService;

import com.alibaba.dts.common.RecordListener;
import com.alibaba.dts.recordgenerator.RecordGenerator;
import com.alibaba.dts.recordprocessor.EtlRecordProcessor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * 服务类
 */
@Service
public class DtsServiceImpl implements RecordService, InitializingBean {
    private static final Logger                         log              = LoggerFactory.getLogger(DtsServiceImpl.class);
    private static final int                            DELAY_SECONDS    = 1;
    /**
     * Static, so every instance shares it. With two threads, a generator run and a processor run
     * can proceed at the same time, each holding one thread while it runs.
     */
    private static final ScheduledExecutorService       executorService = Executors.newScheduledThreadPool(2);
    private final        RecordGenerator                recordGenerator;
    private final        EtlRecordProcessor             recordProcessor;
    private final        com.alibaba.dts.common.RecordListener handleRecordListener;

    private void runRecordProcessor() {
        try {
            log.info("dts record processor run...");
            recordProcessor.run();
        } catch (final Exception e) {
            //出错时关闭recordProcessor并记录日志
            recordProcessor.close();
            log.error("dts processor error", e);
        } finally {
            // Rescheduling in finally keeps the processor loop going after either a normal return
            // or a failure; the generator loop below does the same.
            scheduleRecordProcessor();
        }
    }

    private void runRecordGenerator() {
        try {
            log.info("dts record generator run...");
            recordGenerator.run();
        } catch (final Exception e) {
            //出错时关闭recordGenerator并记录日志
            recordGenerator.close();
            log.error("dts generator error", e);
        } finally {
            scheduleRecordGenerator();
        }
    }

    @Override
    public void afterPropertiesSet() {
        schedule();
    }

    /**
     * The listener is registered before either loop is queued, so the processor's first run
     * already has it. Each call to this method starts another pair of self-rescheduling chains.
     */
    public void schedule() {
        //注册记录监听器
        recordProcessor.registerRecordListener(handleRecordListener.getClass().getSimpleName(), handleRecordListener);
        scheduleRecordGenerator();
        scheduleRecordProcessor();
    }

    public void scheduleRecordGenerator() {
        executorService.schedule(this::runRecordGenerator, DELAY_SECONDS, TimeUnit.SECONDS);
    }

    public void scheduleRecordProcessor() {
        executorService.schedule(this::runRecordProcessor, DELAY_SECONDS, TimeUnit.SECONDS);
    }

    public DtsServiceImpl(final RecordGenerator recordGenerator,
            final EtlRecordProcessor recordProcessor,
            final RecordListener handleRecordListener) {
        this.recordGenerator = recordGenerator;
        this.recordProcessor = recordProcessor;
        this.handleRecordListener = handleRecordListener;
    }
}
