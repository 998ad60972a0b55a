/*
 * Base for numbered storage migrations. For example, level 4 gives a previousLevel of 3.
 */
package storage.migration

import storage.holder.StorageHolder

abstract class SchemaMigration(protected val storage: StorageHolder, val level: Int) {
    val previousLevel = level - 1

    abstract fun migrate()
}
