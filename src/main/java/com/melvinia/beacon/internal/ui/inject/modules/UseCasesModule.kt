/*
 * Binds the attachment pipeline and four screens with Koin. The attachment helpers, the uploader
 * and both downloaders are singles shared by all screens. Use cases and stores are factories, and
 * each viewModel definition wraps a newly built store in StoreViewModel under a string qualifier.
 * The qualifier is the only thing that tells the four StoreViewModel definitions apart, so a
 * screen must request the matching name.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import app.chat.contract.StoreViewModel
import attachment.repo.AttachmentUploader
import attachment.repo.download.BeaconAttachmentDownloader
import attachment.repo.download.ChatMediaDownloader
import com.melvinia.beacon.internal.ui.common.AttachmentFileHelper
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.common.UriPermissionHelper
import com.melvinia.beacon.internal.ui.domain.conversation.ConversationStore
import com.melvinia.beacon.internal.ui.domain.conversation.reply.ComposeReplyStore
import com.melvinia.beacon.internal.ui.domain.conversations.ConversationsStore
import com.melvinia.beacon.internal.ui.domain.conversations.usecase.GetConversationsUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.usecase.SetUserEmailUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.usecase.ShowPreviousMessagesUseCase
import com.melvinia.beacon.internal.ui.domain.message.ContactFormSubmitter
import com.melvinia.beacon.internal.ui.domain.message.CreateConversation
import com.melvinia.beacon.internal.ui.domain.message.SendMessageStore
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Attachments (picking, upload, download), the conversations, conversation, reply and
 * send-message screens: their use cases, stores (a new one for every screen) and view models under
 * the names the screens ask for.
 */
val usecasesModule = module {
    // As a single, this one UriPermissionHelper is the instance AttachmentFileHelper receives
    // through get().
    single { UriPermissionHelper(androidContext()) }
    single { AttachmentFileHelper(androidContext(), get()) }
    single { AttachmentManager(get(), get()) }
    single { AttachmentUploader(get()) }
    single { BeaconAttachmentDownloader(get(), get()) }
    single { ChatMediaDownloader(get(), get(), get(), get()) }

    factory { GetConversationsUseCase(get()) }
    factory { ShowPreviousMessagesUseCase(get(), get()) }
    factory { SetUserEmailUseCase(get(), get()) }
    factory { ConversationsStore(get(), get()) }
    // Each StoreViewModel created here holds a ConversationsStore built just for it. Because view
    // models are kept across configuration changes, that store is reused after a rotation instead
    // of being rebuilt.
    viewModel(named("conversations")) { StoreViewModel(get<ConversationsStore>()) }

    factory { ConversationStore(get(), get(), get()) }
    viewModel(named("conversation")) { StoreViewModel(get<ConversationStore>()) }

    factory { ComposeReplyStore(get(), get(), get(), get()) }
    viewModel(named("compose_reply")) { StoreViewModel(get<ComposeReplyStore>()) }

    // These are also factories, so every request gets a new instance rather than a shared one.
    factory { CreateConversation(get(), get(), get()) }
    factory { ContactFormSubmitter(get(), get(), get(), get()) }
    factory { SendMessageStore(get(), get(), get(), get()) }
    viewModel(named("send_message")) { StoreViewModel(get<SendMessageStore>()) }
}
