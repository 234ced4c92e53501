package tech.selmeto.nifi.withings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ServiceLoader;

import org.apache.nifi.controller.ControllerService;
import org.apache.nifi.processor.Processor;
import org.junit.jupiter.api.Test;

class ServiceRegistrationTest {

    @Test
    void processorAndServiceAreFoundThroughTheirServicesFiles() {
        assertTrue(ServiceLoader.load(Processor.class).stream()
                .anyMatch(provider -> provider.type() == WithingsApiProcessor.class));
        assertTrue(ServiceLoader.load(ControllerService.class).stream()
                .anyMatch(provider -> provider.type() == StandardWithingsCredentialsService.class));
    }
}
