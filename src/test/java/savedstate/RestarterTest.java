/*
 * Checks Restarter, which supplies an owner's SavedStateRegistry. State registered under a key is
 * written to a Bundle by performSave, and a new owner that restores from that Bundle can consume
 * it again. Owner pairs a LifecycleRegistry with a Restarter built for it, and restoring after the
 * lifecycle has reached STARTED throws. A second test sets an owner on a view through
 * ViewTreeUtilsKt and finds it again with the androidx lookup.
 */
package savedstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestarterTest {
    static class Owner implements SavedStateRegistryOwner {
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        /**
         * Field initializers run in order, so lifecycle is already set when create receives this,
         * while restarter stays null until create returns.
         */
        final Restarter restarter = Restarter.create(this);

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }

        @Override
        public SavedStateRegistry getSavedStateRegistry() {
            return restarter.getSavedStateRegistry();
        }
    }

    @Test
    public void savesAndRestoresRegisteredState() {
        Owner first = new Owner();
        // Restores with no saved state while the lifecycle is still INITIALIZED.
        first.restarter.performRestore(null);
        first.lifecycle.setCurrentState(Lifecycle.State.CREATED);
        first.getSavedStateRegistry().registerSavedStateProvider("volume", () -> {
            Bundle state = new Bundle();
            state.putInt("level", 7);
            return state;
        });
        Bundle saved = new Bundle();
        // Writes the registered state into saved; the second owner reads level 7 back from it.
        first.restarter.performSave(saved);

        Owner second = new Owner();
        // Restores before moving to CREATED, in the same order as for first.
        second.restarter.performRestore(saved);
        second.lifecycle.setCurrentState(Lifecycle.State.CREATED);
        assertEquals(7, second.getSavedStateRegistry().consumeRestoredStateForKey("volume").getInt("level"));

        Owner late = new Owner();
        late.lifecycle.setCurrentState(Lifecycle.State.STARTED);
        // An owner that is already STARTED can no longer restore.
        assertThrows(IllegalStateException.class, () -> late.restarter.performRestore(null));
    }

    @Test
    public void viewTreeFindsTheOwnerSetOnAView() {
        Owner owner = new Owner();
        View view = new View(RuntimeEnvironment.getApplication());
        ViewTreeUtilsKt.setRegistryOwner(view, owner);
        assertSame(owner, ViewTreeSavedStateRegistryOwner.get(view));
    }
}
