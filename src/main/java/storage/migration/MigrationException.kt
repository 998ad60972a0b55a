/*
 * Exception type whose message and cause are both required and non-null.
 */
package storage.migration

class MigrationException(override val message: String, override val cause: Throwable) : Exception(message, cause)
