package tech.selmeto.nifi.withings;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.nifi.annotation.behavior.InputRequirement;
import org.apache.nifi.annotation.behavior.WritesAttribute;
import org.apache.nifi.annotation.behavior.WritesAttributes;
import org.apache.nifi.annotation.documentation.CapabilityDescription;
import org.apache.nifi.annotation.documentation.Tags;
import org.apache.nifi.annotation.lifecycle.OnScheduled;
import org.apache.nifi.components.AllowableValue;
import org.apache.nifi.components.PropertyDescriptor;
import org.apache.nifi.expression.ExpressionLanguageScope;
import org.apache.nifi.flowfile.FlowFile;
import org.apache.nifi.processor.AbstractProcessor;
import org.apache.nifi.processor.ProcessContext;
import org.apache.nifi.processor.ProcessSession;
import org.apache.nifi.processor.ProcessorInitializationContext;
import org.apache.nifi.processor.Relationship;
import org.apache.nifi.processor.exception.ProcessException;
import org.apache.nifi.processor.util.StandardValidators;

@Tags({"tech/selmeto/withings", "api", "health", "wearable", "docsink"})
@CapabilityDescription(
        "Executes Withings API requests with automatic nonce acquisition and signature generation. " +
                "Select an API resource and provide the action and parameters in the FlowFile JSON content. " +
                "The FlowFile must contain an 'action' field along with any additional parameters required by the API. " +
                "The processor handles all Withings authentication requirements (client_id, nonce, signature). " +
                "Requires a WithingsCredentialsService for authentication."
)
@WritesAttributes({
        @WritesAttribute(attribute = "withings.status.code", description = "HTTP response status code"),
        @WritesAttribute(attribute = "withings.status.message", description = "HTTP response status message"),
        @WritesAttribute(attribute = "withings.resource", description = "API resource used"),
        @WritesAttribute(attribute = "withings.action", description = "API action used"),
        @WritesAttribute(attribute = "withings.response.time.ms", description = "Response time in milliseconds"),
        @WritesAttribute(attribute = "mime.type", description = "Content type of the response")
})
@InputRequirement(InputRequirement.Requirement.INPUT_ALLOWED)
public class WithingsApiProcessor extends AbstractProcessor {

    // Shared across instances and threads. ObjectMapper is thread-safe for reading and writing
    // once configured.
    private static final ObjectMapper objectMapper = new ObjectMapper();

    // The action sent in getNonce.
    private static final String ACTION_GETNONCE = "getnonce";

    public static final PropertyDescriptor CREDENTIALS_SERVICE = new PropertyDescriptor.Builder()
            .name("credentials-service")
            .displayName("Withings Credentials Service")
            .description("The Controller Service that manages Withings API credentials and request signing")
            .identifiesControllerService(WithingsCredentialsService.class)
            .required(true)
            .build();

    // Withings API resources - Resources represent the main entity types

    public static final AllowableValue RESOURCE_DROPSHIPMENT = new AllowableValue(
            "dropshipment",
            "Dropshipment",
            "Dropshipment endpoint (/v2/dropshipment)");

    public static final AllowableValue RESOURCE_DEVICE = new AllowableValue(
            "device",
            "Device",
            "Device management endpoint (/v2/device)");

    public static final AllowableValue RESOURCE_MEASURE = new AllowableValue(
            "measure",
            "Measure",
            "Measurement data endpoint (/v2/measure)");

    public static final AllowableValue RESOURCE_NOTIFY = new AllowableValue(
            "notify",
            "Notify",
            "Notification endpoint (/v2/notify)");

    public static final AllowableValue RESOURCE_ORDER = new AllowableValue(
            "order",
            "Order",
            "Order management endpoint (/v2/order)");

    public static final AllowableValue RESOURCE_OAUTH2 = new AllowableValue(
            "oauth2",
            "OAuth2",
            "OAuth2 authentication endpoint (/v2/oauth2)");

    public static final AllowableValue RESOURCE_USER = new AllowableValue(
            "user",
            "User",
            "User management endpoint (/v2/user)");

    // The chosen value becomes the path segment directly, for example "user" gives "/v2/user".
    public static final PropertyDescriptor RESOURCE = new PropertyDescriptor.Builder()
            .name("resource")
            .displayName("API Resource")
            .description("The Withings API resource to call. Action and parameters must be provided in the FlowFile JSON content.")
            .required(true)
            .allowableValues(RESOURCE_DEVICE,
                    RESOURCE_DROPSHIPMENT,
                    RESOURCE_MEASURE,
                    RESOURCE_NOTIFY,
                    RESOURCE_ORDER,
                    RESOURCE_OAUTH2,
                    RESOURCE_USER)
            .build();

    // Applied to each HTTP request separately, not to the whole trigger.
    public static final PropertyDescriptor REQUEST_TIMEOUT = new PropertyDescriptor.Builder()
            .name("request-timeout")
            .displayName("Request Timeout")
            .description("Maximum time to wait for the complete HTTP request (including connection establishment and data transfer)")
            .required(true)
            .defaultValue("15 secs")
            .addValidator(StandardValidators.TIME_PERIOD_VALIDATOR)
            .build();

    // Evaluated per FlowFile, so each FlowFile can carry its own user's token in an attribute.
    public static final PropertyDescriptor ACCESS_TOKEN = new PropertyDescriptor.Builder()
            .name("access-token")
            .displayName("Access Token")
            .description("User-specific OAuth2 access token for Withings API. " +
                    "When provided, uses Bearer token authentication instead of signature-based authentication. " +
                    "Supports expression language to reference FlowFile attributes (e.g., ${withings.access.token}). " +
                    "Leave empty to use signature-based authentication.")
            .required(false)
            .expressionLanguageSupported(ExpressionLanguageScope.FLOWFILE_ATTRIBUTES)
            .addValidator(StandardValidators.NON_EMPTY_VALIDATOR)
            .build();

    public static final Relationship REL_SUCCESS = new Relationship.Builder()
            .name("success")
            .description("Successful API requests (2xx status)")
            .build();

    // Also receives IOException failures, including non-2xx nonce replies.
    public static final Relationship REL_RETRY = new Relationship.Builder()
            .name("retry")
            .description("Requests that should be retried (5xx status, timeouts)")
            .build();

    // The name contains a space, and connections must use it exactly as "no retry".
    public static final Relationship REL_NO_RETRY = new Relationship.Builder()
            .name("no retry")
            .description("Requests that failed with client errors (4xx status)")
            .build();

    // Also receives 1xx and 3xx statuses as well as parse and validation errors.
    public static final Relationship REL_FAILURE = new Relationship.Builder()
            .name("failure")
            .description("Requests that failed unexpectedly")
            .build();

    private List<PropertyDescriptor> descriptors;
    private Set<Relationship> relationships;

    @Override
    protected void init(final ProcessorInitializationContext context) {
        // Immutable and built once, so the framework always gets the same list.
        descriptors = List.of(
                CREDENTIALS_SERVICE,
                RESOURCE,
                REQUEST_TIMEOUT,
                ACCESS_TOKEN
        );

        // Set.of is immutable and keeps no fixed order.
        relationships = Set.of(
                REL_SUCCESS,
                REL_RETRY,
                REL_NO_RETRY,
                REL_FAILURE
        );
    }

    @Override
    public Set<Relationship> getRelationships() {
        // Null until init has run.
        return relationships;
    }

    @Override
    public final List<PropertyDescriptor> getSupportedPropertyDescriptors() {
        return descriptors;
    }

    @OnScheduled
    public void onScheduled(final ProcessContext context) {
        final WithingsCredentialsService credentialsService = context.getProperty(CREDENTIALS_SERVICE)
                .asControllerService(WithingsCredentialsService.class);

        if (credentialsService == null) {
            // Failing at schedule time stops the processor from starting, instead of failing every
            // trigger.
            throw new ProcessException("Withings Credentials Service is not configured");
        }

        getLogger().info("WithingsApiProcessor scheduled with credentials service");
    }

    @Override
    public void onTrigger(final ProcessContext context, final ProcessSession session) throws ProcessException {
        FlowFile flowFile = session.get();
        // Input is optional. When nothing is queued, an empty FlowFile is created. Its empty
        // content cannot be parsed as JSON, so that run ends in an error route.
        if (flowFile == null) {
            flowFile = session.create();
        }

        try {
            // Looked up on each trigger, so the service bound at that moment is used.
            final WithingsCredentialsService credentialsService = context.getProperty(CREDENTIALS_SERVICE)
                    .asControllerService(WithingsCredentialsService.class);

            // The resource value is inserted into the URL path as it is.
            final String resource = context.getProperty(RESOURCE).getValue();

            // Parse JSON content from FlowFile
            final Map<String, String> parameters = parseFlowFileContentWithJackson(session, flowFile);

            // Extract action from parameters
            final String action = parameters.get("action");
            if (action == null || action.trim().isEmpty()) {
                // This exception is caught by the generic handler below, so a missing action
                // routes to failure, not retry.
                throw new ProcessException("FlowFile JSON content must include an 'action' field");
            }

            // Build the API path based on resource
            // notify is unversioned, measure/getmeas is unversioned, others have /v2 prefix
            final String apiPath;
            // Examples: notify gives "/notify", measure with getmeas gives "/measure", and measure
            // with any other action gives "/v2/measure". The action match is case-sensitive.
            if ("notify".equals(resource)) {
                apiPath = "/" + resource;
            } else if ("measure".equals(resource) && "getmeas".equals(action)) {
                apiPath = "/" + resource;
            } else {
                apiPath = "/v2/" + resource;
            }

            // Check if access token authentication should be used
            final String accessToken = context.getProperty(ACCESS_TOKEN)
                    .evaluateAttributeExpressions(flowFile)
                    .getValue();

            // The timer starts after the content is parsed. For signed requests it covers the
            // nonce round trip and the data request together.
            final long startTime = System.currentTimeMillis();

            // Execute request based on authentication method
            final WithingsResponse response;
            // A non-blank token takes precedence over every other path, including requesttoken. A
            // whitespace-only value counts as absent.
            if (accessToken != null && !accessToken.trim().isEmpty()) {
                // Use access token authentication
                response = executeAccessTokenRequest(context, credentialsService, apiPath, action, accessToken, parameters);
            } else {
                // Execute request based on action type
                // Special handling for requesttoken which uses OAuth2 authentication
                if ("requesttoken".equals(action)) {
                    response = executeOAuth2Request(context, credentialsService, apiPath, action, parameters);
                } else {
                    response = executeWithingsRequest(context, credentialsService, apiPath, action, parameters);
                }
            }

            final long duration = System.currentTimeMillis() - startTime;

            // Write response body to FlowFile
            flowFile = session.write(flowFile, out -> out.write(response.body.getBytes(StandardCharsets.UTF_8)));

            // Add response attributes
            flowFile = session.putAttribute(flowFile, "withings.status.code", String.valueOf(response.statusCode));
            // The message comes from the response record, which always holds an empty string.
            flowFile = session.putAttribute(flowFile, "withings.status.message", response.statusMessage);
            flowFile = session.putAttribute(flowFile, "withings.resource", resource);
            flowFile = session.putAttribute(flowFile, "withings.action", action);
            // Wall-clock milliseconds from System.currentTimeMillis, so clock adjustments can skew
            // the value.
            flowFile = session.putAttribute(flowFile, "withings.response.time.ms", String.valueOf(duration));

            if (response.contentType != null) {
                flowFile = session.putAttribute(flowFile, "mime.type", response.contentType);
            }

            // Route based on status code
            if (response.statusCode >= 200 && response.statusCode < 300) {
                session.transfer(flowFile, REL_SUCCESS);
                getLogger().info("Withings API request to {} with action '{}' completed successfully with status {}",
                        apiPath, action, response.statusCode);
            } else if (response.statusCode >= 400 && response.statusCode < 500) {
                // Client errors are final, since resending the same content is not expected to
                // succeed.
                session.transfer(flowFile, REL_NO_RETRY);
                getLogger().warn("Withings API request to {} with action '{}' failed with client error {}",
                        apiPath, action, response.statusCode);
            } else if (response.statusCode >= 500) {
                // Any status of 500 or above is treated as retryable.
                session.transfer(flowFile, REL_RETRY);
                getLogger().warn("Withings API request to {} with action '{}' failed with server error {}",
                        apiPath, action, response.statusCode);
            } else {
                // Only 1xx and 3xx statuses reach this branch. Redirect responses land in failure.
                session.transfer(flowFile, REL_FAILURE);
                getLogger().warn("Withings API request to {} with action '{}' completed with unexpected status {}",
                        apiPath, action, response.statusCode);
            }

        } catch (IOException e) {
            // IOException covers network failures, timeouts, interrupts and nonce failures. These
            // are treated as transient: the FlowFile goes to retry and the processor yields.
            getLogger().error("Failed to execute Withings API request", e);
            // A refused connection comes as a ConnectException without a message: its name is written then.
            flowFile = session.putAttribute(flowFile, "withings.error.message", java.util.Objects.toString(e.getMessage(), e.toString()));
            session.transfer(flowFile, REL_RETRY);
            // Yielding pauses further triggers for the yield duration, so a failing endpoint is
            // not hit again at once.
            context.yield();
        } catch (Exception e) {
            getLogger().error("Unexpected error during Withings API request", e);
            // Missing actions, parse errors and other unexpected errors land here without a yield.
            // They use a different attribute name from the IOException branch.
            flowFile = session.putAttribute(flowFile, "error.message", e.getMessage());
            session.transfer(flowFile, REL_FAILURE);
        }
    }

    /**
     * Gets a nonce from the Withings API by calling the getnonce action.
     *
     * @param context            The process context
     * @param credentialsService The credentials service
     * @return The nonce string
     * @throws IOException if the nonce cannot be acquired
     */
    private String getNonce(final ProcessContext context,
                            final WithingsCredentialsService credentialsService) throws IOException {
        // Seconds, not milliseconds: 12345678 ms becomes 12345.
        final long timestamp = System.currentTimeMillis() / 1000;
        // Each HTTP call gets the full timeout on its own. A signed request makes two calls, so
        // with the default of 15 secs it can wait about 30 s in total.
        final long requestTimeoutMillis = context.getProperty(REQUEST_TIMEOUT).asTimePeriod(TimeUnit.MILLISECONDS);

        // Build nonce request parameters
        final Map<String, String> params = new java.util.LinkedHashMap<>();
        // LinkedHashMap keeps the body order as action, client_id, timestamp, signature.
        params.put("action", ACTION_GETNONCE);
        params.put("client_id", credentialsService.getClientId());
        params.put("timestamp", String.valueOf(timestamp));

        // Generate signature for getnonce request
        final String signature = credentialsService.generateSignatureForGetnonce(
                ACTION_GETNONCE,
                credentialsService.getClientId(),
                timestamp
        );
        params.put("signature", signature);

        // URL-encode form data
        final String formData = params.entrySet().stream()
                .map(entry -> urlEncode(entry.getKey()) + "=" + urlEncode(entry.getValue()))
                .collect(java.util.stream.Collectors.joining("&"));

        // Build the nonce endpoint URL - always /v2/signature
        final String url = credentialsService.getApiBaseUrl() + "/v2/signature";

        // Get configured HTTP client from credentials service
        final HttpClient httpClient = credentialsService.getHttpClient();

        try {
            final HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofMillis(requestTimeoutMillis))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(formData))
                    .build();

            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            // A non-2xx nonce reply throws IOException. onTrigger then routes to retry and yields,
            // and the data request is never sent.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IOException("Failed to get nonce. Status: " + response.statusCode() +
                        ", Response: " + response.body());
            }

            // Parse JSON response manually (simple extraction)
            return parseNonceFromResponse(response.body());

        } catch (InterruptedException e) {
            // Restore the interrupt flag before wrapping. The caller sees an IOException, so the
            // FlowFile goes to retry.
            Thread.currentThread().interrupt();
            throw new IOException("Nonce acquisition was interrupted", e);
        }
    }

    /**
     * Parses the nonce from the Withings API response.
     */
    private String parseNonceFromResponse(String response) throws IOException {
        // Look for "nonce":"..." pattern
        final String noncePattern = "\"nonce\":\"";
        // Only the first occurrence counts, and only with no whitespace around the colon. In
        // {"body":{"nonce":"abc"}} the value is "abc".
        int nonceStart = response.indexOf(noncePattern);

        if (nonceStart == -1) {
            throw new IOException("Nonce not found in response: " + response);
        }

        int valueStart = nonceStart + noncePattern.length();
        // The value runs up to the next double quote after the opening one.
        int valueEnd = response.indexOf("\"", valueStart);

        if (valueEnd == -1) {
            throw new IOException("Invalid nonce format in response: " + response);
        }

        String nonce = response.substring(valueStart, valueEnd);

        // A present but empty value such as "nonce":"" is rejected instead of being signed.
        if (nonce.isEmpty()) {
            throw new IOException("Empty nonce received from API");
        }

        return nonce;
    }

    /**
     * Executes a Withings API request with signature-based authentication.
     * Uses action parameter in signature generation instead of resource.
     *
     * @param context            The process context
     * @param credentialsService The credentials service
     * @param apiPath            The API path (e.g., /v2/oauth2, /v2/measure, /notify)
     * @param action             The action parameter (e.g., requesttoken, getmeas, subscribe)
     * @param parameters         Custom parameters from FlowFile JSON content
     * @return Response containing status code, message, and body
     * @throws IOException if the request fails
     */
    private WithingsResponse executeWithingsRequest(final ProcessContext context,
                                                    final WithingsCredentialsService credentialsService,
                                                    final String apiPath,
                                                    final String action,
                                                    final Map<String, String> parameters) throws IOException {
        // Acquire nonce from Withings API
        final String nonce = getNonce(context, credentialsService);
        // The nonce value itself is not logged.
        getLogger().debug("Acquired nonce for Withings request");

        // Build request parameters
        final Map<String, String> requestParams = new java.util.LinkedHashMap<>(parameters);
        // Processor values overwrite FlowFile keys with the same name. A client_id, nonce or
        // signature in the content never reaches the API. FlowFile keys come first in the body, in
        // HashMap order.
        requestParams.put("action", action);
        requestParams.put("client_id", credentialsService.getClientId());
        requestParams.put("nonce", nonce);

        // Generate signature using action for data-type actions
        final String signature = credentialsService.generateSignature(action, nonce, java.util.Collections.emptyMap());
        // The signature covers only the action and the nonce. FlowFile parameters are passed as an
        // empty map, so none of them are signed.
        requestParams.put("signature", signature);

        // Build URL - API base URL + path
        final String url = buildUrl(credentialsService.getApiBaseUrl(), apiPath);

        // Log request details
        if (getLogger().isDebugEnabled()) {
            // Truncates the nonce and signature before they reach the debug log.
            final Map<String, String> sanitizedParams = sanitizeParametersForLogging(requestParams);
            getLogger().debug("Withings API request parameters (before URL encoding): {}", sanitizedParams);
        }

        // Make the HTTP request
        return makeHttpRequest(context, credentialsService, url, requestParams);
    }

    /**
     * Executes a Withings API request with OAuth2 client credentials (no nonce/signature).
     * Used for OAuth2 token requests like requesttoken.
     *
     * @param context            The process context
     * @param credentialsService The credentials service
     * @param apiPath            The API path (e.g., /v2/oauth2)
     * @param action             The action parameter (e.g., requesttoken)
     * @param parameters         Custom parameters from FlowFile JSON content
     * @return Response containing status code, message, and body
     * @throws IOException if the request fails
     */
    private WithingsResponse executeOAuth2Request(final ProcessContext context,
                                                  final WithingsCredentialsService credentialsService,
                                                  final String apiPath,
                                                  final String action,
                                                  final Map<String, String> parameters) throws IOException {
        // Build request parameters with OAuth2 credentials
        final Map<String, String> requestParams = new java.util.LinkedHashMap<>(parameters);
        requestParams.put("action", action);
        requestParams.put("client_id", credentialsService.getClientId());
        // The client secret travels in the form body. The debug output goes through the sanitiser,
        // which masks it.
        requestParams.put("client_secret", credentialsService.getClientSecret());

        // Build URL - API base URL + path
        final String url = buildUrl(credentialsService.getApiBaseUrl(), apiPath);

        // Log request details
        if (getLogger().isDebugEnabled()) {
            // Masks client_secret in this debug output.
            final Map<String, String> sanitizedParams = sanitizeParametersForLogging(requestParams);
            getLogger().debug("Withings OAuth2 API request parameters (before URL encoding): {}", sanitizedParams);
        }

        // Make the HTTP request
        return makeHttpRequest(context, credentialsService, url, requestParams);
    }

    /**
     * Executes a Withings API request with access token authentication.
     * Uses Bearer token authentication instead of signature-based authentication.
     *
     * @param context            The process context
     * @param credentialsService The credentials service
     * @param apiPath            The API path (e.g., /v2/measure)
     * @param action             The action parameter (e.g., getmeas)
     * @param accessToken        The user-specific access token
     * @param parameters         Custom parameters from FlowFile JSON content
     * @return Response containing status code, message, and body
     * @throws IOException if the request fails
     */
    private WithingsResponse executeAccessTokenRequest(final ProcessContext context,
                                                       final WithingsCredentialsService credentialsService,
                                                       final String apiPath,
                                                       final String action,
                                                       final String accessToken,
                                                       final Map<String, String> parameters) throws IOException {
        // Build request parameters
        // For access token authentication, only the action parameter is added
        // No client_id, timestamp, nonce, or signature is sent
        final Map<String, String> requestParams = new java.util.LinkedHashMap<>(parameters);
        // Nothing is overwritten except action. Any client_id or other keys in the content pass
        // through unchanged.
        requestParams.put("action", action);

        // Build URL - API base URL + path
        final String url = buildUrl(credentialsService.getApiBaseUrl(), apiPath);

        // Log request details
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Withings API request with access token (before URL encoding): {}", requestParams);
        }

        // Make the HTTP request with Bearer token authentication
        return makeHttpRequestWithAccessToken(context, credentialsService, url, requestParams, accessToken);
    }

    /**
     * Builds the full URL for the API request.
     *
     * @param baseUrl Base API URL from credentials service
     * @param path    API path starting with / (e.g., /v2/oauth2, /notify)
     * @return Full URL
     */
    private String buildUrl(String baseUrl, String path) {
        // Plain concatenation. A base URL ending in "/" gives a double slash before the path.
        return baseUrl + path;
    }


    /**
     * Sanitizes request parameters for logging (truncates signature and nonce, masks client secret).
     */
    private Map<String, String> sanitizeParametersForLogging(Map<String, String> params) {
        final Map<String, String> sanitized = new java.util.LinkedHashMap<>();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();

            if ("client_secret".equals(key)) {
                // The secret is replaced outright, never truncated.
                sanitized.put(key, "***");
            } else if ("signature".equals(key) || "nonce".equals(key)) {
                // Keeps at most the first 10 characters plus "...". A 32-character signature logs
                // as 10 characters and "...", while a 6-character value logs whole with "..."
                // appended.
                sanitized.put(key, value.substring(0, Math.min(10, value.length())) + "...");
            } else {
                sanitized.put(key, value);
            }
        }

        return sanitized;
    }

    /**
     * Makes the form-encoded HTTP request to the Withings API without a Bearer token.
     */
    private WithingsResponse makeHttpRequest(final ProcessContext context,
                                             final WithingsCredentialsService credentialsService,
                                             final String url,
                                             final Map<String, String> params) throws IOException {
        // Re-read on each call, so the value matches the current configuration.
        final long requestTimeoutMillis = context.getProperty(REQUEST_TIMEOUT).asTimePeriod(TimeUnit.MILLISECONDS);

        // Get configured HTTP client from credentials service
        final HttpClient httpClient = credentialsService.getHttpClient();

        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Withings API request: POST {} with Content-Type: application/x-www-form-urlencoded", url);
        }

        // URL-encode form data
        final String formData = params.entrySet().stream()
                .map(entry -> urlEncode(entry.getKey()) + "=" + urlEncode(entry.getValue()))
                .collect(java.util.stream.Collectors.joining("&"));

        // The form data below is built from the sanitised map, not from formData.
        if (getLogger().isDebugEnabled()) {
            // Log a sanitized copy so the client secret never reaches the log
            final String loggedFormData = sanitizeParametersForLogging(params).entrySet().stream()
                    .map(entry -> urlEncode(entry.getKey()) + "=" + urlEncode(entry.getValue()))
                    .collect(java.util.stream.Collectors.joining("&"));
            getLogger().debug("Withings API form data (URL encoded): {}", loggedFormData);
        }

        try {
            final HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofMillis(requestTimeoutMillis))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(formData))
                    .build();

            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            final int statusCode = response.statusCode();
            // Always an empty string here, so the withings.status.message attribute is always
            // written empty.
            final String statusMessage = "";
            // When the header is missing this is null, and onTrigger then leaves mime.type unset.
            final String contentType = response.headers().firstValue("Content-Type").orElse(null);
            final String responseBody = response.body();

            return new WithingsResponse(statusCode, statusMessage, contentType, responseBody);

        } catch (InterruptedException e) {
            // Restore the interrupt flag. The wrapped IOException sends the FlowFile to retry with
            // a yield.
            Thread.currentThread().interrupt();
            throw new IOException("Request was interrupted", e);
        }
    }

    /**
     * Makes the HTTP request to the Withings API using access token authentication.
     * Uses Bearer token in the Authorization header.
     */
    private WithingsResponse makeHttpRequestWithAccessToken(final ProcessContext context,
                                                            final WithingsCredentialsService credentialsService,
                                                            final String url,
                                                            final Map<String, String> params,
                                                            final String accessToken) throws IOException {
        // The same per-request timeout applies as on the signed path.
        final long requestTimeoutMillis = context.getProperty(REQUEST_TIMEOUT).asTimePeriod(TimeUnit.MILLISECONDS);

        // Get configured HTTP client from credentials service
        final HttpClient httpClient = credentialsService.getHttpClient();

        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Withings API request with Bearer token: POST {} with Content-Type: application/x-www-form-urlencoded", url);
        }

        // URL-encode form data
        final String formData = params.entrySet().stream()
                .map(entry -> urlEncode(entry.getKey()) + "=" + urlEncode(entry.getValue()))
                .collect(java.util.stream.Collectors.joining("&"));

        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Withings API form data (URL encoded): {}", formData);
        }

        try {
            final HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofMillis(requestTimeoutMillis))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Authorization", "Bearer " + accessToken)
                    .POST(HttpRequest.BodyPublishers.ofString(formData))
                    .build();

            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            final int statusCode = response.statusCode();
            final String statusMessage = "";
            final String contentType = response.headers().firstValue("Content-Type").orElse(null);
            final String responseBody = response.body();

            return new WithingsResponse(statusCode, statusMessage, contentType, responseBody);

        } catch (InterruptedException e) {
            // Same handling as the non-token path: the flag is restored and the FlowFile is routed
            // to retry.
            Thread.currentThread().interrupt();
            throw new IOException("Request was interrupted", e);
        }
    }

    /**
     * URL-encodes a string using UTF-8.
     */
    private String urlEncode(String value) {
        // Form encoding: "a b&c" becomes "a+b%26c". Every key and value passed here must be
        // non-null.
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Parses FlowFile content as JSON and extracts parameters using Jackson.
     * Extracts all non-null fields from the JSON object.
     */
    private Map<String, String> parseFlowFileContentWithJackson(final ProcessSession session, final FlowFile flowFile) throws IOException {
        // HashMap does not keep the JSON field order, so form fields are not sent in document
        // order.
        final Map<String, String> parameters = new HashMap<>();

        // Strings are kept as they are. Numbers and booleans use toString, so 1.50 arrives as
        // "1.5". Objects and arrays are re-serialised, so {"a":1} becomes the string {"a":1}. Null
        // fields are dropped and never sent.
        session.read(flowFile, in -> {
            try {
                // Parse JSON
                @SuppressWarnings("unchecked")
                Map<String, Object> jsonMap = objectMapper.readValue(in, Map.class);

                // Add all fields from JSON
                for (Map.Entry<String, Object> entry : jsonMap.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    // Convert value to string parameter
                    if (value != null) {
                        // The checks run in order, so a String is never re-serialised with quotes.
                        if (value instanceof String) {
                            parameters.put(key, (String) value);
                        } else if (value instanceof Number || value instanceof Boolean) {
                            parameters.put(key, value.toString());
                        } else if (value instanceof Map || value instanceof List) {
                            // For complex objects, convert back to JSON string
                            parameters.put(key, objectMapper.writeValueAsString(value));
                        } else {
                            parameters.put(key, objectMapper.writeValueAsString(value));
                        }
                    }
                }

            } catch (Exception e) {
                // Any parse problem becomes an IOException: empty content, a non-object top level
                // such as an array, or malformed JSON.
                throw new IOException("Failed to parse FlowFile content as JSON: " + e.getMessage(), e);
            }
        });

        return parameters;
    }

    /**
     * Internal class to hold HTTP response details.
     */
    private record WithingsResponse(int statusCode, String statusMessage, String contentType, String body) {
    }
}
