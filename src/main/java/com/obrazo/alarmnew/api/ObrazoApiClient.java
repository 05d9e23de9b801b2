/*
 * Builds and caches the Retrofit service proxies for the main API and for error reports, plus one
 * Simple XML serializer that maps every Date through DateFormatTransformer. Both proxies are
 * lazily created once per process under the class lock and take their endpoint from the stored
 * server URL preference, falling back to a string resource. Each build goes through
 * getRetrofitClient, which returns a mock client if one was set or else a new OkHttp client with
 * custom TLS trust, timeouts, redirects and header logging. needRebuildApiClient drops both
 * proxies so that the next getter call builds them again with the settings current at that time.
 */
package com.obrazo.alarmnew.api;

import android.content.Context;

import app.core.AppContext;

import com.squareup.okhttp.OkHttpClient;

import app.config.ServerUrls;

import app.storage.PreferenceStore;

import eu.obrazo.skygdandroid.R;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import app.logging.AppLogger;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.RegistryMatcher;

import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.converter.SimpleXMLConverter;

import security.CertificateTrustManager;

public class ObrazoApiClient {
    public static final String LOG_TAG = "RETROFIT_API_CLIENT";
    /**
     * Both timeouts are in seconds; getRetrofitClient applies them with TimeUnit.SECONDS.
     */
    private static final int CONNECTION_TIMEOUT = 60;
    private static final int READ_TIMEOUT = 60;
    /**
     * These fields are volatile so that the double-checked locking in the getters hands other
     * threads a fully built object.
     */
    private static volatile ObrazoApiService restApiClient = null;
    private static volatile ObrazoErrorReportApiService errorReportApiClient = null;
    private static volatile Serializer serializer = null;
    /**
     * When set, getRetrofitClient returns it instead of building a TLS OkHttp client.
     */
    private static Client mockClient = null;
    /**
     * Holds the client built most recently by getRetrofitClient; each proxy build replaces it.
     */
    private static OkHttpClient okHttpClient = null;
    private static ExecutorService serviceExecutor = null;
    /**
     * Read during class initialisation, so AppContext must provide its preference store before
     * this class is first used.
     */
    private static PreferenceStore userSettings = AppContext.getInstance().getPreferenceStore();
    /**
     * Assigned inside the getters before the logging lambdas that use it are created.
     */
    private static AppLogger LOG;

    /**
     * Returns the cached error-report proxy, building it on first use or after
     * needRebuildApiClient. Its endpoint is the report server paired with the current API server,
     * and its calls run on a dedicated single-thread executor.
     */
    public static ObrazoErrorReportApiService getErrorReportApiClient(Context context) {
        if (errorReportApiClient == null) {
            synchronized (ObrazoApiClient.class) {
                if (errorReportApiClient == null) {
                    LOG = AppLogger.forClass(ObrazoApiClient.class);
                    // A pool of one thread, so error-report calls run strictly one after another;
                    // made once, so a rebuild reuses it.
                    if (serviceExecutor == null) {
                        serviceExecutor = Executors.newFixedThreadPool(1);
                    }
                    String current_server_url = userSettings.getString(
                            "key_server_url",
                            context.getString(R.string.server_uri));
                    String reportProblemServer;
                    // Report servers are matched to API servers by position. For example, if the
                    // stored URL equals urls[2] and REPORT_PROBLEM_URLS has at least 3
                    // entries, reports go to REPORT_PROBLEM_URLS[2]. An unknown URL (index -1) or
                    // a too-short report list falls back to the default resource.
                    int current_server_index = Arrays.asList(ServerUrls.urls).indexOf(current_server_url);
                    if (current_server_index >= 0 && current_server_index < ServerUrls.REPORT_PROBLEM_URLS.length) {
                        reportProblemServer = ServerUrls.REPORT_PROBLEM_URLS[current_server_index];
                    } else {
                        reportProblemServer = context.getString(R.string.report_problem_server_uri);
                    }
                    // Logging is fixed at HEADERS_AND_ARGS here, unlike the main API proxy whose
                    // level follows a preference.
                    errorReportApiClient = new RestAdapter.Builder()
                            .setLogLevel(RestAdapter.LogLevel.HEADERS_AND_ARGS)
                            .setLog(s -> LOG.debug(s))
                            .setConverter(new SimpleXMLConverter(getSerializer()))
                            .setEndpoint(reportProblemServer)
                            .setExecutors(serviceExecutor, null)
                            .setClient(getRetrofitClient())
                            .build()
                            .create(ObrazoErrorReportApiService.class);
                }
            }
        }
        return errorReportApiClient;
    }

    /**
     * Returns the cached main API proxy, building it under the class lock on first use or after
     * needRebuildApiClient. The endpoint and the log level (FULL when extended logs are enabled)
     * are read only at build time, so changing them takes effect only after a rebuild; HTTP calls
     * run on the command manager's executor.
     */
    public static ObrazoApiService getRestApiClient(Context context) {
        if (restApiClient == null) {
            synchronized (ObrazoApiClient.class) {
                if (restApiClient == null) {
                    LOG = AppLogger.forClass(ObrazoApiClient.class);
                    restApiClient = new RestAdapter.Builder()
                            .setLogLevel(AppContext.getInstance().getPreferenceStore().getBoolean("key_extended_logs_enabled", false) ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.HEADERS_AND_ARGS)
                            .setLog(s -> LOG.debug(s))
                            .setConverter(new SimpleXMLConverter(getSerializer()))
                            .setEndpoint(
                                    AppContext.getInstance().getPreferenceStore().getString(
                                            "key_server_url",
                                            context.getString(R.string.server_uri)))
                            .setExecutors(AppContext.getInstance().getCommandManager().getExecutorService(), null)
                            .setClient(getRetrofitClient())
                            .build()
                            .create(ObrazoApiService.class);
                }
            }
        }
        return restApiClient;
    }

    /**
     * Returns the mock client if one is set; otherwise builds a new OkHttp client whose TLS trust
     * comes from CertificateTrustManager. If the trust store or SSL context cannot be set up, the
     * stack trace is printed and null is returned.
     */
    private static Client getRetrofitClient() {
        Client result = null;
        if (mockClient != null) {
            result = mockClient;
        } else {
            try {
                CertificateTrustManager certificateTrustManager = new CertificateTrustManager();
                certificateTrustManager.load();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered; only the trust managers
                // are customised.
                sslContext.init(null, certificateTrustManager.getTrustManagers(), null);
                okHttpClient = new OkHttpClient();
                okHttpClient.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
                okHttpClient.setFollowRedirects(true);
                okHttpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
                // As a network interceptor, ApiInterceptor sees the request as it is sent on the
                // wire, including headers OkHttp adds itself.
                okHttpClient.networkInterceptors().add(new ApiInterceptor());
                okHttpClient.setSslSocketFactory(sslContext.getSocketFactory());
                result = new OkClient(okHttpClient);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    /**
     * Lazily builds a single Persister that both proxies share; the registry binding sends every
     * Date field through DateFormatTransformer.
     */
    public static Serializer getSerializer() {
        if (serializer == null) {
            synchronized (ObrazoApiClient.class) {
                if (serializer == null) {
                    RegistryMatcher registryMatcher = new RegistryMatcher();
                    registryMatcher.bind(Date.class, new DateFormatTransformer());
                    Format format = new Format();
                    serializer = new Persister(registryMatcher, format);
                }
            }
        }
        return serializer;
    }

    /**
     * Only clears the cached proxies; the executor, serializer and mock client are kept and reused
     * by the next build.
     */
    public static void needRebuildApiClient() {
        restApiClient = null;
        errorReportApiClient = null;
    }

    public static Client getMockClient() {
        return mockClient;
    }

    public static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Affects only proxies built after this call; cached proxies keep the client they were built
     * with.
     */
    public static void setMockClient(Client mockClient) {
        ObrazoApiClient.mockClient = mockClient;
    }
}
