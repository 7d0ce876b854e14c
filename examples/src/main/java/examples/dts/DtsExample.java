package examples.dts;

import cn.lorleto.fx.dts.service.RecordListener;

import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A Spring Boot application with the change-subscription starter: prints each change it receives.
 * Settings in application.properties (dts.*).
 */
@SpringBootApplication
public class DtsExample {

    public static void main(final String[] args) {
        SpringApplication.run(DtsExample.class, args);
    }

    @Bean
    RecordListener printingRecordListener() {
        return (method, records) -> System.out.println("received " + method + " " + Arrays.toString(records));
    }
}
