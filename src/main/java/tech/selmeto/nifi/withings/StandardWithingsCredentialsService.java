package tech.selmeto.nifi.withings;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.nifi.annotation.documentation.CapabilityDescription;
import org.apache.nifi.annotation.documentation.Tags;
import org.apache.nifi.annotation.lifecycle.OnEnabled;
import org.apache.nifi.components.PropertyDescriptor;
import org.apache.nifi.controller.AbstractControllerService;
import org.apache.nifi.controller.ConfigurationContext;
import org.apache.nifi.processor.exception.ProcessException;
import org.apache.nifi.processor.util.StandardValidators;

@Tags({"tech/selmeto/withings", "api", "health", "credentials", "oauth2"})
@CapabilityDescription(
        "Holds the Withings API client credentials and base URL, provides the HTTP client and signs " +
                "requests with HMAC-SHA256 keyed with the client secret."
)
public class StandardWithingsCredentialsService extends AbstractControllerService implements WithingsCredentialsService {

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    public static final PropertyDescriptor CLIENT_ID = new PropertyDescriptor.Builder()
            .name("client-id")
            .displayName("Client ID")
            .description("The client ID of the Withings API application")
            .required(true)
            .addValidator(StandardValidators.NON_EMPTY_VALIDATOR)
            .build();

    public static final PropertyDescriptor CLIENT_SECRET = new PropertyDescriptor.Builder()
            .name("client-secret")
            .displayName("Client Secret")
            .description("The client secret of the Withings API application, also the key of every signature")
            .required(true)
            .sensitive(true)
            .addValidator(StandardValidators.NON_EMPTY_VALIDATOR)
            .build();

    // Runs and tests point this at a server on the local machine.
    public static final PropertyDescriptor API_BASE_URL = new PropertyDescriptor.Builder()
            .name("api-base-url")
            .displayName("API Base URL")
            .description("The base URL of the Withings API, without a trailing slash")
            .required(true)
            .defaultValue("https://wbsapi.withings.net")
            .addValidator(StandardValidators.URL_VALIDATOR)
            .build();

    private static final List<PropertyDescriptor> DESCRIPTORS = List.of(CLIENT_ID, CLIENT_SECRET, API_BASE_URL);

    private volatile HttpClient httpClient;
    private volatile String clientId;
    private volatile String clientSecret;
    private volatile String apiBaseUrl;

    @Override
    protected List<PropertyDescriptor> getSupportedPropertyDescriptors() {
        return DESCRIPTORS;
    }

    @OnEnabled
    public void onEnabled(final ConfigurationContext context) {
        clientId = context.getProperty(CLIENT_ID).getValue();
        clientSecret = context.getProperty(CLIENT_SECRET).getValue();
        apiBaseUrl = context.getProperty(API_BASE_URL).getValue();
        // One client for every request; the processor sets the timeout on each request.
        httpClient = HttpClient.newHttpClient();
    }

    @Override
    public HttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public String generateSignatureForGetnonce(final String action, final String clientId, final long timestamp) {
        // Keys action, client_id, timestamp are already in sorted order.
        return hmacSha256(action + "," + clientId + "," + timestamp);
    }

    @Override
    public String generateSignature(final String action, final String nonce, final Map<String, String> params) {
        // The values are signed in the order of their keys, joined with commas.
        final Map<String, String> signed = new TreeMap<>(params);
        signed.put("action", action);
        signed.put("client_id", clientId);
        signed.put("nonce", nonce);
        return hmacSha256(String.join(",", signed.values()));
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    /**
     * Lowercase hex HMAC-SHA256 of the data, keyed with the client secret.
     */
    private String hmacSha256(final String data) {
        try {
            final Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
            return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new ProcessException("Failed to generate HMAC-SHA256 signature", e);
        }
    }
}
