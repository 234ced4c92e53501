package tech.selmeto.nifi.withings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.apache.nifi.util.TestRunner;
import org.apache.nifi.util.TestRunners;
import org.junit.jupiter.api.Test;

class StandardWithingsCredentialsServiceTest {

    @Test
    void signsWithHmacSha256OfTheClientSecret() throws Exception {
        final TestRunner runner = TestRunners.newTestRunner(WithingsApiProcessor.class);
        final StandardWithingsCredentialsService service = new StandardWithingsCredentialsService();
        runner.addControllerService("credentials", service);
        runner.setProperty(service, StandardWithingsCredentialsService.CLIENT_ID, "id");
        runner.setProperty(service, StandardWithingsCredentialsService.CLIENT_SECRET, "secret");
        runner.enableControllerService(service);

        // Expected values from: printf %s 'getnonce,id,1700000000' | openssl dgst -sha256 -hmac secret
        assertEquals("20426368c932e95935afda4bb077b20cd644e8c5c6b87eca86e4d3ce6a3c0411",
                service.generateSignatureForGetnonce("getnonce", "id", 1700000000L));
        // and: printf %s 'getmeas,id,abc123' | openssl dgst -sha256 -hmac secret
        assertEquals("df651777c1ae043a90e5f3ce523e1d6b3c44d2953a2b0b5482571039ce81faa2",
                service.generateSignature("getmeas", "abc123", Collections.emptyMap()));
    }
}
