// Stand-in for the AdsWizz SDK (not served): plays no ads; it keeps the configuration of each
// initialize call, and counts as initialized after the first.
package ads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdsWizzHelper {
    public static final List<AdsWizzConfig> initializations = new CopyOnWriteArrayList<>();

    private AdsWizzHelper() {
    }

    public static boolean isInitialized() {
        return !initializations.isEmpty();
    }

    public static void initialize(AdsWizzConfig config) {
        initializations.add(config);
    }
}
