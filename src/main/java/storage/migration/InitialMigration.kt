/*
 * Level 2 migration whose migrate step leaves stored data untouched.
 */
package storage.migration

import storage.holder.StorageHolder

/**
 * An empty migration.
 */
class InitialMigration(storage: StorageHolder) : SchemaMigration(storage, 2) {
    override fun migrate() {}
}
