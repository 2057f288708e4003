/*
 * Declares the stored state of the beacon and the operations on it. The state covers the user's
 * identity and attributes, push-token status, per-feature override flags, form drafts and the
 * beacon configuration. The operations log a user in or out and clear groups of that state.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.ChatConfig
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import java.io.IOException

/**
 * The interface declares many members together, so the lint rule on function count is turned off
 * for it.
 */
@Suppress("TooManyFunctions")
interface BeaconDatastore {
    fun setInitialValues()
    fun logout()
    fun login(email: String, signature: String)
    fun userHasEmail(): Boolean

    fun clear()
    fun addSpecialAttributes(company: String, jobTitle: String, avatar: String)
    fun clearSessionAttributes()
    fun clearContactFormDraft()
    fun clearPrefilledForm()

    var beaconId: String
    var avatar: String
    var name: String
    var email: String
    var company: String
    var jobTitle: String
    var signature: String
    var appId: String
    var installId: String
    var isVisitor: Boolean
    var shouldIdentifyCustomer: Boolean
    var pushToken: String
    var pushTokenRegistered: Boolean
    @get:Throws(IOException::class)
    var suggestionArticles: List<SuggestedArticle>
    @get:Throws(IOException::class)
    var preFilledForm: PreFilledForm
    var userAttributes: Map<String, String>
    @get:Throws(IOException::class)
    var sessionAttributes: Map<String, String>
    var beaconConfigOverrides: BeaconConfigOverrides
    var hasPreviousConversations: Boolean
    var showPrefilledCustomFields: Boolean
    var logsEnabled: Boolean
    var overrideDocsEnabled: Boolean
    var overrideChatEnabled: Boolean
    var overrideMessagingEnabled: Boolean
    @get:Throws(IOException::class)
    var contactFormDraft: PreFilledForm

    /**
     * These members have no setter in the contract, so callers can only read them.
     */
    val chatConfig: ChatConfig
    val docsEnabled: Boolean
    val chatEnabled: Boolean
    val messagingEnabled: Boolean
    val beaconUser: BeaconUser
    val contactFormOptions: BeaconContactForm
    val companyName: String?
    val displayOptions: Display
    val authType: BeaconAuthType

    var config: BeaconConfig
    val configWithOverrides: BeaconConfig
}
