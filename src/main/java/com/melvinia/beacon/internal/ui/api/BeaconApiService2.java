package com.melvinia.beacon.internal.ui.api;

import app.ui.state.AttachmentResult;
import app.ui.state.FormFieldValues;

import com.melvinia.beacon.internal.core.model.ArticleApi;
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails;
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi;
import com.melvinia.beacon.internal.core.model.BeaconConfig;
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue;
import com.melvinia.beacon.internal.ui.model.BeaconAgent;
import com.melvinia.beacon.internal.ui.model.BeaconConversation;
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi;
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi;
import com.melvinia.beacon.internal.ui.model.BeaconCustomField;
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatus;
import com.melvinia.beacon.internal.ui.model.TimelineEvent;
import com.melvinia.beacon.model.BeaconUser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each method uses Kotlin's suspend-function calling convention. The result arrives through the
 * continuation, and the returned Object is either that value or the coroutine suspension marker,
 * so callers must not cast it directly.
 */
public interface BeaconApiService2  {

    @Nullable
    Object getArticles(@NotNull Continuation<? super List<? extends ArticleApi>> continuation) throws IOException;

    @Nullable
    Object getArticleDetails(@NotNull String articleId, @NotNull Continuation<? super BeaconArticleDetails> continuation) throws IOException;

    /**
     * page selects which page of search results to return for the same query.
     */
    @Nullable
    Object searchArticles(@NotNull String query, int page, @NotNull Continuation<? super BeaconArticleSearchApi> continuation) throws IOException;

    /**
     * Declares no checked exception, so Java callers are not forced to handle I/O failures here.
     */
    @Nullable
    Object sendFeedback(@NotNull String articleId, @NotNull String feedback, @NotNull List<String> values, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object getConfig(@NotNull Continuation<? super BeaconConfig> continuation) throws IOException;

    @Nullable
    Object getCustomFields(@NotNull Continuation<? super List<BeaconCustomField>> continuation) throws IOException;

    @Nullable
    Object getSignedToken(@NotNull String value, @NotNull Continuation<? super String> continuation);

    @Nullable
    Object isValidToken(@NotNull String token, @NotNull Continuation<? super Boolean> continuation);

    /**
     * page selects which page of the conversation list to fetch.
     */
    @Nullable
    Object fetchConversations(int page, @NotNull Continuation<? super BeaconConversationsApi> continuation) throws IOException;

    @Nullable
    Object getConversation(@NotNull String conversationId, @NotNull Continuation<? super BeaconConversation> continuation) throws IOException;

    @Nullable
    Object getConversationThreads(@NotNull String conversationId, int page, @NotNull Continuation<? super BeaconConversationThreadsApi> continuation) throws IOException;

    @Nullable
    Object createConversation(@NotNull FormFieldValues fields, @NotNull List<BeaconCustomFieldValue> customFieldValues, @NotNull List<? extends TimelineEvent> timelineEvents, @NotNull Map<String, String> metadata, @NotNull Continuation<? super String> continuation);

    /**
     * Can throw FileNotFoundException before any request when the attachment's file cannot be
     * opened.
     */
    @Nullable
    Object uploadAttachment(@NotNull AttachmentResult attachment, @NotNull Continuation<? super String> continuation) throws FileNotFoundException;

    @Nullable
    Object getAttachment(@NotNull String url, @NotNull Continuation<? super ResponseBody> continuation);

    @Nullable
    Object getUnreadCount(@NotNull Continuation<? super Integer> continuation) throws IOException;

    @Nullable
    Object getAgents(@NotNull Continuation<? super List<BeaconAgent>> continuation) throws IOException;

    @Nullable
    Object getCustomerStatus(@NotNull BeaconUser user, @NotNull Continuation<? super BeaconCustomerStatus> continuation);

    @Nullable
    Object markAsRead(@NotNull String conversationId, @NotNull Continuation<? super Boolean> continuation);

    @Nullable
    Object downloadFile(@NotNull String url, @NotNull String fileDownloadName, @NotNull Continuation<? super ResponseBody> continuation);
}
