package com.melvinia.beacon;

import android.content.Context;

import com.melvinia.beacon.internal.core.api.BeaconApiService;
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder;
import com.melvinia.beacon.internal.core.api.CoreApiClient;
import com.melvinia.beacon.internal.core.api.DeviceIdInterceptor;
import com.melvinia.beacon.internal.core.model.BeaconAuthType;
import com.melvinia.beacon.model.BeaconConfigOverrides;
import com.melvinia.beacon.model.PreFilledForm;
import com.melvinia.beacon.model.SuggestedArticle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

/**
 * Static entry point. Every accessor goes through datastore(), so each call throws
 * SDKInitException until a datastore is set, either by init or by Builder.build with a context.
 */
public class Beacon {
    public static final int ARTICLE_SUGGESTION_LIMIT = 5;
    /**
     * The limit is inclusive: a session map of 20 entries is accepted and one of 21 is refused.
     */
    private static final int SERVER_LIMIT_OF_SESSION_ATTRIBUTES = 20;
    private static final int SERVER_LIMIT_OF_USER_ATTRIBUTES = 30;
    private static Beacon INSTANCE = null;
    private static BeaconDatastore datastore = null;
    private static BeaconRepository repository = null;

    private Beacon(Builder builder) {
        // A Beacon ID is required, and construction fails before the datastore is touched.
        if (builder.beaconId.isEmpty()) {
            throw new SDKInitException("A Beacon ID is required to initialize the library");
        }

        // The datastore must already be set, otherwise datastore() throws here.
        initDatastoreValues(builder);
    }

    protected static BeaconDatastore datastore() {
        if (datastore == null) {
            throw new SDKInitException("Beacon not initialized. If you have disabled auto initialization via manifest meta data, ensure Beacon is manually init using Beacon.Builder().withContext(context)");
        }
        return datastore;
    }

    public static String beaconId() {
        if (!Beacon.isEnabled()) {
            throw new SDKInitException("Beacon Id must be set");
        }
        return datastore().getBeaconId();
    }

    /**
     * This is not a pure check. It throws SDKInitException when the datastore is unset, and
     * returns false only when the datastore is set but holds an empty ID.
     */
    public static boolean isEnabled() {
        return !datastore().getBeaconId().isEmpty();
    }

    public static String email() {
        // This throws rather than returning an empty string. userHasEmail() is the non-throwing
        // check.
        if (datastore().getEmail().isEmpty()) {
            throw new SDKInitException("user Id (email) must be set, call Beacon.login()");
        }
        return datastore().getEmail();
    }

    public static String signature() {
        return datastore().getSignature();
    }

    public static BeaconAuthType authType() {
        return datastore().getAuthType();
    }

    protected static void init(BeaconDatastore datastore) {
        Beacon.datastore = datastore;
    }

    public static void identify(@NotNull String email) {
        identify(email, "");
    }

    public static void identify(@NotNull String email, String signature) {
        if (!Beacon.isEnabled()) {
            throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
        }
        // An empty email is rejected instead of clearing the identity, which is what logout()
        // does.
        if (email == null || email.isEmpty()) {
            throw new SDKInitException("Login called with null or empty email. Call logout instead!");
        }

        // A missing signature is stored as an empty string.
        if (signature == null) {
            signature = "";
        }

        datastore().login(email, signature);
    }

    public static void identify(@NotNull String email, String signature, String fName, String lName, String avatarURL) {
        if (!Beacon.isEnabled()) {
            throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
        }
        if (email == null || email.isEmpty()) {
            throw new SDKInitException("identify() called with null or empty email. Call logout instead!");
        }

        if (signature == null) {
            signature = "";
        }

        datastore().login(email, signature);
        // Names and avatar are stored only after the email has passed the checks, so a rejected
        // call leaves them unchanged.
        datastore().setName((fName + " " + lName).trim());
        datastore().addSpecialAttributes(datastore().getCompany(), datastore().getJobTitle(), avatarURL);
    }

    /**
     * Identify a user by email address to Beacon.
     *
     * @param email The user email to identify with
     */
    @Deprecated
    public static void login(@NotNull String email) {
        identify(email, "");
    }

    /**
     * Identify a user by email address together with a signature for that email.
     *
     * @param email     The user email to identify with
     * @param signature The signature for the email
     */
    @Deprecated
    public static void login(@NotNull String email, String signature) {
        identify(email, signature);
    }

    /**
     * Logout the user from Beacon.
     */
    public static void logout() {
        datastore().logout();
    }

    /**
     * Clear the data stored by Beacon.
     */
    public static void clear() {
        datastore().clear();
    }

    /**
     * Register a Firebase Cloud Messaging token with Beacon. A changed token is stored and marked as not yet registered.
     *
     * @param firebaseToken The unique token associated with this device from Firebase
     */
    public static void setFirebaseCloudMessagingToken(String firebaseToken) {
        if (firebaseToken == null || firebaseToken.isEmpty()) {
            throw new SDKInitException("Firebase Token can't be null or empty");
        }

        // Sending the same token again leaves the registered flag as it is, so it does not force
        // re-registration. For a new token the flag is cleared before the token is stored.
        if (!firebaseToken.equals(datastore().getPushToken())) {
            datastore().setPushTokenRegistered(false);
            datastore().setPushToken(firebaseToken);
        }
    }

    /**
     * Set attributes that will be sent with your users message (optional).
     *
     * @param attributes The session attributes
     * @return True if the attributes were stored, false if there are too many
     */
    public static boolean setSessionAttributes(@NotNull Map<String, String> attributes) {
        // The map is stored whole, replacing any earlier session attributes. Nothing is written
        // when it is refused.
        if (attributes.size() <= SERVER_LIMIT_OF_SESSION_ATTRIBUTES) {
            datastore().setSessionAttributes(attributes);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Add a user attribute.
     *
     * @param key   User Attribute key
     * @param value The value associated with the key (ex metadata value)
     * @return True if the attribute was added, false otherwise
     */
    public static boolean addAttributeWithKey(@NotNull String key, @NotNull String value) {
        Map<String, String> userAttributes = datastore().getUserAttributes();
        // The size is checked before put. Replacing an existing key's value is always accepted; a new
        // key is refused at 30 entries, and at 29 it brings the count to 30.
        if (userAttributes.containsKey(key) || userAttributes.size() < SERVER_LIMIT_OF_USER_ATTRIBUTES) {
            userAttributes.put(key, value);
            datastore().setUserAttributes(userAttributes);
            return true;
        } else {
            return false;
        }
    }

    public static boolean removeAttributeremoveAttribute(@NotNull String key) {
        Map<String, String> userAttributes = datastore().getUserAttributes();

        // Returns false and writes nothing when the key is absent.
        if (userAttributes.containsKey(key)) {
            userAttributes.remove(key);
            datastore().setUserAttributes(userAttributes);
            return true;
        }

        return false;
    }

    public static void clearAttributes() {
        // Only user attributes are replaced; session attributes are left as they were.
        HashMap<String, String> userAttributes = new HashMap<>();
        datastore().setUserAttributes(userAttributes);
    }

    /**
     * Set the data for the pre-filled form.
     *
     * @param prefilledForm contains data to be pre-filled in the form
     */
    public static void addPreFilledForm(PreFilledForm prefilledForm) {
        datastore().setPreFilledForm(prefilledForm);
    }

    /**
     * Are docs enabled?
     *
     * @return True if docs are enabled, false otherwise
     */
    public static Boolean docsEnabled() {
        return datastore().getDocsEnabled();
    }

    /**
     * Is chat enabled?
     *
     * @return True if chat is enabled, false otherwise
     */
    public static Boolean chatEnabled() {
        return datastore().getChatEnabled();
    }

    /**
     * Is messaging enabled?
     *
     * @return True if messaging is enabled, false otherwise
     */
    public static Boolean messagingEnabled() {
        return datastore().getMessagingEnabled();
    }

    /**
     * Override default Datastore values from beacon configuration
     *
     * @param beaconConfigOverrides BeaconConfigOverrides
     */
    public static void setConfigOverrides(@NotNull BeaconConfigOverrides beaconConfigOverrides) {
        datastore().setBeaconConfigOverrides(beaconConfigOverrides);
    }

    /**
     * override docs available
     *
     * @param docs docs
     */
    public static void setOverrideDocsEnabled(boolean docs) {
        datastore().setOverrideDocsEnabled(docs);
    }

    /**
     * override chat available
     *
     * @param chat chat
     */
    public static void setOverrideChatEnabled(boolean chat) {
        datastore().setOverrideChatEnabled(chat);
    }

    /**
     * override messaging available
     *
     * @param messaging messaging
     */
    public static void setOverrideMessagingEnabled(boolean messaging) {
        datastore().setOverrideMessagingEnabled(messaging);
    }

    /**
     * Set Suggested Articles or Links
     *
     * @param articles list of suggested articles
     */
    public static void setOverrideSuggestedArticlesOrLinks(List<SuggestedArticle> articles) {
        datastore().setSuggestionArticles(articles);
    }

    /**
     * Set Suggested Articles by their ids
     *
     * @param articleIds list of suggested articles ids
     */
    public static void setOverrideSuggestedArticles(List<String> articleIds) {
        // Each id becomes an id-only suggestion. An empty list has the same effect as
        // resetSuggestedArticlesOverrides, and a null list throws NullPointerException.
        List<SuggestedArticle> article = new ArrayList<>(articleIds.size());
        for (String articleId : articleIds) {
            article.add(new SuggestedArticle.SuggestedArticleWithId(articleId));
        }
        datastore().setSuggestionArticles(article);
    }

    /**
     * Reset Suggested Articles
     */
    public static void resetSuggestedArticlesOverrides() {
        datastore().setSuggestionArticles(Collections.<SuggestedArticle>emptyList());
    }

    public static Boolean logsEnabled() {
        return datastore().getLogsEnabled();
    }

    /**
     * Is there a user identity (email address) for the current user?
     *
     * @return True if Beacon was logged in with a user email, false otherwise
     */
    public static boolean userHasEmail() {
        return !datastore().getEmail().isEmpty();
    }

    /**
     * Get a repository instance. It is created on first use.
     *
     * @return BeaconRepository
     */
    public static BeaconRepository getRepositoryInstance() {
        if (!Beacon.isEnabled()) {
            throw new SDKInitException("beacon Id must be set");
        }

        // The repository is built once and cached. logsEnabled and the datastore are read only on
        // this first call, so later Builder.build calls do not change its client.
        if (repository == null) {
            OkHttpClient client = new BeaconOkHttpClientBuilder()
                    .withDebugTimeouts(logsEnabled())
                    .withLogsEnabled(logsEnabled())
                    .withDeviceIdInterceptor(new DeviceIdInterceptor(datastore()))
                    .build();

            BeaconApiService service = BeaconApiService.Factory.create(client);
            CoreApiClient coreApiClient = new CoreApiClient(datastore(), service);

            repository = new BeaconRepository(coreApiClient);
        }

        return repository;
    }

    private void initDatastoreValues(Builder builder) {
        datastore().setBeaconId(builder.beaconId);
        datastore().setLogsEnabled(builder.logsEnabled);
    }

    /**
     * reset the saved contact form draft
     */
    public static void contactFormReset() {
        datastore().clearContactFormDraft();
    }

    /**
     * reset the pre-filled form
     */
    public static void prefilledFormReset() {
        datastore().clearPrefilledForm();
    }

    public static void showPrefilledCustomFields(boolean value) {
        datastore().setShowPrefilledCustomFields(value);
    }

    public static String version() {
        return BuildConfig.VERSION_NAME;
    }

    public static final class Builder {
        private String beaconId = "";
        private Context context;
        private boolean logsEnabled = false;

        public Builder withBeaconId(@NotNull String beaconId) {
            this.beaconId = beaconId;
            return this;
        }

        public Builder withLogsEnabled(boolean logsEnabled) {
            this.logsEnabled = logsEnabled;
            return this;
        }

        public Builder withContext(@NotNull Context context) {
            // Keeps the application context, so a passed Activity is not held by the statically
            // stored datastore.
            this.context = context.getApplicationContext();
            return this;
        }

        public Beacon build() {
            // A datastore is created only once, and later builds with another context reuse it.
            // With no context and no earlier datastore, the constructor throws.
            if (context != null && Beacon.datastore == null) {
                Beacon.init(BeaconInitProvider.Companion.initDataStore(context));
            }
            // Every build replaces the instance and rewrites the ID and log flag in the shared
            // datastore.
            Beacon.INSTANCE = new Beacon(this);
            return Beacon.INSTANCE;
        }
    }
}
