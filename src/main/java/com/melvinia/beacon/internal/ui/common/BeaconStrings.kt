/*
 * Supplies the user-facing strings of the Beacon UI. Each one is read again on every access
 * instead of being cached. Most properties go through resolveLabel, which picks the string
 * resource first, then the matching field of the current Labels, then a hard-coded English
 * default. The remaining properties and functions read a resource directly, so no Labels value can
 * change them. The labels field is the only mutable state: it starts as a fresh Labels(), may be
 * replaced during construction from the datastore's config, and can be swapped later through
 * setLabels.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.Labels
import com.melvinia.beacon.internal.ui.extensions.formatName
import com.melvinia.beacon.ui.R
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import retrofit2.HttpException

/**
 * Built around one Resources instance, so every text follows that instance's configuration. The
 * datastore is used only while the object is being constructed and is not kept as a field.
 */
class BeaconStrings(
    private val resources: Resources,
    datastore: BeaconDatastore
) {

    /**
     * Always replaced whole, never edited field by field. Every resolveLabel getter reads it on
     * each call, so a replacement shows up on the next read without rebuilding this object.
     */
    private var labels = Labels()

    init {
        // Runs once, at construction. When the isValid check fails, setLabels is not called, and
        // lookups see whatever a default Labels() holds until setLabels is called later.
        datastore.configWithOverrides.apply {
            if (isValid()) setLabels(labels)
        }
    }

    /**
     * Example for every resolveLabel getter: if hs_beacon_message resolves to non-blank text, that
     * text is returned even when labels.messageLabel is set. labels.messageLabel is used only when
     * the resource is blank, and "How can we help?" only when both are null or blank.
     */
    val messageLabel: String get() = resolveLabel(
        labels.messageLabel,
        R.string.hs_beacon_message,
        "How can we help?"
    )

    val messageSubmitLabel: String get() = resolveLabel(
        labels.messageSubmitLabel,
        R.string.hs_beacon_send,
        "Send"
    )

    val searchLabel: String get() = resolveLabel(
        labels.searchLabel,
        R.string.hs_beacon_search,
        "Search"
    )

    val chatButtonLabel: String get() = resolveLabel(
        labels.chatButtonLabel,
        R.string.hs_beacon_chat_button,
        "Chat"
    )

    val messageButtonLabel: String get() = resolveLabel(
        labels.messageButtonLabel,
        R.string.hs_beacon_message_button,
        "Message"
    )

    /**
     * The same three-step lookup written on one line. Each read calls Resources.getString again.
     */
    val youLabel: String get() = resolveLabel(labels.you, R.string.hs_beacon_you, "You")
    val justNowLabel: String get() = resolveLabel(labels.justNow, R.string.hs_beacon_just_now, "Just Now")

    val messageConfirmationText: String get() = resolveLabel(
        labels.messageConfirmationText,
        R.string.hs_beacon_estimated_usually_response,
        "You'll receive an email reply within a few hours."
    )

    val nameLabel: String get() = resolveLabel(labels.nameLabel, R.string.hs_beacon_name, "Name")
    val emailLabel: String get() = resolveLabel(labels.emailLabel, R.string.hs_beacon_email_address, "Email address")

    val subjectLabel: String get() = resolveLabel(labels.subjectLabel, R.string.hs_beacon_subject, "Subject")

    val sendMessageLabel: String get() = resolveLabel(
        labels.sendMessage,
        R.string.hs_beacon_send_message,
        "Send message"
    )

    val sendAMessageTitle: String get() = resolveLabel(
        labels.sendAMessage,
        R.string.hs_beacon_send_a_message_title,
        "Send a message"
    )

    val tryAgainLabel: String get() = resolveLabel(labels.tryAgain, R.string.hs_beacon_try_again, "Try again")

    val answersLabel: String get() = resolveLabel(labels.answer, R.string.hs_beacon_answers, "Answers")

    /**
     * The default ends in a space. Because resolveLabel only tests for blankness and never trims,
     * a trailing space in a resource or label text is kept too.
     */
    val receivedLabel: String get() = resolveLabel(labels.received, R.string.hs_beacon_received, "Received. ")

    fun getErrorMessage(exception: Throwable): String {
        // Branch order matters: SocketTimeoutException is itself an IOException, so testing
        // IOException first would turn every timeout into the network message. retrofit2's
        // HttpException is not an IOException, so it reaches its own branch. Any other Throwable
        // gets the unknown-error text. The exception's own message is never shown.
        return resources.getString(
            when (exception) {
                is SocketTimeoutException -> R.string.hs_beacon_error_timeout
                is IOException -> R.string.hs_beacon_error_network
                is HttpException -> R.string.hs_beacon_error_server
                else -> R.string.hs_beacon_error_unknown
            }
        )
    }

    /**
     * Texts like this come only from resources, with no Labels field and no default. Their wording
     * can be changed only through the resource, and they ignore setLabels.
     */
    val openUnknownError: String get() = resources.getString(R.string.hs_beacon_error_open_unknown)
    val openActivityError: String get() = resources.getString(R.string.hs_beacon_error_open_activity_not_found)

    val discardLabel: String get() = resources.getString(R.string.hs_beacon_discard)
    val configError: String get() = resources.getString(R.string.hs_beacon_error_config)
    val cantFindError: String get() = resources.getString(R.string.hs_beacon_error_article_not_found)

    val requestMoreErrMessage: String get() = resources.getString(R.string.hs_beacon_error_loading_more)

    val tryBroaderTermMessage: String get() = resolveLabel(
        labels.tryBroaderTerm,
        R.string.hs_beacon_article_search_empty_try_broader_term,
        "Try searching a broader term, or"
    )

    val cantFindAnswerText: String get() = resolveLabel(
        labels.cantFindAnswer,
        R.string.hs_beacon_cant_find_any_articles,
        "We couldn't find any articles that match your question. Try searching a broader term or Get in Touch"
    )

    val attachmentErrorText: String get() = resolveLabel(
        labels.attachmentErrorText,
        R.string.hs_beacon_sorry_attachment_failed,
        "There was a problem uploading your attachment. Please try again in a moment."
    )

    /**
     * A plain resource read, unlike attachmentErrorText above, which a label can replace when the
     * resource is blank.
     */
    val chatDownloadAttachmentError: String get() = resources.getString(R.string.hs_beacon_chat_downloading_image_attachment_failed)

    /**
     * Only the message text is resolved here. The size in the default is just wording; this class
     * applies no size check.
     */
    val attachmentSizeErrorText: String get() = resolveLabel(
        labels.attachmentSizeErrorText,
        R.string.hs_beacon_message_error_attachment_too_large,
        "Attachments may be no larger than 10MB"
    )

    val attachmentImageDownload: String get() = resources.getString(R.string.hs_beacon_chat_attachment_image_download)
    val downloadingImageAttachmentText: String get() = resources.getString(R.string.hs_beacon_chat_downloading_image_attachment)

    val tooManyFilesErrorText: String get() = resources.getString(R.string.hs_beacon_message_error_too_many_files)
    val previousMessages: String get() = resolveLabel(
        labels.previousMessages,
        R.string.hs_beacon_previous_messages,
        "Previous messages"
    )

    val viewAndUpdateMessage: String get() = resolveLabel(
        labels.viewAndUpdateMessage,
        R.string.hs_beacon_view_and_update,
        "You can view and update your message in"
    )

    val noTimeToWaitAroundMessage: String get() = resolveLabel(
        labels.noTimeToWaitAround,
        R.string.hs_beacon_no_time_to_wait_around,
        "No time to wait around? We usually respond within a few hours"
    )

    val estimatedResponseTimeMessage: String get() = resolveLabel(
        labels.responseTime,
        R.string.hs_beacon_respond_within_hours,
        "We usually respond in a few hours"
    )

    val waitingForAnAnswerLabel: String get() = resolveLabel(
        labels.waitingForAnAnswer,
        R.string.hs_beacon_waiting_answer,
        "Waiting for an answer"
    )

    val emailValidationMessage: String get() = resolveLabel(
        labels.emailValidationLabel,
        R.string.hs_beacon_email_not_valid,
        "Please use a valid email address"
    )

    val askLabel: String get() = resolveLabel(labels.ask, R.string.hs_beacon_ask, "Ask")

    val suggestedForYouLabel: String get() = resolveLabel(
        labels.suggestedForYou,
        R.string.hs_beacon_suggested_for_you,
        "Instant Answers"
    )

    val attachAFile: String get() = resolveLabel(
        labels.attachAFile,
        R.string.hs_beacon_add_attachment,
        "Attach a file"
    )

    /**
     * ext is passed as the only format argument of the resource string. This method neither
     * validates nor reshapes it.
     */
    fun getInvalidAttachmentExtensionMessage(ext: String): String {
        return resources.getString(R.string.hs_beacon_message_error_invalid_attachment_extension, ext)
    }

    fun getUploadErrorMessage(filename: String): String {
        return resources.getString(R.string.hs_beacon_message_error_uploading_attachment, filename)
    }

    val noPreviousMessages: String get() = resources.getString(R.string.hs_beacon_message_error_no_previous_messages_found)

    fun getAttachmentDownloadingMessage(filename: String): String {
        return resources.getString(R.string.hs_beacon_attachment_downloading_please_wait, filename)
    }

    /**
     * Reads a different resource from getInvalidAttachmentExtensionMessage, the chat one, but also
     * takes the extension as its sole format argument.
     */
    fun getInvalidExtensionError(ext: String): String {
        return resources.getString(R.string.hs_beacon_chat_attachment_invalid_extension_error, ext)
    }

    val chatDownloadError: String get() = resources.getString(R.string.hs_beacon_chat_download_error)
    val attachmentError: String get() = resources.getString(R.string.hs_beacon_chat_attachment_upload_error)
    val replySent: String get() = resources.getString(R.string.hs_beacon_reply_sent)

    val weAreOnIt: String get() = resolveLabel(
        labels.weAreOnIt,
        R.string.hs_beacon_we_are_on_it,
        "We're on it!"
    )

    /**
     * The property name and the label field differ: this property reads
     * labels.chatEndWaitingCustomerMessage and the hs_beacon_chat_end_waiting_message resource.
     */
    val emailFailedToShowMessage: String get() = resolveLabel(
        labels.chatEndWaitingCustomerMessage,
        R.string.hs_beacon_chat_end_waiting_message,
        "Your question has been added to our email queue and we'll get back to you shortly."
    )

    val chatMaxAttachmentsReached: String get() = resources.getString(R.string.hs_beacon_chat_max_attachments_reached)

    /**
     * fieldName is the single format argument, so one call names one field. Several missing fields
     * need several calls or a combined name from the caller.
     */
    fun getRequiredFieldsMessage(fieldName: String): String {
        return resources.getString(R.string.hs_beacon_custom_fields_required, fieldName)
    }

    val emailText: String get() = resources.getString(R.string.hs_beacon_confirm_email_address_to_view_conversations)

    val chatViewConversation: String get() = resources.getString(R.string.hs_beacon_chat_view_conversation)

    val chatMessageFailed: String get() = resources.getString(R.string.hs_beacon_chat_message_failed)

    val chatTapToRetry: String get() = resources.getString(R.string.hs_beacon_chat_tap_to_retry)

    val endChatDialogHeader: String get() = resources.getString(R.string.hs_beacon_chat_end_chat_dialog_header)
    val chatbotThankYouMessage: String get() = resolveLabel(
        labels.chatbotConfirmationMessage,
        R.string.hs_beacon_chat_bot_confirm_message,
        "Thanks! Someone from our team will jump into the chat soon."
    )
    val chatbotEmailPrompt: String get() = resolveLabel(
        labels.chatbotPromptEmail,
        R.string.hs_beacon_chat_bot_email_prompt,
        "Got it. Real quick, what’s your email address? We’ll use it for any follow-up messages."
    )
    val chatbotIdlePromptMessage: String get() = resolveLabel(
        labels.chatbotInactivityPrompt,
        R.string.hs_beacon_chat_bot_inactivity_prompt,
        "Since the chat has gone idle, I'll end this chat in a few minutes."
    )
    val chatbotDefaultGreeting: String get() = resolveLabel(
        labels.chatbotGreet,
        R.string.hs_beacon_chat_bot_greet,
        "Hi there! You can begin by asking your question below. Someone will be with you shortly."
    )

    val chatbotErrorMessage: String get() = resolveLabel(
        labels.chatbotGenericErrorMessage,
        R.string.hs_beacon_chat_bot_generic_error,
        "Something went wrong sending your message, please try again in a few minutes."
    )

    val chatbotName: String get() = resolveLabel(
        labels.chatbotName,
        R.string.hs_beacon_chat_bot_name,
        "Help Bot"
    )

    val docsSearchEmptyText: String get() = resolveLabel(
        labels.docsSearchEmptyText,
        R.string.hs_beacon_docs_search_empty,
        "We couldn't find any articles that match your search."
    )

    /**
     * Notification channel ids and names come straight from resources, so a config Labels cannot
     * alter them. Android identifies a notification channel by its id, so changing the id resource
     * yields a different channel.
     */
    val notificationChannelId: String get() = resources.getString(R.string.hs_beacon_notification_channel_id)
    val notificationChannelName: String get() = resources.getString(R.string.hs_beacon_notification_channel_name)
    val notificationDefaultUsersName: String get() = resources.getString(R.string.hs_beacon_notification_default_users_name)
    val agentRepliedTitle: String get() = resources.getString(R.string.hs_beacon_chat_notification_agent_replied_default_title)
    val chatInactivityTitle: String get() = resources.getString(R.string.hs_beacon_chat_notification_inactivity_title)
    val replyActionLabel: String get() = resources.getString(R.string.hs_beacon_notification_reply_action_label)
    val chatNotificationChannelId: String get() = resources.getString(R.string.hs_beacon_chat_notification_channel_id)

    val chatNotificationChannelName: String get() = resources.getString(R.string.hs_beacon_chat_notification_channel_name)
    val notificationDefaultAgentName: String get() = resources.getString(R.string.hs_beacon_chat_notification_default_agent_name)
    val chatReplyHint: String get() = resolveLabel(
        labels.addYourMessageHere,
        R.string.hs_beacon_add_your_message_here,
        "Add your message here..."
    )

    val chatEndedTitle: String get() = resources.getString(R.string.hs_beacon_chat_ended_title)
    val continueEditingLabel: String get() = resolveLabel(
        labels.continueEditing,
        R.string.hs_beacon_continue_writing,
        "Continue writing…"
    )
    val addReply: String get() = resolveLabel(
        labels.addReply,
        R.string.hs_beacon_reply,
        "Add a reply"
    )
    val endChatLabel: String get() = resolveLabel(
        labels.endChat,
        R.string.hs_beacon_chat_end,
        "End chat"
    )

    val continueLabel: String get() = resources.getString(R.string.hs_beacon_continue_to)
    val customFieldLeaveBlankText: String get() = resources.getString(R.string.hs_beacon_customfield_dropdown_leave_blank)
    /**
     * This property reads labels.customFieldsValidationLabel, and its default is "Field required".
     */
    val customFieldsValidationError: String get() = resolveLabel(
        labels.customFieldsValidationLabel,
        R.string.hs_beacon_error_field_required,
        "Field required"
    )

    val homeTitle: String get() = resources.getString(R.string.hs_beacon_home_title)
    val wereHereToHelp: String get() = resolveLabel(
        labels.wereHereToHelp,
        R.string.hs_beacon_were_here_to_help,
        "Start a conversation"
    )
    val whatMethodWorks: String get() = resolveLabel(
        labels.whatMethodWorks,
        R.string.hs_beacon_what_method_works,
        "What channel do you prefer?"
    )

    val customFieldSelectText: String get() = resources.getString(R.string.hs_beacon_customfield_select_option)
    val nothingFound: String get() = resolveLabel(labels.nothingFound, R.string.hs_beacon_nothing_found, "Hmm…")

    val relatedArticles: String get() = resolveLabel(
        labels.relatedArticles,
        R.string.hs_beacon_related_articles,
        "Related Articles"
    )
    val howCanWeHelp: String get() = resolveLabel(
        labels.howCanWeHelp,
        R.string.hs_beacon_what_help_with,
        "How can we help?"
    )
    /**
     * totalAttachments is passed as the resource's format argument. Zero and one are not
     * special-cased here; any wording change by count must live in the resource.
     */
    fun attachmentSectionHeading(totalAttachments: Int): String {
        return resources.getString(R.string.hs_beacon_message_attachments_section_title, totalAttachments)
    }
    val getInTouchLabel: String get() = resolveLabel(
        labels.getInTouch,
        R.string.hs_beacon_get_in_touch,
        "Get in touch"
    )

    val chatEmailHint: String get() = resources.getString(R.string.hs_beacon_chat_email_hint)
    val markAsReadActionLabel: String get() = resources.getString(R.string.hs_beacon_notification_mark_as_read_action_label)

    val lastUpdatedPrefix: String get() = resolveLabel(
        labels.lastUpdated,
        R.string.hs_beacon_last_updated,
        "Last updated "
    )

    val docsSearchErrorText: String get() = resolveLabel(
        labels.docsSearchErrorText,
        R.string.hs_beacon_error_article_search,
        "There was a problem retrieving articles. Please double-check your internet connection and try again."
    )
    val docsArticleErrorText: String get() = resolveLabel(
        labels.docsArticleErrorText,
        R.string.hs_beacon_error_article,
        "There was a problem retrieving this article. Please double-check your internet connection and try again."
    )

    val chatHeadingTitle: String get() = resolveLabel(
        labels.chatHeadingTitle,
        R.string.hs_beacon_chat_heading,
        "Chat with our team"
    )
    val chatHeadingSubLabel: String get() = resolveLabel(
        labels.chatHeadingSublabel,
        R.string.hs_beacon_chat_heading_sublabel,
        "We’ll be with you soon"
    )

    val chatUnassignedMessageTitle: String get() = resolveLabel(
        labels.chatEndUnassignedCalloutHeading,
        R.string.hs_beacon_chat_end_chat_unassigned_header,
        "Sorry about that"
    )
    val chatUnassignedMessageSubtitle: String get() = resolveLabel(
        labels.chatEndUnassignedCalloutMessage,
        R.string.hs_beacon_chat_end_chat_description_unassigned,
        "It looks like nobody made it to your chat. We'll send you an email response as soon as possible."
    )

    val chatEndCalloutLinkText: String get() = resolveLabel(
        labels.chatEndCalloutLink,
        R.string.hs_beacon_chat_end_call_out_link,
        "Return home"
    )

    val chatEndCalloutMessage: String get() = resolveLabel(
        labels.chatEndCalloutMessage,
        R.string.hs_beacon_chat_end_chat_description_success,
        "A copy of this conversation will land in your inbox shortly"
    )

    val chatEndCalloutHeading: String get() = resolveLabel(
        labels.chatEndCalloutHeading,
        R.string.hs_beacon_chat_end_chat_header_success,
        "All done!"
    )

    /**
     * The name is substituted into whichever of resource, config label and default resolveLabel
     * chooses.
     */
    fun agentDisconnectedMessage(name: String): String {
        // The text is resolved first and formatName runs afterwards, so the substitution applies
        // to the resource, the label or the default alike. The default marks the name's place as
        // {{ name }}.
        return resolveLabel(
            labels.chatbotAgentDisconnectedMessage,
            R.string.hs_beacon_chat_bot_agent_disconnected_message,
            "{{ name }} has disconnected from the chat. It’s possible they lost their internet connection, so I’m looking for someone else to take over. Sorry for the delay!"
        ).formatName(name)
    }
    /**
     * Same resolution as agentDisconnectedMessage: the name goes into whichever text wins.
     */
    fun agentEndedMessage(name: String): String {
        // Like agentDisconnectedMessage, the label field's name, chatEnded, does not match the
        // method's name.
        return resolveLabel(
            labels.chatEnded,
            R.string.hs_beacon_chat_ended,
            "{{ name }} ended the chat"
        ).formatName(name)
    }

    /**
     * Same resolution as agentDisconnectedMessage: the name goes into whichever text wins.
     */
    fun agentConnectedMessage(name: String): String {
        // The label is read from labels.chatConnected before formatName inserts the name.
        return resolveLabel(
            labels.chatConnected,
            R.string.hs_beacon_chat_connected,
            "Connected to {{ name }}"
        ).formatName(name)
    }

    /**
     * Here too the property and field names differ. minimizeChat reads
     * labels.beaconButtonChatMinimize, and beaconDescription below reads
     * labels.chatButtonDescription.
     */
    val minimizeChat: String get() = resolveLabel(
        labels.beaconButtonChatMinimize,
        R.string.hs_beacon_chat_minimize,
        "Minimize chat"
    )

    val beaconDescription: String get() = resolveLabel(
        labels.chatButtonDescription,
        R.string.hs_beacon_chat_button_description,
        "Talk to our team in real-time"
    )

    /**
     * The locale the resources are read in, used to word dates and times.
     */
    fun getLocale(): Locale = ConfigurationCompat.getLocales(resources.configuration)[0]

    /**
     * Replaces every label at once. Later reads of any resolveLabel getter or agent message see
     * the new values. Strings a caller has already read are not updated.
     */
    fun setLabels(labels: Labels) {
        this.labels = labels
    }

    /**
     * Checked in order on each call: resource text, then labelsText, then defaultText. Null
     * applies only to labelsText. Empty or whitespace-only text counts as missing, so a label of "
     * " falls through to defaultText when the resource is blank too.
     */
    private fun resolveLabel(
        labelsText: String?,
        strResId: Int,
        defaultText: String
    ): String {
        // The resource is always read first, even when a label is supplied. If the id does not
        // resolve, getString throws Resources.NotFoundException rather than falling back to the
        // default.
        val strResText = resources.getString(strResId)
        return when {
            // Non-blank text is returned as it is, with leading and trailing spaces kept. Because
            // this branch comes first, a non-blank resource hides any label for the same string.
            !strResText.isNullOrBlank() -> strResText
            // Reached only when the resource text is blank. This is the one path on which a config
            // label becomes visible.
            !labelsText.isNullOrBlank() -> labelsText
            else -> defaultText
        }
    }
}
