package app.chat.repository;

import com.melvinia.beacon.internal.chat.common.ChatState;

import org.jetbrains.annotations.NotNull;

/**
 * The stored chat session: the chat's id and access token, where the chat stands and why it
 * finished. Getters and setters pair up, so Kotlin callers may use chatId, chatToken and the
 * others as properties.
 */
public interface ChatDatastore {
    @NotNull
    String getChatId();

    void setChatId(@NotNull String value);

    /**
     * The bearer token of the chat API.
     */
    @NotNull
    String getChatToken();

    void setChatToken(@NotNull String value);

    @NotNull
    ChatState.Status getChatState();

    void setChatState(@NotNull ChatState.Status value);

    boolean isCurrentChat(@NotNull String chatId);

    void setFinishedReason(@NotNull ChatState.ChatStateReason value);

    @NotNull
    ChatState.ChatStateReason getFinishedReason();

    void clear();
}
