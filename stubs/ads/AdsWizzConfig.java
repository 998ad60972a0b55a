// Stand-in for the AdsWizz SDK's configuration (the SDK is not served): the consent state the
// app hands it.
package ads;

public class AdsWizzConfig {
    public enum ConsentState { GRANTED, DENIED, NOT_ASKED }

    public ConsentState consentState = ConsentState.NOT_ASKED;
}
