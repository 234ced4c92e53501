package tech.selmeto.nifi.withings;

import java.net.http.HttpClient;
import java.util.Map;

import org.apache.nifi.controller.ControllerService;

/**
 * Controller Service interface for managing Withings API credentials and request signing.
 */
public interface WithingsCredentialsService extends ControllerService {

    /**
     * Returns the HTTP client for making API requests.
     *
     * @return HttpClient instance
     */
    HttpClient getHttpClient();

    /**
     * Generates a signature for Withings nonce requests.
     *
     * @param action    Action parameter (typically "getnonce")
     * @param clientId  Client ID
     * @param timestamp Unix timestamp
     * @return Signature
     */
    String generateSignatureForGetnonce(String action, String clientId, long timestamp);

    /**
     * Generates a signature for Withings data requests.
     *
     * @param action Action parameter
     * @param nonce  Nonce acquired from the API
     * @param params Request parameters to include in signature generation
     * @return Signature
     */
    String generateSignature(String action, String nonce, Map<String, String> params);

    /**
     * Returns the configured client ID.
     *
     * @return The Withings API client ID
     */
    String getClientId();

    /**
     * Returns the configured client secret.
     *
     * @return The Withings API client secret
     */
    String getClientSecret();

    /**
     * Returns the configured API base URL.
     *
     * @return The API base URL
     */
    String getApiBaseUrl();
}
