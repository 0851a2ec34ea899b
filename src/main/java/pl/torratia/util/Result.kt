package pl.torratia.util

/**
 * Outcome of a repository call: data, the exception that stopped it, or still in progress.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
    object Loading : Result<Nothing>()
}
