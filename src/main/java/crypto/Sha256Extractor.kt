package crypto

import android.content.Context
import java.security.cert.CertificateFactory
import okhttp3.CertificatePinner

/** The pin of the SDK host's certificate, which the app ships as assets/ope_certificate.crt: "sha256/" + its public key's hash. */
class Sha256Extractor(private val context: Context) {
    fun extract(): String = context.assets.open("ope_certificate.crt").use {
        // Throws if the asset is missing or is not an X.509 certificate. The result has the form
        // "sha256/<base64 hash>".
        CertificatePinner.pin(CertificateFactory.getInstance("X.509").generateCertificate(it))
    }
}
