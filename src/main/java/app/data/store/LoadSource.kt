package app.data.store

/**
 * Where a load reads from: the local cache only, or the server.
 */
enum class LoadSource {
    CACHE,
    REMOTE
}
