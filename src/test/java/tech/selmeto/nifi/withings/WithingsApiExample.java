package tech.selmeto.nifi.withings;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.nifi.processor.Relationship;
import org.apache.nifi.util.MockFlowFile;
import org.apache.nifi.util.TestRunner;
import org.apache.nifi.util.TestRunners;

/**
 * Runs the processor with the real credentials service as a NiFi flow would, with nifi-mock's TestRunner
 * in NiFi's place. Arguments: api-base-url client-id client-secret resource json-content...
 * With -Dwithings.access.token=TOKEN each FlowFile carries that attribute, so the request uses the token.
 */
public class WithingsApiExample {

    public static void main(final String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("Usage: WithingsApiExample <api-base-url> <client-id> <client-secret> <resource> <json-content>...");
            System.exit(2);
        }

        final TestRunner runner = TestRunners.newTestRunner(WithingsApiProcessor.class);
        final StandardWithingsCredentialsService service = new StandardWithingsCredentialsService();
        runner.addControllerService("credentials", service);
        runner.setProperty(service, StandardWithingsCredentialsService.API_BASE_URL, args[0]);
        runner.setProperty(service, StandardWithingsCredentialsService.CLIENT_ID, args[1]);
        runner.setProperty(service, StandardWithingsCredentialsService.CLIENT_SECRET, args[2]);
        runner.enableControllerService(service);
        runner.setProperty(WithingsApiProcessor.CREDENTIALS_SERVICE, "credentials");
        runner.setProperty(WithingsApiProcessor.RESOURCE, args[3]);
        runner.setProperty(WithingsApiProcessor.ACCESS_TOKEN, "${withings.access.token}");

        final String accessToken = System.getProperty("withings.access.token");
        final Map<String, String> attributes = accessToken == null ? Map.of() : Map.of("withings.access.token", accessToken);
        final String[] contents = Arrays.copyOfRange(args, 4, args.length);
        for (final String content : contents) {
            runner.enqueue(content.getBytes(StandardCharsets.UTF_8), attributes);
        }
        runner.run(contents.length);

        for (final Relationship relationship : runner.getProcessor().getRelationships()) {
            for (final MockFlowFile flowFile : runner.getFlowFilesForRelationship(relationship)) {
                final Map<String, String> shown = new TreeMap<>();
                flowFile.getAttributes().forEach((key, value) -> {
                    if (key.startsWith("withings.") && !key.equals("withings.access.token")
                            || key.equals("mime.type") || key.equals("error.message")) {
                        shown.put(key, value);
                    }
                });
                System.out.println("[" + relationship.getName() + "] " + shown);
                System.out.println(flowFile.getContent());
            }
        }
    }
}
