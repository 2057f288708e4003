/*
 * Keeps the Beacon identity, config and form state in one private SharedPreferences file. Each
 * property is delegated to a small read/write adapter bound to a key constant. Strings and
 * booleans map straight to preference values, while lists, maps, forms and config are converted to
 * and from JSON by Moshi. Nothing is cached, so every read goes back to the preferences and every
 * derived getter rebuilds its value from config and overrides. Methods that change the user's
 * identity also raise shouldIdentifyCustomer. logout, clear and the clear methods each remove
 * their keys in a single edit.
 */
package com.melvinia.beacon

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.internal.chat.extensions.getStringOrEmpty
import com.melvinia.beacon.internal.core.data.BeaconSpecialAttributesValidator
import com.melvinia.beacon.internal.core.data.SessionAttributeMapCleaner
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.ChatConfig
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Keeps everything in one app-private preferences file; objects, lists and maps are stored as
 * JSON. Writes use apply(), so reads in this process see them at once.
 */
@Suppress("TooManyFunctions")
internal class SharedPreferencesBeaconDatastore(
    context: Context,
    moshi: Moshi,
    private val attributesValidator: BeaconSpecialAttributesValidator,
    private val sessionAttributesCleaner: SessionAttributeMapCleaner
) : BeaconDatastore {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * A generic Map needs the parameterized type so Moshi knows both the key and value types are
     * String. A raw class cannot carry that.
     */
    private val mapAdapter: JsonAdapter<Map<String, String>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java))
    private val suggestionsAdapter: JsonAdapter<List<SuggestedArticle>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, SuggestedArticle::class.java))
    /**
     * The pre-filled form and the contact form draft are both PreFilledForm, so they share this
     * adapter.
     */
    private val formAdapter = moshi.adapter(PreFilledForm::class.java)

    override fun setInitialValues() {
        // An id is generated only while none is stored, so repeat calls keep the same id. clear
        // preserves it too.
        if (installId.isEmpty()) installId = UUID.randomUUID().toString()
    }

    /**
     * Forgets the user: identity, special and user attributes, the draft and the previous
     * conversations flag.
     */
    override fun logout() {
        // All removals go in one edit. isVisitor goes back to true, and shouldIdentifyCustomer,
        // once removed, reads as its default false. Session attributes, the pre-filled form, the
        // push token, the config and the beacon id are kept.
        prefs.edit()
            .remove(EMAIL).remove(NAME).remove(SIGNATURE)
            .remove(COMPANY).remove(JOB_TITLE).remove(AVATAR)
            .remove(USER_ATTRIBUTES).remove(CONTACT_FORM_DRAFT)
            .remove(HAS_PREVIOUS_CONVERSATIONS).remove(SHOULD_IDENTIFY_CUSTOMER)
            .putBoolean(IS_VISITOR, true)
            .apply()
    }

    /**
     * The second argument is the signature Beacon.identify passes.
     */
    override fun login(email: String, signature: String) {
        // Each assignment is its own apply. login raises shouldIdentifyCustomer, as
        // addSpecialAttributes and the userAttributes setter also do.
        this.email = email
        this.signature = signature
        isVisitor = false
        shouldIdentifyCustomer = true
    }

    /**
     * A missing EMAIL key reads as the empty default, so a user who never logged in, or who logged
     * out, has no email.
     */
    override fun userHasEmail(): Boolean = email.isNotEmpty()

    /**
     * Removes everything except the beacon id, the logs flag and the install id.
     */
    override fun clear() {
        // The three values are read before the edit. Editor.clear is applied before the puts of
        // the same edit, so these values survive and everything else is gone.
        val beaconId = beaconId
        val logsEnabled = logsEnabled
        val installId = installId
        prefs.edit().clear()
            .putString(BEACON_ID, beaconId)
            .putBoolean(LOGS_ENABLED, logsEnabled)
            .putString(INSTALL_ID, installId)
            .apply()
    }

    /**
     * A value that fails validation is stored empty.
     */
    override fun addSpecialAttributes(company: String, jobTitle: String, avatar: String) {
        // Each field is checked on its own. With a valid company and an invalid avatar URL, the
        // company is kept and the avatar is stored as empty.
        val result = attributesValidator.validateAttributes(company, jobTitle, avatar)
        this.company = if (result.isCompanyValid) company else ""
        this.jobTitle = if (result.isJobTitleValid) jobTitle else ""
        this.avatar = if (result.isAvatarURLValid) avatar else ""
        // Raised even when all three values failed and were stored as empty.
        shouldIdentifyCustomer = true
    }

    override fun clearSessionAttributes() = prefs.edit().remove(SESSION_ATTRIBUTES).apply()

    override fun clearContactFormDraft() = prefs.edit().remove(CONTACT_FORM_DRAFT).apply()

    override fun clearPrefilledForm() = prefs.edit().remove(PRE_FILLED_FORM).apply()

    override var beaconId by stringPref(BEACON_ID)
    override var avatar by stringPref(AVATAR)
    override var name by stringPref(NAME)
    override var email by stringPref(EMAIL)
    override var company by stringPref(COMPANY)
    override var jobTitle by stringPref(JOB_TITLE)
    override var signature by stringPref(SIGNATURE)
    /**
     * appId reads as the host package name until a value is stored.
     */
    override var appId by stringPref(APP_ID, context.packageName)
    override var installId by stringPref(INSTALL_ID)
    /**
     * With no stored value, the user counts as a visitor. login sets this to false and logout sets
     * it back to true.
     */
    override var isVisitor by booleanPref(IS_VISITOR, true)
    override var shouldIdentifyCustomer by booleanPref(SHOULD_IDENTIFY_CUSTOMER, false)
    override var pushToken by stringPref(PUSH_TOKEN)
    override var pushTokenRegistered by booleanPref(PUSH_TOKEN_REGISTERED, false)
    /**
     * JSON-backed properties read their default (an empty list, a blank form, a blank config) when
     * nothing is stored.
     */
    override var suggestionArticles: List<SuggestedArticle> by jsonPref(SUGGESTION_ARTICLES, suggestionsAdapter, emptyList())
    override var preFilledForm: PreFilledForm by jsonPref(PRE_FILLED_FORM, formAdapter, PreFilledForm())
    override var contactFormDraft: PreFilledForm by jsonPref(CONTACT_FORM_DRAFT, formAdapter, PreFilledForm())
    override var beaconConfigOverrides: BeaconConfigOverrides by jsonPref(
        CONFIG_OVERRIDES, moshi.adapter(BeaconConfigOverrides::class.java), BeaconConfigOverrides()
    )
    override var config: BeaconConfig by jsonPref(CONFIG, moshi.adapter(BeaconConfig::class.java), BeaconConfig())
    override var hasPreviousConversations by booleanPref(HAS_PREVIOUS_CONVERSATIONS, false)
    override var showPrefilledCustomFields by booleanPref(SHOW_PREFILLED_CUSTOM_FIELDS, false)
    override var logsEnabled by booleanPref(LOGS_ENABLED, false)

    /**
     * The three override flags can only switch off what the config enables.
     */
    override var overrideDocsEnabled by booleanPref(OVERRIDE_DOCS_ENABLED, true)
    override var overrideChatEnabled by booleanPref(OVERRIDE_CHAT_ENABLED, true)
    override var overrideMessagingEnabled by booleanPref(OVERRIDE_MESSAGING_ENABLED, true)

    /**
     * Stored as JSON. The public userAttributes and sessionAttributes properties wrap these two.
     */
    private var storedUserAttributes: Map<String, String> by jsonPref(USER_ATTRIBUTES, mapAdapter, emptyMap())
    private var storedSessionAttributes: Map<String, String> by jsonPref(SESSION_ATTRIBUTES, mapAdapter, emptyMap())

    /**
     * Returns a mutable copy: Beacon changes it and sets it back.
     */
    override var userAttributes: Map<String, String>
        get() = HashMap(storedUserAttributes)
        set(value) {
            // The map is stored as given and raises shouldIdentifyCustomer. Nothing is checked on
            // this path.
            storedUserAttributes = value
            shouldIdentifyCustomer = true
        }

    /**
     * Entries that fail SessionAttributeMapCleaner are dropped before storing.
     */
    override var sessionAttributes: Map<String, String>
        get() = storedSessionAttributes
        set(value) {
            // The cleaned map is what gets stored, so the getter only ever returns cleaned
            // entries.
            storedSessionAttributes = sessionAttributesCleaner.clean(value)
        }

    /**
     * When the messaging config has no chat section, a default ChatConfig is returned.
     */
    override val chatConfig: ChatConfig get() = configWithOverrides.messaging.chat ?: ChatConfig()
    override val docsEnabled: Boolean get() = configWithOverrides.docsEnabled
    override val chatEnabled: Boolean get() = configWithOverrides.messaging.chatEnabled
    override val messagingEnabled: Boolean get() = configWithOverrides.messagingEnabled
    /**
     * Built fresh from the stored fields on each call. The email is not part of it.
     */
    override val beaconUser: BeaconUser get() = BeaconUser(name, company, jobTitle, avatar, userAttributes)
    override val contactFormOptions: BeaconContactForm get() = configWithOverrides.messaging.contactForm
    /**
     * An empty company is reported as null rather than as an empty string.
     */
    override val companyName: String? get() = company.ifEmpty { null }
    override val displayOptions: Display get() = configWithOverrides.display
    override val authType: BeaconAuthType get() = configWithOverrides.messaging.authType

    /**
     * The stored config with the host app's overrides applied.
     */
    override val configWithOverrides: BeaconConfig
        get() {
            // Reads and parses both JSON values on every call. If config.docsEnabled is true and
            // overrideDocsEnabled is false, docsEnabled comes out false. A null override color
            // keeps the config's color.
            val config = config
            val overrides = beaconConfigOverrides
            return config.copy(
                display = config.display.copy(
                    color = overrides.color ?: config.display.color,
                    focusMode = overrides.focusMode ?: config.display.focusMode
                ),
                docsEnabled = config.docsEnabled && overrideDocsEnabled,
                messagingEnabled = config.messagingEnabled && overrideMessagingEnabled,
                messaging = config.messaging.copy(
                    chatEnabled = config.messaging.chatEnabled && overrideChatEnabled
                )
            )
        }

    /**
     * Every get reads the preferences and every set is a separate apply, so setting several
     * properties one by one makes several edits.
     */
    private fun stringPref(key: String, default: String = "") = object : ReadWriteProperty<Any, String> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getStringOrEmpty(key, default)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) =
            prefs.edit().putString(key, value).apply()
    }

    private fun booleanPref(key: String, default: Boolean) = object : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getBoolean(key, default)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) =
            prefs.edit().putBoolean(key, value).apply()
    }

    /**
     * A missing key reads as the default; unreadable JSON throws from Moshi.
     */
    private fun <T> jsonPref(key: String, adapter: JsonAdapter<T>, default: T) = object : ReadWriteProperty<Any, T> {
        // Both an empty stored string and a null from Moshi fall back to the default. The stored
        // value is replaced only on setValue.
        override fun getValue(thisRef: Any, property: KProperty<*>): T =
            prefs.getStringOrEmpty(key).let { json -> if (json.isEmpty()) default else adapter.fromJson(json) ?: default }
        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) =
            prefs.edit().putString(key, adapter.toJson(value)).apply()
    }

    /**
     * All keys share one prefix inside one file. Renaming a constant leaves the values stored
     * under the old key unread.
     */
    companion object {
        private const val PREFS_NAME = "com.melvinia.beacon.prefs"
        private const val BEACON_ID = "com.melvinia.beacon.BEACON_ID"
        private const val AVATAR = "com.melvinia.beacon.AVATAR"
        private const val NAME = "com.melvinia.beacon.NAME"
        private const val EMAIL = "com.melvinia.beacon.EMAIL"
        private const val COMPANY = "com.melvinia.beacon.COMPANY"
        private const val JOB_TITLE = "com.melvinia.beacon.JOB_TITLE"
        private const val SIGNATURE = "com.melvinia.beacon.SIGNATURE"
        private const val APP_ID = "com.melvinia.beacon.APP_ID"
        private const val INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"
        private const val IS_VISITOR = "com.melvinia.beacon.IS_VISITOR"
        private const val SHOULD_IDENTIFY_CUSTOMER = "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"
        private const val PUSH_TOKEN = "com.melvinia.beacon.PUSH_TOKEN"
        private const val PUSH_TOKEN_REGISTERED = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
        private const val SUGGESTION_ARTICLES = "com.melvinia.beacon.SUGGESTION_ARTICLES"
        private const val PRE_FILLED_FORM = "com.melvinia.beacon.PRE_FILLED_FORM"
        private const val CONTACT_FORM_DRAFT = "com.melvinia.beacon.CONTACT_FORM_DRAFT"
        private const val USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES"
        private const val SESSION_ATTRIBUTES = "com.melvinia.beacon.SESSION_ATTRIBUTES"
        private const val CONFIG_OVERRIDES = "com.melvinia.beacon.CONFIG_OVERRIDES"
        private const val CONFIG = "com.melvinia.beacon.CONFIG"
        private const val HAS_PREVIOUS_CONVERSATIONS = "com.melvinia.beacon.HAS_PREVIOUS_CONVERSATIONS"
        private const val SHOW_PREFILLED_CUSTOM_FIELDS = "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
        private const val LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
        private const val OVERRIDE_DOCS_ENABLED = "com.melvinia.beacon.OVERRIDE_DOCS_ENABLED"
        private const val OVERRIDE_CHAT_ENABLED = "com.melvinia.beacon.OVERRIDE_CHAT_ENABLED"
        private const val OVERRIDE_MESSAGING_ENABLED = "com.melvinia.beacon.OVERRIDE_MESSAGING_ENABLED"
    }
}
