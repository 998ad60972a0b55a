/*
 * Seeds a cache preference file and a consents preference file, runs InitialMigration and then
 * CacheClearMigration over a StorageHolder, and checks that only the cache file was emptied.
 */
package storage.migration;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.holder.StorageHolder;

@RunWith(RobolectricTestRunner.class)
public class MigrationsTest {
    @Test
    public void migrationsRunAndClearOnlyTheCache() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both values are stored before StorageHolder is created.
        context.getSharedPreferences("cache", Context.MODE_PRIVATE).edit().putString("settings", "{}").commit();
        context.getSharedPreferences("consents", Context.MODE_PRIVATE).edit().putBoolean("given", true).commit();
        StorageHolder storage = new StorageHolder(context);

        new InitialMigration(storage).migrate();
        new CacheClearMigration(storage).migrate();

        assertTrue(context.getSharedPreferences("cache", Context.MODE_PRIVATE).getAll().isEmpty());
        // The default is false, so a result of true proves the stored value survived.
        assertTrue(context.getSharedPreferences("consents", Context.MODE_PRIVATE).getBoolean("given", false));
    }
}
