package androidx.fragment.app;

/**
 * Stand-in for the test host only: zxing's IntentIntegrator names this class in a signature, and the
 * JVM's verifier loads it when IntentIntegrator is first used (Android's verifier defers that).
 */
public class FragmentActivity extends android.app.Activity {
}
