/*
 * Level 4 schema migration that empties the store's cache section.
 */
package storage.migration

import storage.holder.StorageHolder

class CacheClearMigration(storage: StorageHolder) : SchemaMigration(storage, 4) {
    override fun migrate() {
        storage.store.clear("cache")
    }
}
